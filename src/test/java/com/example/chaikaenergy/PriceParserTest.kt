/*
 * Checks the price parser one piece at a time: CSV splitting, price text, category choice, and
 * turning a whole sheet into PriceItems.
 */
package com.example.chaikaenergy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PriceParserTest {
    @Test
    fun parseCsvHandlesQuotesNewlinesAndCrlf() {
        val rows = PriceParser.parseCsv("a,\"b,c\",\"say \"\"hi\"\"\"\r\n\"two\nlines\",x\r\n,\r\n")
        // Quoted fields may hold commas, doubled quotes and newlines. The last row, made only of
        // empty fields, is dropped.
        assertEquals(listOf(listOf("a", "b,c", "say \"hi\""), listOf("two\nlines", "x")), rows)
    }

    @Test
    fun parsePriceReadsRussianAndEnglishFormats() {
        assertEquals(147900.0, PriceParser.parsePrice("147 900 ₽")!!, 0.0)
        assertEquals(8330.67, PriceParser.parsePrice("8330,67")!!, 1e-9)
        assertEquals(8330.67, PriceParser.parsePrice("8,330.67")!!, 1e-9)
        // Here the comma is read as a thousands separator, while in 8330,67 it is the decimal
        // mark.
        assertEquals(1234.0, PriceParser.parsePrice("1,234")!!, 0.0)
        assertNull(PriceParser.parsePrice(""))
    }

    @Test
    fun classifyPrefersSectionOverName() {
        // The section decides the category, even over a name that reads like an inverter.
        assertEquals(PriceCategory.BATTERY, PriceParser.classify("Аккумуляторы", "Deye SUN-5K inverter", ""))
        assertEquals(PriceCategory.INVERTER, PriceParser.classify("", "Deye SUN-5K", ""))
        assertEquals(PriceCategory.OTHER, PriceParser.classify("", "Кабель", "медный"))
    }

    @Test
    fun parseItemsOfBuiltInPrice() {
        val items = PriceParser.parseItems(BuiltInPrice.CSV)
        // The built-in list has 10 items: 7 inverters, 2 batteries and 1 panel. Each item carries
        // the section heading it sits under.
        assertEquals(10, items.size)
        assertEquals(7, items.count { it.category == PriceCategory.INVERTER })
        assertEquals(2, items.count { it.category == PriceCategory.BATTERY })
        val panel = items.single { it.category == PriceCategory.PANEL }
        assertEquals("LONGI Hi-MO X10 650W LR8-66HVD-650M", panel.id)
        assertEquals("СОЛНЕЧНЫЕ ПАНЕЛИ", panel.section)
        assertEquals(21700L, panel.price)
        val must = items.single { it.name.startsWith("MUST") }
        assertEquals(52500L, must.price)
        assertEquals("ИНВЕРТОРЫ MUST", must.section)
        assertEquals("СЕТЕВЫЕ ИНВЕРТОРЫ DEYE", items.single { it.name == "Deye SUN-5K-G05P1-EU-AM2" }.section)
    }

    @Test
    fun parseItemsFallsBackToTheMostNumericColumn() {
        // No column is headed as a price, so the price comes from the most numeric column, here
        // Сумма.
        val items = PriceParser.parseItems("Модель,Склад,Сумма\nLFP 51.2-100M,есть,\"10 000\"\nSUN-5K,нет,\"20 000\"")
        assertEquals(listOf(10000L, 20000L), items.map { it.price })
        // The remaining text column becomes the description.
        assertEquals(listOf("есть", "нет"), items.map { it.description })
    }
}
