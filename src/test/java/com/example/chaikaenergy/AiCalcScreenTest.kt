/*
 * Runs the real MainActivity under Robolectric and drives the calculator tab through the Compose
 * test rule. The setup opens the tab and waits for the price list, so each test checks on-screen
 * text against values from the same view model. The expected counts and texts assume the view
 * model's default inputs and the price list it loads.
 */
package com.example.chaikaenergy

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiCalcScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This gets the activity's AiCalcViewModel; the provider returns the same stored instance on
     * every read.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AiCalcViewModel::class.java]

    @Before
    fun openCalculatorTab() {
        rule.onNodeWithText("ИИ-Расчёт").performClick()
        // Waits up to 10 s, so totals and item lists reflect loaded prices rather than the loading
        // state.
        rule.waitUntil(10_000) { vm.priceLoad != null }
    }

    /**
     * Sections lie below the fold of the scroll column, so each node is scrolled into view before
     * the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun dailyConsumptionChangesPanelsAndTotal() {
        // The expected text is built from the view model itself, so it does not depend on specific
        // prices.
        val total = "ИТОГО: ${formatRub(vm.calc().estimate.total)}"
        rule.onNodeWithText(total).assertExists()
        // hasSetTextAction picks the editable field, since "Потребление" is also the title of
        // section 02.
        rule.onNode(hasSetTextAction() and hasText("Потребление")).performScrollTo().performTextReplacement("20")
        rule.onNodeWithText("рекомендуется 9").assertExists()
        rule.onNodeWithText("Панелей: 9 × 650 Вт = 5,85 кВт").assertExists()
        rule.onNodeWithText("Раскладка: 3 ряд. × 3, горизонтально").assertExists()
        // runOnIdle reads the total after the recomposition triggered by the edit has settled.
        val newTotal = "ИТОГО: ${formatRub(rule.runOnIdle { vm.calc().estimate.total })}"
        assertNotEquals(total, newTotal)
        rule.onNodeWithText(newTotal).assertExists()
        rule.onNodeWithText(total).assertDoesNotExist()
    }

    @Test
    fun phaseAndInstallOptionsChangeEstimateLines() {
        rule.onNodeWithText("монтаж, однофазный").assertExists()
        // Switching to three-phase changes both the estimate line text and its amount, which must
        // equal Phase.THREE.laborRub.
        click("Трёхфазный")
        rule.onNodeWithText("монтаж, трёхфазный").assertExists()
        rule.onNodeWithText(formatRub(Phase.THREE.laborRub)).assertExists()
        rule.onNodeWithText("Пусконаладочные работы").assertExists()
        // Clicking the row's label toggles the switch through the row's toggleable, which removes
        // the commissioning line.
        click("Пусконаладка")
        rule.onNodeWithText("Пусконаладочные работы").assertDoesNotExist()
    }

    @Test
    fun priceListDialogAddsExtrasAndSearches() {
        click("Прайс-лист")
        // The search box is the only editable node inside the dialog.
        val search = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        search.performTextReplacement("нет такого")
        rule.onNodeWithText("Ничего не найдено.").assertExists()
        search.performTextReplacement("must")
        // "+" is the text of a StepButton, so the first match is the first result's increase
        // button.
        rule.onAllNodes(hasText("+") and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.onNodeWithText("Готово").performClick()
        rule.onNodeWithText("MUST PV18-4024 PRO II").assertExists()
        // The detail line shows quantity × unit price for the added item.
        rule.onNodeWithText("1 шт × ${formatRub(52_500)}").assertExists()
        // vm.extras holds exactly one entry with quantity 1.
        assertEquals(mapOf("MUST PV18-4024 PRO II" to 1), vm.extras.toMap())
    }

    @Test
    fun sendSharesSummaryText() {
        click("Отправить расчёт")
        // Robolectric records the intent the activity started instead of launching it.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text must equal a fresh summary of the current calculation.
        assertEquals(vm.summaryText(vm.calc()), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
