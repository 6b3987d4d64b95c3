/*
 * Checks how panel, inverter and battery specs are read from price items, both from the built-in
 * list and from hand-made items. item builds a minimal PriceItem with the same id and name, priced
 * at 1 in the OTHER category, so only the text decides the spec.
 */
package com.example.chaikaenergy

import org.junit.Assert.assertEquals
import org.junit.Test

class PriceModelsTest {
    private val items = PriceParser.parseItems(BuiltInPrice.CSV)
    private fun named(prefix: String) = items.first { it.name.startsWith(prefix) }
    private fun item(name: String, description: String = "", section: String = "") =
        PriceItem(name, name, 1L, PriceCategory.OTHER, description, section)

    @Test
    fun panelSpecKnownSizeAndWattageDefaults() {
        assertEquals(PanelSpec(650, 2382, 1134, true), named("LONGI").panelSpec())
        // For a size not listed, the dimensions follow the wattage in the name. With no wattage,
        // 600 W is assumed. The last flag is false for all of these.
        assertEquals(PanelSpec(550, 2278, 1134, false), item("Panel 550W").panelSpec())
        assertEquals(PanelSpec(450, 1722, 1134, false), item("Panel 450 w").panelSpec())
        assertEquals(PanelSpec(600, 2382, 1134, false), item("Panel").panelSpec())
    }

    @Test
    fun inverterSpecFromDescriptionAndSection() {
        assertEquals(InverterSpec(6.0, 1, true, 8.0, 48), named("Deye SUN-6K").inverterSpec())
        assertEquals(InverterSpec(12.0, 3, true, 24.0, 48), named("Deye SUN-12K").inverterSpec())
        // This model gives false in place of true and has no battery voltage.
        assertEquals(InverterSpec(5.0, 1, false, 7.5, null), named("Deye SUN-5K-G05").inverterSpec())
        // No "до N кВт" near panels: 1.5 × nominal.
        assertEquals(12.0, named("Deye SUN-8K").inverterSpec().maxPvKw, 1e-9)
        assertEquals(InverterSpec(4.0, 1, true, 6.0, 24), named("MUST").inverterSpec())
        // Nominal power from the name when the description has none.
        assertEquals(10.0, item("SUN-10K-SG").inverterSpec().ratedKw, 0.0)
    }

    @Test
    fun batterySpecFromDescriptionAndFromName() {
        assertEquals(BatterySpec(5.12, 48), named("VEKTOR ENERGY LFP 51.2-100M").batterySpec())
        val fromName = item("LFP 25.6-200M").batterySpec()
        // 25.6 V × 200 Ah gives 5.12 kWh, and the 24 V class comes from the voltage.
        assertEquals(5.12, fromName.kwh, 1e-9)
        assertEquals(24, fromName.voltageClass)
        // An item with no readable figures falls back to 5.12 kWh at 48 V.
        assertEquals(BatterySpec(5.12, 48), item("АКБ").batterySpec())
    }
}
