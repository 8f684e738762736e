/*
 * Shows an admin screen that lists users one page at a time from ApiClient, with each user's
 * whitelisted tag count, and lets the admin add, remove or clear tags by hand or assign tags read
 * by a base-station scan. Paging uses three fields together: tokenStack holds the request token
 * for each page index, currentPage picks the entry to send, and nextToken holds the token returned
 * by the last successful load. A scan fills scannedTags through the lightbar callback, and the
 * assign dialog then sends that set to a user picked from the loaded page. The user-list and
 * tag-write calls retry once with a refreshed token when the failure message is "UNAUTHORIZED",
 * and each successful write reloads the current page so the counts update. onResume sends any plan
 * other than "admin" back to MainActivity.
 */
package com.talbevio.android

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.talbevio.android.databinding.ActivityAdminWhitelistBinding
import kotlinx.coroutines.launch

class AdminWhitelistActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminWhitelistBinding
    private lateinit var tokenManager: TokenManager
    /**
     * The adapter exists from construction onward, so showAssignDialog can read its rows through
     * getItems; tapping a row's tag action opens showTagDialog for that user.
     */
    private val adapter = UserWhitelistAdapter(
        onViewTags = { user -> showTagDialog(user) }
    )

    // Scanned tags for assignment
    private val scannedTags = mutableSetOf<Long>()

    // Pagination: stack of tokens for each page
    private val tokenStack = mutableListOf<String?>(null) // page 0 = no token
    /**
     * Index into tokenStack; entry 0 is null, so page 0 is requested without a token.
     */
    private var currentPage = 0
    /**
     * Token for the page after the one shown, or null when there is none; it alone decides whether
     * Next does anything.
     */
    private var nextToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenManager = TokenManager(this)
        // Hands the same TokenManager to ApiClient before the first loadPage call below.
        ApiClient.setTokenManager(tokenManager)
        binding = ActivityAdminWhitelistBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.bottomNav.menu.findItem(R.id.nav_admin)?.isVisible = true
        binding.bottomNav.selectedItemId = R.id.nav_admin
        // The other destinations return false, so the admin item stays selected here while the
        // target activity is brought forward without animation; any other item, including
        // nav_admin, returns true.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_dashboard -> {
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    })
                    overridePendingTransition(0, 0)
                    false
                }
                R.id.nav_bindings -> {
                    startActivity(Intent(this, BindingsActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
                    overridePendingTransition(0, 0)
                    false
                }
                R.id.nav_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
                    overridePendingTransition(0, 0)
                    false
                }
                else -> true
            }
        }

        binding.userRecycler.layoutManager = LinearLayoutManager(this)
        binding.userRecycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.userRecycler.adapter = adapter

        // A refresh drops every stored page token and starts again from the first page, because
        // tokens for later pages may no longer match the data.
        binding.swipeRefresh.setOnRefreshListener {
            currentPage = 0
            tokenStack.clear()
            tokenStack.add(null)
            loadPage()
        }

        // Prev only moves the index back; the token for the earlier page is still in tokenStack,
        // so nothing is popped.
        binding.prevBtn.setOnClickListener {
            if (currentPage > 0) {
                currentPage--
                loadPage()
            }
        }

        binding.nextBtn.setOnClickListener {
            if (nextToken != null) {
                // The stack grows only on the first visit to a page. On page 0 with [null], Next
                // sets currentPage to 1 and size 1 equals 1, so nextToken is pushed to give [null,
                // t1]. Going back and pressing Next again finds size 2, and the stored t1 is
                // reused.
                currentPage++
                // Store the next token for this page
                if (tokenStack.size == currentPage) {
                    tokenStack.add(nextToken)
                }
                loadPage()
            }
        }

        // Scan controls
        binding.scanBtn.setOnClickListener { startScan() }
        binding.clearScanBtn.setOnClickListener { clearScan() }
        binding.assignBtn.setOnClickListener { showAssignDialog() }

        loadPage()
    }

    override fun onResume() {
        super.onResume()
        // The plan is checked on every resume, not just at creation, so a plan change made
        // elsewhere takes effect when the user returns here.
        if (tokenManager.getSubscriptionPlan() != "admin") {
            startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
            finish()
            return
        }
        // Re-selects the admin item, since this activity can come back to the front through the
        // reorder flag with another item highlighted.
        binding.bottomNav.menu.findItem(R.id.nav_admin)?.isVisible = true
        binding.bottomNav.selectedItemId = R.id.nav_admin
    }

    /**
     * With no refresh token, this returns the current access token unchanged. Otherwise it stores
     * the new token on success, and in both cases it returns whatever access token is stored, so
     * callers retry with the old token when the refresh fails.
     */
    private suspend fun refreshToken(): String? {
        val rt = tokenManager.getRefreshToken() ?: return tokenManager.getAccessToken()
        val result = ApiClient.refreshToken(rt)
        if (result.isSuccess) { tokenManager.setAccessToken(result.getOrNull()!!) }
        return tokenManager.getAccessToken()
    }

    // ── Scan & Assign ──

    private fun startScan() {
        // Scanning goes through the lightbar manager held by the PinAutoFillService singleton; if
        // there is no instance or it is disconnected, the scan stops here.
        val lightbar = PinAutoFillService.instance?.lightbarManager
        if (lightbar == null || !lightbar.isConnected()) {
            Toast.makeText(this, "Not connected to base station", Toast.LENGTH_SHORT).show()
            return
        }

        // The typed round count is clamped to 1..20 and falls back to 3 when it isn't a number:
        // "50" gives 20, "abc" gives 3.
        val rounds = binding.scanRoundsInput.text.toString().toIntOrNull()?.coerceIn(1, 20) ?: 3
        binding.scanBtn.isEnabled = false
        binding.scanBtn.text = "Scanning..."
        scannedTags.clear()
        updateScanUI()

        // The callback is moved onto the UI thread so the set and the views change only on the
        // main thread; because scannedTags is a set, a tag seen in several rounds counts once.
        lightbar.onTagScanned = { tagId ->
            runOnUiThread {
                scannedTags.add(tagId)
                updateScanUI()
            }
        }
        lightbar.sendInventoryScan(rounds)

        // Re-enable after estimated scan time
        val scanTime = rounds * 1000L * 3 + 8000
        // The wait is rounds × 3000 ms + 8000 ms, so 3 rounds take 17000 ms. After it the button
        // is restored and the callback is detached, so tags reported later are dropped.
        binding.scanBtn.postDelayed({
            binding.scanBtn.isEnabled = true
            binding.scanBtn.text = "Scan All Tags"
            lightbar.onTagScanned = null
        }, scanTime)
    }

    private fun clearScan() {
        scannedTags.clear()
        updateScanUI()
        // Detaching the callback here also stops a scan in progress from adding further tags.
        PinAutoFillService.instance?.lightbarManager?.onTagScanned = null
    }

    private fun updateScanUI() {
        binding.scanCountText.text = "${scannedTags.size} tags scanned"
        if (scannedTags.isNotEmpty()) {
            binding.scannedTagsText.visibility = View.VISIBLE
            // Sorted numerically, showing the first five; with 7 tags the text is the five ids
            // followed by "… tap to see all 7".
            val display = scannedTags.sorted()
            val preview = display.take(5).joinToString(", ")
            binding.scannedTagsText.text = if (display.size > 5) "$preview … tap to see all ${display.size}" else preview
            binding.scannedTagsText.setOnClickListener { showAllScannedTags() }
            binding.assignBtn.visibility = View.VISIBLE
        } else {
            binding.scannedTagsText.visibility = View.GONE
            // With nothing scanned, the hidden text also loses its click handler, so the full-list
            // dialog can't open with an empty list.
            binding.scannedTagsText.setOnClickListener(null)
            binding.assignBtn.visibility = View.GONE
        }
    }

    private fun showAllScannedTags() {
        // The full list is selectable, so ids can be copied out of the dialog.
        val tags = scannedTags.sorted().map { it.toString() }
        val scrollView = android.widget.ScrollView(this).apply { setPadding(40, 20, 40, 20) }
        val textView = android.widget.TextView(this).apply {
            text = tags.joinToString("\n")
            textSize = 14f
            setTextIsSelectable(true)
        }
        scrollView.addView(textView)
        AlertDialog.Builder(this)
            .setTitle("${tags.size} Scanned Tags")
            .setView(scrollView)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showAssignDialog() {
        if (scannedTags.isEmpty()) return
        // Only users on the page currently loaded can be chosen; reaching anyone else means paging
        // first.
        val users = adapter.getItems()
        if (users.isEmpty()) { Toast.makeText(this, "No users loaded", Toast.LENGTH_SHORT).show(); return }

        // Build a searchable list with an EditText filter
        val searchInput = android.widget.EditText(this).apply {
            hint = "Search by email..."
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setPadding(40, 20, 40, 20)
        }

        // Build dialog
        val dialog = AlertDialog.Builder(this)
            .setTitle("Assign ${scannedTags.size} tags to:")
            .setView(searchInput)
            .setNegativeButton("Cancel", null)
            .create()

        // ListView for user selection with filtering
        val listView = ListView(this).apply { setPadding(0, 0, 0, 0) }

        // Rebuilds the adapter on each filter change, matching case-insensitive substrings of the
        // email. The click listener captures this filtered list, so pos indexes the filtered rows,
        // not the full users list.
        fun updateList(filter: String) {
            val filtered = if (filter.isEmpty()) users else users.filter { it.email.contains(filter, ignoreCase = true) }
            val labels = filtered.map { it.email }
            listView.adapter = ArrayAdapter(this@AdminWhitelistActivity, android.R.layout.simple_list_item_1, labels)
            listView.setOnItemClickListener { _, _, pos, _ ->
                dialog.dismiss()
                confirmAssign(filtered[pos])
            }
        }

        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The search text is trimmed, so an input of only spaces shows every user.
            override fun afterTextChanged(s: android.text.Editable?) { updateList(s?.toString()?.trim() ?: "") }
        })

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchInput)
            addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600))
        }
        // This replaces the search box set on the builder with a layout that stacks the box above
        // a list 600 px tall.
        dialog.setView(layout)

        // Fills the list with every user before the dialog appears.
        updateList("")
        dialog.show()
    }

    private fun confirmAssign(user: UserRow) {
        AlertDialog.Builder(this)
            .setTitle("Confirm")
            .setMessage("Assign ${scannedTags.size} scanned tags to ${user.email}?")
            .setPositiveButton("Assign") { _, _ -> assignTags(user) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun assignTags(user: UserRow) {
        // Without an access token, the assignment silently does nothing.
        val token = tokenManager.getAccessToken() ?: return
        // The ids are copied to strings before the coroutine starts, so a later scan or clear
        // doesn't change what gets sent.
        val tags = scannedTags.map { it.toString() }
        lifecycleScope.launch {
            // The last argument is false for assigning and adding, and true in removeTags and
            // removeAllTags.
            var result = ApiClient.postWhitelistTags(token, user.userId, user.email, tags, false)
            if (result.isFailure && result.exceptionOrNull()?.message == "UNAUTHORIZED") {
                val newToken = refreshToken() ?: return@launch
                result = ApiClient.postWhitelistTags(newToken, user.userId, user.email, tags, false)
            }
            runOnUiThread {
                result.onSuccess {
                    Toast.makeText(this@AdminWhitelistActivity, "Assigned ${tags.size} tags to ${user.email}", Toast.LENGTH_SHORT).show()
                    // On success the scan is cleared and the current page reloaded so the user's
                    // new tag count shows.
                    clearScan()
                    loadPage()
                }
                result.onFailure { Toast.makeText(this@AdminWhitelistActivity, "Failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Page size is 20. getOrNull returns null if currentPage is past the stack, which makes the
     * request act as a first-page load.
     */
    private fun loadPage() {
        val token = tokenManager.getAccessToken()
        if (token == null) { showStatus("Not logged in"); binding.swipeRefresh.isRefreshing = false; return }
        showStatus("Loading...")

        lifecycleScope.launch {
            var authToken: String = token
            val tokenToUse = tokenStack.getOrNull(currentPage)
            var result = ApiClient.adminListUsers(authToken, 20, tokenToUse)
            if (result.isFailure && result.exceptionOrNull()?.message == "UNAUTHORIZED") {
                val newToken = refreshToken() ?: run {
                    runOnUiThread { showStatus("Session expired"); binding.swipeRefresh.isRefreshing = false }
                    return@launch
                }
                authToken = newToken
                result = ApiClient.adminListUsers(authToken, 20, tokenToUse)
            }

            // Load tag counts
            val countsResult = ApiClient.getWhitelistTagCounts(authToken)

            // The counts request above uses the possibly refreshed token but has no retry of its
            // own; a user-list failure is reported here whatever the counts returned.
            if (result.isFailure) {
                val error = result.exceptionOrNull()?.message ?: "Failed"
                runOnUiThread {
                    if (error == "FORBIDDEN") showStatus("Admin access required")
                    else showStatus("Failed: $error")
                    binding.swipeRefresh.isRefreshing = false
                    // The failed page gave no next token, so Next stays off until Prev or a refresh
                    // loads a page; pushing the old one again would put the token stack out of step.
                    nextToken = null
                    // Next is disabled here, and the Prev button's state is left as it was.
                    binding.nextBtn.isEnabled = false
                }
                return@launch
            }

            val json = result.getOrNull()
            val usersArr = json?.optJSONArray("users")
            // Both JSON null and an empty string become null and end paging; {"next_token": ""}
            // disables Next.
            nextToken = json?.opt("next_token")?.takeIf { it != org.json.JSONObject.NULL }?.toString()?.takeIf { it.isNotEmpty() }

            // Parse tag counts
            val tagCountMap = mutableMapOf<String, Int>()
            // If the counts call failed or has no "users" array, the map stays empty and every row
            // shows 0.
            val countsArr = countsResult.getOrNull()?.optJSONArray("users")
            if (countsArr != null) {
                for (i in 0 until countsArr.length()) {
                    val obj = countsArr.getJSONObject(i)
                    val uid = obj.optString("user_id", "")
                    val count = obj.optInt("tag_count", 0)
                    // Entries without a user_id are skipped, and for a repeated id the later count
                    // wins.
                    if (uid.isNotEmpty()) tagCountMap[uid] = count
                }
            }

            val users = mutableListOf<UserRow>()
            if (usersArr != null) {
                for (i in 0 until usersArr.length()) {
                    val obj = usersArr.getJSONObject(i)
                    val uid = obj.optString("user_id", "")
                    val email = obj.optString("email", "")
                    // A user missing from the counts shows 0 tags.
                    val tagCount = tagCountMap[uid] ?: 0
                    users.add(UserRow(uid, email, tagCount))
                }
            }

            runOnUiThread {
                // The fetched list replaces the previous page's rows completely.
                adapter.submitList(users)
                hideStatus()
                binding.swipeRefresh.isRefreshing = false

                // Pagination controls
                binding.prevBtn.isEnabled = currentPage > 0
                // Uses the nextToken assigned above in this same load, so the button matches the
                // page just shown.
                binding.nextBtn.isEnabled = nextToken != null
                binding.pageInfo.text = "Page ${currentPage + 1}"
            }
        }
    }

    // ── Tag Management Dialog ──

    private fun showTagDialog(user: UserRow) {
        // Option order maps to which in the click handler; "Remove ALL" is added only when
        // tagCount > 0, so which == 2 can occur only then.
        val options = mutableListOf("Add tags manually", "Remove tags manually")
        if (user.tagCount > 0) {
            options.add("Remove ALL tags (${user.tagCount})")
        }
        AlertDialog.Builder(this)
            .setTitle("${user.email}\n${user.tagCount} whitelisted tags")
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> showManualTagInput(user, add = true)
                    1 -> showManualTagInput(user, add = false)
                    2 -> confirmRemoveAll(user)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showManualTagInput(user: UserRow, add: Boolean) {
        val input = android.widget.EditText(this).apply {
            hint = "Enter tag numbers (one per line)"
            minLines = 4
            gravity = android.view.Gravity.TOP
            setPadding(40, 30, 40, 30)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setSingleLine(false)
        }
        AlertDialog.Builder(this)
            .setTitle(if (add) "Add tags for ${user.email}" else "Remove tags from ${user.email}")
            .setView(input)
            .setPositiveButton(if (add) "Add" else "Remove") { _, _ ->
                val tags = input.text.toString().trim().split("\n", ",", " ")
                    .map { it.trim() }.filter { it.isNotEmpty() }
                // Input is split on newlines, commas and spaces, and empty pieces are dropped:
                // "12, 34\n56" gives ["12","34","56"], while blank input sends no request.
                if (tags.isNotEmpty()) {
                    if (add) addTags(user, tags) else removeTags(user, tags)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The message warns that with no tags the user is no longer restricted to any tag list.
     */
    private fun confirmRemoveAll(user: UserRow) {
        AlertDialog.Builder(this)
            .setTitle("Remove ALL tags?")
            .setMessage("This will remove all ${user.tagCount} whitelisted tags from ${user.email}.\n\nThe user will be able to use any tag (no enforcement).")
            .setPositiveButton("Remove All") { _, _ -> removeAllTags(user) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Removes by first fetching the user's tag list from the server rather than relying on
     * tagCount, then sends that whole list back with the remove flag set.
     */
    private fun removeAllTags(user: UserRow) {
        val token = tokenManager.getAccessToken() ?: return
        lifecycleScope.launch {
            var authToken: String = token
            // Fetch all active tags for this user
            var tagResult = ApiClient.listWhitelistTags(authToken, user.userId)
            if (tagResult.isFailure && tagResult.exceptionOrNull()?.message == "UNAUTHORIZED") {
                val newToken = refreshToken() ?: return@launch
                authToken = newToken
                tagResult = ApiClient.listWhitelistTags(authToken, user.userId)
            }
            if (tagResult.isFailure) {
                val err = tagResult.exceptionOrNull()?.message ?: "unknown"
                runOnUiThread { Toast.makeText(this@AdminWhitelistActivity, "Failed to fetch tags: $err", Toast.LENGTH_LONG).show() }
                return@launch
            }
            val json = tagResult.getOrNull()
            android.util.Log.d("AdminWhitelist", "listWhitelistTags response: $json")
            val tagsArr = json?.optJSONArray("tags")
            // Each array element is read as a string, matching the string ids the write call
            // takes.
            val tags = if (tagsArr != null) (0 until tagsArr.length()).map { tagsArr.getString(it) } else emptyList()

            // When the server lists no tags, no removal request is made.
            if (tags.isEmpty()) {
                runOnUiThread { Toast.makeText(this@AdminWhitelistActivity, "No tags found", Toast.LENGTH_SHORT).show() }
                return@launch
            }

            // Bulk remove
            if (tags.isEmpty()) { runOnUiThread { Toast.makeText(this@AdminWhitelistActivity, "No tags to remove", Toast.LENGTH_SHORT).show() }; return@launch }
            // Uses authToken, which already holds the refreshed token if the fetch needed one.
            var result = ApiClient.postWhitelistTags(authToken, user.userId, user.email, tags, true)
            if (result.isFailure && result.exceptionOrNull()?.message == "UNAUTHORIZED") {
                val newToken = refreshToken() ?: return@launch
                result = ApiClient.postWhitelistTags(newToken, user.userId, user.email, tags, true)
            }
            runOnUiThread {
                // A reload after success resets this user's count shown on the current page.
                result.onSuccess { Toast.makeText(this@AdminWhitelistActivity, "Removed all ${tags.size} tags from ${user.email}", Toast.LENGTH_SHORT).show(); loadPage() }
                result.onFailure { Toast.makeText(this@AdminWhitelistActivity, "Failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Same single-retry pattern as assignTags, sending the typed ids with the remove flag false.
     */
    private fun addTags(user: UserRow, tags: List<String>) {
        val token = tokenManager.getAccessToken() ?: return
        lifecycleScope.launch {
            var result = ApiClient.postWhitelistTags(token, user.userId, user.email, tags, false)
            if (result.isFailure && result.exceptionOrNull()?.message == "UNAUTHORIZED") {
                val newToken = refreshToken() ?: return@launch
                result = ApiClient.postWhitelistTags(newToken, user.userId, user.email, tags, false)
            }
            runOnUiThread {
                result.onSuccess { Toast.makeText(this@AdminWhitelistActivity, "Added ${tags.size} tags", Toast.LENGTH_SHORT).show(); loadPage() }
                result.onFailure { Toast.makeText(this@AdminWhitelistActivity, "Failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Mirrors addTags with the remove flag true; the typed ids are sent as entered, without
     * checking them against the user's list.
     */
    private fun removeTags(user: UserRow, tags: List<String>) {
        val token = tokenManager.getAccessToken() ?: return
        lifecycleScope.launch {
            var result = ApiClient.postWhitelistTags(token, user.userId, user.email, tags, true)
            if (result.isFailure && result.exceptionOrNull()?.message == "UNAUTHORIZED") {
                val newToken = refreshToken() ?: return@launch
                result = ApiClient.postWhitelistTags(newToken, user.userId, user.email, tags, true)
            }
            runOnUiThread {
                result.onSuccess { Toast.makeText(this@AdminWhitelistActivity, "Removed ${tags.size} tags", Toast.LENGTH_SHORT).show(); loadPage() }
                result.onFailure { Toast.makeText(this@AdminWhitelistActivity, "Failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * The status text also serves as the loading and error display for loadPage; hideStatus clears
     * it only after a successful load.
     */
    private fun showStatus(msg: String) {
        binding.statusText.text = msg
        binding.statusText.visibility = View.VISIBLE
    }

    private fun hideStatus() {
        binding.statusText.visibility = View.GONE
    }
}
