/*
 * Stores the token, the user fields and the viewing-gate fields as separate preference keys, and
 * rebuilds a TvAccount from them on every read, with no copy held in memory. save, refresh and
 * clear are synchronized, and each also sets the process-wide analyticsIdentity. refresh and clear
 * compare a given token with the stored one, so a late answer for an old login leaves a newer
 * login alone.
 */
package com.bridador.tv

import android.content.Context
import org.json.JSONObject

/**
 * The signed-in account and its viewing gate, kept in the "bridador" preferences so that every
 * instance sees the same session.
 */
class AuthSession(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("bridador", Context.MODE_PRIVATE)

    fun current(): TvAccount? {
        // A missing or blank token means no session, whatever other keys remain.
        val token = prefs.getString(TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        return TvAccount(token, prefs.getString(MOBILE, "").orEmpty(), prefs.getString(USERNAME, "").orEmpty(),
            prefs.getString(AVATAR, "").orEmpty(), prefs.getString(USER_ID, null))
    }

    /** A new login replaces the account and drops the old account's gate. */
    @Synchronized
    fun save(account: TvAccount) {
        // Gate keys are removed in the same edit that writes the new account, so one apply commits
        // both.
        val edit = prefs.edit(); GATE.forEach(edit::remove)
        edit.putString(TOKEN, account.token).putString(MOBILE, account.mobile).putString(USERNAME, account.username)
            .putString(AVATAR, account.avatar).putString(USER_ID, account.userId).apply()
        analyticsIdentity = AnalyticsIdentity.from(account)
    }

    /** Updates the stored user from an auth/me payload, unless another login replaced [token] meanwhile. */
    @Synchronized
    fun refresh(payload: JSONObject, token: String): TvAccount? {
        if (current()?.token != token) return null
        val account = AuthPayload.user(payload, token) ?: return null
        // A blank mobile in the payload keeps the stored one instead of erasing it; the token
        // itself is never rewritten here.
        prefs.edit().putString(MOBILE, account.mobile.ifBlank { current()?.mobile.orEmpty() }).putString(USERNAME, account.username)
            .putString(AVATAR, account.avatar).putString(USER_ID, account.userId).apply()
        // Reads back from the preferences, whose in-memory copy apply has already updated, so the
        // returned account matches what was just written.
        return current()?.also { analyticsIdentity = AnalyticsIdentity.from(it) }
    }

    /** With a [token], clears only while that token is still the stored one. */
    @Synchronized
    fun clear(token: String? = null) {
        // A null token clears unconditionally; a token that is no longer stored leaves everything
        // as it is.
        if (token != null && current()?.token != token) return
        val edit = prefs.edit(); (GATE + listOf(TOKEN, MOBILE, USERNAME, AVATAR, USER_ID)).forEach(edit::remove); edit.apply()
        analyticsIdentity = AnalyticsIdentity.Anonymous
    }

    fun saveGate(gate: ViewingGate) {
        prefs.edit().putBoolean(CHOOSE, gate.chooseProfile).putBoolean(EXIT_LOCKED, gate.exitLocked)
            .putString(PROFILE_ID, gate.profileId).putString(PROFILE_NAME, gate.profileName)
            .putString(PROFILE_AVATAR, gate.profileAvatar).putString(CEILING, gate.ceiling).apply()
    }

    /**
     * Both this check and profileRestricted report false without a signed-in account, even if gate
     * keys remain.
     */
    fun needsProfileChoice() = current() != null && prefs.getBoolean(CHOOSE, false)
    fun profileName() = prefs.getString(PROFILE_NAME, "").orEmpty()
    fun profileAvatar() = prefs.getString(PROFILE_AVATAR, "").orEmpty()
    /**
     * A missing or blank ceiling counts as unrestricted, as does all.
     */
    fun profileRestricted() = current() != null && prefs.getString(CEILING, "all").orEmpty().let { it.isNotBlank() && it != "all" }

    companion object {
        /** Null until this process saves, refreshes or clears a session. */
        @Volatile var analyticsIdentity: AnalyticsIdentity? = null
            private set

        private const val TOKEN = "auth_token"
        private const val MOBILE = "auth_mobile"
        private const val USERNAME = "auth_username"
        private const val AVATAR = "auth_avatar"
        private const val USER_ID = "auth_user_id"
        private const val CHOOSE = "auth_choose_profile"
        private const val EXIT_LOCKED = "auth_exit_locked"
        private const val PROFILE_ID = "auth_profile_id"
        private const val PROFILE_NAME = "auth_profile_name"
        private const val PROFILE_AVATAR = "auth_profile_avatar"
        private const val CEILING = "auth_profile_ceiling"
        private val GATE = listOf(CHOOSE, EXIT_LOCKED, PROFILE_ID, PROFILE_NAME, PROFILE_AVATAR, CEILING)
    }
}
