// Stand-in for the app's backend server, which can't be had: an in-process HTTP server on this
// machine (mockwebserver3) that answers ApiClient's calls from its own state, seeded from
// stubs/seed.json. Access tokens expire, refresh tokens can be rejected, and the bindings, logs
// and whitelists change with the calls made.
package com.talbevio.android.host

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(seed: JSONObject = JSONObject(File("stubs/seed.json").readText())) : Dispatcher(), Closeable {

    class User(val id: String, val email: String, val password: String, val plan: String, val modes: JSONArray?,
               val settings: JSONObject, val whitelist: MutableSet<String> = sortedSetOf())

    private class Bound(val id: String, val user: User, val tracking: String, val tag: String, val group: String, val express: String) {
        fun json() = JSONObject().put("id", id).put("tracking_number", tracking).put("tag", tag)
            .put("tag_group", group).put("express", express)
    }

    private val server = MockWebServer()
    private val tokenLifetimeMs = seed.getLong("access_token_minutes") * 60_000
    private val defaultSettings: JSONObject = seed.getJSONObject("default_settings")
    val globalSettings: JSONObject = seed.getJSONObject("global_settings")
    private val users = mutableListOf<User>()
    private val bindings = mutableListOf<Bound>()
    private val accessTokens = mutableMapOf<String, Pair<User, Long>>()
    private val refreshTokens = mutableMapOf<String, User>()
    private var nextBindingId = 1

    /** Every request, as "METHOD /path?query", oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Every log entry posted, oldest first. */
    val logs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** How many of the next requests answer 500, as a server that is down would. */
    @Volatile var failNext = 0

    init {
        val seedUsers = seed.getJSONArray("users")
        for (i in 0 until seedUsers.length()) {
            val u = seedUsers.getJSONObject(i)
            val user = addUser(u.getString("email"), u.getString("password"), u.getString("plan"),
                u.optJSONArray("pm"), u.getJSONObject("settings"))
            u.optJSONArray("whitelist")?.let { tags -> for (t in 0 until tags.length()) user.whitelist += tags.getString(t) }
        }
        val seedBindings = seed.getJSONArray("bindings")
        for (i in 0 until seedBindings.length()) {
            val b = seedBindings.getJSONObject(i)
            addBinding(user(b.getString("email")), b.getString("tracking_number"), b.getString("tag"),
                b.optString("tag_group"), b.getString("express"))
        }
    }

    val url: String get() = server.url("/").toString()

    fun start(): BackendServer {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() = server.close()

    @Synchronized fun user(email: String): User = users.first { it.email == email }

    @Synchronized fun addUser(email: String, password: String, plan: String, modes: JSONArray? = null,
                              settings: JSONObject = JSONObject()): User =
        User("u${users.size + 1}", email, password, plan, modes, settings).also { users += it }

    @Synchronized fun addBinding(user: User, tracking: String, tag: String, group: String, express: String) {
        bindings += Bound("b${nextBindingId++}", user, tracking, tag, group, express)
    }

    @Synchronized fun bindingCount(user: User) = bindings.count { it.user == user }

    /** Makes every access token issued so far expire now. */
    @Synchronized fun expireAccessTokens() = accessTokens.replaceAll { _, (user, _) -> user to 0L }

    /** Revokes every refresh token issued so far. */
    @Synchronized fun revokeRefreshTokens() = refreshTokens.clear()

    private fun reply(code: Int, body: JSONObject = JSONObject()) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun error(code: Int, message: String) = reply(code, JSONObject().put("error", message))

    private fun issueAccessToken(user: User): String =
        UUID.randomUUID().toString().also { accessTokens[it] = user to System.currentTimeMillis() + tokenLifetimeMs }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        requests += "${request.method} ${request.target}"
        if (failNext > 0) {
            failNext--
            return error(500, "unavailable")
        }
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        val route = "${request.method} ${request.url.encodedPath}"
        when (route) {
            "POST /auth/login" -> {
                val user = users.firstOrNull { it.email == body.optString("email") && it.password == body.optString("password") }
                    ?: return error(401, "wrong email or password")
                val refresh = UUID.randomUUID().toString().also { refreshTokens[it] = user }
                return reply(200, JSONObject().put("access_token", issueAccessToken(user)).put("refresh_token", refresh))
            }
            "POST /auth/refresh" -> {
                val user = refreshTokens[body.optString("refresh_token")] ?: return error(401, "refresh token rejected")
                return reply(200, JSONObject().put("access_token", issueAccessToken(user)))
            }
        }
        val bearer = request.headers["Authorization"]?.removePrefix("Bearer ")
        val (user, expiresAt) = accessTokens[bearer] ?: return error(401, "not signed in")
        if (expiresAt <= System.currentTimeMillis()) return error(401, "access token expired")
        val query = request.url
        return when {
            route == "GET /settings" -> reply(200, JSONObject().put("settings", user.settings).put("default_settings", defaultSettings))
            route == "GET /global-settings" -> reply(200, globalSettings)
            route == "GET /subscription" -> reply(200, JSONObject().put("plan", user.plan).putOpt("pm", user.modes))
            route == "GET /bindings" -> {
                val express = query.queryParameter("express")
                val mine = bindings.filter { it.user == user && (express == null || it.express == express) }
                val offset = query.queryParameter("offset")?.toInt() ?: 0
                val limit = query.queryParameter("limit")?.toInt() ?: mine.size
                reply(200, JSONObject().put("bindings", JSONArray(mine.drop(offset).take(limit).map { it.json() })))
            }
            route.startsWith("DELETE /bindings/") -> {
                val b = bindings.firstOrNull { it.user == user && it.id == route.substringAfterLast('/') }
                    ?: return error(404, "no such binding")
                if (b.group.isNotEmpty()) return error(409, "tag belongs to group ${b.group}")
                bindings -= b
                reply(200)
            }
            route == "POST /logs" -> {
                logs += body
                reply(200)
            }
            !route.contains(" /admin/") -> error(404, "no such route")
            user.plan != "admin" -> error(403, "admin only")
            route == "GET /admin/users" -> {
                val offset = query.queryParameter("page_token")?.toInt() ?: 0
                val limit = query.queryParameter("limit")?.toInt() ?: 20
                val next = if (offset + limit < users.size) (offset + limit).toString() else null
                reply(200, JSONObject()
                    .put("users", JSONArray(users.drop(offset).take(limit).map { JSONObject().put("user_id", it.id).put("email", it.email) }))
                    .put("next_token", next ?: JSONObject.NULL))
            }
            route == "GET /admin/whitelist/counts" -> reply(200, JSONObject().put("users",
                JSONArray(users.map { JSONObject().put("user_id", it.id).put("tag_count", it.whitelist.size) })))
            route == "GET /admin/whitelist/tags" -> {
                val target = users.firstOrNull { it.id == query.queryParameter("user_id") } ?: return error(404, "no such user")
                reply(200, JSONObject().put("tags", JSONArray(target.whitelist.toList())))
            }
            route == "POST /admin/whitelist/tags" -> {
                val target = users.firstOrNull { it.id == body.optString("user_id") } ?: return error(404, "no such user")
                val tags = body.getJSONArray("tags").let { arr -> List(arr.length()) { arr.getString(it) } }
                if (body.optBoolean("remove")) target.whitelist -= tags.toSet() else target.whitelist += tags
                reply(200, JSONObject().put("tag_count", target.whitelist.size))
            }
            else -> error(404, "no such route")
        }
    }
}
