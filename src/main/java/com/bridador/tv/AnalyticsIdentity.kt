/*
 * Maps an optional TvAccount to an analytics identity, or to one shared anonymous value with a
 * null userId and empty strings.
 */
package com.bridador.tv

data class AnalyticsIdentity(
    val userId: String?,
    val mobile: String,
    val username: String
) {
    companion object {
        val Anonymous = AnalyticsIdentity(
            userId = null,
            mobile = "",
            username = ""
        )

        fun from(account: TvAccount?): AnalyticsIdentity {
            val userId = account?.userId
            // A non-null userId means account is non-null too, so the fields below need no safe
            // calls.
            if (userId == null) return Anonymous
            return AnalyticsIdentity(
                userId = userId,
                mobile = account.mobile,
                username = account.username
            )
        }
    }
}
