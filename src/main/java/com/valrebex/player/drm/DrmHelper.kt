/*
 * Fetches an offline Widevine license for a media format over HTTP and returns the key set id that
 * later offline playback needs. Each call makes its own license helper and always releases it
 * afterwards.
 */
package com.valrebex.player.drm

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

public object DrmHelper {

    /**
     * Downloads the offline Widevine license of [format] from [licenseUrl]. It blocks until the license arrives, so it
     * must not run on the main thread.
     * @return the key set id of the license
     */
    @Throws(DrmSession.DrmSessionException::class)
    public fun downloadLicense(licenseUrl: String, format: Format): ByteArray? {
        // Uses a fresh default HTTP data source factory and an event dispatcher with no listeners
        // added.
        val helper = OfflineLicenseHelper.newWidevineInstance(
            licenseUrl,
            DefaultHttpDataSource.Factory(),
            DrmSessionEventListener.EventDispatcher()
        )
        try {
            return helper.downloadLicense(format)
        } finally {
            // Runs whether the download returns or throws, so the helper's DRM resources are freed
            // even when the license request fails.
            helper.release()
        }
    }
}
