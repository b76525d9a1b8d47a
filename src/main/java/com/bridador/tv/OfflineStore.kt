/*
 * Keeps string snapshots in one directory, each in a file named by the SHA-256 hex digest of its
 * key, and trims the directory toward a byte cap after each write. Reads and writes are serialized
 * by one lock shared by every instance. Failures are swallowed, so read gives null and write just
 * returns.
 */
package com.bridador.tv

import java.io.File
import java.security.MessageDigest

internal class OfflineStore(
    private val directory: File,
    private val maxBytes: Long = 32L * 1024L * 1024L
) {
    fun read(key: String): String? = synchronized(lock) {
        runCatching {
            File(directory, digest(key)).takeIf { it.isFile }?.readText()
        }.getOrNull()
    }

    fun write(key: String, value: String) {
        synchronized(lock) {
            runCatching {
                directory.mkdirs()
                val bytes = value.toByteArray(Charsets.UTF_8)
                // A value larger than the whole cap is not stored; this non-local return leaves
                // write.
                if (bytes.size > maxBytes) return
                val target = File(directory, digest(key))
                val temporary = File.createTempFile("snapshot-", ".tmp", directory)
                try {
                    temporary.writeBytes(bytes)
                    // Writing to a temporary file and renaming it over the target means a failed
                    // write leaves any earlier entry in place; the delete in finally removes the
                    // temporary when the rename did not happen.
                    check(temporary.renameTo(target))
                } finally {
                    temporary.delete()
                }
                // Evict the oldest other entries until the directory fits the size limit.
                var total = directory.listFiles().orEmpty().sumOf { it.length() }
                directory.listFiles().orEmpty()
                    .filter { it != target }
                    .sortedBy { it.lastModified() }
                    .forEach { file ->
                        if (total <= maxBytes) return@forEach
                        val length = file.length()
                        if (file.delete()) total -= length
                    }
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so every store shares this lock even when the stores use
         * different directories.
         */
        private val lock = Any()

        fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
