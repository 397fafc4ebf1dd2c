package de.lanveria.photocompanion

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both system bars get the same dark color, set before setContent so they match from the
        // first frame.
        window.statusBarColor = android.graphics.Color.rgb(16, 14, 12)
        window.navigationBarColor = android.graphics.Color.rgb(16, 14, 12)

        // PhotoCompanionApp is the whole Compose UI root for this activity.
        setContent {
            PhotoCompanionApp()
        }
    }
}

private const val PHOTO_COMPANION_UPDATE_URL = "https://www.companion-vendor.example/photo-companion-update.php"

// Dark palette: near-black background, warm dark cards, copper accent.
private val Background = Color(0xFF0E0D0C)
private val CardColor = Color(0xFF151311)
private val CardRaised = Color(0xFF241B15)
private val MenuCopper = Color(0xFFC1845F)
private val Copper = Color(0xFFC1845F)
private val CopperSoft = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)
private val BorderColor = Color(0xFF493629)
internal val companionTourSteps = listOf(
    CompanionTourStep("Deine Werkzeuge", "Tippe eine Kachel an, um ein Fotowerkzeug zu öffnen.", target = "home-tools-heading"),
    CompanionTourStep("Fotoplanung und Karte", "Lege Motiv und Kamerastandort fest. Auf der Karte planst du den Bildausschnitt und erreichst weitere Planungsbereiche.", tool = "Fotoplanung", target = "planner-map"),
    CompanionTourStep("Fotospots", "Speichere Fotospots und rufe sie später für deine nächste Tour wieder auf.", tool = "Fotoplanung", section = PlannerSection.SPOTS, target = "planner-spots"),
    CompanionTourStep("Sonne, Mond und Astro", "Wechsle in der Lichtplanung zwischen Sonne, Mond und gemeinsamer Ansicht. Datum, Uhrzeit und Standort lassen sich anpassen.", tool = "Fotoplanung", section = PlannerSection.SUN, target = "planner-sun"),
    CompanionTourStep("Sternkarten und Himmelsatlas", "Tippe eine Motivkarte an, um die Sternkarte zu öffnen. Dort kannst du den Himmel vergrößern und verschieben.", tool = "Himmelsatlas", target = "atlas-featured"),
    CompanionTourStep("Belichtungsmesser", "Hier siehst du die Live-Kameravorschau für die Lichtmessung. Die Vorschau bleibt interaktiv und unverändert.", tool = "Belichtungsmesser", target = "exposure-preview"),
    CompanionTourStep("ND- und CPL-Filter", "Wähle hier ND-Filter und den drehbaren CPL-Polfilter für deine Belichtungsplanung.", tool = "Filterrechner", target = "filter-controls"),
    CompanionTourStep("Schärfentiefe und Bildwinkel", "Die Grafik zeigt, welcher Bereich vor und hinter deinem Fokuspunkt scharf erscheint. Den Bildwinkel-Rechner findest du ebenfalls in der Planung.", tool = "Schärfentiefe", target = "dof-diagram"),
    CompanionTourStep("Analogfotografie", "Wähle einen Film, um das ausführliche Profil und den digitalen Filmlook zu öffnen.", tool = "Analog & Film", target = "analog-film"),
    CompanionTourStep("Meine Ausrüstung", "Verwalte Kamera, Objektive, Filme und Zubehör hier. Gespeicherte Ausrüstung kann in der Planung und den Rechnern verwendet werden.", tool = "Fotoplanung", section = PlannerSection.SPOTS, target = "planner-gear", openGear = true),
    CompanionTourStep("Menü, Profil und Einführung", "Dein Profil erreichst du dauerhaft unten rechts. Im Hamburger-Menü findest du deine Ausrüstung und kannst die Einführung erneut starten.", target = "header-menu"),
    CompanionTourStep("Navigation in der App", "Unten wechselst du zwischen Planung, Licht und Notizen. Links führt dich Home oder Zurück je nach Ebene zum passenden Ziel.", target = "bottom-navigation"),
    CompanionTourStep("Viel Freude beim Fotografieren!", "Das war der Überblick. Du kannst die Einführung jederzeit über das Hamburger-Menü erneut öffnen.", target = "header-menu", finalStep = true)
)
private val tools = listOf(
    Tool("Fotoplanung", "Motiv & Standort", "⌖", "Planung", R.drawable.tile_swan),
    Tool("Sonne & Mond", "Auf- und Untergang", "☼", "Licht", R.drawable.tile_glow_moon),
    Tool("Milchstraße", "Nachtfotografie", "✦", "Licht", R.drawable.tile_milkyway_user),
    Tool("Belichtungsmesser", "Licht gezielt lesen", "◉", "Planung", R.drawable.tile_gosling),
    Tool("Filterrechner", "ND & Langzeitbelichtung", "◌", "Planung", R.drawable.tile_filter_long_exposure),
    Tool("Bildwinkel · FOV", "Brennweite verstehen", "⊙", "Planung", R.drawable.tile_fov_user),
    Tool("Schärfentiefe", "Scharf vor/hinter dem Motiv", "◎", "Planung", R.drawable.header_falcon),
    Tool("Analog & Film", "Filmprofile entdecken", "▤", "Planung", R.drawable.tile_analog_bw)
)

internal suspend fun fetchCompanionUpdate(context: Context): CompanionUpdate? =
    withContext(Dispatchers.IO) {
        // HTTPS connections are HttpURLConnection subclasses; any other connection type returns
        // null.
        val connection = URL(outsideAddress(PHOTO_COMPANION_UPDATE_URL)).openConnection() as? HttpURLConnection ?: return@withContext null
        try {
            // Both limits are 5 s, so one check waits at most about 10 s before the IO coroutine
            // gives up.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            // Disables caching so each check sees the server's current answer.
            connection.useCaches = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // The whole body is read, then cut to 16,384 characters before parsing; a longer
            // document becomes invalid JSON, which throws and ends as null below.
            val body = connection.inputStream.bufferedReader().use { it.readText().take(16_384) }
            val json = JSONObject(body)
            // Rejects payloads meant for another app or package, so only this app's own entry can
            // offer an update.
            if (json.optString("app") != "photo-companion" || json.optString("packageName") != context.packageName) return@withContext null
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 (P); older devices fall back to the deprecated
            // int versionCode, widened to Long for comparison.
            val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
            // A missing or non-numeric versionCode yields -1, which never exceeds an installed
            // code of zero or more, so no update is offered.
            val availableVersion = json.optLong("versionCode", -1L)
            val versionName = json.optString("versionName")
            val downloadUrl = json.optString("downloadUrl")
            // An empty or malformed downloadUrl parses to a Uri without an https scheme and is
            // rejected by the host check below.
            val downloadUri = Uri.parse(downloadUrl)
            // Only a strictly newer version with a non-blank name counts; an equal version code
            // returns null.
            if (availableVersion <= installedVersion || versionName.isBlank()) return@withContext null
            // Only offer downloads served over HTTPS from the vendor's own host.
            if (downloadUri.scheme != "https" || downloadUri.host != "www.companion-vendor.example") return@withContext null
            CompanionUpdate(versionName, downloadUrl)
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early returns inside try.
            connection.disconnect()
        }
    }

/**
 * Matches the exact tile title; any other title returns null.
 */
private fun companionAppLink(title: String): CompanionAppLink? = when (title) {
    "UN Wildlife Shutter Guide" -> CompanionAppLink("de.lanveria.wildlifeshutterguide", "https://www.companion-vendor.example/wildlife-shutter-guide")
    "UN Challenge App" -> CompanionAppLink("de.lanveria.untamednaturechallengeapp", "https://www.companion-vendor.example/challenge-app.php")
    else -> null
}
