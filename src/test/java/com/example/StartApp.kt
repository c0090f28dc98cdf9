package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The app's start (mvn test -Pstart): launches MainActivity under Robolectric with the stand-in
 * backend on localhost, prints the screen's texts and buttons from the Compose semantics tree and,
 * in native graphics (the pom's start.graphicsMode), saves what it shows to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        println("Stand-in backend: ${TestBackend.connect().baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The node inside the content frame's first child is taken as the Compose root. With
        // merging on, a button's inner text is folded into its clickable node, so each button
        // prints once.
        for (node in (content.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)) {
            // Text is preferred over the content description, and a node with neither is skipped.
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") ?: continue
            // EditableText is tested before OnClick, so a node that carries both is printed as a
            // Field.
            val kind = when {
                SemanticsProperties.EditableText in node.config -> "Field"
                SemanticsActions.OnClick in node.config -> "Button"
                else -> "Text"
            }
            println("$kind: $text")
        }
        val mode = ConfigurationRegistry.get(GraphicsMode.Mode::class.java)
        if (mode != GraphicsMode.Mode.NATIVE) {
            println("No screenshot: graphics mode $mode (native graphics only where Robolectric's native runtime exists)")
            return
        }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the w411dp-h891dp qualifier
        // fixes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality argument of 100 has no effect here.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
