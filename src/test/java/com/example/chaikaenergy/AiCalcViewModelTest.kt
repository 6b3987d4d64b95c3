/*
 * Checks AiCalcViewModel.calc() directly, with no UI, by setting the view model's input fields and
 * reading back the counts, estimate lines and warnings. JUnit builds a fresh test instance for
 * each test method, so every test starts from the view model's defaults with the price list
 * already loaded.
 */
package com.example.chaikaenergy

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiCalcViewModelTest {
    // The built-in price list: the sheet can't be reached from here.
    private val vm = AiCalcViewModel(ApplicationProvider.getApplicationContext()).also { vm ->
        val end = System.currentTimeMillis() + 10_000
        // Construction starts the price load without blocking. Idling the Robolectric main looper
        // lets the result be delivered, and the 10 s deadline stops a load that never finishes
        // from hanging the test.
        while (vm.priceLoad == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun manualCountsOverrideAutomaticOnes() {
        vm.manualPanels = 3
        vm.manualBatteries = 4
        val c = vm.calc()
        // The manual counts 3 and 4 win, but the recommended 5 panels and 2 batteries are still
        // reported beside them.
        assertEquals(listOf(3, 5, 4, 2), listOf(c.panelsCount, c.recommendedPanels, c.batteriesCount, c.recommendedBatteries))
        // The first work line is priced per panel at 8200, so it follows the manual count of 3
        // rather than the recommended 5.
        assertEquals("3 шт × ${formatRub(8200)}", c.estimate.groups[0].lines[0].detail)
        // 3 panels × 0.65 kW for the built-in 650 W panel gives 1.95 kW, so the array size also
        // follows the manual count.
        assertEquals(1.95, c.arrayKw, 1e-9)
    }

    @Test
    fun warnings() {
        vm.daily = "0"
        assertTrue(vm.calc().warnings.contains("Укажите потребление электроэнергии — без него расчёт невозможен."))
        vm.daily = "10"
        vm.areaLen = "0,5"
        vm.areaWid = "0,5"
        assertTrue(vm.calc().warnings.any { it.startsWith("Площадка слишком мала") })
        vm.areaLen = "8"
        vm.areaWid = "5"
        vm.manualPanels = 20
        // An 8 × 5 m area holds 9 panels, so asking for 20 by hand raises this warning.
        assertTrue(vm.calc().warnings.contains("Вы задали 20 панелей вручную, но на указанной площадке помещается только 9."))
        vm.manualPanels = null
        assertEquals(emptyList<String>(), vm.calc().warnings)
        vm.areaLen = "20"
        vm.areaWid = "10"
        // 20 × 10 m gives 200 m², which is compared with the 96 m² building area that the
        // untouched default inputs produce.
        assertTrue(vm.calc().warnings.any { it.startsWith("Площадка под панели (200 м²) заметно больше площади здания (96 м²)") })
        // Ground mounting is not checked against the building.
        vm.mount = MountType.GROUND
        assertEquals(emptyList<String>(), vm.calc().warnings)
    }

    @Test
    fun noBatteriesWhenExcluded() {
        // Turning batteries off overrides the manual count of 2: both counts come out as zero and
        // no battery line reaches the estimate.
        vm.includeBattery = false
        vm.manualBatteries = 2
        val c = vm.calc()
        assertEquals(0, c.batteriesCount)
        assertEquals(0, c.recommendedBatteries)
        assertTrue(c.estimate.groups.flatMap { it.lines }.none { it.title.contains("аккумулятор", true) || it.title.startsWith("VEKTOR") })
    }
}
