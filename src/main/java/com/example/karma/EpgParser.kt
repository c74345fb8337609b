/*
 * Walks the XML once with a pull parser, holding the open programme's channel, times, title and
 * description in local variables and emitting them when its closing tag arrives. Each programme
 * start tag resets those values, and parseTime turns the start and stop attributes into epoch
 * milliseconds.
 */
package com.example.karma

import android.util.Xml
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * XMLTV: `<programme start="20240101120000 +0200" stop="…" channel="id">` with `<title>` and
 * `<desc>`, into the programmes of each channel id, sorted by start. Times are in ms; one without a
 * zone offset counts as UTC.
 */
class EpgParser {

    fun parse(xml: String): Map<String, List<EpgProgram>> {
        val out = HashMap<String, MutableList<EpgProgram>>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        // Null between programmes, so title and desc tags outside a programme are ignored, and a
        // programme without a channel attribute is dropped.
        var channel: String? = null
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    channel = parser.getAttributeValue(null, "channel")
                    start = parseTime(parser.getAttributeValue(null, "start"))
                    stop = parseTime(parser.getAttributeValue(null, "stop"))
                    title = ""
                    desc = ""
                }
                "title" -> if (channel != null) title = parser.nextText()
                "desc" -> if (channel != null) desc = parser.nextText()
            } else if (event == XmlPullParser.END_TAG && parser.name == "programme") {
                channel?.let { out.getOrPut(it) { mutableListOf() }.add(EpgProgram(it, title, desc, start, stop)) }
                channel = null
            }
            event = parser.next()
        }
        // Sorting runs once per channel after parsing, so the input order of programmes does not
        // matter.
        return out.mapValues { (_, progs) -> progs.sortedBy { it.startTime } }
    }

    private fun parseTime(value: String?): Long {
        val v = value?.trim() ?: return 0L
        // A value longer than 14 characters is read as carrying the zone suffix; exactly 14 digits
        // are read as UTC. A missing attribute gives 0.
        val format = if (v.length > 14) SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            else SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return format.parse(v)?.time ?: 0L
    }
}
