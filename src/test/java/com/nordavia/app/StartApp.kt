package com.nordavia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.GoogleSignInStandIn

/**
 * The app's start command (README): the stubs/ server on this machine, then MainActivity under
 * Robolectric, its host here. Runs the steps in -Dsteps, separated by ";", printing what the
 * screen shows after each, and saves target/screenshots/start.png at the end. Steps:
 * `type:<field label>=<text>`, `click:<text>[#n]`, `until:<text>`, `wait:<seconds>`, `restart`,
 * `confirm:<email>:<password>` (confirms the sign-in page the app opened), `google:<email>`,
 * `allow-install`, `gate:<seconds>`, `min-version:<version>`, `end-sessions:<email>`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val d = Driver(compose).launch()
        show(d, "start")
        System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "type" -> d.type(arg.substringBefore('='), arg.substringAfter('='))
                "click" -> d.click(arg.substringBefore('#'), arg.substringAfter('#', "0").toInt())
                "until" -> d.until(arg, 150)
                "wait" -> repeat(arg.toInt() * 10) { Thread.sleep(100); d.settle() }
                "restart" -> d.restart()
                "confirm" -> println("browser: " + d.confirm(lastUrl, arg.substringBefore(':'), arg.substringAfter(':')))
                "google" -> GoogleSignInStandIn.account = arg.ifBlank { null }
                "allow-install" -> org.robolectric.Shadows.shadowOf(d.app.packageManager).setCanRequestPackageInstalls(true)
                "gate" -> d.server.gateSeconds = arg.toInt()
                "min-version" -> d.server.minVersion = arg.ifBlank { null }
                "end-sessions" -> d.server.endSessions(arg)
                else -> error("unknown step $step")
            }
            show(d, step)
        }
        println("screenshot: " + d.screenshot("start.png").absolutePath)
        println("server log and feedback: " + d.server.work.absolutePath)
        d.close()
    }

    private var lastUrl = ""

    private fun show(d: Driver, step: String) {
        println("== $step")
        d.texts().forEach { println("  $it") }
        d.opened().forEach { println("  [opened] ${it.action} ${it.data ?: ""}"); it.data?.let { u -> lastUrl = u.toString() } }
        d.notifications().forEach { println("  [notification] $it") }
        d.downloads().forEach { println("  [Downloads] ${it.name} ${it.length()} bytes") }
    }
}
