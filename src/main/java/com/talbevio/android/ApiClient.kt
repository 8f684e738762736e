/*
 * Wraps the backend's JSON API for the screens. Every public call goes through authorized or
 * straight through request. request builds the URL from baseUrl, runs the call on the IO
 * dispatcher and turns any thrown error or bad status into a Result failure. authorized adds the
 * refresh-and-retry on a 401, using the TokenManager that each activity hands over through
 * setTokenManager. Screens compare failure messages against the fixed strings thrown in request,
 * so changing those strings breaks their checks.
 */
package com.talbevio.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend's HTTP API. Failures are Result.failure; a 401 is "UNAUTHORIZED", a 403
 * "FORBIDDEN" and a 409 "CONFLICT". A call that gets a 401 refreshes the access token once with
 * the stored refresh token and is sent again.
 */
object ApiClient {
    /** The server's address; the one setting that points the app at its backend. */
    @Volatile var baseUrl: String = "http://localhost:8080/"

    /** True after the server rejected a refresh token, until the next sign-in or refresh. */
    @Volatile var lastRefreshTokenInvalid = false

    /**
     * Null until setTokenManager runs; while it is null, a 401 goes back unchanged and a refreshed
     * token is not stored. The last activity to call setTokenManager wins.
     */
    private var tokenManager: TokenManager? = null
    /**
     * The 30-second limit covers the whole call, from connecting to reading the body.
     */
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val JSON = "application/json".toMediaType()

    fun setTokenManager(tokenManager: TokenManager) {
        this.tokenManager = tokenManager
    }

    private suspend fun request(
        token: String?, method: String, path: String,
        query: Map<String, Any?> = emptyMap(), body: JSONObject? = null,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            // toHttpUrl throws on a malformed baseUrl, and runCatching turns that into a failure
            // like any other. addPathSegments splits the path on slashes, so "bindings/42" becomes
            // two segments.
            val url = baseUrl.toHttpUrl().newBuilder().addPathSegments(path).apply {
                // Null values are left out rather than sent as "null". A first-page adminListUsers
                // call with a null pageToken sends only limit, and getBindings with a null express
                // sends only limit and offset.
                query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) }
            }.build()
            // GET and DELETE get no body; OkHttp refuses a POST without one, so every POST caller
            // passes a body.
            val builder = Request.Builder().url(url).method(method, body?.toString()?.toRequestBody(JSON))
            if (token != null) builder.header("Authorization", "Bearer $token")
            client.newCall(builder.build()).execute().use { response ->
                when (response.code) {
                    401 -> throw IOException("UNAUTHORIZED")
                    403 -> throw IOException("FORBIDDEN")
                    409 -> throw IOException("CONFLICT")
                }
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // An empty body, as a 204 may have, reads as an empty object; a body that is not a
                // JSON object throws and becomes a failure.
                JSONObject(response.body.string().ifEmpty { "{}" })
            }
        }
    }

    /**
     * Retries only on the "UNAUTHORIZED" failure, and only once, with the refreshed token rather
     * than the caller's; the retry's result is returned even if it is another 401. With no stored
     * refresh token, or a failed refresh, the first 401 goes back to the caller.
     */
    private suspend fun authorized(
        token: String, method: String, path: String,
        query: Map<String, Any?> = emptyMap(), body: JSONObject? = null,
    ): Result<JSONObject> {
        val result = request(token, method, path, query, body)
        if (result.exceptionOrNull()?.message != "UNAUTHORIZED") return result
        val rt = tokenManager?.getRefreshToken() ?: return result
        return refreshToken(rt).fold({ request(it, method, path, query, body) }, { result })
    }

    /** Signs in; the answer holds access_token and refresh_token. */
    suspend fun login(email: String, password: String): Result<JSONObject> =
        request(null, "POST", "auth/login", body = JSONObject().put("email", email).put("password", password))
            .onSuccess { lastRefreshTokenInvalid = false }

    /** Returns a new access token and stores it; a rejection sets [lastRefreshTokenInvalid]. */
    suspend fun refreshToken(refreshToken: String): Result<String> {
        val result = request(null, "POST", "auth/refresh", body = JSONObject().put("refresh_token", refreshToken))
        // Only a 401 from the refresh endpoint sets the flag; a success, a timeout or any other
        // status clears it.
        lastRefreshTokenInvalid = result.exceptionOrNull()?.message == "UNAUTHORIZED"
        // The new token is stored before it is returned, so screens reading accessToken from the
        // TokenManager pick it up.
        return result.map { json ->
            json.getString("access_token").also { tokenManager?.setAccessToken(it) }
        }
    }

    suspend fun getSettings(token: String) = authorized(token, "GET", "settings")

    suspend fun getGlobalSettings(token: String) = authorized(token, "GET", "global-settings")

    suspend fun getSubscription(token: String) = authorized(token, "GET", "subscription")

    suspend fun getBindings(token: String, express: String?, limit: Int, offset: Int): Result<List<Binding>> =
        authorized(token, "GET", "bindings", mapOf("express" to express, "limit" to limit, "offset" to offset))
            .map { json ->
                val arr = json.optJSONArray("bindings") ?: JSONArray()
                // Fields missing from an entry read as empty strings through optString, and a
                // missing bindings array gives an empty list.
                List(arr.length()) { i ->
                    val b = arr.getJSONObject(i)
                    Binding(
                        id = b.optString("id"),
                        trackingNumber = b.optString("tracking_number"),
                        tag = b.optString("tag"),
                        tagGroup = b.optString("tag_group"),
                        express = b.optString("express"),
                    )
                }
            }

    suspend fun deleteBinding(token: String, id: String) = authorized(token, "DELETE", "bindings/$id")

    suspend fun postLog(token: String, body: JSONObject) = authorized(token, "POST", "logs", body = body)

    /** One page of users: users[] (user_id, email) and next_token, null on the last page. */
    suspend fun adminListUsers(token: String, limit: Int, pageToken: String?) =
        authorized(token, "GET", "admin/users", mapOf("limit" to limit, "page_token" to pageToken))

    /** users[] with user_id and tag_count. */
    suspend fun getWhitelistTagCounts(token: String) = authorized(token, "GET", "admin/whitelist/counts")

    /** tags[] whitelisted for one user. */
    suspend fun listWhitelistTags(token: String, userId: String) =
        authorized(token, "GET", "admin/whitelist/tags", mapOf("user_id" to userId))

    /** Adds the tags to the user's whitelist, or removes them when [remove] is true. */
    suspend fun postWhitelistTags(token: String, userId: String, email: String, tags: List<String>, remove: Boolean) =
        authorized(token, "POST", "admin/whitelist/tags", body = JSONObject()
            .put("user_id", userId).put("email", email).put("tags", JSONArray(tags)).put("remove", remove))
}
