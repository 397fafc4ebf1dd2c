package de.lanveria.photocompanion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Both colors are 0xAARRGGBB values with alpha FF, so they are fully opaque. They are shared by
 * the two intro surfaces below.
 */
private val CardColor = Color(0xFF151311)
private val CopperSoft = Color(0xFFC1845F)

@Composable
private fun UpdateHistoryPage() {
    // spacedBy puts the 10.dp gap only between children, not before the first or after the last.
    // The 24.dp bottom padding adds the trailing space. This Column has no scroll modifier of its
    // own.
    Column(modifier = Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Shape, color and border here repeat on the next Surface. Change both together to keep
        // the two intro cards matching.
        Surface(shape = RoundedCornerShape(18.dp), color = CardColor, border = BorderStroke(1.dp, CopperSoft)) {
            // White text is set explicitly for contrast on the near-black CardColor.
            Text("Hier siehst du alle Änderungen, die bisher in den Updates enthalten waren.", color = Color.White)
        }
        Surface(shape = RoundedCornerShape(18.dp), color = CardColor, border = BorderStroke(1.dp, CopperSoft)) {
            // The escaped \" characters show literal quotation marks around the app name.
            Text(
                "Die bisherigen Updates von \"Untamed-Nature-Photo-Companion\" ergänzen die Fotoplanung um Kartenfunktionen, erweitern Sonne, Mond und Sternwissen, bieten neue Belichtungs- und Filterwerkzeuge sowie ein digitales Filmlabor für Digitalfotos. Ein verbessertes CPL-Modul berechnet jetzt, wie sich Reflexionen beim Fotografieren entfernen lassen. Zudem wurde der Atlas für bessere Himmelsaufnahmen überarbeitet und die App im Ganzen durch Verbesserungen und stabilere Nutzung ergänzt.",
                color = Color.White
            )
        }
        // The cards appear top to bottom in call order, so reordering these calls reorders the
        // page.
        UpdateFeatureCard(
            "⌖",
            "Fotoplanung, Karte und Fotospots",
            "Plane Fotoprojekte mit Motiv- und Kamerastandort auf der Karte. Suche Orte, speichere Fotospots mit Bildern und verknüpfe sie mit deinen Touren. Sonnen- und Mondstände sowie die Ausrüstung können in die Planung einfließen."
        )
        UpdateFeatureCard(
            "☼",
            "Sonne, Mond und Astrofotografie",
            "Sieh Sonnen- und Monddaten für Ort, Datum und Uhrzeit in den Ansichten Sonne, Mond oder Beides. Der Himmelsatlas bietet einen durchsuchbaren Katalog, eine interaktive Sternkarte mit Vollbild, Zoom und Schwenken sowie das Kopieren astronomischer Koordinaten."
        )
        UpdateFeatureCard(
            "◉",
            "Belichtungsmesser",
            "Nutze die Belichtungsmessung für digitale und analoge Fotografie. Wähle die vorhandene Messmethode, lies Belichtungswerte ab und übernimm passende Angaben in die Fotoplanung."
        )
        UpdateFeatureCard(
            "◎",
            "Schärfentiefe und Bildwinkel",
            "Berechne den Schärfebereich vor und hinter dem Motiv und erkunde den Bildwinkel. Kameraformat, Objektiv und Brennweite aus deiner Ausrüstung können in die Berechnungen einbezogen werden."
        )
        UpdateFeatureCard(
            "◌",
            "ND- und CPL-Filterrechner",
            "Berechne mit ND-Filtern die resultierende Belichtungszeit, auch bei Filterkombinationen. Der CPL-Filter ist ein eigener, drehbarer Filtertyp; seine Vorschau macht die motivabhängige Wirkung anschaulich."
        )
        UpdateFeatureCard(
            "▤",
            "Analogfotografie",
            "Entdecke die vorhandenen Filmprofile und ihre Eigenschaften. Wähle ein eigenes Foto auf dem Gerät, vergleiche Original und digitalen Filmlook mit dem Regler und speichere das Ergebnis als neue Datei."
        )
        UpdateFeatureCard(
            "▣",
            "Ausrüstung, Profil und Notizen",
            "Verwalte Kameras, Objektive, Filmprofile, eingelegte Filme und Zubehör. Das Profil verbindet die App mit deinem Untamed-Nature-Konto; lokale Planungsdaten und Notizen bleiben verfügbar und können mit dem Konto abgeglichen werden."
        )
        UpdateFeatureCard(
            "ⓘ",
            "Einführung und Navigation",
            "Die interaktive Einführung zeigt die wichtigsten Bereiche direkt in der App. Du kannst sie beim ersten Start durchlaufen, überspringen oder später über das Hamburger-Menü erneut öffnen. Home und Zurück führen passend zur aktuellen Navigationsebene."
        )
    }
}
