/*
 * Builds the start URL from string resources, adding a brand query parameter only when the brand
 * code resource is not blank.
 */
package tv.melnolia.android.box

import android.content.Context

class Config(private val context: Context) {
    fun getStbUrl(): String {
        val stbUrl = context.getString(R.string.stb_url)
        val brandCode = context.getString(R.string.brand_code)
        return if (brandCode.isNotBlank()) {
            stbUrl + "?brand=" + context.getString(R.string.brand_code)
        } else {
            stbUrl
        }
    }
}
