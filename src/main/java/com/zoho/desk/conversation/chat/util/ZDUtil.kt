/*
 * Opens links in a Chrome custom tab, formats byte counts, draws letter avatars, validates email
 * and URL input, and routes link taps in text views. LinkifyTransformation turns bare web
 * addresses in a TextView into CustomTabUrlSpan spans, whose click sends the URL to openCustomTab.
 * LinkClickMovementMethod instead hands the tapped URLSpan's address to a listener.
 * inputValidation and validationErrorMessage share the isValidEmail and isValidUrl patterns, so
 * for EMAIL and URL types a field's check and its error text agree.
 */
package com.zoho.desk.conversation.chat.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.TransformationMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import java.text.DecimalFormat
import java.util.regex.Pattern
import kotlin.math.log10
import kotlin.math.pow

internal object ZDUtil {
    fun openCustomTab(activity: Activity, url: String) {

        if(url.startsWith("http")){
            val builder = CustomTabsIntent.Builder()
            var customTabsIntent: CustomTabsIntent? = null
            builder.setToolbarColor(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            customTabsIntent = builder.build()
            try {
                customTabsIntent.intent
                    .setPackage("com.android.chrome")
                customTabsIntent.launchUrl(activity, Uri.parse(url))
            } catch (e: java.lang.Exception) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }else{
            // Text without an http prefix is opened as an https URI.
            val builder = Uri.parse("https://$url").buildUpon()
            builder.scheme("https")

            val customBuilder = CustomTabsIntent.Builder()
            var customTabsIntent: CustomTabsIntent? = null
            customBuilder.setToolbarColor(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            customTabsIntent = customBuilder.build()
            try {
                customTabsIntent.intent
                    .setPackage("com.android.chrome");
                customTabsIntent.launchUrl(activity, builder.build());
            } catch (e: java.lang.Exception) {

                // In this branch a failure of the fallback is also caught, so a URI that no app
                // can open does nothing.
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            builder.build()
                        )
                    );
                } catch (e1: java.lang.Exception) {
                }
            }

        }
    }

    /**
     * Picks the largest power of 1024 not above the count and prints at most one decimal with
     * grouping. For example, 1536 gives a base-1024 log of about 1.06, so group 1, and 1536 / 1024
     * prints as "1.5 KB". Zero or negative input returns "0" without a unit.
     */
    fun bytesToMb(bytes: Long): String {
        if (bytes <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            bytes / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    /**
     * Draws the uppercased first letter of name in white on an accent-filled 40dp square, then
     * clips that square to a circle. An empty name throws from first().
     */
    fun getTextAvatar(view: View, name: String): Drawable {
        val textChar = Character.toUpperCase(name.first())

        val size = ZDUIUtil.convertDpToPxInt(40f, view.context)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        // Create a canvas to draw on
        val canvas = Canvas(bitmap)

        // Set up the paint for the background
        val paint = Paint().apply {
            isAntiAlias = true
            color = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
            style = Paint.Style.FILL
        }

        // Fill the background with the accent colour
        canvas.drawPaint(paint)

        // Set up the paint for the text
        paint.apply {
            color = Color.WHITE
            textSize = view.context.resources.getDimension(R.dimen.avatar_text_size)
            textAlign = Paint.Align.CENTER
        }

        // Draw the text in the center
        val xPos = canvas.width / 2
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down to center the glyph. With ascent -30 and descent 8, the baseline sits 11
        // px below the middle.
        val yPos = canvas.height / 2 - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(textChar.toString(), xPos.toFloat(), yPos, paint)

        // Create the final rounded bitmap
        val roundedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvasRounded = Canvas(roundedBitmap)
        val paintRounded = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

        // Draw the circle on the rounded bitmap
        canvasRounded.drawCircle(size / 2f, size / 2f, size / 2f, paintRounded)

        return BitmapDrawable(view.context.resources, roundedBitmap)
    }

    /**
     * Empty input always fails. EMAIL and URL types must also match their patterns, and any other
     * type passes once it is non-empty.
     */
    fun inputValidation(value: String, type: String): Boolean {
        if (value.isEmpty()) {
            return false
        }
        if (type == "EMAIL") {
            return isValidEmail(value)
        }
        if (type == "URL") {
            return isValidUrl(value)
        }
        return true
    }

    /**
     * Accepts a dotted local part of letters, digits and _+&*-, then an @, one or more domain
     * labels, and a final label of 2 to 7 letters. The pattern is compiled on every call.
     */
    fun isValidEmail(email: String?): Boolean {
        val EMAIL_ADDRESS: Pattern = Pattern.compile(
            "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$"
        )
        return if (email == null) false else EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Requires an http, https, ftp or ftps scheme, so "example.com" fails here even though
     * openCustomTab would open it.
     */
    fun isValidUrl(url: String?): Boolean {
        val URL_ADDRESS: Pattern = Pattern.compile(
            "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\+=&amp;%\\$#_@]*)?$"
        )
        val matcher = URL_ADDRESS.matcher(url)
        return matcher.matches()
    }

    /**
     * Returns an empty string when the value is valid or the type is neither EMAIL nor URL, so
     * callers treat "" as no error. An empty EMAIL or URL value gets the error label.
     */
    fun validationErrorMessage(value: String, type: String): String {
        if (type == "EMAIL") {

            return if (isValidEmail(value)) {
                ""
            } else ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.EMAIL_VALIDATION)
        }
        if (type == "URL") {
            return if (isValidUrl(value)) {
                ""
            } else ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.URL_VALIDATION)
        }
        return ""
    }

    class CustomTabUrlSpan(url: String) : URLSpan(url) {
        override fun onClick(widget: View) {
            // The widget's context must itself be an Activity for this cast to succeed.
            openCustomTab(widget.context as Activity, url)
        }
    }

    class LinkifyTransformation : TransformationMethod {
        /**
         * Runs Linkify on the view's own text, then swaps each URLSpan for a CustomTabUrlSpan over
         * the same range so that taps open a custom tab. The view's spannable text is returned
         * rather than source. A view that is not a TextView, or whose text is not spannable, gets
         * source back.
         */
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            if (view is TextView) {
                Linkify.addLinks(view, Linkify.WEB_URLS)
                if (view.text != null && view.text is Spannable) {
                    val text = view.text as Spannable
                    val spans = text.getSpans(0, view.length(), URLSpan::class.java)
                    for (i in spans.indices.reversed()) {
                        val span = spans[i]
                        val start = text.getSpanStart(span)
                        val end = text.getSpanEnd(span)
                        val url = span.url
                        text.removeSpan(span)
                        text.setSpan(CustomTabUrlSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    return text
                }
            }
            return source
        }

        override fun onFocusChanged(
            view: View, sourceText: CharSequence,
            focused: Boolean, direction: Int, previouslyFocusedRect: Rect?
        ) {
            // do nothing
        }
    }

    /**
     * Only ACTION_UP is intercepted. The touch point is moved into layout coordinates by removing
     * padding and adding scroll; for example, x 120 with left padding 16 and scrollX 0 gives 104.
     * If the character there carries a URLSpan, the first span's URL goes to the listener and the
     * event is consumed. Otherwise LinkMovementMethod handles it.
     */
    open class LinkClickMovementMethod(private val mOnLinkClickedListener: LinkClickListener) : LinkMovementMethod() {
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                val x = event.x.toInt()
                val y = event.y.toInt()

                val xInTextView = x - widget.totalPaddingLeft
                val yInTextView = y - widget.totalPaddingTop

                val xInButtonText = xInTextView + widget.scrollX
                val yInButtonText = yInTextView + widget.scrollY

                val layout = widget.layout
                val line = layout.getLineForVertical(yInButtonText)
                val off = layout.getOffsetForHorizontal(line, xInButtonText.toFloat())

                val strings = buffer.getSpans(off, off, URLSpan::class.java)
                if (strings.isNotEmpty()) {
                    val url = strings[0].url
                    mOnLinkClickedListener.onLinkClicked(url)
                    return true
                }
            }
            return super.onTouchEvent(widget, buffer, event)
        }

        interface LinkClickListener {
            fun onLinkClicked(url: String?)
        }

        /** The older name of LinkClickListener. */
        interface OnLinkClickListener : LinkClickListener
    }

    /** The link movement of rich message text. */
    class TextMovementMethod(listener: LinkClickMovementMethod.LinkClickListener) : LinkClickMovementMethod(listener)
}
