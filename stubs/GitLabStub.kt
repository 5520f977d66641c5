/*
 * GitLab stand-in, for running and testing GitPilot on this machine, where no GitLab server can
 * be had. It is not GitLab: a small HTTP server that speaks the parts of GitLab's REST API v4
 * that the app calls, on data read from a seed JSON file (stubs/seed.json), and keeps what the
 * app changes in memory. Tokens are the seed users' "token"; a user sees the projects that list
 * them among "members".
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=gitlabstub.GitLabStubKt
 *        [-Dexec.args="SEED PORT"]; in tests: GitLabStub(File("stubs/seed.json")).start() (a free port).
 */
package gitlabstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant

class GitLabStub(seed: File, port: Int = 0) {

    private class Fail(val code: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().serializeNulls().create()
    private val data = JsonParser.parseString(seed.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}/api/v4/"

    init {
        server.createContext("/api/v4/") { ex ->
            var type = "application/json"
            val (code, body) = try {
                synchronized(data) { route(ex) }.let { if (it is String) { type = "text/plain"; 200 to it } else 200 to gson.toJson(it) }
            } catch (e: Fail) {
                e.code to gson.toJson(mapOf("message" to e.message))
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): GitLabStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** Answers one call: a JsonElement, or a String for a job's trace. */
    private fun route(ex: HttpExchange): Any {
        // Only the PRIVATE-TOKEN header is read, so a token sent as Authorization: Bearer gets 401
        // here. GitLab accepts both.
        val user = data.list("users").find { it.str("token") == ex.requestHeaders.getFirst("PRIVATE-TOKEN") }
            ?: throw Fail(401, "401 Unauthorized")
        val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.reader().readText())
        val path = ex.requestURI.path.removePrefix("/api/v4/").trimEnd('/')
        val mine = data.list("projects").filter { p -> p["members"].asJsonArray.any { it.asString == user.str("username") } }
        if (path == "user") return public(user)
        // Lists only projects that name the user among members, all in one array with no
        // pagination. GitLab's GET /projects also returns other visible projects unless
        // membership=true is given, and it pages results, 20 per page by default.
        if (path == "projects") {
            val search = params["search"]?.lowercase()
            return JsonArray().apply { mine.filter { search == null || search in it.str("name").orEmpty().lowercase() }.forEach { add(public(it)) } }
        }
        val (id, rest) = Regex("projects/(\\d+)/(.+)").matchEntire(path)?.destructured ?: throw notFound()
        val project = mine.find { it.str("id") == id } ?: throw notFound()
        val call = "${ex.requestMethod} $rest"
        fun match(pattern: String) = Regex(pattern).matchEntire(call)?.groupValues
        fun pipeline(pid: String) = project.list("pipelines").find { it.str("id") == pid } ?: throw notFound()
        fun issue(iid: String) = project.list("issues").find { it.str("iid") == iid } ?: throw notFound()

        if (call == "GET pipelines") return array(project.list("pipelines"))
        // Only a commit stored under exactly this id is found. GitLab also resolves short SHAs and
        // branch or tag names.
        match("GET repository/commits/(\\w+)")?.let { m ->
            return public(project.list("commits").find { it.str("id") == m[1] } ?: throw notFound())
        }
        match("POST pipelines/(\\d+)/(retry|cancel)")?.let { m ->
            val p = pipeline(m[1])
            val (from, to) = if (m[2] == "retry") setOf("failed", "canceled") to "pending"
            else setOf("running", "pending", "created") to "canceled"
            if (p.str("status") !in from) throw Fail(400, "400 Bad request - Pipeline cannot be ${m[2]}")
            p.addProperty("status", to)
            return public(p)
        }
        match("GET pipelines/(\\d+)/jobs")?.let { m -> return array(pipeline(m[1]).list("jobs")) }
        match("GET jobs/(\\d+)/trace")?.let { m ->
            val job = project.list("pipelines").flatMap { it.list("jobs") }.find { it.str("id") == m[1] } ?: throw notFound()
            return job.str("trace").orEmpty()
        }
        if (call == "GET issues") {
            val state = params["state"]?.takeIf { it != "all" }
            return array(project.list("issues").filter { state == null || it.str("state") == state })
        }
        if (call == "POST issues") {
            val title = params["title"]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "400 Bad request - title is missing")
            val issue = JsonObject().apply {
                addProperty("id", data.list("projects").flatMap { it.list("issues") }.maxOf { it["id"].asLong } + 1)
                addProperty("iid", (project.list("issues").maxOfOrNull { it["iid"].asLong } ?: 0) + 1)
                addProperty("title", title)
                addProperty("description", params["description"])
                addProperty("state", "opened")
                add("labels", JsonArray())
                add("author", public(user))
                addProperty("created_at", Instant.now().toString())
                addProperty("updated_at", Instant.now().toString())
                add("notes", JsonArray())
            }
            project["issues"].asJsonArray.add(issue)
            return public(issue)
        }
        match("GET issues/(\\d+)")?.let { m -> return public(issue(m[1])) }
        match("PUT issues/(\\d+)")?.let { m ->
            val issue = issue(m[1])
            when (params["state_event"]) {
                "close" -> issue.addProperty("state", "closed")
                "reopen" -> issue.addProperty("state", "opened")
            }
            issue.addProperty("updated_at", Instant.now().toString())
            return public(issue)
        }
        match("GET issues/(\\d+)/notes")?.let { m -> return array(issue(m[1]).list("notes")) }
        match("POST issues/(\\d+)/notes")?.let { m ->
            val body = params["body"]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "400 Bad request - body is missing")
            val note = JsonObject().apply {
                addProperty("id", data.list("projects").flatMap { it.list("issues") }.flatMap { it.list("notes") }.maxOf { it["id"].asLong } + 1)
                addProperty("body", body)
                add("author", public(user))
                addProperty("created_at", Instant.now().toString())
                addProperty("system", false)
            }
            issue(m[1])["notes"].asJsonArray.add(note)
            return note
        }
        throw notFound()
    }

    private fun notFound() = Fail(404, "404 Not found")

    /** An object as the API shows it: without the seed's own keys, with the issue's note count. */
    private fun public(o: JsonObject): JsonObject = o.deepCopy().apply {
        listOf("token", "members", "commits", "pipelines", "issues", "jobs", "trace").forEach { remove(it) }
        remove("notes")?.let { notes -> addProperty("user_notes_count", notes.asJsonArray.count { !it.asJsonObject["system"].asBoolean }) }
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(public(it)) } }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
}

private fun JsonObject.list(key: String): List<JsonObject> = this[key]?.asJsonArray?.map(JsonElement::getAsJsonObject).orEmpty()

private fun JsonObject.str(key: String): String? = this[key]?.takeIf { !it.isJsonNull }?.asString

fun main(args: Array<String>) {
    val stub = GitLabStub(File(args.getOrElse(0) { "stubs/seed.json" }), args.getOrElse(1) { "8080" }.toInt()).start()
    println("GitLab stand-in at ${stub.baseUrl}")
}
