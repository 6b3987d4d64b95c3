/*
 * Checks the pure parsers that turn a model's text reply into an analysis: pulling out the JSON
 * object, reading zone corners, and building the final analysis object.
 */
package com.example.chaikaenergy

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AiModelsTest {
    @Test
    fun extractJsonObjectSkipsThinkingAndFences() {
        val raw = "<think>{\"draft\": 1}</think>Вот ответ:\n```json\n{\"summary\": \"ok\"}\n```"
        // The JSON inside the think block and the prose before the fence are both ignored. Text
        // with no object at all gives null.
        assertEquals("ok", extractJsonObject(raw)!!.getString("summary"))
        assertNull(extractJsonObject("нет JSON"))
    }

    @Test
    fun parseZoneScalesPercentsAndRejectsBadZones() {
        val percent = parseZone(JSONObject("""{"tl":[10,20],"tr":[60,20],"br":[60,70],"bl":[10,70]}"""))!!
        assertEquals(Pt(0.1f, 0.2f), percent.tl)
        assertEquals(Pt(0.6f, 0.7f), percent.br)
        // Corners given as {x, y} in any order are sorted into TL, TR, BR, BL.
        val objects = parseZone(JSONObject("""{"tl":{"x":0.9,"y":0.9},"tr":{"x":0.1,"y":0.1},"br":[0.9,0.1],"bl":[0.1,0.9]}"""))!!
        assertEquals(Quad(Pt(0.1f, 0.1f), Pt(0.9f, 0.1f), Pt(0.9f, 0.9f), Pt(0.1f, 0.9f)), objects)
        // A zone only 0.05 wide and 0.05 high is rejected as too small.
        assertNull(parseZone(JSONObject("""{"tl":[0.1,0.1],"tr":[0.15,0.1],"br":[0.15,0.15],"bl":[0.1,0.15]}""")))
        // 150 is above 1, and even read as a percent it is 1.5, which lies outside the photo.
        assertNull(parseZone(JSONObject("""{"tl":[0,0],"tr":[150,0],"br":[150,50],"bl":[0,50]}""")))
        assertNull(parseZone(JSONObject("""{"tl":[0,0],"tr":[1,0],"br":[1,1]}""")))
    }

    @Test
    fun parseAnalysisNeedsSomethingUseful() {
        // A verdict and a surface alone are not enough; with no summary, the reply is rejected.
        assertNull(parseAnalysis("""{"suitable": true, "surface": "крыша"}""", "m"))
        val a = parseAnalysis("""{"suitable": null, "summary": "Есть место", "obstacles": "труба; антенна"}""", "vendor/m")!!
        assertNull(a.suitable)
        // Obstacles sent as one string are split on semicolons and trimmed. modelUsed is the name
        // passed in, not anything taken from the JSON.
        assertEquals(listOf("труба", "антенна"), a.obstacles)
        assertEquals("vendor/m", a.modelUsed)
    }
}
