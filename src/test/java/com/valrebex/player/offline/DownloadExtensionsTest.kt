/*
 * Tests the download extensions under Robolectric with real library objects. It covers Download
 * records turned into playback info, a download index read through the manager, track selection on
 * a DASH manifest from the test resources, and license fetching against a local mock server.
 * Manifests are prepared through DownloadHelper, whose callbacks arrive on the main looper, so
 * prepare idles that looper while it polls. The DRM case splices a content protection element into
 * the same manifest, so the clean run and the protected run differ only in that element.
 */
package com.valrebex.player.offline

import android.content.Context
import android.net.Uri
import android.os.Looper.getMainLooper
import android.util.Base64
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.MimeTypes
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadExtensionsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a download whose request id is the given id and whose key set id is one byte. Only
     * the failed state gets a failure reason, as Download requires.
     */
    private fun download(id: String, state: Int) = Download(
        DownloadRequest.Builder(id, Uri.parse("https://example.com/$id.mpd")).setKeySetId(byteArrayOf(7)).build(),
        state, 0, 0, C.LENGTH_UNSET.toLong(), Download.STOP_REASON_NONE,
        if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE
    )

    /** A DownloadHelper prepared on [mpd], a DASH manifest. */
    private fun prepare(mpd: String): DownloadHelper {
        // The manifest goes to a temp file so the helper loads it through an ordinary file URI;
        // deleteOnExit removes the file when the JVM ends.
        val file = File.createTempFile("tracks", ".mpd").apply { deleteOnExit(); writeText(mpd) }
        val mediaItem = MediaItem.Builder().setUri(Uri.fromFile(file)).setMimeType(MimeTypes.APPLICATION_MPD).build()
        val helper = DownloadHelper.forMediaItem(context, mediaItem, DefaultRenderersFactory(context), DefaultDataSource.Factory(context))
        var prepared = false
        helper.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) { prepared = true }
            // Rethrowing makes a preparation error fail the test at once instead of waiting for
            // the poll to time out.
            override fun onPrepareError(helper: DownloadHelper, e: IOException) = throw e
        })
        // Polls up to 100 times with 50 ms pauses, about 5 seconds in all, and idles the main
        // looper each round so the prepared callback can run.
        for (i in 1..100) {
            if (prepared) break
            Thread.sleep(50)
            shadowOf(getMainLooper()).idle()
        }
        assertTrue(prepared)
        return helper
    }

    /**
     * Read once per test instance; the non-null assertion fails at once if the resource is absent.
     */
    private val tracks = javaClass.getResource("/tracks.mpd")!!.readText()

    @Test
    fun `a download becomes a playback info builder with its license and numeric id`() {
        // The id "42" becomes video id 42 and the key set id carries over; "intro" is not a
        // number, so the builder's default of 0 is expected.
        val info = download("42", Download.STATE_COMPLETED).toPlaybackInfoBuilder().build()
        assertArrayEquals(byteArrayOf(7), info.offlineLicenseId)
        assertEquals(42L, info.videoId)
        assertEquals(0L, download("intro", Download.STATE_FAILED).toPlaybackInfoBuilder().build().videoId)
        // Each flag is checked both ways: true only for its own state, false for the other one.
        assertEquals(listOf(true, false), listOf(download("1", Download.STATE_COMPLETED).completed, download("1", Download.STATE_FAILED).completed))
        assertEquals(listOf(true, false), listOf(download("1", Download.STATE_FAILED).failed, download("1", Download.STATE_COMPLETED).failed))
    }

    @Test
    fun `downloads of the index are loaded by request id`() {
        // The index receives both downloads directly, so the manager only reads them back;
        // Runnable::run executes downloader work inline.
        val index = DefaultDownloadIndex(StandaloneDatabaseProvider(context))
        index.putDownload(download("1", Download.STATE_COMPLETED))
        index.putDownload(download("2", Download.STATE_FAILED))
        val manager = DownloadManager(context, index, DefaultDownloaderFactory(CacheDataSource.Factory(), Runnable::run))
        val downloads = runBlocking { manager.loadDownloads() }
        // Keys are the request ids given to putDownload: "1" maps to completed and "2" to failed.
        assertEquals(mapOf("1" to Download.STATE_COMPLETED, "2" to Download.STATE_FAILED), downloads.mapValues { it.value.state })
    }

    @Test
    fun `track selection takes all text, the best audio of the first group, the fitting video and disables the rest`() {
        val helper = prepare(tracks)
        val info = helper.getMappedTrackInfo(0)
        // Collects the track selections of every renderer of one track type.
        fun selected(type: Int) = (0 until info.rendererCount).filter { info.getRendererType(it) == type }
            .flatMap { helper.getTrackSelections(0, it) }

        // With a cap of 720 the selected video track must be exactly 720 high.
        helper.updateTrackSelectionParams(context, maxVideoHeight = 720)
        assertEquals(720, selected(C.TRACK_TYPE_VIDEO).single().selectedFormat.height)
        // Audio must come down to one selection, at 128000 bps.
        assertEquals(128000, selected(C.TRACK_TYPE_AUDIO).single().selectedFormat.bitrate)
        // A single text selection of length 2 means both text tracks are picked together.
        assertEquals(2, selected(C.TRACK_TYPE_TEXT).single().length())
        // An empty list for metadata means that renderer is disabled.
        assertEquals(emptyList<Any>(), selected(C.TRACK_TYPE_METADATA))

        helper.updateTrackSelectionParams(context, maxVideoHeight = 300)
        // With a cap of 300 the test expects the 360 track, so a video track is still chosen.
        assertEquals(360, selected(C.TRACK_TYPE_VIDEO).single().selectedFormat.height)
    }

    @Test
    fun `the key set id is fetched from the license server for the first DRM format, and null without DRM`() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(4, 2))))
        // Builds a Widevine pssh box with a one-byte payload and Base64-encodes it for the
        // manifest's cenc:pssh element.
        val initData = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, byteArrayOf(9))
        val pssh = Base64.encodeToString(initData, Base64.NO_WRAP)
        val protection = """<ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh>$pssh</cenc:pssh></ContentProtection>"""
        val url = server.url("/license").toString()

        var keySetId: ByteArray? = null
        // The element is spliced in just before the InbandEventStream tag, and the rest of the
        // manifest is left as it was.
        val drmHelper = prepare(tracks.replace("<InbandEventStream", "$protection<InbandEventStream"))
        // Runs the fetch on its own thread and waits at most 10 seconds; if the fetch is still
        // running then, keySetId is still null and the next assertion fails.
        thread { keySetId = drmHelper.getKeySetId(url) }.join(10_000)
        assertArrayEquals(byteArrayOf(4, 2), keySetId)
        val request = server.takeRequest()
        // substringBeforeLast drops the protocol, so a line such as POST /license HTTP/1.1 is
        // compared as POST /license.
        assertEquals("POST /license", request.requestLine.substringBeforeLast(" "))
        // The license request body must be exactly the pssh box built above.
        assertArrayEquals(initData, request.body.readByteArray())

        // Without protection no license is requested: null comes back and the request count stays
        // at 1.
        assertNull(prepare(tracks).getKeySetId(url))
        assertEquals(1, server.requestCount)
    }
}
