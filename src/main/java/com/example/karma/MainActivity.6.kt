package com.example.karma

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    val SERVER_URL: String
    
    private lateinit var player: ExoPlayer

    private var isGuideOpen = false
    var macAddress = "00:00:00:00:00:00"
    
    var currentPlaylistId: Int = 0

    // Reconnect resilience
    private var playerRetryCount = 0
    private val hideControlsHandler = Handler(Looper.getMainLooper())

    private var categoryFilter = "live"
    private var inMemoryFilteredChannels = listOf<Channel>() // Stores ONLY active category
    
    var liveChannels: List<Channel> = emptyList()

    private fun checkForUpdate() {
        Thread {
            try {
                val conn = URL("$SERVER_URL/api/app_version").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("User-Agent", "KarmaPlayer")
                val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                val json = JSONObject(txt)
                var localCode = 0
                val remoteCode = json.optInt("versionCode", 0)
                try {
                    @Suppress("DEPRECATION")
                    localCode = packageManager.getPackageInfo(packageName, 0).versionCode
                } catch (_: Exception) {}
                if (remoteCode > localCode) {
                    val verName = json.optString("versionName", "")
                    val changelog = json.optString("changelog", "")
                    val apkUrl = json.optString("url", "$SERVER_URL/download")
                    runOnUiThread { showUpdateDialog(verName, changelog, apkUrl) }
                }
            } catch (e: Exception) {
                Log.w("KARMA_UPDATE", "checkForUpdate failed: ${e.message}")
            }
        }.start()
    }

    private fun showUpdateDialog(verName: String, changelog: String, apkUrl: String) {
        if (isFinishing) return
        val msg = buildString {
            append("A aparut o versiune noua")
            if (verName.isNotEmpty()) append(" ($verName)")
            append(".")
            if (changelog.isNotEmpty()) {
                append("\n\n")
                append(changelog)
            }
            append("\n\nVrei sa actualizezi acum?")
        }
        AlertDialog.Builder(this)
            .setTitle("Actualizare disponibila")
            .setMessage(msg)
            .setPositiveButton("Actualizeaza") { _, _ -> downloadAndInstallUpdate(apkUrl) }
            .setNegativeButton("Mai tarziu", null)
            .show()
    }

    private fun downloadAndInstallUpdate(apkUrl: String) {
        try {
            showToast("Se descarca actualizarea...")
            val dir = File(getExternalFilesDir(null), "updates")
            dir.mkdirs()
            val apkFile = File(dir, "karma-update.apk")
            if (apkFile.exists()) apkFile.delete()
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("Karma Player")
                .setDescription("Se descarca actualizarea")
                .setDestinationUri(Uri.fromFile(apkFile))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val id = dm.enqueue(req)
            // Installs the APK once this particular download has finished
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val doneId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                    if (doneId != id) return
                    val status = downloadStatus(dm, id)
                    if (status == DownloadManager.STATUS_PENDING ||
                        status == DownloadManager.STATUS_RUNNING ||
                        status == DownloadManager.STATUS_PAUSED) return
                    try { unregisterReceiver(this) } catch (_: Exception) {}
                    if (status == DownloadManager.STATUS_SUCCESSFUL && isUpdateForThisApp(apkFile)) {
                        installApk(apkFile)
                    } else {
                        Log.e("KARMA_UPDATE", "download not usable, status=$status")
                        showToast("Instalare esuata")
                    }
                }
            }
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            Log.e("KARMA_UPDATE", "download failed: ${e.message}")
            showToast("Descarcare esuata. Incearca manual din Downloader.")
        }
    }

    private fun downloadStatus(dm: DownloadManager, id: Long): Int {
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        }
        return DownloadManager.STATUS_FAILED
    }

    private fun isUpdateForThisApp(apkFile: File): Boolean {
        val info = packageManager.getPackageArchiveInfo(apkFile.path, 0) ?: return false
        return info.packageName == packageName
    }

    fun installApk(apkFile: File) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("KARMA_UPDATE", "install failed: ${e.message}")
            showToast("Instalare esuata: ${e.message}")
        }
    }

    private fun handlePlayerError(error: androidx.media3.common.PlaybackException) {
        Log.e("KARMA_PLAYER", "onPlayerError ${error.errorCodeName}: ${error.message}")
        val startPos = player.currentPosition.coerceAtLeast(0)

        if (playerRetryCount < 3) {
            playerRetryCount++
            showPlayerError("Se reconecteaza... ($playerRetryCount/3)", false)
            hideControlsHandler.postDelayed({
                try {
                    player.prepare()
                    // Resume VOD from where it stopped; live and radio start over.
                    if (startPos > 0 && categoryFilter != "live" && categoryFilter != "radio") player.seekTo(startPos)
                    player.playWhenReady = true
                } catch (_: Exception) {}
            }, 1500)
        } else {
            showPlayerError("Eroare la redare. Verifica conexiunea sau incearca din nou.", true)
        }
    }

    private fun showPlayerError(msg: String, showRetry: Boolean) {
        findViewById<TextView>(R.id.tvPlayerError).text = msg
        val btn = findViewById<View>(R.id.btnPlayerRetry)
        btn.visibility = if (showRetry) View.VISIBLE else View.GONE
        findViewById<View>(R.id.playerErrorOverlay).visibility = View.VISIBLE
        if (showRetry) btn.post { btn.requestFocus() }
    }

    private fun hidePlayerError() {
        findViewById<View>(R.id.playerErrorOverlay).visibility = View.GONE
    }

    private fun showTrackDialog() {
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        val tracks = player.currentTracks

        for (group in tracks.groups) {
            if (group.type == androidx.media3.common.C.TRACK_TYPE_AUDIO && group.isSupported) {
                for (i in 0 until group.length) {
                    val fmt = group.getTrackFormat(i)
                    val label = fmt.label ?: fmt.language ?: "Audio ${i+1}"
                    val selected = group.isTrackSelected(i)
                    options += "🔊 $label${if (selected) "  ✓" else ""}"
                    actions += {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(androidx.media3.common.TrackSelectionOverride(group.mediaTrackGroup, i))
                            .build()
                    }
                }
            }
        }
        val hasSubs = tracks.groups.any { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT }
        if (hasSubs) {
            options += "💬 Subtitrare: Oprit"
            actions += {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true)
                    .build()
            }
            for (group in tracks.groups) {
                if (group.type == androidx.media3.common.C.TRACK_TYPE_TEXT && group.isSupported) {
                    for (i in 0 until group.length) {
                        val fmt = group.getTrackFormat(i)
                        val label = fmt.label ?: fmt.language ?: "Sub ${i+1}"
                        val selected = group.isTrackSelected(i)
                        options += "💬 $label${if (selected) "  ✓" else ""}"
                        actions += {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(androidx.media3.common.TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                        }
                    }
                }
            }
        }

        if (options.isEmpty()) { showToast("Nu exista piste audio/subtitrare"); return }

        android.app.AlertDialog.Builder(this)
            .setTitle("Audio si subtitrare")
            .setItems(options.toTypedArray()) { _, which -> actions[which].invoke() }
            .show()
    }

    // ─── Interactive EPG Guide ───

    private fun showEpgGuide() {
        val channels = (if (categoryFilter == "live") inMemoryFilteredChannels else liveChannels)
            .filter { it.tvgId.isNotEmpty() }.take(80)
        if (channels.isEmpty()) { showToast("Niciun canal cu program (EPG)"); return }

        val rowsContainer = findViewById<android.widget.LinearLayout>(R.id.epgGuideRows)
        rowsContainer.removeAllViews()
        findViewById<View>(R.id.epgGuideLayout).visibility = View.VISIBLE
        isGuideOpen = true
        findViewById<TextView>(R.id.tvGuideHint).text = if (isTvDevice())
            "OK = comuta pe canal      ◀/▶ deruleaza programele      Inapoi = inchide"
        else "Atinge un program pentru a comuta      ✕ inchide ghidul"
        findViewById<View>(R.id.btnGuideClose).setOnClickListener { hideEpgGuide() }
        findViewById<View>(R.id.btnGuideClose).zoomOnFocus(1.1f)

        val nowSec = System.currentTimeMillis() / 1000
        val ids = channels.joinToString(",") { it.tvgId }
        Thread {
            var epgObj: JSONObject? = null
            try {
                val mac = macAddress.replace(":", "-")
                val url = "$SERVER_URL/api/epg-window?mac=$mac&playlist_id=$currentPlaylistId" +
                    "&channel_ids=${URLEncoder.encode(ids, "UTF-8")}&from=$nowSec&to=${nowSec + 43200}"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 15000
                val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                epgObj = JSONObject(txt).optJSONObject("epg")
            } catch (_: Exception) {}
            runOnUiThread { showEpgGuideOnUi(channels, rowsContainer, epgObj, nowSec) }
        }.start()
    }

}
