/*
 * TvProvider, registered under the "android.media.tv" authority, keeps the ContentValues that
 * HomeChannel.refresh inserts so that they can be inspected. The test runs refresh twice and
 * compares the program rows' intent URIs with the featured titles in the order the test expects.
 */
package com.bridador.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The platform's TV provider, which the host lacks: it keeps what the app writes. */
class TvProvider : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    override fun onCreate() = true
    /**
     * The returned id is the list size after the add, so the first insert gets id 1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri { rows += values!!; return ContentUris.withAppendedId(uri, rows.size.toLong()) }
    /**
     * Ignores the uri and selection: every row with a channel_id, meaning every program row, is
     * removed, channel rows stay, and the count removed is returned.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int { val n = rows.count { it.containsKey("channel_id") }; rows.removeAll { it.containsKey("channel_id") }; return n }
    /**
     * Each call opens a new temp file, so a logo write succeeds and is kept nowhere.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("logo", ".png"), ParcelFileDescriptor.MODE_READ_WRITE)
    /**
     * Queries find nothing, so the app never sees an existing channel.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun featuredTitlesReachTheLauncherRow() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("bridador", 0).edit().putString("server", AppHarness.stub.base).commit()
        // Registering under the authority sends the context's content resolver calls for that
        // authority to this provider.
        val provider = Robolectric.buildContentProvider(TvProvider::class.java).create(ProviderInfo().apply { authority = "android.media.tv" }).get()
        // The first run makes the channel; the host has no TV input service to make it browsable.
        runCatching { runBlocking { HomeChannel.refresh(context) } }
        runBlocking { HomeChannel.refresh(context) }
        val programs = provider.rows.filter { it.containsKey("channel_id") }
        // Three programs in this exact order: the movie 102, the series 201, then the movie 101.
        assertEquals(listOf("bridador://title/movie/102", "bridador://title/series/201", "bridador://title/movie/101"), programs.map { it.getAsString("intent_uri") })
    }
}
