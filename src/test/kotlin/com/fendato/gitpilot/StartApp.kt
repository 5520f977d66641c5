package com.fendato.gitpilot

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start, not a test (run with -Dtest=StartApp): the GitLab stand-in on
 * stubs/seed.json and MainActivity against it. Prints what the first screen holds and saves a
 * picture of it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppDriver() {
    @Test
    fun start() {
        launch()
        waitUntil("the first screen never showed") { texts().isNotEmpty() }
        println("GitPilot against the GitLab stand-in at ${stub.baseUrl} shows: " + texts().filter { it.isNotBlank() })
        val view = activity.get().window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
    }
}
