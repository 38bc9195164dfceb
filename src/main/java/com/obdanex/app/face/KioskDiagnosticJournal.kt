/*
 * Stores per-scope diagnostic records as AES-GCM frames in files under root, and reads them back
 * within a time and size budget. append picks a target file, encrypts the record under a record
 * key wrapped by the supplied key, adds a length-prefixed frame and then prunes by age and size.
 * The target is a rotating active/previous pair per scope hash, or numbered part files under
 * protected-v1 when a protectedKey is given. read decrypts protected parts, then previous, then
 * active, and stops early on deadline, cancellation or budget. One lock in the companion
 * serializes file work across all instances, and construction performs the one-time history reset
 * under that lock.
 */
package com.obdanex.app.face

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock
import kotlin.math.abs

/** Encrypted, bounded diagnostic journal for kiosk events with a fixed retention policy. */
internal class KioskDiagnosticJournal(
    private val root: File,
    private val key: SecretKey,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // The active file rotates to previous once the next frame, counted with 20 extra bytes, would
    // pass 2 MiB; protected parts never rotate on size.
    private val segmentLimit = 2 * 1024 * 1024
    // Cap on the combined length of active/previous files across every scope; prune deletes the
    // oldest by lastModified until the total is at or below it.
    private val retentionLimit = 8L * 1024 * 1024
    // Forty-eight hours, applied both to file modification times in prune and to record timestamps
    // in readSegment.
    private val retentionMs = 48 * 60 * 60 * 1000L
    private val protectedRoot = File(root, "protected-v1")
    // Checked before each protected append; if the total would exceed it, append throws
    // diagnostic_protected_storage_full and writes nothing.
    private val protectedLimitBytes = 128L * 1024 * 1024

    /** Time of the one-time history reset; older journal files were deleted when it was recorded. */
    val historyResetAtMs: Long = loadHistoryResetAtMs()

    // With no marker, deletes journal files, key files and coverage, then records the reset time;
    // later constructions only read the marker, and a non-numeric or non-positive value throws.
    private fun loadHistoryResetAtMs(): Long {
        return journalLock.withLock {
            check(root.exists() || root.mkdirs()) { "diagnostic_storage_unavailable" }
            val marker = File(root, "history-reset-v2")
            // withLock is inline, so this return leaves loadHistoryResetAtMs directly with the
            // stored time.
            if (marker.exists()) return marker.readText().toLongOrNull()?.takeIf { it > 0L }
                ?: error("diagnostic_reset_marker_invalid")
            (root.listFiles() ?: error("diagnostic_storage_unavailable"))
                .filter { it.name.matches(Regex("""[0-9a-f]{64}\.(?:active|previous)|record-key-v2(?:\.tmp)?|coverage""")) }
                .forEach { check(!it.isDirectory && it.delete()) { "diagnostic_history_reset_failed" } }
            val resetAt = clockMs()
            val tmp = File(root, "history-reset-v2.tmp")
            // Writing and syncing a temporary file, then renaming it, means the marker is either
            // absent or complete.
            tmp.outputStream().use { output ->
                output.write(resetAt.toString().toByteArray(Charsets.UTF_8)); output.fd.sync()
            }
            check(tmp.renameTo(marker)) { "diagnostic_history_reset_failed" }
            resetAt
        }
    }

    // Once loaded or created, the record key is reused for the life of this instance.
    private var cachedRecordKey: SecretKey? = null
    // The record key is a 256-bit AES key kept on disk wrapped under key; with create false a
    // missing file throws instead of generating one.
    private fun recordKey(create: Boolean): SecretKey {
        cachedRecordKey?.let { return it }
        val file = File(root, "record-key-v2")
        val aad = "attendwise_kiosk_diagnostic_records_v2".toByteArray()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val raw = if (file.exists()) {
            val wrapped = file.readBytes()
            // 60 bytes is a 12-byte IV, the 32-byte wrapped key and a 16-byte GCM tag.
            check(wrapped.size == 60) { "diagnostic_record_key_invalid" }
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, wrapped.copyOfRange(0, 12)))
            cipher.updateAAD(aad); cipher.doFinal(wrapped.copyOfRange(12, wrapped.size))
        } else {
            check(create) { "diagnostic_record_key_missing" }
            val generated = KeyGenerator.getInstance("AES")
                .apply { init(256) }.generateKey().encoded
            // No IV is passed, so the cipher picks one, and it is written ahead of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key); cipher.updateAAD(aad)
            val wrapped = cipher.doFinal(generated)
            val temporary = File(root, "record-key-v2.tmp")
            temporary.outputStream().use { output ->
                output.write(cipher.iv); output.write(wrapped); output.fd.sync()
            }
            // The temporary file plus rename keep a half-written key file from replacing a
            // complete one.
            check(temporary.renameTo(file)) { "diagnostic_record_key_storage_failed" }
            generated
        }
        check(raw.size == 32) { "diagnostic_record_key_invalid" }
        return SecretKeySpec(raw, "AES").also { cachedRecordKey = it }
    }

    /** Moves older history aside and makes sure the record key exists before writing. */
    fun prepareForWrites() {
        // History is archived before the key exists, so older active/previous files are moved out
        // of root before any record-key frame is written.
        journalLock.withLock { archiveExistingHistory(); recordKey(true) }
    }

    // Runs once per root, guarded by the history-protected-v1 marker. Each active/previous file is
    // renamed into protectedRoot, and the marker is written only after every move succeeds. After
    // a failure, the next call retries only the files still in root.
    private fun archiveExistingHistory() {
        val migrationMarker = File(root, "history-protected-v1")
        if (migrationMarker.exists()) return
        check(protectedRoot.exists() || protectedRoot.mkdir()) { "diagnostic_storage_unavailable" }
        root.listFiles().orEmpty()
            .filter { it.name.matches(Regex("""[0-9a-f]{64}\.(active|previous)""")) }
            .forEach { file ->
                val destination = File(protectedRoot, "${file.name.substringBefore('.')}.legacy.${file.extension}")
                check(!destination.exists() && file.renameTo(destination)) {
                    "diagnostic_history_protection_failed"
                }
            }
        migrationMarker.outputStream().use { it.write("1".toByteArray()); it.fd.sync() }
    }

    // Accepts three shapes: <hash>.a<keyhash>.partN, <hash>.c<day>.partN and <hash>.legacy.active
    // or .previous.
    private fun protectedFiles(): List<File> = protectedRoot.listFiles().orEmpty()
        .filter {
            it.isFile && it.name.matches(Regex(
                """[0-9a-f]{64}\.(?:a[0-9a-f]{64}|c[0-9]+)\.part[0-9]+|[0-9a-f]{64}\.legacy\.(?:active|previous)"""
            ))
        }

    // Paths whose existing frames append has already checked in this instance; each path is
    // checked at most once.
    private val verifiedScopes = mutableSetOf<String>()
    private fun scopeHash(scope: String) = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray())
        .joinToString("") { "%02x".format(it) }

    // Count of deleted journal files kept in the coverage file; a missing or non-numeric file
    // reads as 0.
    private fun discarded(): Long = File(root, "coverage").takeIf(File::exists)?.readText()?.toLongOrNull() ?: 0L

    // Counts files, not records; a file that is already gone is not counted.
    private fun discard(file: File) {
        if (!file.exists()) return
        check(file.delete()) { "diagnostic_retention_failed" }
        File(root, "coverage").writeText((discarded() + 1).toString())
    }

    // Unprotected files are pruned by age and then by size; protected files only by age. Protected
    // files are grouped by the name before ".part", and a group goes only when its newest file is
    // past the cutoff. A legacy name has no ".part", so it forms its own group.
    private fun prune() {
        val files = root.listFiles().orEmpty().filter { it.name.matches(Regex("[0-9a-f]{64}\\.(?:active|previous)")) }
        val cutoff = clockMs() - retentionMs
        files.filter { it.lastModified() < cutoff }.forEach(::discard)
        // Recomputed from the files that survived the age pass.
        var bytes = files.filter(File::exists).sumOf(File::length)
        // Example: oldest-first sizes 5, 3 and 2 MiB total 10 MiB; deleting the 5 MiB file leaves
        // 5 MiB, and the loop stops.
        for (file in files.filter(File::exists).sortedBy(File::lastModified)) {
            if (bytes <= retentionLimit) break
            bytes -= file.length(); discard(file)
        }
        protectedFiles().groupBy { it.name.substringBefore(".part") }.values.forEach { segments ->
            if (segments.maxOf(File::lastModified) < cutoff) segments.forEach(::discard)
        }
    }

    private fun rotate(hash: String) {
        val active = File(root, "$hash.active")
        val previous = File(root, "$hash.previous")
        // The old previous is deleted and counted, and active becomes previous; the next write
        // creates a new active file.
        discard(previous)
        check(!active.exists() || active.renameTo(previous)) { "diagnostic_rotation_failed" }
    }

    fun append(scope: String, json: String, protectedKey: String? = null) {
        journalLock.withLock {
        val payload = json.toByteArray()
        // With the timestamp prefix and the 16-byte tag added, an accepted payload stays within
        // the 33_000-byte frame bound that readSegment enforces.
        check(payload.size <= 32 * 1024) { "diagnostic_event_too_large" }
        check(root.exists() || root.mkdirs()) { "diagnostic_storage_unavailable" }
        archiveExistingHistory()
        val hash = scopeHash(scope)
        var prefix: String? = null
        val segments = protectedKey?.let { key ->
            val retentionId = if (key == "context") "c${clockMs() / 86_400_000L}" else "a${scopeHash(key)}"
            prefix = "$hash.$retentionId"
            protectedFiles().filter { it.name.startsWith("$prefix.part") }
        }.orEmpty()
        // The highest-numbered existing part is used, else part0 of the new prefix; with no
        // protectedKey the scope's active file is used.
        var file = segments.maxByOrNull { it.name.substringAfterLast("part").toInt() } ?: prefix?.let { File(protectedRoot, "$it.part0") }
            ?: File(root, "$hash.active")
        recordKey(create = true)
        // On the first touch of a path, if any existing frame is unreadable, the write moves to a
        // fresh file. For a protected group, segments is non-empty here, because only a file taken
        // from segments can already exist.
        if (verifiedScopes.add(file.path) && file.exists()) {
            val existing = readSegment(file, hash, allowKeyLoad = true, collectRecords = false).unreadable
            if (existing > 0) {
                if (prefix == null) rotate(hash)
                else {
                    val next = segments.maxOf { it.name.substringAfterLast("part").toInt() } + 1
                    file = File(protectedRoot, "$prefix.part$next")
                }
            }
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, recordKey(create = true))
        // The scope hash is the AAD, so a frame decrypts only when it is read for the same scope.
        cipher.updateAAD(hash.toByteArray())
        // The plaintext is "<ms>\n<json>"; readSegment splits it at the first newline.
        val encrypted = cipher.doFinal("${clockMs()}\n$json".toByteArray())
        if (prefix == null && file.length() + encrypted.size + 20 > segmentLimit) rotate(hash)
        if (prefix != null) {
            // Pruning first lets expired protected groups free space before the capacity check.
            prune()
            check(protectedFiles().sumOf(File::length) + encrypted.size + 20 <= protectedLimitBytes) {
                "diagnostic_protected_storage_full"
            }
        }
        FileOutputStream(file, true).use { output ->
            DataOutputStream(output).apply {
                // The length is written negated to mark record-key frames; readSegment decrypts
                // positive lengths with the journal key. A frame is the int, a 12-byte IV and
                // ciphertext with tag.
                writeInt(-encrypted.size); write(cipher.iv); write(encrypted); flush(); output.fd.sync()
            }
        }
        // The injected clock sets the modification time that prune and read ordering rely on.
        file.setLastModified(clockMs())
        prune()
        }
    }

    data class Snapshot(
        val records: List<String>, val discardedSegments: Long, val unreadableRecords: Int,
        val legacyRecords: Int = 0, val historyResetAtMs: Long = 0L, val partial: Boolean = false,
        val pendingProtectedFiles: Int = 0, val protectedBytes: Long = 0L,
        val protectedLimitBytes: Long = 128L * 1024 * 1024,
    )

    // One budget can span every segment of a read and a following mergeLiveRecords call; once
    // limited is set, take refuses everything.
    class ReadBudget(val maxBytes: Int = 8 * 1024 * 1024, val maxRecords: Int = 10_000) {
        init {
            require(maxBytes > 0 && maxRecords > 0)
        }

        var bytesRead = 0
            private set
        var recordsRead = 0
            private set
        var omittedRecords = 0
            internal set
        var limited = false
            private set

        fun take(bytes: Int): Boolean {
            // Comparing against maxBytes - bytesRead avoids overflow; with maxBytes 100 and 90
            // read, take(20) fails and sets limited.
            if (limited || bytes > maxBytes - bytesRead || recordsRead >= maxRecords) { limited = true; return false }
            bytesRead += bytes; recordsRead++; return true
        }
    }

    // Returns decrypted records, counts of unreadable and legacy frames, and partial when it
    // stopped before the end of the file.
    private fun readSegment(
        file: File, hash: String, deadlineNanos: Long = Long.MAX_VALUE,
        allowKeyLoad: Boolean = false, keepWhole: Boolean = false,
        budget: ReadBudget? = null, collectRecords: Boolean = true, cancelled: () -> Boolean = { false },
    ): Segment {
        val records = mutableListOf<String>()
        var unreadable = 0
        var legacy = 0
        if (!file.exists()) return Segment(records, unreadable, legacy)
        DataInputStream(file.inputStream().buffered()).use { input ->
            while (input.available() > 0) {
                if (cancelled() || budget?.limited == true || System.nanoTime() >= deadlineNanos) {
                    return Segment(records, unreadable, legacy, partial = true)
                }
                val rawLength = try { input.readInt() } catch (e: EOFException) { unreadable++; break }
                val length = abs(rawLength)
                // The length must be 16 to 33_000; otherwise one unreadable frame is counted and
                // the rest of the file is skipped, since frame boundaries are lost.
                if (length !in 16..33_000) { unreadable++; break }
                val iv = ByteArray(12); val encrypted = ByteArray(length)
                try { input.readFully(iv); input.readFully(encrypted) }
                catch (e: EOFException) { unreadable++; break }
                // Without allowKeyLoad, a positive-length frame or a record key not yet loaded
                // ends the read as partial instead of loading the key.
                if (!allowKeyLoad && (rawLength > 0 || cachedRecordKey == null))
                    return Segment(records, unreadable, legacy, partial = true)
                try {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // recordKey(create = false) throws when no key file exists, and the catch
                    // below counts that frame as unreadable.
                    cipher.init(Cipher.DECRYPT_MODE, if (rawLength < 0) recordKey(create = false) else key, GCMParameterSpec(128, iv))
                    cipher.updateAAD(hash.toByteArray())
                    val plain = String(cipher.doFinal(encrypted)); val separator = plain.indexOf('\n')
                    // A missing newline gives index -1, so substring throws and the frame counts
                    // as unreadable.
                    val timestamp = plain.substring(0, separator).toLong()
                    // Records past retention are skipped unless the whole segment is kept.
                    if (keepWhole || timestamp >= clockMs() - retentionMs) {
                        if (collectRecords) {
                            val record = plain.substring(separator + 1)
                            // Stops as partial as soon as the budget refuses a record, so later
                            // frames are not consumed.
                            if (budget != null && !budget.take(record.toByteArray().size)) {
                                return Segment(records, unreadable, legacy, partial = true)
                            }
                            records += record
                        }
                        if (rawLength > 0) legacy++
                    }
                } catch (e: Exception) {
                    // The frame's bytes are already consumed, so reading continues at the next
                    // frame.
                    unreadable++
                    continue
                }
                if (System.nanoTime() >= deadlineNanos) return Segment(records, unreadable, legacy, partial = true)
            }
        }
        return Segment(records, unreadable, legacy)
    }

    private data class Segment(
        val records: List<String>, val unreadable: Int, val legacy: Int, val partial: Boolean = false,
    )

    // The lock wait is bounded by the deadline; if the lock is not acquired in time, an empty
    // partial snapshot is returned.
    fun read(
        scope: String, deadlineNanos: Long = System.nanoTime() + TimeUnit.SECONDS.toNanos(2),
        budget: ReadBudget = ReadBudget(), cancelled: () -> Boolean = { false },
    ): Snapshot {
        val remaining = deadlineNanos - System.nanoTime()
        if (cancelled() || remaining <= 0L ||
            !journalLock.tryLock(remaining, TimeUnit.NANOSECONDS)
        ) {
            return Snapshot(emptyList(), 0L, 0, historyResetAtMs = historyResetAtMs, partial = true)
        }
        try {
        archiveExistingHistory()
        prune()
        val hash = scopeHash(scope)
        // Groups are ordered newest-first by their newest part, with parts ascending within a
        // group; legacy names lack "part" and sort as 0.
        val protectedSegments = protectedFiles().filter { it.name.startsWith("$hash.") }
            .groupBy { it.name.substringBefore(".part") }.values.sortedByDescending { it.maxOf(File::lastModified) }
            .flatMap { segments -> segments.sortedBy { it.name.substringAfterLast("part", "0").toIntOrNull() ?: 0 } }
        val persisted = mutableListOf<String>(); var unreadable = 0; var legacy = 0; var pendingProtected = 0
        for ((index, file) in protectedSegments.withIndex()) {
            val segment = readSegment(
                file, hash, deadlineNanos, keepWhole = !file.name.contains(".c"),
                budget = budget, cancelled = cancelled,
            )
            persisted += segment.records; unreadable += segment.unreadable; legacy += segment.legacy
            // This file and every later protected file are reported as pending.
            if (segment.partial) { pendingProtected = protectedSegments.size - index; break }
        }
        // Previous is read before active, so records come out oldest first.
        val current = readSegment(File(root, "$hash.previous"), hash, deadlineNanos, budget = budget, cancelled = cancelled)
        val active = readSegment(File(root, "$hash.active"), hash, deadlineNanos, budget = budget, cancelled = cancelled)
        val records = persisted + current.records + active.records
        return Snapshot(
            records, discarded(), unreadable + current.unreadable + active.unreadable,
            legacy + current.legacy + active.legacy, historyResetAtMs,
            partial = pendingProtected > 0 || current.partial || active.partial,
            pendingProtectedFiles = pendingProtected, protectedBytes = protectedFiles().sumOf(File::length),
            protectedLimitBytes = protectedLimitBytes,
        )
        } finally {
            journalLock.unlock()
        }
    }

    companion object {
        /**
         * Shared by every instance in the process, so two journals on the same root never touch
         * files at the same time.
         */
        private val journalLock = ReentrantLock()

        /** Never suppresses equal historical records; only excess live duplicates are appended. */
        fun mergeLiveRecords(saved: List<String>, live: List<String>, budget: ReadBudget? = null): List<String> {
            // Subtracts saved from live as a multiset: saved [a,a,b] and live [a,b,b,c] add [b,c],
            // giving [a,a,b,b,c].
            val remaining = saved.groupingBy { it }.eachCount().toMutableMap()
            val additions = mutableListOf<String>()
            live.forEach { record ->
                val count = remaining[record] ?: 0
                if (count > 0) remaining[record] = count - 1 else additions += record
            }
            val merged = saved + additions
            if (budget == null) return merged
            val selected = mutableListOf<String>()
            for (record in merged) {
                val bytes = record.toByteArray().size
                // Stops at the first record that does not fit, so later smaller records are
                // omitted too.
                if (!budget.take(bytes)) break
                selected += record
            }
            // Records the count of merged records left out by the budget.
            budget.omittedRecords = merged.size - selected.size
            return selected
        }
    }
}
