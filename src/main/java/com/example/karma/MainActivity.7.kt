package com.example.karma

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    var macAddress: String = "00:00:00:00:00:00"

    var playlistName: String = ""
    var playlistExpiry: String = ""
    var trialDaysLeft: String = ""

    // Chei universale pentru clasificarea canalelor (din x-live / x-movie / x-series /
    // x-radio din antet).
    var liveKeywords: String = ""
    var movieKeywords: String = ""
    var seriesKeywords: String = ""
    var radioKeywords: String = ""

    // Ordinea categoriilor Live (din x-live-order al playlist-ului).
    private var liveOrderList: List<String> = emptyList()

    private fun buildEpgRows(channels: List<Channel>, rows: LinearLayout, epgFinal: JSONObject?, nowSec: Long) {
        // Nothing is built while the guide is closed.
        if (!isGuideOpen) return
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        val rowBlocks = ArrayList<ArrayList<android.view.View>>()
        val rowStarts = ArrayList<ArrayList<Long>>()

        channels.forEachIndexed { rowIndex, ch ->
            val row = layoutInflater.inflate(R.layout.epg_guide_row, rows, false)
            row.findViewById<TextView>(R.id.tvGuideChannel).text = ch.name
            val progRow = row.findViewById<LinearLayout>(R.id.guideProgRow)

            val arr = epgFinal?.optJSONArray(ch.tvgId)
            val blocks = ArrayList<android.view.View>()
            val starts = ArrayList<Long>()

            if (arr != null && arr.length() > 0) {
                for (col in 0 until arr.length()) {
                    val o = arr.getJSONObject(col)
                    val s = o.optLong("s"); val e = o.optLong("e")
                    val block = layoutInflater.inflate(R.layout.epg_guide_prog, progRow, false)
                    val tvTime = block.findViewById<TextView>(R.id.tvGuideProgTime)
                    // Times are in seconds, and the window is half-open: a programme ending
                    // exactly at nowSec is not current.
                    val isNow = s <= nowSec && nowSec < e
                    tvTime.text = (if (isNow) "\u25cf " else "") + sdf.format(Date(s * 1000)) + "-" + sdf.format(Date(e * 1000))
                    tvTime.setTextColor(if (isNow) 0xFF2ECC71.toInt() else 0xFFFF8A00.toInt())
                    block.findViewById<TextView>(R.id.tvGuideProgTitle).text = o.optString("t")
                    zoomOnFocus(block, 1.03f)   // zoom-in la focus pe celula de program (scalare subtila)

                    block.setOnClickListener { hideEpgGuide(); playChannel(ch) }
                    block.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        when (keyCode) {
                            // Vertical moves target the programme whose start is closest to this
                            // one's start, not the same column.
                            KeyEvent.KEYCODE_DPAD_UP -> { moveFocusVertical(rowBlocks, rowStarts, rowIndex, -1, s); true }
                            KeyEvent.KEYCODE_DPAD_DOWN -> { moveFocusVertical(rowBlocks, rowStarts, rowIndex, 1, s); true }
                            // Out-of-range columns give null, yet the key is still consumed, so
                            // LEFT/RIGHT never move focus out of the row.
                            KeyEvent.KEYCODE_DPAD_LEFT -> { rowBlocks[rowIndex].getOrNull(col - 1)?.requestFocus(); true }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> { rowBlocks[rowIndex].getOrNull(col + 1)?.requestFocus(); true }
                            else -> false
                        }
                    }
                    blocks.add(block); starts.add(s)
                    progRow.addView(block)
                }
            } else {
                val tv = TextView(this)
                tv.text = "fara program"
                tv.setTextColor(0xFF888888.toInt())
                tv.textSize = 13f
                progRow.addView(tv)
            }
            // An entry is added even for a row without programmes, so rowBlocks and rowStarts stay
            // indexed by rowIndex.
            rowBlocks.add(blocks); rowStarts.add(starts)
            rows.addView(row)
        }
        // Posted so focus is requested after the rows are added and laid out.
        rows.post {
            val firstRow = rows.getChildAt(0)?.findViewById<LinearLayout>(R.id.guideProgRow)
            firstRow?.getChildAt(0)?.requestFocus()
        }
    }

    private fun moveFocusVertical(rowBlocks: ArrayList<ArrayList<android.view.View>>, rowStarts: ArrayList<ArrayList<Long>>,
                                  fromRow: Int, dir: Int, refStartSec: Long): Boolean {
        var t = fromRow + dir
        while (t in rowBlocks.indices) {
            // Rows without programmes are skipped, and the search continues in the same direction.
            if (rowBlocks[t].isEmpty()) { t += dir; continue }
            var idx = 0; var bestDiff = Long.MAX_VALUE
            // On equal distance the earlier block wins, since only a strictly smaller difference
            // replaces it. With ref 1000 and starts [900, 1100], index 0 is chosen.
            for (i in rowStarts[t].indices) {
                val d = abs(rowStarts[t][i] - refStartSec)
                if (d < bestDiff) { bestDiff = d; idx = i }
            }
            rowBlocks[t][idx].requestFocus()
            return true
        }
        // No row with programmes lies in that direction. The caller still consumes the key.
        return false
    }

    private var isGuideOpen = false

    private fun hideEpgGuide() {
        isGuideOpen = false
        findViewById<android.view.View>(R.id.epgGuideLayout).visibility = android.view.View.GONE
    }

    // Pop-in / pop-out discret: scaleaza view-ul + ridica-l pe Z cand prinde focus
    // (scaleX/Y=1 + translationZ=0 cand pierde focus). Subtil, fara "poleala".
    private fun zoomOnFocus(view: android.view.View, scale: Float = 1.1f) {
        // This replaces any focus listener already set on the view.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) scale else 1f)
                .scaleY(if (hasFocus) scale else 1f)
                .translationZ(if (hasFocus) 14f else 0f)
                .setDuration(140)
                .start()
        }
    }

    // ── Dialog INFO (MAC, playlist, expirare, trial) ──
    private fun showInfoDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_info, null)
        v.findViewById<TextView>(R.id.tvInfoMac).text = macAddress
        v.findViewById<TextView>(R.id.tvInfoPlaylist).text = playlistName
        v.findViewById<TextView>(R.id.tvInfoExpiry).text = playlistExpiry
        v.findViewById<TextView>(R.id.tvInfoTrial).text = trialText()
        val dlg = AlertDialog.Builder(this).setView(v).create()
        // The listener needs dlg, so the dialog is created before it is wired.
        v.findViewById<Button>(R.id.btnInfoClose).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    // ================= PARSARE M3U =================
    fun parseM3UFromText(text: String): List<Channel> {
        val regexLogo = Regex("""tvg-logo="([^"]*)"""")
        val regexGroup = Regex("""group-title="([^"]*)"""")
        // EPG: tvg-id din #EXTINF e cheia pentru programul TV
        val regexTvgId = Regex("""tvg-id="([^"]*)"""")

        // Metadate Karma din antet: playlist + cheile de clasificare universale.
        val firstLine = text.substringBefore('\n')
        // Without an #EXTM3U header the metadata fields keep their previous values.
        if (firstLine.startsWith("#EXTM3U")) {
            playlistName   = Regex("""x-playlist-name="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            playlistExpiry = Regex("""x-expiry="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            trialDaysLeft  = Regex("""x-trial-days="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            liveKeywords   = Regex("""x-live="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            movieKeywords  = Regex("""x-movie="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            seriesKeywords = Regex("""x-series="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            radioKeywords  = Regex("""x-radio="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            // Ordinea categoriilor Live (din playlist); o salvam doar cand exista, ca sa
            // nu stergem o ordine deja salvata.
            val liveOrderRaw = Regex("""x-live-order="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            // Always replaced, so a header without x-live-order leaves this empty. " A, ,B" gives
            // ["A", "B"].
            liveOrderList = liveOrderRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (liveOrderRaw.isNotEmpty()) {
                getSharedPreferences("karma_settings", MODE_PRIVATE).edit().putString("live_order", liveOrderRaw).apply()
            }
        }

        // Cheile sunt constante pentru tot playlist-ul — le construim o singura data.
        val movieKw = classifyMovieKw()
        val seriesKw = classifySeriesKw()
        val radioKw = classifyRadioKw()

        // Parsare pe ranges: FARA split() (fara list-uri intermediare uriase).
        // Pastram doar liniile #EXTINF + URL.
        val results = ArrayList<Channel>(2_000)
        var pendingExtinf: String? = null
        var id = 0
        val len = text.length
        // Prima linie (antetul) se sare mereu cand urmeaza un rand nou.
        var pos = if (firstLine.isNotEmpty() && firstLine.length < len) firstLine.length + 1 else 0
        while (pos < len) {
            var nl = text.indexOf('\n', pos)
            if (nl == -1) nl = len
            var s = pos
            var e = nl
            // Trimming both ends also drops the '\r' of CRLF files, so "#EXTINF" and "http" match
            // at s.
            while (s < e && text[s].isWhitespace()) s++
            while (e > s && text[e - 1].isWhitespace()) e--
            if (e > s) {
                when {
                    // A later #EXTINF replaces an unpaired one, so only the last #EXTINF before a
                    // URL is used.
                    e - s >= 7 && text.startsWith("#EXTINF", s) -> pendingExtinf = text.substring(s, e)
                    // Lines that are neither #EXTINF nor http (other # tags, blank text) are
                    // ignored and keep the pending #EXTINF alive.
                    pendingExtinf != null && e - s >= 4 && text.startsWith("http", s) -> {
                        val inf = pendingExtinf!!
                        // The name is whatever follows the last comma, so a name with a comma
                        // keeps only its final part.
                        val name = inf.substringAfterLast(",").trim()
                        val logo = regexLogo.find(inf)?.groupValues?.get(1) ?: ""
                        // "General" applies only when group-title is absent; group-title="" gives
                        // an empty category.
                        val cat = regexGroup.find(inf)?.groupValues?.get(1) ?: "General"
                        val tvgId = regexTvgId.find(inf)?.groupValues?.get(1) ?: ""
                        val url = text.substring(s, e)
                        val type = classifyChannel(cat, movieKw, seriesKw, radioKw)
                        results.add(Channel(id, name, logo, cat, url, type, tvgId))
                        pendingExtinf = null
                        // ids count emitted channels only, so they run 0, 1, 2… in result order.
                        id++
                    }
                }
            }
            // The last line may have no newline; stop here instead of moving past len.
            if (nl == len) break
            pos = nl + 1
        }
        return results
    }

    /**
     * True for any television or leanback device, or for any device whose manufacturer is Amazon.
     */
    private fun isFireTV(): Boolean =
        packageManager.hasSystemFeature("android.hardware.type.television") ||
        packageManager.hasSystemFeature("android.software.leanback") ||
        android.os.Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    // SURFACE OWNERSHIP: activează EXACT un PlayerView, ascunde/detach-ează explicit
    // celelalte. API-ul direct setPlayer() înlocuiește suprafața, deci nu pot coexista playere.
    private fun activatePlayerView(activeViewId: Int) {
        val mainPv = findViewById<PlayerView>(R.id.playerView)
        val detailPv = findViewById<PlayerView>(R.id.detailPlayerView)
        val seriesPv = findViewById<PlayerView>(R.id.seriesPlayerView)
        // Inactivează și detach-ează explicit orice player view care NU este activ.
        if (mainPv != null && activeViewId != R.id.playerView) {
            // Not keeping content stops a detached view from showing the last frame.
            mainPv.keepContentOnPlayerReset = false; mainPv.setPlayer(null); mainPv.visibility = View.GONE
        }
        if (detailPv != null && activeViewId != R.id.detailPlayerView) {
            detailPv.keepContentOnPlayerReset = false; detailPv.setPlayer(null); detailPv.visibility = View.GONE
        }
        if (seriesPv != null && activeViewId != R.id.seriesPlayerView) {
            seriesPv.keepContentOnPlayerReset = false; seriesPv.setPlayer(null); seriesPv.visibility = View.GONE
        }
        // Activează unica suprafață și atașează player-ul.
        val active = when (activeViewId) {
            R.id.playerView -> mainPv
            R.id.detailPlayerView -> detailPv
            R.id.seriesPlayerView -> seriesPv
            else -> null
        }
        active?.apply { visibility = View.VISIBLE; setPlayer(player) }
        android.util.Log.e("KARMA_SURFACE", "activatePlayerView: target=${resources.getResourceEntryName(activeViewId)}")
    }
}
