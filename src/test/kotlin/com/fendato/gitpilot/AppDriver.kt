package com.fendato.gitpilot

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gitlabstub.GitLabStub
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * Starts the GitLab stand-in on a free port with stubs/seed.json (changed by [seed] if given),
 * points the app at it and launches MainActivity; then reads and drives its Compose screens the
 * way a person would, by their texts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppDriver {
    lateinit var stub: GitLabStub
    lateinit var activity: ActivityController<MainActivity>
    val app: GitPilotApp get() = RuntimeEnvironment.getApplication() as GitPilotApp

    private lateinit var seedFile: File

    fun startStub(seed: (JsonObject) -> Unit = {}) {
        val data = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject.also(seed)
        seedFile = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        stub = GitLabStub(seedFile).start()
        System.setProperty(GitPilotApp.BASE_URL_PROPERTY, stub.baseUrl)
    }

    /** Starts the stand-in again, from its seed, on the port the app knows. */
    fun restartStub() {
        stub = GitLabStub(seedFile, URI(stub.baseUrl).port).start()
    }

    /** With a token, the app starts as if that user had logged in before. */
    fun launch(token: String? = null) {
        startStub()
        if (token != null) app.tokenStore.save(token, "alice")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        step()
    }

    /**
     * Compose's main-thread dispatcher outlives a test, while Robolectric drops what is queued on
     * the main looper after it: the activity is closed and its last frames run first.
     */
    @After
    fun close() {
        if (::activity.isInitialized) activity.pause().stop().destroy()
        repeat(5) { step() }
        if (::stub.isInitialized) stub.stop()
        System.clearProperty(GitPilotApp.BASE_URL_PROPERTY)
    }

    /**
     * Lets the main thread run what is due, frames included, and the network answer. Compose
     * lays out again in the draw pass, which nothing calls here: as Compose's own test rule does,
     * it is asked to measure and lay out.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun step() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        windows().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(10)
    }

    /** Waits until [done] holds, for up to 30 seconds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000
        while (System.nanoTime() < end) { if (done()) return; step() }
        fail("$what; the screen shows ${texts()}")
    }

    private fun roots(view: View): List<RootForTest> =
        if (view is ViewRootForTest) listOf(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()

    private fun windows() = if (!::activity.isInitialized) emptyList() else
        listOfNotNull(activity.get().window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /** The semantics nodes of the activity's window and of an open dialog's. */
    fun nodes(): List<SemanticsNode> {
        fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)
        return windows().flatMap(::roots).flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { text in it }

    fun waitFor(text: String) = waitUntil("'$text' never showed") { shows(text) }

    fun waitGone(text: String) = waitUntil("'$text' stayed") { !shows(text) }

    /** The clickable node around the first one showing [text], exactly if any does. */
    fun node(text: String): SemanticsNode {
        val all = nodes()
        val shown = all.filter { n -> n.texts().any { it == text } }.ifEmpty { all.filter { n -> n.texts().any { text in it } } }
        return shown.mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .firstOrNull() ?: throw AssertionError("nothing clickable shows '$text' in ${texts()}")
    }

    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        step()
    }

    /** Types into the [index]th text field on screen. */
    fun type(value: String, index: Int = 0) {
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(value))
        step()
    }

    fun back() {
        activity.get().onBackPressedDispatcher.onBackPressed()
        step()
    }
}
