/*
 * Drives MainActivity under Robolectric by finding Compose nodes through their test tags and
 * visible text. It covers the start stage and the lock on later stages, the iCash connect with
 * full and blank input, the secret-key visibility toggle and the language picker. StandInsRule
 * runs at order 0, so it wraps the compose rule: it is in place before the activity launches and
 * stays until the activity is gone. Renaming a tag or changing a label or its translation breaks
 * these tests.
 */
package com.cyribex

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cyribex.data.SecurePrefsStore
import com.cyribex.stubs.StandInBluetoothPrinter
import com.cyribex.stubs.StandIns
import com.cyribex.stubs.StandInsRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBluetoothPrinter::class])
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so it starts before the order-1 rule launches the
     * activity and ends after it.
     */
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 20 seconds until at least one node shows exactly this text, and fails after
     * that; it is used where a screen only appears once a connect has finished.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fills the four connect fields from StandIns.icash credentials. The userId can be overridden,
     * for example with a single space to reach the blank-field check. performTextInput appends, so
     * the fields must start empty.
     */
    private fun typeCredentials(userId: String = StandIns.icash.credentials.userId.toString()) {
        val credentials = StandIns.icash.credentials
        rule.onNodeWithTag("api_key").performTextInput(credentials.apiKey)
        rule.onNodeWithTag("secret_key").performTextInput(credentials.secretKey)
        rule.onNodeWithTag("warehouse_id").performTextInput(credentials.warehouseId.toString())
        rule.onNodeWithTag("user_id").performTextInput(userId)
    }

    @Test
    fun theAppStartsOnTheIcashStageAndALockedStageTellsWhy() {
        rule.onNodeWithTag("stage:ICASH").assertIsSelected()
        rule.onNodeWithText("Add NIIMBOT printer (locked)").assertExists()
        rule.onNodeWithText("Connect to iCash first.").assertExists()

        // Clicking a locked stage must not switch stages: it shows an error, and ICASH stays
        // selected.
        rule.onNodeWithTag("stage:PRINTER").performClick()

        rule.onNodeWithText("Complete iCash login + /get-stores validation first").assertExists()
        rule.onNodeWithTag("stage:ICASH").assertIsSelected()
        // Hide dismisses the error, after which the error_message node no longer exists.
        rule.onNodeWithText("Hide").performClick()
        rule.onNodeWithTag("error_message").assertDoesNotExist()
    }

    @Test
    fun connectingShowsTheSessionSummaryAndTheStoresToChooseFrom() {
        typeCredentials()
        rule.onNodeWithTag("connect").performScrollTo().performClick()

        // This text only appears after a successful connect, so the test then goes back to the
        // ICASH stage to read the session summary.
        waitForText("Saved printers")
        rule.onNodeWithTag("stage:ICASH").performClick()
        // performScrollTo fails when no node matches, so this line also checks that the summary
        // exists.
        rule.onNodeWithText("Connected: warehouse 4242, user 7").performScrollTo()
        rule.onNodeWithText("Central store").assertExists()
        rule.onNodeWithText("Warehouse").performScrollTo().performClick()
        rule.onNodeWithText("Selected store: Warehouse").assertExists()
        rule.onNodeWithText("Warehouse").assertIsSelected()
    }

    @Test
    fun aBlankFieldShowsTheErrorAndConnectsNothing() {
        // Whitespace-only input must count as blank, so the connect is refused and no stage change
        // happens.
        typeCredentials(userId = " ")
        rule.onNodeWithTag("connect").performScrollTo().performClick()

        rule.onNodeWithText("All iCash connection fields are required").assertExists()
        rule.onNodeWithTag("stage:ICASH").assertIsSelected()
    }

    @Test
    fun theSecretKeyIsHiddenUntilItsToggleShowsIt() {
        // Matches nodes that carry the Password semantics key, which a masked text field sets.
        val password = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        rule.onNodeWithTag("secret_key").assert(password)

        rule.onNodeWithTag("secret_key_visibility").performClick()

        rule.onNodeWithTag("secret_key").assert(!password)
    }

    @Test
    fun theLanguagePickerSavesTheLanguageForTheNextStart() {
        rule.onNodeWithText("Български").performClick()

        rule.onNodeWithTag("language:bg").assertIsSelected()
        // The test does not assume the choice is saved by the time the click returns, so it polls
        // a fresh SecurePrefsStore for up to 5 seconds.
        rule.waitUntil(5_000) { SecurePrefsStore(rule.activity).getAppLanguageTag() == "bg" }
    }

    /**
     * The bg qualifier makes Robolectric resolve Bulgarian resources, so stage titles, the
     * locked-stage label and field labels are matched by their translated text.
     */
    @Test
    @Config(qualifiers = "bg")
    fun underTheBulgarianLocaleTheScreensShowBulgarianText() {
        rule.onNodeWithText("Свързване с iCash").assertIsSelected()
        rule.onNodeWithText("Шаблон за етикет (заключено)").assertExists()
        rule.onNodeWithText("Таен ключ").assertExists()
        typeCredentials()

        // Here the connect button is found by its Bulgarian label instead of its tag, which also
        // checks the translated button.
        rule.onNodeWithText("Свържи").performScrollTo().performClick()

        waitForText("Запазени принтери")
        rule.onNodeWithText("Все още няма запазени принтери.").assertExists()
        rule.onNodeWithText("Добави принтер").assertExists()
    }
}
