// Stand-in for the device's Widevine CDM (android.media.MediaDrm), whose native side Robolectric lacks. Its key
// request carries the format's init data, and the key set id it gives is the licence server's answer.
package com.valrebex.player.drm

import android.media.MediaDrm
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(MediaDrm::class)
class ShadowMediaDrm {

    @Implementation
    fun openSession(): ByteArray = byteArrayOf(1)

    @Implementation
    fun getKeyRequest(
        scope: ByteArray,
        init: ByteArray?,
        mimeType: String?,
        keyType: Int,
        optionalParameters: HashMap<String, String>?
    ): MediaDrm.KeyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
        ReflectionHelpers.setField(it, "mData", init)
        ReflectionHelpers.setField(it, "mDefaultUrl", "")
        ReflectionHelpers.setField(it, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL)
    }

    /**
     * Gives back the response itself; real MediaDrm gives an offline key set id or an empty array.
     */
    @Implementation
    fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray = response
}
