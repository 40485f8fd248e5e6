// The start command (README, "Start the app"): starts the stand-ins (stubs/host/HostStandIns.kt,
// which starts the stand-in backend), launches MainActivity under Robolectric as the launcher intent
// would, lets the UI settle, prints the texts on screen and writes target/start-screenshot.png.
// Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It is not a test: surefire's default includes do not match its name.
package com.drarevo.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.drarevo.app.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var backend: StandInBackend

        @BeforeClass @JvmStatic fun startStandIns() { backend = HostStandIns.start() }
        @AfterClass @JvmStatic fun stopStandIns() { backend.stop() }
    }

    @Test fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Let delayed work, network answers and recompositions run for a few seconds.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
        compose.waitForIdle()

        println("── Texts on screen ──")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }

        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start-screenshot.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── Screenshot: ${out.absolutePath} (${bmp.width}x${bmp.height}) ──")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] ${it.text}") }
        node.children.forEach { printTexts(it) }
    }
}
