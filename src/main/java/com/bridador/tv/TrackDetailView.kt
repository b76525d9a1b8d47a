package com.bridador.tv

/**
 * Returns once the request finishes or fails; its exceptions never reach callers.
 */
internal suspend fun trackDetailView(activity: MainActivity, path: String) {
    // Page-view tracking is best effort; any failure is ignored.
    runCatching {
        activity.api.trackPageView(path)
    }
}
