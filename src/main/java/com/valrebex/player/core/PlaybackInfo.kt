/*
 * Bundles what one playback needs: a stream provider, an optional offline license key set id and a
 * numeric video id. It is built only through Builder, which takes the stream provider up front and
 * leaves the other two optional.
 */
package com.valrebex.player.core

/**
 * What the player needs to play a video: where its stream is, its offline license (if any) and its id.
 */
public class PlaybackInfo private constructor(
    public val streamProvider: ImmutableStreamProvider,
    public val offlineLicenseId: ByteArray?,
    public val videoId: Long
) {
    public class Builder(private val streamProvider: ImmutableStreamProvider) {
        private var offlineLicenseId: ByteArray? = null
        /**
         * Stays 0 unless setVideoId is called, which the download tests expect for an id that is
         * not a number.
         */
        private var videoId: Long = 0

        public fun setOfflineLicenseId(offlineLicenseId: ByteArray?): Builder = apply { this.offlineLicenseId = offlineLicenseId }

        public fun setVideoId(videoId: Long): Builder = apply { this.videoId = videoId }

        public fun build(): PlaybackInfo = PlaybackInfo(streamProvider, offlineLicenseId, videoId)
    }
}
