/*
 * Holds helpers for locale handling, Java serialization of maps, one-decimal number formatting,
 * and bold, resized numbers inside a string. setLocale changes the process default and the given
 * context's resources in place. withLocale leaves both alone and returns a new context with the
 * chosen locale.
 */
package app.ralrivik

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.LocaleList
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.DecimalFormat
import java.util.Locale

internal object RalriVikUtils {
    @RequiresApi(Build.VERSION_CODES.N)
    fun getDefaultLocale(): Locale {
        // This is the first entry of the user's preferred locale list and needs API 24.
        return LocaleList.getDefault()[0]
    }

    fun setLocale(context: Context, languageCode: String) {
        Log.d("Utils", "setLocale: $languageCode")
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        // This changes this Resources object in place, so strings loaded through it afterwards
        // follow the new locale.
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun withLocale(context: Context, languageCode: String?): Context? {
        val config = Configuration(context.resources.configuration)
        // A null or empty code falls back to the first preferred locale.
        config.setLocale(if (languageCode.isNullOrEmpty()) getDefaultLocale() else Locale(languageCode))
        return context.createConfigurationContext(config)
    }

    /**
     * Formats with at most one fraction digit and no trailing zero: 3.0f formats as "3" and 1.26f
     * as "1.3".
     */
    val decimalFormat = DecimalFormat("#.#")
    fun deserializeMap(byteArray: ByteArray): Map<String, Any>? {
        try {
            val byteArrayInputStream = ByteArrayInputStream(byteArray)
            val objectInputStream = ObjectInputStream(byteArrayInputStream)
            // Any failure, including bytes that are not a serialized object, yields null.
            return objectInputStream.readObject() as Map<String, Any>
        } catch (e: Exception) {
            return null
        }
    }

    @Throws(IOException::class)
    fun serializeMap(map: Map<String, Any>): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(map)
        // Closing flushes buffered object data into the byte stream, so it must come before
        // toByteArray.
        objectOutputStream.close()
        return byteArrayOutputStream.toByteArray()
    }

    fun formatFloat(value: Float): String {
        return decimalFormat.format(value)
    }

    fun getCurrentLanguage(context: Context): String {
        val language =
            context.resources.configuration.locales[0].language
        Log.d("Utils", "getCurrentLanguage: $language")
        return language
    }

    fun applyNumberSpans(
        context: Context,
        totalString: String? = null,
        fontSize: Int
    ): SpannableStringBuilder? {
        // A null input gives null, not an empty builder.
        if (totalString == null) return null
        // Split by non-numeric characters
        val parts = "[^0-9.]+".toPattern().split(totalString)

        // fontSize is in dp and goes through toPx, so 14 on a density-2 screen gives 28-pixel
        // numbers.
        val spannableString = SpannableStringBuilder(totalString)

        // Each part is looked for after the previous one, so a repeated number gets its own span.
        var searchFrom = 0
        for (part in parts) {
            if (part == null || part.isEmpty()) continue
            // For "Pay 10 of 10.5" the split yields "", "10" and "10.5". The empty part is skipped
            // and "10" is spanned at 4..6. The search for "10.5" then starts at 6 and finds it at
            // 10.
            val startIndex = totalString.indexOf(part, searchFrom)
            searchFrom = startIndex + part.length

            // Set the size for the current part
            spannableString.setSpan(
                AbsoluteSizeSpan(fontSize.toPx()), startIndex, startIndex + part.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Apply bold effect to the current part
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD), startIndex, startIndex + part.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannableString
    }
}

/** This many dp in pixels on the device's screen. */
internal fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
