/*
 * A download-queue row that pendingDownloadIds filters by local URI, source URL and title.
 */
package com.obdanex.app.update

internal data class KioskPendingDownload(val id: Long, val localUri: String?, val sourceUrl: String?, val title: String?)
