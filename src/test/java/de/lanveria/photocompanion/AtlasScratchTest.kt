package de.lanveria.photocompanion

import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.lanveria.photocompanion.standin.StandInServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtlasScratchTest {
    init { markTourCompleted(); StandInServer.start() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun scratch() {
        var aligned: String? = null
        rule.activity.setContent {
            AstroAtlasScreen(null, onNestedBackChange = {}, onBack = {}, onAlign = { t, _, _, _, _, _, p -> aligned = "${t.id} ${p.altitude}" }, onApplyArPose = { _, _, _ -> })
        }
        rule.waitForIdle(); Thread.sleep(2000); rule.waitForIdle()
        println("RAW " + String(okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(outsideAddress("https://images-api.nasa.gov/search?q=Triangulum+Galaxy+M33&media_type=image&page_size=8")).build()).execute().body!!.bytes()))
        println("CAT " + readAstroCatalog(rule.activity).size)
        rule.onRoot().printToLog("TREE"); println(rule.onRoot().fetchSemanticsNode().children.size)
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println("ROOT " + it.config) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Andromedagalaxie").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasScrollToNodeAction())[1].performScrollToNode(hasText("Feuerradgalaxie"))
        repeat(6) { rule.waitForIdle(); Thread.sleep(500); rule.mainClock.advanceTimeBy(500) }
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("Echte NASA-Aufnahme: Pinwheel Galaxy M101").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Suchen").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("orionnebel")
        rule.onNodeWithText("Orion Nebula").performClick()
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Orion Nebula"))).performScrollToNode(hasText("Motiv in die Fotoplanung übernehmen"))
        rule.onNodeWithText("Motiv in die Fotoplanung übernehmen").performClick()
        println("ALIGNED " + aligned)
        assertNotNull(aligned)
    }
}
