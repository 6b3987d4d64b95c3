/*
 * Checks the pure sizing and estimate functions against the built-in price list. It covers panel
 * and battery counts, panel layout on an area, the grid used to draw the panels, the choice of
 * inverter and battery, the estimate's groups and totals, and number formatting.
 */
package com.example.chaikaenergy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SolarCalcTest {
    private val items = PriceParser.parseItems(BuiltInPrice.CSV)
    private val inverters = items.filter { it.category == PriceCategory.INVERTER }

    @Test
    fun sizingRoundsUpAndLeavesMissingInputsNull() {
        // 7 panels give 2.8, which is 0.4 per panel. 3 batteries give 15.0, which is 5.0 each.
        // Counts are rounded up to whole units.
        assertEquals(Sizing(7, 2.8, 3, 15.0), sizing(SizingInput(10.0, 1.0, 5.0, 0.8, 0.8, 400, 5.0)))
        // A zero second input leaves the battery part null; a zero first input leaves everything
        // null.
        assertEquals(Sizing(7, 2.8, null, null), sizing(SizingInput(10.0, 0.0, 5.0, 0.8, 0.8, 400, 5.0)))
        assertEquals(Sizing(null, null, null, null), sizing(SizingInput(0.0, 1.0, 5.0, 0.8, 0.8, 400, 5.0)))
    }

    @Test
    fun layoutPanelsPicksOrientationPerMount() {
        val slope = layoutPanels(8.0, 5.0, 2382, 1134, MountType.SLOPE)
        // An 8 × 5 m sloped area holds 3 rows by 3 columns of landscape panels, 9 in all.
        assertEquals(listOf(9, 3, 3), listOf(slope.fit, slope.rows, slope.cols))
        assertEquals(PanelOrientation.LANDSCAPE, slope.orientation)
        // Tilted rows are spaced against shading, so portrait wins on the same area.
        val flat = layoutPanels(8.0, 5.0, 2382, 1134, MountType.FLAT_ROOF)
        assertEquals(listOf(6, 1, 6), listOf(flat.fit, flat.rows, flat.cols))
        assertEquals(PanelOrientation.PORTRAIT, flat.orientation)
        // A 1 × 1 m plot is smaller than one panel, so no panel fits.
        assertEquals(0, layoutPanels(1.0, 1.0, 2382, 1134, MountType.GROUND).fit)
    }

    @Test
    fun gridForUsesLayoutColumnsOrAProportion() {
        // The pair is rows to columns. With no layout, 10 panels take 3 × 4. With a 3-column
        // layout, 5 panels take 2 rows of 3.
        assertEquals(3 to 4, gridFor(10, null))
        assertEquals(2 to 3, gridFor(5, PanelLayout(9, 3, 3, PanelOrientation.LANDSCAPE, 1.0)))
        assertEquals(0 to 0, gridFor(0, null))
    }

    @Test
    fun chooseInverterRules() {
        // Cheapest single-phase hybrid at 48 V that takes 5 kW.
        val hybrid = chooseInverter(inverters, 5.0, true, Phase.SINGLE, 48)!!
        assertEquals("Deye SUN-5K-SG05LP1-EU-SM2-P", hybrid.item.name)
        assertNull(hybrid.warning)
        // Without a battery grid-tied inverters count too; a 24 V battery leaves only the 24 V model.
        assertEquals("MUST PV18-4024 PRO II", chooseInverter(inverters, 4.0, false, Phase.SINGLE, null)!!.item.name)
        assertEquals("MUST PV18-4024 PRO II", chooseInverter(inverters, 4.0, true, Phase.SINGLE, 24)!!.item.name)
        // When only single-phase models are offered, a three-phase request still returns one, with
        // a warning.
        val threePhase = chooseInverter(inverters.filter { it.inverterSpec().phases == 1 }, 5.0, true, Phase.THREE, 48)!!
        assertEquals("Deye SUN-5K-SG05LP1-EU-SM2-P", threePhase.item.name)
        assertEquals("В прайсе нет подходящего трёхфазный инвертора — подобран ближайший по фазности.", threePhase.warning)
        // No model takes 30 kW, yet one is still returned, with a warning that quotes the panel
        // power.
        val oversize = chooseInverter(inverters, 30.0, true, Phase.SINGLE, 48)!!
        assertEquals("Deye SUN-8K-SG01LP1-EU", oversize.item.name)
        assertEquals(true, oversize.warning!!.startsWith("Мощность панелей (30.0 кВт)"))
        assertNull(chooseInverter(emptyList(), 5.0, true, Phase.SINGLE, 48))
    }

    @Test
    fun chooseBatteryByPricePerKwh() {
        // Of the two batteries, the 200M model wins on price per kWh.
        assertEquals("VEKTOR ENERGY LFP 51.2-200M", chooseBattery(items.filter { it.category == PriceCategory.BATTERY })!!.name)
    }

    @Test
    fun buildEstimateGroupsLinesAndTotal() {
        val panel = items.single { it.category == PriceCategory.PANEL }
        val battery = items.first { it.category == PriceCategory.BATTERY }
        val params = EstimateParams(
            panels = 2, batteries = 1, connect = true, shield = false, inverterInstall = true,
            phase = Phase.THREE, startUp = false, cablePanelsToInverterM = 10, cableToShieldM = 0,
            includeEquipment = true, panelItem = panel, inverterItem = inverters.first(),
            batteryItem = battery, extras = listOf(battery to 2, panel to 0),
        )
        val e = buildEstimate(params)
        assertEquals(listOf("01", "02", "03"), e.groups.map { it.index })
        // Group 01 is work; 16400 is 2 panels × 8200.
        assertEquals(listOf(16400L, 12000L, 3500L), e.groups[0].lines.map { it.amount })
        assertEquals(listOf("Монтаж инвертора", "Монтаж аккумуляторов"), e.groups[1].lines.map { it.title })
        // Group 02 is installation: 50 000 for the inverter plus 10 000 for the battery, and no
        // other line appears.
        assertEquals(50_000L + 10_000L, e.groups[1].subtotal)
        // Group 03 is equipment: 2 panels × 21700 = 43400, the inverter at 147900, one battery at
        // 142400, and 2 extra batteries at 284800. The extra panel with quantity 0 adds no line.
        assertEquals(listOf(43400L, 147900L, 142400L, 284800L), e.groups[2].lines.map { it.amount })
        // 31 900 + 60 000 + 618 500 = 710 400.
        assertEquals(31900L + 60_000L + 618500L, e.total)
        // Extras stay when equipment is left out.
        val noEquipment = buildEstimate(params.copy(includeEquipment = false))
        assertEquals(listOf(284800L), noEquipment.groups[2].lines.map { it.amount })
    }

    @Test
    fun formatNumAndRuPlural() {
        // A comma is the decimal mark, and a whole number drops its fraction.
        assertEquals("12,5", formatNum(12.5))
        assertEquals("3", formatNum(3.0))
        assertEquals("100", formatNum(100.0, 0))
        // 11 and 112 end in the teens, so they take the many form; 21 takes one, 22 takes few.
        assertEquals(listOf("many", "one", "few", "many", "many"), listOf(11, 21, 22, 112, 5).map { ruPlural(it, "one", "few", "many") })
    }
}
