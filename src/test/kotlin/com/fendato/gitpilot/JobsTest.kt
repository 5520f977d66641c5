/*
 * Drives MainActivity through whole user jobs against the GitLab stub server: login, logout,
 * project search, the pipeline and issue tabs, job logs, issue detail and back navigation. Each
 * test starts with launch, with or without a saved token, then clicks on-screen labels and waits
 * for text to appear. Failure paths come from stopping the stub partway through a test.
 * restartStub brings it back so the same screen can show its recovery. Assertions check the
 * visible text and also the app's tokenStore, the clipboard and whether the activity is finishing.
 */
package com.fendato.gitpilot

import android.content.ClipboardManager
import com.fendato.gitpilot.api.GitLabClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** One test a job of the app, each from MainActivity against the GitLab stand-in. */
class JobsTest : AppDriver() {
    /**
     * This must equal a seed user's token for the login to be accepted. GitLabStub answers 401 to
     * any token that no seed user holds, and the tests expect it to log in as alice.
     */
    private val token = "glpat-alice-token"

    /**
     * Waits for the pipeline tab label after clicking, so callers start on a loaded project
     * screen. The default is the project whose pipelines the later tests use.
     */
    private fun openProject(name: String = "gitpilot") {
        waitFor(name)
        click(name)
        waitFor("流水线")
    }

    @Test
    fun startShowsLoginWithoutTokenAndProjectsWithOne() {
        launch()
        waitFor("访问令牌")
        assertTrue(shows("登录"))
        // The first activity is torn down before the token is saved. The activity built next then
        // finds the stored token at start and opens on the project list instead of the login
        // screen.
        activity.pause().stop().destroy()
        app.tokenStore.save(token, "alice")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("alice/gitpilot")
        assertTrue(shows("@alice"))
    }

    @Test
    fun loginChecksTheToken() {
        launch()
        waitFor("访问令牌")
        // The login button stays disabled while the token field is blank.
        assertFalse("a blank token can't be sent", enabled("登录"))
        type("wrong-token")
        click("登录")
        waitFor("Token 无效或已过期，请重新登录")
        // A rejected token is never stored, so the next attempt starts from no token.
        assertNull(app.tokenStore.getToken())
        type(token)
        click("登录")
        waitFor("alice/gitpilot")
        assertEquals(token, app.tokenStore.getToken())
        assertEquals("alice", app.tokenStore.getUsername())
    }

    @Test
    fun logoutClearsTheToken() {
        launch(token)
        waitFor("alice/gitpilot")
        click("退出登录")
        waitFor("访问令牌")
        assertNull(app.tokenStore.getToken())
    }

    @Test
    fun projectsListSearchFailAndOpen() {
        launch(token)
        waitFor("alice/website")
        assertFalse("bob's own project is not alice's", shows("bob/infra"))
        // The search is case-insensitive: "WEB" still matches alice/website.
        type("WEB")
        waitGone("alice/gitpilot")
        assertTrue(shows("alice/website"))
        // With the stub stopped, refresh fails with the network message and a retry button. The
        // stub is restarted before retry is clicked, so the retry succeeds.
        stub.stop()
        click("刷新")
        waitFor("网络连接失败，请检查网络")
        assertTrue(shows("重试"))
        restartStub()
        click("重试")
        openProject("website")
        assertTrue(shows("Issue"))
    }

    @Test
    fun pipelinesTabShowsEachPipeline() {
        launch(token)
        openProject()
        waitFor("Add pipeline retry")
        assertTrue(shows("#2") && shows("feature/retry") && shows("失败") && shows("运行中") && shows("成功"))
        // A commit the stub cannot find (404) falls back to showing its sha.
        assertTrue("a commit that can't be had shows its sha", shows("c0ffee00"))
        click("刷新")
        waitFor("Fix login crash")
    }

    @Test
    fun retryCancelAndActionError() {
        launch(token)
        openProject()
        waitFor("Add pipeline retry")
        click("重试")
        waitFor("等待中")
        click("取消")
        waitFor("取消流水线？")
        click("取消流水线")
        waitFor("已取消")
        // The server refuses a second cancel of the pipeline the screen still shows as pending.
        runBlocking { GitLabClient(stub.baseUrl).apply { setToken(token) }.api.cancelPipeline(10, 102) }
        click("取消")
        click("取消流水线")
        // The stub answers 400 to a cancel from any status other than running, pending or created.
        // The app shows that as a server error with the HTTP code, in a dialog that must be
        // closed.
        waitFor("服务器错误（HTTP 400）")
        click("关闭")
        waitGone("服务器错误（HTTP 400）")
    }

    @Test
    fun issuesTabFiltersAndCreates() {
        launch(token)
        openProject()
        click("Issue")
        waitFor("Login button stays disabled")
        // An issue row shows its labels joined by " · ", its author and its comment count.
        assertTrue(shows("bug · ui") && shows("@bob") && shows("1 条评论"))
        // The default filter shows only open issues, so the closed one is hidden until that filter
        // changes.
        assertFalse(shows("Dark theme for job logs"))
        click("已关闭")
        waitFor("Dark theme for job logs")
        assertFalse(shows("Login button stays disabled"))
        click("全部")
        waitFor("Login button stays disabled")
        assertTrue(shows("Dark theme for job logs"))
        click("打开")
        waitGone("Dark theme for job logs")
        click("创建 Issue")
        assertFalse("a title is needed", enabled("创建"))
        // The text goes into the first field, the title. The create button is enabled only once a
        // title is present.
        type("Crash on rotate", 0)
        stub.stop()
        click("创建")
        waitFor("网络连接失败，请检查网络")
        // A create that fails on the network leaves the dialog open with its input.
        assertTrue("the dialog keeps what was typed", shows("Crash on rotate") && shows("新建 Issue"))
        restartStub()
        type("Steps: rotate twice", 1)
        click("创建")
        waitGone("新建 Issue")
        waitFor("Crash on rotate")
    }

    @Test
    fun pipelineJobsOpenTheirLog() {
        launch(token)
        openProject()
        click("feature/retry")
        waitFor("unit-test")
        // The pipeline's job list includes a job in skipped status.
        assertTrue(shows("build") && shows("deploy") && shows("已跳过"))
        click("刷新")
        waitFor("unit-test")
        click("unit-test")
        waitFor("FAILED LoginTest")
    }

    @Test
    fun jobLogShowsCopiesAndScrolls() {
        launch(token)
        openProject()
        click("feature/retry")
        click("unit-test")
        waitFor("ERROR: Job failed: exit code 1")
        // No raw escape byte or leftover colour code may reach the shown log text.
        assertFalse("ANSI codes are stripped", texts().any { "\u001b" in it || "[31;1m" in it })
        click("复制日志")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text is the cleaned log, ending with a newline.
        assertEquals("FAILED LoginTest\nERROR: Job failed: exit code 1\n", clip)
        click("滚动到底部")
        click("刷新")
        waitFor("FAILED LoginTest")
        back()
        click("deploy")
        // A job whose trace is empty makes the stub return an empty body. The app shows its no-log
        // message for that.
        waitFor("暂无日志（任务可能还没开始跑）")
        assertTrue(shows("deploy #1003") && shows("SKIPPED · MR"))
    }

    @Test
    fun issueDetailCommentsClosesAndReopens() {
        launch(token)
        openProject()
        click("Issue")
        click("Login button stays disabled")
        waitFor("After a wrong token the button never comes back.")
        assertTrue(shows("I can reproduce this.") && shows("评论（1）") && shows("bug · ui") && shows("任务完成 1/2"))
        // Only non-system notes count toward the comment total and are listed.
        assertFalse("system notes are left out", shows("changed the description"))
        stub.stop()
        click("关闭")
        waitFor("网络连接失败，请检查网络")
        restartStub()
        type("Fixed in !12")
        click("发送")
        waitFor("评论（2）")
        assertTrue(shows("Fixed in !12"))
        // A later successful action removes the earlier network error from the screen.
        assertFalse(shows("网络连接失败，请检查网络"))
        click("关闭")
        waitFor("重开")
        click("重开")
        waitFor("关闭")
    }

    @Test
    fun backReturnsAndLeavesAtTheRoot() {
        launch(token)
        openProject()
        click("feature/retry")
        waitFor("unit-test")
        click("返回")
        waitFor("Add pipeline retry")
        back()
        waitFor("alice/website")
        openProject("website")
        waitFor("Update landing page")
        assertFalse("each project shows its own pipelines", shows("feature/retry"))
        back()
        waitFor("alice/gitpilot")
        // Back from the project list root does not finish the activity until it is pressed once
        // more.
        assertFalse(activity.get().isFinishing)
        back()
        assertTrue(activity.get().isFinishing)
    }
}
