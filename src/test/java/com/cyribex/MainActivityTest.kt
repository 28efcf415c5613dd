package com.cyribex

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.cyribex.stubs.StandInBluetoothPrinter
import com.cyribex.stubs.StandInsRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBluetoothPrinter::class])
class MainActivityTest {
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theAppStartsOnTheIcashStage() {
        rule.onNodeWithTag("stage:ICASH").assertIsSelected()
        rule.onNodeWithText("Add NIIMBOT printer (locked)").assertExists()
    }
}
