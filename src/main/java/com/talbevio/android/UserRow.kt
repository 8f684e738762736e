/*
 * Holds one user's id, email and whitelisted tag count for a single list row.
 */
package com.talbevio.android

data class UserRow(val userId: String, val email: String, val tagCount: Int)
