package com.example

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the real MainActivity under Robolectric and follows steps: `click:TEXT`, `shot:NAME`
 * (writes target/preview/NAME.png), `sleep:MS`; the step `-` reads further steps from stdin, one a line.
 * Not picked up by surefire (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PreviewRun {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        // Robolectric loads this class in its own class loader: pass the steps in a system property, not a static field.
        val steps = System.getProperty("preview.steps").split("\n").flatMap { if (it == "-") generateSequence(::readLine).toList() else listOf(it) }
        for (step in steps) {
            val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "click" -> rule.onNodeWithText(arg).performClick()
                "sleep" -> Thread.sleep(arg.toLong())
                "shot" -> File("target/preview/$arg.png").also { rule.waitForIdle(); snap(rule, it); println("preview: ${it.absolutePath}") }
                else -> println("unknown step: $step")
            }
        }
    }
}

object Preview {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val steps = args.toList().ifEmpty { listOf("shot:live", "click:Map", "sleep:500", "shot:map") }
        System.setProperty("preview.steps", steps.joinToString("\n"))
        val result = JUnitCore.runClasses(PreviewRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

fun snap(rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>, out: File) {
    val bmp = rule.onRoot().captureToImage().asAndroidBitmap()
    out.parentFile?.mkdirs()
    out.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
}
