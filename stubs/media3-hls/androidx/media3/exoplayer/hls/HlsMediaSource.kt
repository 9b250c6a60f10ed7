// A small stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which is not served here.
// DefaultMediaSourceFactory finds HlsMediaSource.Factory by name for .m3u8 items and builds it with its
// DataSource.Factory. The source loads the playlist through that factory (so the request headers go along),
// follows a master playlist to its first variant, and plays the media playlist's segments in order as
// progressive media in one window. A live playlist is read once: its segments play, then playback ends.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val segmentFactory: ProgressiveMediaSource.Factory,
) : CompositeMediaSource<Unit>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val segmentFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): Factory =
            apply { segmentFactory.setDrmSessionManagerProvider(drmSessionManagerProvider) }

        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory =
            apply { segmentFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy) }

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): HlsMediaSource =
            HlsMediaSource(mediaItem, dataSourceFactory, segmentFactory)
    }

    private var segments: MediaSource? = null
    private var playlistError: IOException? = null

    override fun getMediaItem(): MediaItem = mediaItem

    // Runs on the playback thread, where the blocking playlist loads are allowed.
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        playlistError = null
        try {
            val concatenation = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
            val segmentList = readSegments(mediaItem.localConfiguration!!.uri)
            if (segmentList.isEmpty()) throw ParserException.createForMalformedManifest("The playlist lists no segment", null)
            for ((uri, durationMs) in segmentList) concatenation.add(segmentFactory.createMediaSource(MediaItem.fromUri(uri)), durationMs)
            segments = concatenation.build().also { prepareChildSource(Unit, it) }
        } catch (e: IOException) {
            playlistError = e
        }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        playlistError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = segments!!.releasePeriod(mediaPeriod)

    override fun releaseSourceInternal() {
        super.releaseSourceInternal()
        segments = null
    }

    /** The segments of the playlist at [uri] (of its first variant for a master playlist), each with its #EXTINF duration in ms. */
    private fun readSegments(uri: Uri): List<Pair<Uri, Long>> {
        val dataSource = dataSourceFactory.createDataSource()
        val text: String
        val base: String
        try {
            dataSource.open(DataSpec(uri))
            text = String(DataSourceUtil.readToEnd(dataSource), Charsets.UTF_8)
            base = (dataSource.uri ?: uri).toString()
        } finally {
            dataSource.close()
        }
        if (!text.trimStart('\uFEFF', ' ', '\r', '\n').startsWith("#EXTM3U")) throw ParserException.createForMalformedManifest("Not an HLS playlist: $uri", null)
        val segmentList = ArrayList<Pair<Uri, Long>>()
        var isVariant = false
        var durationMs = C.TIME_UNSET
        for (line in text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                line.startsWith("#EXT-X-STREAM-INF") -> isVariant = true
                line.startsWith("#EXTINF:") -> durationMs = line.substringAfter(':').substringBefore(',').toDoubleOrNull()?.let { (it * 1000).toLong() } ?: C.TIME_UNSET
                // All other tags are skipped here, so #EXT-X-KEY and #EXT-X-BYTERANGE have no
                // effect in this stub. media3 itself decrypts AES-128 segments and reads only the
                // given byte range.
                line.startsWith("#") -> Unit
                // Only the first variant is ever played, unlike media3, which keeps every variant
                // and switches between them by bandwidth.
                isVariant -> return readSegments(UriUtil.resolveToUri(base, line))
                else -> segmentList += UriUtil.resolveToUri(base, line) to durationMs.also { durationMs = C.TIME_UNSET }
            }
        }
        return segmentList
    }
}
