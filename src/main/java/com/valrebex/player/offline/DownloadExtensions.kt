package com.valrebex.player.offline

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.valrebex.player.core.ImmutableStreamProvider
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.drm.DrmHelper
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.internal.toLongOrDefault

/**
 * @return a boolean indicating if the [Download] is completed or not
 */
internal val Download.completed: Boolean
    get() = state == Download.STATE_COMPLETED

/**
 * @return a boolean indicating if the [Download] is failed or not
 */
internal val Download.failed: Boolean
    get() = state == Download.STATE_FAILED

/**
 * Builds a partial [PlaybackInfo.Builder] based on the content of the [Download] instance: the offline license id and
 * the video id (0 if the request id is not a number).
 *
 * @return [PlaybackInfo.Builder] using a [ImmutableStreamProvider] initialized with an empty string
 */
public fun Download.toPlaybackInfoBuilder(): PlaybackInfo.Builder = PlaybackInfo.Builder(ImmutableStreamProvider(""))
    .setOfflineLicenseId(request.keySetId)
    .setVideoId(request.id.toLongOrDefault(0))

/**
 * Utility function to load the current downloads into a [Map]
 * @return a map of the downloads, where key = request id and value = [Download]
 */
public suspend fun DownloadManager.loadDownloads(): Map<String, Download> {
    val downloads = mutableMapOf<String, Download>()
    // Reading the download index queries storage, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        // use closes the cursor even when reading a row throws.
        downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                // If two rows share a request id, the later row replaces the earlier one.
                downloads[download.request.id] = download
            }
        }
    }
    return downloads
}

/**
 * Utility function designed to allow better track selection customization at preparing point.
 * Preferred selection for each type of track is based on :
 * - [C.TRACK_TYPE_TEXT] will select all text tracks
 * - [C.TRACK_TYPE_AUDIO] will select the best scoring track of the first audio group that has one
 * - [C.TRACK_TYPE_VIDEO] will select, in each group, the track whose smaller dimension is the largest one not above
 * [maxVideoHeight], or else the smallest one above it
 * - every other renderer is disabled
 *
 * If you want to change the defaults provided, skip this method and call [replaceTrackSelections]
 * with your own parameters
 * @param context the [Context]
 * @param maxVideoHeight the upper bound for the smaller dimension of the selected video tracks
 */
public fun DownloadHelper.updateTrackSelectionParams(context: Context, maxVideoHeight: Int = 1080) {
    // The builder is created once for all periods, so overrides and disabled renderers added for
    // earlier periods are still in the parameters built for later ones.
    val trackSelectionParamsBuilder = DefaultTrackSelector.Parameters.Builder(context)

    for (period in 0 until periodCount) {
        val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo = getMappedTrackInfo(period)

        for (renderer in 0 until mappedTrackInfo.rendererCount) {
            when (mappedTrackInfo.getRendererType(renderer)) {
                C.TRACK_TYPE_TEXT -> {
                    val trackGroups = mappedTrackInfo.getTrackGroups(renderer)
                    for (groupIndex in 0 until trackGroups.length) {
                        val group = trackGroups[groupIndex]
                        // Every track index of the group goes into one override, so all text
                        // tracks are kept.
                        trackSelectionParamsBuilder.addOverride(TrackSelectionOverride(group, (0 until group.length).toList()))
                    }
                }
                C.TRACK_TYPE_AUDIO -> {
                    val trackGroups = mappedTrackInfo.getTrackGroups(renderer)
                    for (groupIndex in 0 until trackGroups.length) {
                        val group = trackGroups[groupIndex]
                        val index = group.getBestMatchTrackIndex { it.bitrate }
                        if (index != null) {
                            trackSelectionParamsBuilder.addOverride(TrackSelectionOverride(group, index))
                            // Only the first audio group that has a track gets an override. Empty
                            // groups return null and are skipped.
                            break
                        }
                    }
                }
                C.TRACK_TYPE_VIDEO -> {
                    val trackGroups = mappedTrackInfo.getTrackGroups(renderer)
                    for (groupIndex in 0 until trackGroups.length) {
                        val group = trackGroups[groupIndex]
                        group.getBestMatchTrackIndex { score(it, maxVideoHeight) }?.let { index ->
                            trackSelectionParamsBuilder.addOverride(TrackSelectionOverride(group, index))
                        }
                    }
                }
                else -> trackSelectionParamsBuilder.setRendererDisabled(renderer, true)
            }
        }

        replaceTrackSelections(
            period,
            trackSelectionParamsBuilder.build()
        )
    }
}

/**
 * Finds the index of the track in this [TrackGroup] that maximizes the score output by [getScore]
 * @return the index of the track, or `null` if the [TrackGroup] is empty
 */
private fun TrackGroup.getBestMatchTrackIndex(getScore: (Format) -> Int): Int? {
    if (length == 0) return null
    // A single track is returned without calling getScore.
    if (length == 1) return 0

    // On equal scores the first track is kept
    return (0 until length).associateWith { getFormat(it) }
        .maxBy { getScore(it.value) }
        .key
}

private fun score(format: Format, maxThresholdForSmallerDimension: Int): Int {
    val smallestDimension = min(format.height, format.width)
    // The smaller dimension inside 0..max scores itself and anything else scores its negation, so
    // the largest fitting size wins, or else the smallest oversized one. With max 1080: 1280x720
    // scores 720, 1920x1080 scores 1080 and 3840x2160 scores -2160, so 1080 is picked. If only
    // 2560x1440 and 3840x2160 exist, they score -1440 and -2160, so 1440 is picked.
    return if (smallestDimension in 0..maxThresholdForSmallerDimension) smallestDimension else -smallestDimension
}

/**
 * Downloads the DRM license for the first track format carrying DRM init data.
 * @param drmLicenseUrl the DRM license url
 * @return a keySetId [ByteArray] or `null` if no track carries DRM init data
 */
@Throws(DrmSession.DrmSessionException::class)
public fun DownloadHelper.getKeySetId(drmLicenseUrl: String): ByteArray? {
    for (period in 0 until periodCount) {
        val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo = getMappedTrackInfo(period)

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            for (trackGroupIndex in 0 until trackGroups.length) {
                val trackGroup = trackGroups[trackGroupIndex]
                for (formatIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(formatIndex)
                    if (format.drmInitData != null) {
                        // The loop stops at the first format with DRM init data, in period,
                        // renderer, group and track order. The license is fetched for that format
                        // only.
                        return DrmHelper.downloadLicense(drmLicenseUrl, format)
                    }
                }
            }
        }

    }
    return null
}
