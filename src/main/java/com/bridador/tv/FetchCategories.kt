/*
 * Parses categories fetched with the content token and passes them to the current home page, or
 * null on error, with a callback that retries the fetch.
 */
package com.bridador.tv

import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal fun MainActivity.fetchCategories(page: Ref.ObjectRef<HomePage>) {
    lifecycleScope.launch {
        try {
            val categories = BrowseCategories.parse(api.get("categories", contentToken()))
            ensureActive()
            if (currentHome === page.element) page.element.categories(categories) { fetchCategories(page) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (currentHome === page.element) page.element.categories(null) { fetchCategories(page) }
        }
    }
}
