/*
 * Checks the rules the UI flows rely on. It covers mapping exceptions to messages, relative time
 * text, ANSI stripping with log truncation, and two view model branches: skipping a reload when
 * the same filter is chosen, and dropping an older reply that arrives after a newer one. Some
 * tests run the view models directly against the seeded stub. The last test uses its own local
 * HTTP server that holds chosen replies on a latch. That lets the test control the order in which
 * answers arrive.
 */
package com.fendato.gitpilot

import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.ui.JobLogViewModel
import com.fendato.gitpilot.ui.ProjectViewModel
import com.fendato.gitpilot.ui.ProjectsViewModel
import com.fendato.gitpilot.util.friendlyError
import com.fendato.gitpilot.util.relativeTime
import com.fendato.gitpilot.util.stripAnsi
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** The rules the jobs rest on: messages, times, log cleaning and the view models' branches. */
class RulesTest : AppDriver() {

    /**
     * Builds an HttpException with the given status and an empty body, so friendlyError can only
     * go by the code.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))

    @Test
    fun friendlyErrorNamesEachKindOfFailure() {
        assertEquals("Token 无效或已过期，请重新登录", http(401).friendlyError())
        assertEquals("没有权限执行此操作", http(403).friendlyError())
        assertEquals("找不到该资源", http(404).friendlyError())
        assertEquals("服务器错误（HTTP 502）", http(502).friendlyError())
        assertEquals("网络连接失败，请检查网络", IOException("refused").friendlyError())
        assertEquals("bad json", IllegalStateException("bad json").friendlyError())
        // An exception with no message falls back to the generic unknown-error text.
        assertEquals("未知错误", IllegalStateException().friendlyError())
    }

    @Test
    fun relativeTimeRanges() {
        // The extra seconds or minutes keep each case clear of a unit boundary. For example, 5 min
        // 10 s still reads as 5 minutes.
        fun ago(d: Duration) = Instant.now().minus(d).toString().relativeTime()
        assertEquals("", null.relativeTime())
        assertEquals("刚刚", ago(Duration.ofSeconds(20)))
        assertEquals("5 分钟前", ago(Duration.ofMinutes(5).plusSeconds(10)))
        assertEquals("3 小时前", ago(Duration.ofHours(3).plusMinutes(1)))
        assertEquals("2 天前", ago(Duration.ofDays(2).plusHours(1)))
        val old = Instant.now().minus(Duration.ofDays(30))
        // Anything 30 days old is shown as its local calendar date instead of a relative time.
        assertEquals(LocalDate.ofInstant(old, ZoneId.systemDefault()).toString(), old.toString().relativeTime())
        // Both strings name the same instant, 16:00 at +08:00 and 08:00Z, so they must give the
        // same text.
        assertEquals("2026-11-30T16:00:00.000+08:00".relativeTime(), "2026-11-30T08:00:00Z".relativeTime())
    }

    @Test
    fun jobLogStripsAnsiThenKeepsTheLast200000Characters() {
        assertEquals("ok done", "\u001b[0K\u001b[32;1mok\u001b[0;m done".stripAnsi())
        val trace = "\u001b[31m" + "x".repeat(250_000) + "\u001b[0m" + "END"
        // Puts the long trace on a seeded job. Stripping has to come before truncation: 250,000
        // x's plus "END" is 250,003 characters, and keeping the last 200,000 of that ends in
        // "xEND". Cutting first would keep the trailing escape code, and stripping it afterwards
        // would leave 199,996 characters.
        startStub { seed ->
            seed["projects"].asJsonArray[0].asJsonObject["pipelines"].asJsonArray[1].asJsonObject["jobs"].asJsonArray[0]
                .asJsonObject.addProperty("trace", trace)
        }
        val client = GitLabClient(stub.baseUrl).apply { setToken("glpat-alice-token") }
        val vm = JobLogViewModel(client, 10, 1001)
        waitUntil("the log never loaded") { !vm.state.value.loading }
        assertTrue(vm.state.value.truncated)
        assertEquals(200_000, vm.state.value.log.length)
        assertTrue(vm.state.value.log.endsWith("xEND"))
    }

    @Test
    fun choosingTheSameIssueFilterDoesNotReload() {
        startStub()
        val vm = ProjectViewModel(GitLabClient(stub.baseUrl).apply { setToken("glpat-alice-token") }, 10)
        waitUntil("issues never loaded") { !vm.state.value.issuesLoading }
        // "opened" is already the current filter, so no load starts. A different filter sets
        // issuesLoading at once.
        vm.setIssueFilter("opened")
        assertFalse(vm.state.value.issuesLoading)
        vm.setIssueFilter("closed")
        assertTrue(vm.state.value.issuesLoading)
    }

    @Test
    fun anOlderAnswerDoesNotReplaceTheNewerSearchOrFilter() {
        // Each call is answered with one project and issue named by its last query value; the older search
        // and filter are held until the newer ones have shown.
        val release = CountDownLatch(1)
        // The server listens on a free loopback port. A cached thread pool lets newer requests be
        // answered while older ones are blocked on the latch.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val value = ex.requestURI.query.orEmpty().substringAfterLast("=")
                if (value == "old" || value == "closed") release.await()
                // One JSON shape fills both a project list and an issue list, so a single handler
                // serves both view models.
                val body = """[{"id":1,"iid":1,"name":"$value","title":"$value","state":"opened","labels":[]}]""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // No token is set, because this server checks none.
        val client = GitLabClient("http://127.0.0.1:${server.address.port}/api/v4/")
        val projects = ProjectsViewModel(client)
        val project = ProjectViewModel(client, 1)
        waitUntil("the first loads never ended") { !projects.state.value.loading && !project.state.value.issuesLoading }
        projects.search("old")
        projects.search("new")
        project.setIssueFilter("closed")
        project.setIssueFilter("opened")
        waitUntil("the newer answers never showed") { !projects.state.value.loading && !project.state.value.issuesLoading }
        // Releasing the held old answers only after the newer ones have shown proves that a late
        // reply is ignored rather than applied.
        release.countDown()
        repeat(50) { step() }
        server.stop(0)
        assertEquals("new", projects.state.value.projects.single().name)
        assertEquals("opened", project.state.value.issues.single().title)
        assertNull(projects.state.value.error)
        assertNull(project.state.value.issuesError)
    }
}
