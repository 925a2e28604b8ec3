/*
 * The host app's settings for a scan, passed to ScanActivity as the "config" extra.
 */
package org.fensatra.sdk

import android.os.Parcel
import android.os.Parcelable

/**
 * Scan settings: the [userId] being verified, the [themeMode] ("dark", "light" or "system")
 * and the UI [language] as a BCP 47 tag.
 */
class VeryConfig(
    val userId: String? = null,
    val themeMode: String? = null,
    val language: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(themeMode)
        dest.writeString(language)
    }

    companion object {
        /** Reads a [VeryConfig] back from a parcel. */
        @JvmField
        val CREATOR = object : Parcelable.Creator<VeryConfig> {
            override fun createFromParcel(source: Parcel) = VeryConfig(source.readString(), source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<VeryConfig>(size)
        }
    }
}
