package de.lanveria.photocompanion

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.geometry.Rect
import android.content.Context
import kotlinx.coroutines.CoroutineScope

@Composable
private fun drawerContent(scope: CoroutineScope, state: DrawerState, showSpots: MutableState<Boolean>, showDebugLog: MutableState<Boolean>, showSettings: MutableState<Boolean>, showSpotPicker: MutableState<Boolean>, resumeAfterPicker: MutableState<Boolean>, showAdvancedPhotoSettings: MutableState<Boolean>, showTrips: MutableState<Boolean>, showTripDetails: MutableState<Boolean>, showAbout: MutableState<Boolean>, showSpotDetails: MutableState<Boolean>, store: PhotoSpotStore, showEquipment: MutableState<Boolean>, activeSpots: SnapshotStateList<PhotoSpot>, showUpdateInfo: MutableState<Boolean>, showIntroduction: MutableState<Boolean>, showWelcome: MutableState<Boolean>, welcomeStep: MutableIntState, tourOpenedSpots: MutableState<Boolean>, showQuickGuide: MutableState<Boolean>, showFeedback: MutableState<Boolean>, showPrivacy: MutableState<Boolean>, tourId: String, tourTargetBounds: MutableState<Rect>, appContext: Context) {
    // The status and navigation bar insets keep the header and footer clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this column only the height left after the divider and tagline, so the
        // menu scrolls while the footer stays pinned at the bottom. Without the weight, a long
        // menu would push the footer off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(id = R.drawable.untamed_nature_logo), contentDescription = "Untamed Nature Logo", modifier = Modifier.size(48.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("UNTAMED NATURE", color = MenuCopper, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text("Photo Companion", color = WarmWhite, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }

            // clip comes before background so the fill is rounded too, and the border reuses the
            // same 10.dp shape so its outline matches the clipped edge.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(CardRaised)
                    .border(1.dp, BorderColor, RoundedCornerShape(10.dp))
                    .clickable { closeDrawer(scope, state) },
                contentAlignment = Alignment.Center
            ) { Text("×", color = MenuCopper, fontSize = 24.sp) }
        }

        DrawerSectionHeading("PHOTO COMPANION")
        // The visible label is also the value handed to the click handler, so editing a title
        // string changes what the handler receives.
        listOf("Startseite" to "⌂", "Meine Ausrüstung" to "▣").forEach { (title, icon) -> DrawerItem(title, icon) { drawerMenuItemClick(scope, title, state, showSpots, showDebugLog, showSettings, showEquipment, showSpotPicker, resumeAfterPicker, showAdvancedPhotoSettings, showTrips, showTripDetails, showAbout, showSpotDetails, activeSpots, store) } }

        DrawerSectionHeading("HILFE & INFORMATIONEN")
        // Only the entry whose title equals "Einführung" exactly is registered as the
        // "drawer-intro" tour target, so that label and this comparison must change together.
        listOf("Einführung" to "ⓘ", "Update-Informationen" to "↻", "Über UN Photo Companion" to "◎").forEach { (title, icon) ->
            DrawerItem(
                title,
                icon,
                // The introduction entry is a highlight target of the guided tour
                if (title == "Einführung") tourTargetModifier(tourId, tourOpenedSpots, tourTargetBounds, "drawer-intro") else Modifier
            ) { drawerHelpItemClick(scope, title, state, showSettings, showUpdateInfo, showSpots, showIntroduction, showAbout, showWelcome, welcomeStep, tourTargetBounds, tourOpenedSpots, showQuickGuide, showFeedback, showPrivacy, showDebugLog, showEquipment) }
        }

        DrawerSectionHeading("UNTAMED NATURE")
        // Composition locals can only be read during composition, not inside a click lambda, so
        // the handler is captured here and passed into each link click.
        val uriHandler = LocalUriHandler.current
        // Here this is the scope of the inner scrolling Column, not the outer one.
        listOf("Untamed Nature Website" to "↗", "UN Wildlife Shutter Guide" to "◉", "UN Challenge App" to "✦", "YouTube-Kanal" to "▷", "Datenschutzerklärung" to "§").forEach { (title, icon) -> DrawerItem(title, icon) { drawerLinkClick(scope, title, uriHandler, this, state, showSettings, showQuickGuide, showSpots, showFeedback, showAbout, showPrivacy, appContext, showDebugLog, showEquipment) } }
        }

        // The divider and tagline sit outside the scrolling column and are always visible below
        // the menu.
        Divider(modifier = Modifier.padding(horizontal = 18.dp), color = CopperSoft.copy(alpha = 0.7f))
        Text(
            text = "Weniger suchen. Mehr fotografieren.",
            color = SecondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(20.dp)
        )
    }
}

private val CardRaised = Color(0xFF241B15)
private val BorderColor = Color(0xFF493629)
private val MenuCopper = Color(0xFFC1845F)
/**
 * Same colour as MenuCopper; the divider draws it at 0.7 alpha.
 */
val CopperSoft = Color(0xFFC1845F)
val WarmWhite = Color(0xFFF2EEE9)
val SecondaryText = Color(0xFFB8B0A9)
