/*
 * Shows the user's bindings in a list and lets each row turn a lightbar slot on or off or delete
 * the binding. onCreate wires the bottom navigation, the recycler, pull-to-refresh and search,
 * then draws the express pills and calls loadBindings. loadBindings fetches every page into
 * allBindings, and applyFilter works out what the adapter shows from that list, the active pill
 * and the search text. A delete removes the item from allBindings and runs the filter again.
 * Failed loads and deletes retry after a delay, and a load that fails as UNAUTHORIZED refreshes
 * the token first.
 */
package com.talbevio.android

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbevio.android.databinding.ActivityBindingsBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class BindingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched; every other method reads views through it.
     */
    lateinit var binding: ActivityBindingsBinding
    lateinit var tokenManager: TokenManager
    /**
     * Built when the field is initialised, but the lambdas only call the activity's methods later,
     * when a row action fires.
     */
    private val adapter: BindingAdapter = BindingAdapter(
        onActivate   = { b -> onActivate(b) },
        onDeactivate = { b -> onDeactivate(b) },
        onDelete     = { b -> deleteBinding(b) },
    )
    /**
     * The full unfiltered result of the last successful load, minus any deletes since then;
     * applyFilter always starts from this list.
     */
    private var allBindings: List<Binding> = emptyList()
    private var activeFilter: String? = null  // null = All

    // Express brand pill colors
    private val expressColors = mapOf(
        "SPX" to "#EE4D2D",   // orange
        "JNT" to "#E8A000",   // yellow/amber
    )

    // Retry attempts for failed loads and deletes (max 3)
    private val MAX_RETRY_ATTEMPTS = 3
    // delay between retries (ms)
    private val RETRY_DELAY_MS = 5000L
    // tracks retry count per binding ID
    private val deleteRetryMap = mutableMapOf<String, Int>()

    // loadBindings retry state
    private var loadBindingsRetryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenManager = TokenManager(this)
        // Registers the token manager with ApiClient before loadBindings runs, so later API calls
        // use this instance.
        ApiClient.setTokenManager(tokenManager)
        binding = ActivityBindingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()

        // The admin entry is shown only when the plan is exactly "admin"; onResume checks this
        // again each time the screen returns.
        binding.bottomNav.menu.findItem(R.id.nav_admin)?.isVisible =
            tokenManager.subscriptionPlan == "admin"
        binding.bottomNav.selectedItemId = R.id.nav_bindings
        // Returning false for the three other destinations keeps Bindings as the selected item
        // while the other activity is brought to front; the else branch (including Bindings
        // itself) accepts the selection.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_dashboard -> {
                    startActivity(Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    // Zero animation resources turn off the transition so switching tabs looks
                    // instant.
                    overridePendingTransition(0, 0)
                    false
                }
                R.id.nav_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    overridePendingTransition(0, 0)
                    false
                }
                R.id.nav_admin -> {
                    startActivity(Intent(this, AdminWhitelistActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    overridePendingTransition(0, 0)
                    false
                }
                else -> true
            }
        }

        binding.bindingsRecycler.layoutManager = LinearLayoutManager(this)
        binding.bindingsRecycler.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )
        binding.bindingsRecycler.adapter = adapter

        // Close swiped item when user taps outside the card
        binding.bindingsRecycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Always returns false, so taps still reach the rows; it only closes an open swiped
            // row when a press lands elsewhere or on empty space.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    val view = rv.findChildViewUnder(e.x, e.y)
                    // With no row open, nothing needs closing, so the listener returns early.
                    val openPos = adapter.getOpenPosition() ?: return false
                    // Tapped outside the swiped item — close it
                    if (view == null || rv.getChildAdapterPosition(view) != openPos) {
                        adapter.closeOpenItem()
                    }
                }
                return false
            }
        })

        binding.swipeRefresh.setOnRefreshListener { loadBindings() }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit re-filters with the trimmed text, so leading or trailing spaces never
            // change the result.
            override fun afterTextChanged(s: Editable?) { applyFilter(s?.toString()?.trim() ?: "") }
        })

        // Pills are drawn before data arrives; the filter they set takes effect once loadBindings
        // calls applyFilter.
        renderExpressPills(tokenManager.expressList)
        loadBindings()
    }

    override fun onResume() {
        super.onResume()
        binding.bottomNav.menu.findItem(R.id.nav_admin)?.isVisible =
            tokenManager.subscriptionPlan == "admin"
    }

    /**
     * Rebuilds the whole pill row on every call, so selection styling is always redrawn from
     * activeFilter. For the list ["SPX", "XYZ"] it produces All (grey), SPX (#EE4D2D) and XYZ
     * (#555555, as there is no map entry). An empty list hides the row entirely.
     */
    private fun renderExpressPills(expressList: List<String>) {
        val container = binding.expressFilterPills
        container.removeAllViews()

        val pills = if (expressList.isEmpty()) emptyList()
        else listOf("All") + expressList

        if (pills.isEmpty()) {
            binding.expressFilterScroll.visibility = View.GONE
            return
        }
        binding.expressFilterScroll.visibility = View.VISIBLE

        // Converts dp to pixels, e.g. 12dp padding at density 2.0 becomes 24px.
        val density = resources.displayMetrics.density

        for (express in pills) {
            val isAll   = express == "All"
            val colorHex = if (isAll) "#6B7280" else (expressColors[express] ?: "#555555")
            val selected = if (isAll) activeFilter == null else activeFilter == express

            val btn = Button(this).apply {
                text      = express
                textSize  = 12f
                setTextColor(Color.WHITE)
                minWidth  = 0
                minimumWidth  = 0
                minHeight = 0
                minimumHeight = 0
                setPadding(
                    (12 * density).toInt(), (4 * density).toInt(),
                    (12 * density).toInt(), (4 * density).toInt()
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (6 * density).toInt() }

                // A click stores the new filter, then redraws the pills so the dimming moves, then
                // re-applies the current search text.
                setOnClickListener {
                    activeFilter = if (isAll) null else express
                    renderExpressPills(tokenManager.expressList)
                    applyFilter(binding.searchInput.text?.toString()?.trim() ?: "")
                }
            }

            // Rounded pill shape
            btn.background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                cornerRadius = 20 * density
                setColor(Color.parseColor(colorHex))
                // Alpha 130 out of 255 dims every pill except the selected one.
                if (!selected) alpha = 130   // dim unselected
            }

            container.addView(btn)
        }
    }

    // Retries loadBindings after a delay, or shows the failure once attempts run out
    private fun retryOrShowFailure(e: Throwable) {
        // One counter is shared by all load attempts. Failures with the counter at 0, 1 and 2 each
        // schedule a retry 5000 ms later. The fourth failure sees 3, shows the message and resets
        // to 0, so the next manual refresh again gets three retries.
        if (loadBindingsRetryCount < MAX_RETRY_ATTEMPTS) {
            loadBindingsRetryCount++
            Log.w("BindingsActivity", "loadBindings failed (attempt $loadBindingsRetryCount/$MAX_RETRY_ATTEMPTS): ${e.message}")
            showStatus("Retrying… (attempt $loadBindingsRetryCount)")
            lifecycleScope.launch {
                delay(RETRY_DELAY_MS)
                loadBindings()
            }
        } else {
            Log.e("BindingsActivity", "loadBindings failed after $MAX_RETRY_ATTEMPTS attempts: ${e.message}")
            showStatus("Failed to load: ${e.message} ($loadBindingsRetryCount retries)")
            loadBindingsRetryCount = 0
        }
    }

    private fun loadBindings() {
        // With no access token, the spinner is stopped and no request is made.
        val token = tokenManager.accessToken ?: run { showStatus("Not logged in"); binding.swipeRefresh.isRefreshing = false; return }
        showStatus("Loading…")
        lifecycleScope.launch {
            // Paginate: fetch all pages of every express; applyFilter narrows them to the active one
            val result = loadAllPages(token, null)
            result.onSuccess { all ->
                allBindings = all
                hideStatus()
                applyFilter(binding.searchInput.text?.toString()?.trim() ?: "")
                loadBindingsRetryCount = 0  // reset on success
            }
            // Only a failure whose message is exactly "UNAUTHORIZED" takes the refresh path; any
            // other failure goes through the normal retry.
            result.onFailure { e ->
                if (e.message != "UNAUTHORIZED") {
                    retryOrShowFailure(e)
                } else {
                    // Reset retry counter so auth refresh starts clean
                    loadBindingsRetryCount = 0
                    val rt = tokenManager.refreshToken
                    if (rt == null) {
                        showSessionExpiredDialog(this@BindingsActivity, tokenManager)
                    } else {
                        // A successful refresh stores the new token and starts a fresh
                        // loadBindings, which then repeats the whole fetch.
                        ApiClient.refreshToken(rt).onSuccess { newToken ->
                            tokenManager.accessToken = newToken; loadBindings()
                        }.onFailure { e2 ->
                            if (ApiClient.lastRefreshTokenInvalid) {
                                showSessionExpiredDialog(this@BindingsActivity, tokenManager)
                            } else {
                                retryOrShowFailure(e2)
                            }
                        }
                    }
                }
            }
            // Runs once the handlers above return, so the spinner stops even when a retry has been
            // scheduled in a separate coroutine.
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /** Fetches all pages from the bindings endpoint and returns the merged list. */
    private suspend fun loadAllPages(token: String, express: String?): Result<List<Binding>> {
        // Requests pages of 200 until one comes back short. For 450 items the offsets are 0, 200
        // and 400, and the last page of 50 ends the loop. For exactly 400 items a third request
        // returns 0 items and ends it.
        val PAGE_LIMIT = 200
        val all = mutableListOf<Binding>()
        var offset = 0
        while (true) {
            val pageResult = ApiClient.getBindings(token, express = express, limit = PAGE_LIMIT, offset = offset)
            // A failure on any page returns that failure as-is, dropping the pages already
            // gathered.
            if (pageResult.isFailure) return pageResult   // propagate failure immediately
            val page = pageResult.getOrThrow()
            all.addAll(page)
            if (page.size < PAGE_LIMIT) break   // last page — no more to fetch
            offset += PAGE_LIMIT
        }
        return Result.success(all)
    }

    /**
     * Filters the loaded bindings by the active express and the search query:
     * - Splits the query on commas → matches ANY term against tracking/tag/tagGroup (case-insensitive, substring)
     */
    fun applyFilter(query: String) {
        var filtered = allBindings

        if (activeFilter != null) {
            filtered = filtered.filter { it.express == activeFilter }
        }

        if (query.isNotEmpty()) {
            val terms = query.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            filtered = filtered.filter { b ->
                terms.any { term ->
                    b.trackingNumber.lowercase().contains(term) ||
                    b.tag.lowercase().contains(term) ||
                    b.tagGroup.lowercase().contains(term)
                }
            }
        }

        // Update binding count
        binding.bindingCountText.text = "(${filtered.size})"

        adapter.submitList(filtered)
        // When nothing matches but data is loaded, "No results" replaces the list. When
        // allBindings itself is empty, the current status ("Loading…" or an error) is left in
        // place.
        when {
            filtered.isEmpty() && allBindings.isNotEmpty() -> showStatus("No results")
            filtered.isNotEmpty() -> hideStatus()
        }
    }

    /**
     * The status text and the list are shown one at a time; these two methods always switch them
     * as a pair.
     */
    private fun showStatus(msg: String) {
        binding.statusText.text       = msg
        binding.statusText.visibility = View.VISIBLE
        binding.bindingsRecycler.visibility = View.GONE
    }
    private fun hideStatus() {
        binding.statusText.visibility = View.GONE
        binding.bindingsRecycler.visibility = View.VISIBLE
    }

    private fun onActivate(b: Binding) {
        // instance may be null, and that case is treated the same as a disconnected
        // lightbar.
        val lb = PinAutoFillService.instance?.lightbarManager
        // The toast only confirms that the command was handed to the lightbar manager, not that
        // the device acted on it.
        if (lb != null && lb.isConnected()) {
            lb.sendActivate(b.activationId)
            Toast.makeText(this, "ON → ${b.activationId}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Lightbar not connected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same as onActivate, but sends the deactivate command for the row's activationId.
     */
    private fun onDeactivate(b: Binding) {
        val lb = PinAutoFillService.instance?.lightbarManager
        if (lb != null && lb.isConnected()) {
            lb.sendDeactivate(b.activationId)
            Toast.makeText(this, "OFF → ${b.activationId}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Lightbar not connected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Delete a binding with retry logic.
     * - Retries up to [MAX_RETRY_ATTEMPTS] times on other failures
     * - Does NOT retry on known non-retryable errors (CONFLICT, UNAUTHORIZED)
     * - Logs success and every failed attempt via logActivity
     * - On final failure: shows error toast
     */
    private fun deleteBinding(b: Binding) {
        // Reads the token again on every attempt, including retries; with no token, nothing
        // happens and no message is shown.
        val token = tokenManager.accessToken ?: return
        Log.d("BindingsActivity", "deleteBinding: id=${b.id} tracking=${b.trackingNumber} tag=${b.tag}")
        lifecycleScope.launch {
            val result = ApiClient.deleteBinding(token, b.id)
            result.onSuccess {
                Log.d("BindingsActivity", "deleteBinding success: ${b.trackingNumber}")
                logActivity(token, "binding", "[ANDROID][BINDING] Deleted: ${b.trackingNumber} tag=${b.tag}",
                    mapOf("tracking" to b.trackingNumber, "tag" to b.tag, "bindingId" to b.id))
                // Removes the item locally instead of reloading, then re-applies the current
                // filter so the count and list update.
                allBindings = allBindings.filter { it.id != b.id }
                applyFilter(binding.searchInput.text?.toString()?.trim() ?: "")
                deleteRetryMap.remove(b.id)
                Toast.makeText(this@BindingsActivity, "Deleted", Toast.LENGTH_SHORT).show()
            }
            result.onFailure { e ->
                Log.w("BindingsActivity", "deleteBinding failed: ${b.trackingNumber} err=${e.message}")
                logActivity(token, "binding", "[ANDROID][BINDING] Delete failed: ${b.trackingNumber} - ${e.message}",
                    mapOf("tracking" to b.trackingNumber, "bindingId" to b.id))
                // Three retryable failures raise the count to 1, 2 and 3. The fourth sees 3, stops
                // retrying and shows "Delete failed after 3 retries: …".
                val isRetryable = e.message != "CONFLICT" && e.message != "UNAUTHORIZED"
                val retries = deleteRetryMap[b.id] ?: 0
                if (isRetryable && retries < MAX_RETRY_ATTEMPTS) {
                    val next = retries + 1
                    deleteRetryMap[b.id] = next
                    Log.w("BindingsActivity", "deleteBinding retrying ($next/$MAX_RETRY_ATTEMPTS): ${b.trackingNumber}")
                    Toast.makeText(this@BindingsActivity, "Retrying delete... (attempt $next)", Toast.LENGTH_SHORT).show()
                    lifecycleScope.launch {
                        delay(RETRY_DELAY_MS)
                        deleteBinding(b)
                    }
                } else {
                    // Clearing the entry means a later manual delete of the same binding starts
                    // again with a full set of retries.
                    deleteRetryMap.remove(b.id)
                    val msg = when (e.message) {
                        "CONFLICT"     -> "Cannot delete: tag belongs to a group"
                        "UNAUTHORIZED" -> "Session expired"
                        else           -> "Delete failed" + (if (retries > 0) " after $retries retries" else "") + ": ${e.message}"
                    }
                    Toast.makeText(this@BindingsActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** Posts a log entry via ApiClient.postLog */
    private fun logActivity(token: String, category: String, message: String, context: Map<String, Any?> = emptyMap()) {
        lifecycleScope.launch {
            try {
                val body = JSONObject().apply {
                    put("level", "info")
                    put("category", category)
                    put("message", message)
                    // The timestamp is formatted in UTC with milliseconds, whatever the device's
                    // time zone.
                    put("log_time", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.getDefault()).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date()))
                    // Null context values are dropped, deviceId is added, and the context is sent
                    // as a JSON string rather than a nested object.
                    val ctx = JSONObject(context.filterValues { it != null })
                    ctx.put("deviceId", tokenManager.deviceId)
                    put("context", ctx.toString())
                    // The app's versionName fills both the user agent suffix and
                    // extension_version.
                    put("user_agent", "talbevio-android/" + packageManager.getPackageInfo(packageName, 0).versionName)
                    put("extension_version", packageManager.getPackageInfo(packageName, 0).versionName)
                }
                ApiClient.postLog(token, body)
            } catch (e: Throwable) {
                Log.w("BindingsActivity", "logActivity failed: ${e.message}")
            }
        }
    }
}
