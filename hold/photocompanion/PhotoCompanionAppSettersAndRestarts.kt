/*
 * Holds small helper functions for the PhotoCompanionApp and ProfilePage composables and for a set
 * of composable elements. The setter helpers each write one value into a remembered Compose state
 * holder that the caller passes in, and `accountAvatarLambda1` reads one back. The restart helpers
 * each call one composable again with the arguments they were given and with adjusted change
 * flags. None of them keeps state of its own: everything they touch comes in through their
 * parameters.
 */
package de.lanveria.photocompanion

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

// Setters for the remembered states of PhotoCompanionApp.
private fun photoCompanionAppLambda14(state: MutableState<String>, value: String) {
    // The value is stored as given, with no trimming or checks, so an empty string is kept as it
    // is. Writing to a MutableState tells Compose to recompose every scope that read this state.
    state.value = value
}

/**
 * Doubles are stored exactly as received, and that includes NaN or infinite values.
 */
private fun photoCompanionAppLambda17(state: MutableState<Double>, value: Double) {
    state.value = value
}

/**
 * Switches the PlannerSection held in the given state. Composables that read this state recompose
 * to show the new section.
 */
private fun photoCompanionAppLambda20(state: MutableState<PlannerSection>, section: PlannerSection) {
    state.value = section
}

/**
 * This setter is internal rather than private, so other files in the same module can call it.
 */
internal fun photoCompanionAppLambda23(state: MutableState<AtlasPlanningSeed>, seed: AtlasPlanningSeed) {
    state.value = seed
}

/**
 * This setter and photoCompanionAppLambda35 have the same body. Which CameraPlanState holder each
 * one updates depends only on the state its caller passes in.
 */
internal fun photoCompanionAppLambda29(state: MutableState<CameraPlanState>, planState: CameraPlanState) {
    state.value = planState
}

private fun photoCompanionAppLambda35(state: MutableState<CameraPlanState>, planState: CameraPlanState) {
    state.value = planState
}

private fun photoCompanionAppLambda38(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun photoCompanionAppLambda41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun photoCompanionAppLambda44(state: MutableState<String>, value: String) {
    state.value = value
}

private fun photoCompanionAppLambda47(state: MutableState<String>, value: String) {
    state.value = value
}

private fun photoCompanionAppLambda50(state: MutableState<PlannerSection>, section: PlannerSection) {
    state.value = section
}

/**
 * Only the function reference held in the state is replaced. The new action is stored here and is
 * not run.
 */
private fun photoCompanionAppLambda56(state: MutableState<() -> Unit>, action: () -> Unit) {
    state.value = action
}

internal fun photoCompanionAppLambda62(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes through `intValue`, so the Int is set as a primitive and is not boxed.
 */
private fun photoCompanionAppLambda72(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Stores the Rect as given. Nothing here checks that it is non-empty or ordered.
 */
private fun photoCompanionAppLambda75(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

private fun photoCompanionAppLambda78(state: MutableState<String>, value: String) {
    state.value = value
}

private fun photoCompanionAppLambda81(state: MutableState<String>, value: String) {
    state.value = value
}

private fun photoCompanionAppLambda84(state: MutableState<PlannerSection>, section: PlannerSection) {
    state.value = section
}

/**
 * Replaces the whole CompanionAccount object in the state, not single fields of it.
 */
internal fun photoCompanionAppLambda92(state: MutableState<CompanionAccount>, account: CompanionAccount) {
    state.value = account
}

internal fun photoCompanionAppLambda98(state: MutableState<String>, value: String) {
    state.value = value
}

// Setters for the remembered states of ProfilePage.
private fun profilePageLambda2(state: MutableState<String>, value: String) {
    // Each ProfilePage setter has the same body. It overwrites the string held in the state that
    // its caller passes in.
    state.value = value
}

private fun profilePageLambda5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profilePageLambda8(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profilePageLambda11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profilePageLambda14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profilePageLambda17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profilePageLambda20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profilePageLambda26(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reading `state.value` here subscribes the calling scope, so a new Bitmap in this state makes
 * that scope recompose.
 */
private fun accountAvatarLambda1(state: State<Bitmap>): Bitmap {
    return state.value
}

// Restart entry points: each recomposes its element with the captured arguments.
private fun accountAvatarLambda3(account: CompanionAccount, changed: Int, composer: Composer, force: Int) {
    // `changed or 1` sets the lowest bit of the flags, so a value of 0 becomes 1 and a value of 6
    // becomes 7. `updateChangedFlags` then adjusts the per-parameter bits before AccountAvatar
    // runs again with the captured account.
    AccountAvatar(account, composer, updateChangedFlags(changed or 1))
}

private fun accountFieldLambda1(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: Int,
    firstOption: Boolean,
    secondOption: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // The `changed` word gets its lowest bit set, as in the other restart helpers. `defaults` is
    // passed on as received, so the record of which optional parameters were left out stays the
    // same.
    AccountField_qUl4PM0(label, value, onValueChange, keyboardType, firstOption, secondOption, composer, updateChangedFlags(changed or 1), defaults)
}

private fun accountMessageLambda0(message: String, changed: Int, composer: Composer, force: Int) {
    AccountMessage(message, composer, updateChangedFlags(changed or 1))
}

private fun accountProfilePanelLambda1(
    account: CompanionAccount,
    option: Boolean,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    fourthAction: () -> Unit,
    fifthAction: () -> Unit,
    sixthAction: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Passes the six actions on in the same order they came in. Swapping any two of them would
    // connect a panel control to the wrong callback.
    AccountProfilePanel(account, option, firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, composer,
        updateChangedFlags(changed or 1))
}

private fun appHeaderLambda1(option: Boolean, onClick: () -> Unit, modifier: Modifier, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // Restarts AppHeader with the captured modifier. `defaults` goes through unchanged.
    AppHeader(option, onClick, modifier, composer, updateChangedFlags(changed or 1), defaults)
}

private fun bottomNavigationLambda1(
    first: String,
    second: String,
    third: String,
    modifier: Modifier,
    onClick: () -> Unit,
    onSelect: (String) -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // The three strings, the modifier and both callbacks go back to BottomNavigation in their
    // captured order, and `defaults` is forwarded untouched.
    BottomNavigation(first, second, third, modifier, onClick, onSelect, composer, updateChangedFlags(changed or 1), defaults)
}

private fun categoryPageLambda1(
    title: String,
    subtitle: String,
    tools: List<Tool>,
    onSelect: (String) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Restarts CategoryPage with the same tools list object it captured. The list is not copied
    // here.
    CategoryPage(title, subtitle, tools, onSelect, composer, updateChangedFlags(changed or 1))
}

private fun companionTourSpotlightLambda2(
    step: Int,
    target: Rect,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // The step index and the target Rect are passed through as captured, so the spotlight redraws
    // at the same place and step.
    CompanionTourSpotlight(step, target, firstAction, secondAction, thirdAction, composer, updateChangedFlags(changed or 1))
}

private fun drawerItemLambda1(
    title: String,
    subtitle: String,
    modifier: Modifier,
    onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Restarts DrawerItem, forwarding `defaults` so the optional modifier is handled the way it
    // was on the first call.
    DrawerItem(title, subtitle, modifier, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun drawerSectionHeadingLambda1(title: String, changed: Int, composer: Composer, force: Int) {
    DrawerSectionHeading(title, composer, updateChangedFlags(changed or 1))
}

private fun homePageLambda1(
    value: String,
    modifierFor: (String) -> Modifier,
    onSelect: (String) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // `modifierFor` is passed on as a function and is not called here. HomePage decides when it
    // builds a Modifier for each string.
    HomePage(value, modifierFor, onSelect, composer, updateChangedFlags(changed or 1))
}

private fun informationPageLambda1(
    title: String,
    link: CompanionAppLink,
    onOpenLink: (CompanionAppLink) -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Restarts InformationPage with the same link and open-link callback, keeping `defaults` as it
    // arrived.
    InformationPage(title, link, onOpenLink, composer, updateChangedFlags(changed or 1), defaults)
}

private fun notesPageLambda1(
    notes: List<String>,
    value: String,
    onValueChange: (String) -> Unit,
    onAction: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Restarts NotesPage with the captured notes list, input value and both callbacks.
    NotesPage(notes, value, onValueChange, onAction, composer, updateChangedFlags(changed or 1))
}

private fun pageTitleLambda1(title: String, subtitle: String, changed: Int, composer: Composer, force: Int) {
    // Restarts PageTitle with its two captured strings.
    PageTitle(title, subtitle, composer, updateChangedFlags(changed or 1))
}

private fun profileActionLambda0(label: String, option: Boolean, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // Forwards `defaults` unchanged. Only `changed` has its lowest bit set.
    ProfileAction(label, option, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun profileHintLambda0(text: String, changed: Int, composer: Composer, force: Int) {
    // Restarts ProfileHint with the captured text.
    ProfileHint(text, composer, updateChangedFlags(changed or 1))
}

private fun profilePageLambda32(
    account: CompanionAccount,
    text: String,
    firstOption: Boolean,
    secondOption: Boolean,
    thirdOption: Boolean,
    secondText: String,
    firstCallback: (String) -> Unit,
    secondCallback: (String, String) -> Unit,
    thirdCallback: (String, String, String, String, String) -> Unit,
    fourthCallback: (String, String, String) -> Unit,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    fifthCallback: (String) -> Unit,
    thirdAction: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int
) {
    // ProfilePage takes two flag words because it has many parameters. Only the first word,
    // `changed`, gets `or 1`. The second, `changed1`, goes through `updateChangedFlags` without
    // it, so a `changed1` of 0 stays 0 before that adjustment.
    ProfilePage(account, text, firstOption, secondOption, thirdOption, secondText, firstCallback, secondCallback, thirdCallback, fourthCallback,
        firstAction, secondAction, fifthCallback, thirdAction, composer, updateChangedFlags(changed or 1),
        updateChangedFlags(changed1))
}

private fun toolPageLambda2(
    title: String,
    items: List<String>,
    value: String,
    onValueChange: (String) -> Unit,
    onAction: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Restarts ToolPage with its title, items, input value and both callbacks, in their captured
    // order.
    ToolPage(title, items, value, onValueChange, onAction, composer, updateChangedFlags(changed or 1))
}

private fun toolTileLambda1(
    tool: Tool,
    modifier: Modifier,
    size: Float,
    onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Forwards `size` as the same Float and `defaults` unchanged, so ToolTile_942rkJo redraws with
    // the same tile size it had before.
    ToolTile_942rkJo(tool, modifier, size, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun updateFeatureCardLambda1(
    first: String,
    second: String,
    third: String,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Restarts UpdateFeatureCard with its three captured strings, in the same order.
    UpdateFeatureCard(first, second, third, composer, updateChangedFlags(changed or 1))
}
