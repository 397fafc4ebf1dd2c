package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are ARGB values, and the leading FF makes each one fully opaque.
 */
private val CardColor = Color(0xFF151311)

private val Copper = Color(0xFFC1845F)

private val WarmWhite = Color(0xFFF2EEE9)

private val SecondaryText = Color(0xFFB8B0A9)

/**
 * Shows one of three layouts: a missing-app card when appLink is set, the update history for the
 * two update titles, otherwise a text card built from the title.
 */
@Composable
private fun InformationPage(
    title: String,
    appLink: CompanionAppLink? = null,
    onDownload: ((CompanionAppLink) -> Unit)? = null
) {
    // Both card variants use this shape and padding so they look alike.
    val cardShape = RoundedCornerShape(18.dp)
    val cardPadding = 20.dp

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        PageTitle(
            title = title,
            subtitle = when {
                // A non-null appLink wins over any title, so an update or about title that comes
                // with a link still shows the download card.
                appLink != null -> "UNTAMED NATURE"
                // These two titles must match the check that chooses UpdateHistoryPage below, or
                // the subtitle and the page body will disagree.
                title == "Update-Informationen" || title == "Update-Hinweise" ->
                    "Die Funktionen der ersten offiziellen Veröffentlichung."
                else -> "Alles rund um Untamed Nature."
            }
        )
        if (appLink != null) {
            // clip comes before background so the fill follows the rounded corners, and padding
            // comes after background so it insets the content inside the colored area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(CardColor)
                    .padding(cardPadding)
            ) {
                Column {
                    Text(
                        text = "App nicht installiert",
                        color = WarmWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Diese App ist derzeit nicht auf deinem Gerät installiert. Auf der offiziellen Untamed-Nature-Webseite findest du den Download.",
                        color = SecondaryText,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // If onDownload is null the button is still shown and clickable but does
                    // nothing.
                    Button(
                        onClick = { onDownload?.invoke(appLink) },
                        modifier = Modifier.fillMaxWidth(),
                        content = {
                            Text(
                                text = "Zu Untamed Nature",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    )
                }
            }
        } else if (title == "Update-Informationen" || title == "Update-Hinweise") {
            UpdateHistoryPage()
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(CardColor)
                    .padding(cardPadding),
                content = {
                    Column {
                        // A title not listed here is shown unchanged as the heading.
                        Text(
                            text = when (title) {
                                "Einführung" -> "Willkommen bei Photo Companion"
                                "Über Photo Companion", "Über UN Photo Companion" ->
                                    "Weniger suchen. Mehr fotografieren."
                                else -> title
                            },
                            color = WarmWhite,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Any other title gets a placeholder sentence with the title inserted, so
                        // "Karte" ends with "direkten Zugang zu Karte."
                        Text(
                            text = when (title) {
                                "Einführung" -> "Wähle unten einen Bereich oder tippe auf eines der Werkzeuge. Deine Notizen bleiben während der Nutzung griffbereit."
                                "Über Photo Companion", "Über UN Photo Companion" ->
                                    "Der Untamed Nature Photo Companion bündelt praktische Planungshilfen und fotografische Werkzeuge an einem Ort – damit du deine Aufnahmen in Ruhe vorbereiten und draußen mehr Zeit mit dem Motiv verbringen kannst."
                                else -> "Hier findest du bald weitere Informationen und den direkten Zugang zu $title."
                            },
                            color = SecondaryText,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                        // These are the same two titles as in the heading and body texts above,
                        // and only they get the extra sections.
                        if (title == "Über Photo Companion" || title == "Über UN Photo Companion") {
                            Spacer(modifier = Modifier.height(18.dp))
                            Text(
                                text = "VON DER IDEE BIS ZUM FOTO",
                                color = Copper,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Bereite Fotoprojekte und Fotospots vor, setze Motiv und Kamerastandort auf der Karte und plane deine Tour passend zu Ort, Datum und Licht. Sonne, Mond und Himmelsatlas helfen dir, natürliche und astronomische Motive besser einzuordnen.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "TECHNIK VERSTÄNDLICH PLANEN",
                                color = Copper,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Belichtungsmesser, Schärfentiefe, Bildwinkel und ND- sowie CPL-Filter unterstützen dich bei fotografischen Entscheidungen. In Analog & Film kannst du Filmprofile entdecken und den digitalen Look lokal mit einem eigenen Foto vergleichen. Deine gespeicherte Ausrüstung lässt sich dort einbeziehen, wo sie zur Planung und Berechnung passt.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "WENIGER SUCHEN. MEHR FOTOGRAFIEREN.",
                                color = Copper,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Die App soll Wissen und Vorbereitung leichter zugänglich machen – ohne dir die eigene Bildentscheidung abzunehmen. So bleibt der Kopf frei für Licht, Natur und den richtigen Moment.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            )
        }
    }
}
