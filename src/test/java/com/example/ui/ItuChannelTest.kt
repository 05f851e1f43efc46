/*
 * Drives the ITU Channel tab under Robolectric with a fed -100 dBm LTE cell and checks that the
 * shown distance follows the chosen scenario and EIRP. The expected text comes from the calculator
 * itself, so the test covers the screen's wiring rather than the formula.
 */
package com.example.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.FreshAppRule
import com.example.MainActivity
import com.example.awaitText
import com.example.domain.model.ItuPathLossCalculator
import com.example.domain.model.ItuScenario
import com.example.feedCells
import com.example.lteCell
import com.example.scrollToAndClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Job 6: the ITU tab estimates the distance to the serving cell from its live RSRP.
@RunWith(RobolectricTestRunner::class)
class ItuChannelTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the activity launches.
     */
    @get:Rule(order = 0) val fresh = FreshAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * 1.815 GHz is the downlink frequency of EARFCN 1300, the channel fed below.
     */
    private fun distance(scenario: ItuScenario, eirp: Double) =
        ItuPathLossCalculator.formatDistance(ItuPathLossCalculator.estimate(scenario, -100, 1.815, eirp).estimatedDistanceM)

    @Test fun estimateFollowsScenarioAndEirp() {
        feedCells(lteCell(rsrp = -100, earfcn = 1300))
        rule.onNodeWithTag("nav_itu_channel").performClick()
        rule.awaitText(distance(ItuScenario.UMA, 32.0))
        rule.onNodeWithText("UMa NLoS ✓").performScrollTo().assertExists()
        rule.onNodeWithText("1.815 GHz (serving cell)").performScrollTo().assertExists()

        rule.onNodeWithText("+1 dB").scrollToAndClick()
        rule.awaitText(distance(ItuScenario.UMA, 33.0))
        rule.onNodeWithText("UMi NLoS").scrollToAndClick()
        rule.awaitText(distance(ItuScenario.UMI, 33.0))
        // Reset sets 18 dBm and keeps the UMi scenario chosen above.
        rule.onNodeWithText("Reset").scrollToAndClick()
        rule.awaitText("18.0 dBm")
        rule.awaitText(distance(ItuScenario.UMI, 18.0))
    }
}
