/*
 * Shows one image from the "path" extra, loaded with Glide behind a progress loader, and lets the
 * caller pick it with an optional message and crop. In chooser mode the send button and message
 * box appear, and the crop button appears for existing png, jpg or jpeg files; isGCEnabled hides
 * the message box. Crop launches ZDImageCropActivity, and the CropArea it returns is applied to a
 * freshly loaded copy of the file and kept in croppedBitmap. Send returns either the file path or
 * the path of a saved cropped copy, together with the typed message, as RESULT_OK and finishes.
 */
package com.zoho.desk.filechooser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zoho.desk.filechooser.R
import com.zoho.desk.filechooser.crop.CropView
import com.zoho.desk.filechooser.crop.cropToPreview
import com.zoho.desk.filechooser.crop.loadOrientedBitmap
import com.zoho.desk.filechooser.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import com.zoho.gc.gc_base.ZInternalUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ZDFileChooserImagePreviewActivity : AppCompatActivity() {
    private var filePath: String? = null
    private var previewImage: ImageView? = null
    private var sendLayout: ConstraintLayout? = null
    private var sendBg: ImageView? = null
    private var cropBg: ImageView? = null
    private var cropLayout: ConstraintLayout? = null
    private var titleText: TextView? = null
    private var messageInput: EditText? = null
    private var loader: ProgressBar? = null
    /**
     * Set from the "isChooser" extra; when false the screen is view-only, with send, message and
     * crop all hidden.
     */
    private var chooserMode = false
    /**
     * Non-null only after a successful crop, in which case onSendClick saves and returns this
     * bitmap instead of the original file.
     */
    private var croppedBitmap: Bitmap? = null
    private var gcEnabled = false
    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires.
     */
    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCropResult(result)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ZDThemeUtil.getColor(ZDColorEnum.COLOR_PRIMARY_DARK)
        setContentView(R.layout.zd_activity_image_preview)
        findViewById<View>(R.id.detail_preview).setBackgroundColor(ZDThemeUtil.getColor(ZDColorEnum.WINDOW_BACKGROUND))
        previewImage = findViewById(R.id.image_detail_preview)
        sendLayout = findViewById(R.id.send)
        sendBg = findViewById(R.id.send_bg)
        cropBg = findViewById(R.id.crop_bg)
        loader = findViewById(R.id.loader)
        messageInput = findViewById(R.id.displayMessage)
        cropLayout = findViewById(R.id.crop)
        titleText = findViewById(R.id.helpcenter_title)
        messageInput?.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
        loader?.let { DrawableCompat.setTint(it.indeterminateDrawable, ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)) }
        messageInput?.setHintTextColor(ZDThemeUtil.getColor(ZDColorEnum.HINT))
        sendBg?.imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT))
        cropBg?.imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT))
        val fileName: String?

        val intent = intent
        var name: String? = ""
        if (intent != null) {
            if (intent.hasExtra("path")) {
                filePath = intent.extras!!.getString("path")
            }
            if (intent.hasExtra("isChooser")) {
                chooserMode = intent.extras!!.getBoolean("isChooser")
            }
            if (intent.hasExtra("fileName")) {
                name = intent.extras!!.getString("fileName")
            }
            if (intent.hasExtra("isGCEnabled")) {
                gcEnabled = intent.extras!!.getBoolean("isGCEnabled")
            }
        }
        fileName = name
        val file = File(filePath)
        // The extension check is case-sensitive, so "photo.jpg" shows the crop button but
        // "photo.JPG" does not.
        if (file.exists()) {
            val ext = file.extension
            val isAllowed = arrayOf("png","jpg","jpeg").contains(ext)
            if (isAllowed) {
                cropLayout?.visibility = View.VISIBLE
            }
        }
        titleText?.text = fileName
        titleText?.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
        val toolbar = findViewById<Toolbar>(R.id.deskhelptoolbar)
        // If the theme already supplies an action bar, it gets the back icon and title and the
        // layout toolbar is hidden. Otherwise the toolbar is installed as the action bar with a
        // tinted back arrow. In either case supportActionBar is dereferenced with !! below, so it
        // must be non-null.
        if (supportActionBar != null) {
            ZDFileChooserUtil.setActionBarIcon(
                R.drawable.zd_baseline_arrow_back_24,
                supportActionBar,
                fileName
            )
            toolbar.visibility = View.GONE
        } else {
            val upArrow =
                ContextCompat.getDrawable(this, R.drawable.zd_baseline_arrow_back_24)
            if(upArrow != null) upArrow.setTint(
                ZInternalUtil.currentThemeBuilder.colorOnPrimary)
            setSupportActionBar(toolbar)
            if (supportActionBar != null) supportActionBar!!.setHomeAsUpIndicator(upArrow)
        }
        toolbar.setBackgroundColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_PRIMARY))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Both callbacks hide the loader. Returning false on success lets Glide put the drawable
        // into previewImage. Returning true on failure marks it as handled, so Glide skips the
        // target's own failure handling.
        val builder = Glide.with(previewImage!!).load(filePath).listener(object : RequestListener<Drawable> {
            override fun onResourceReady(child: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                loader?.visibility = View.GONE
                return false
            }

            override fun onLoadFailed(child: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                loader?.visibility = View.GONE
                return true
            }
        })
        builder.into(previewImage!!)
        sendLayout?.setOnClickListener { v -> onSendClick(v) }
        cropLayout?.setOnClickListener { v -> onCropClick(fileName, v) }
        // Recomputes crop visibility with the same file test as above, so in chooser mode it
        // matches that test and outside chooser mode the crop button is always hidden.
        if (chooserMode) {
            messageInput?.visibility = View.VISIBLE
            sendLayout?.visibility = View.VISIBLE
            cropLayout?.visibility = if (file.exists() && arrayOf("png","jpg","jpeg").contains(file.extension)) View.VISIBLE else View.GONE
        } else {
            messageInput?.visibility = View.GONE
            sendLayout?.visibility = View.GONE
            cropLayout?.visibility = View.GONE
        }
        // Applied last, so it overrides the visible message box that chooser mode sets.
        if (gcEnabled) {
            messageInput?.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving by the up arrow finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The result carries "uri" and "displayMessage". After a crop, the bitmap is saved to
     * cropped_folder under filesDir, named like the source and replacing any earlier file of that
     * name. If any step throws, the exception is only printed and the original path is returned.
     */
    fun onSendClick(v: View?) {
        val intent = Intent()
        var path = filePath
        // A cropped image is written to the app's files directory and returned instead of the original.
        if (croppedBitmap != null) {
            val srcFile = File(filePath!!)
            val cropDir = File(filesDir.absolutePath, "cropped_folder")
            if (!cropDir.exists()) cropDir.mkdir()
            val dstFile = File(cropDir, srcFile.name)
            if(dstFile.exists()) dstFile.delete()
            try {
                // The format follows the text after the last dot: "scan.png" is saved as PNG at
                // quality 100, while "scan.jpg", "scan.jpeg" or any other name becomes JPEG.
                FileOutputStream(dstFile).use { out ->
                val format = when (srcFile.name.substringAfterLast(".")) {
                    "png" -> Bitmap.CompressFormat.PNG
                    else -> Bitmap.CompressFormat.JPEG
                }
                // A false return from compress becomes an exception, so path is never switched to
                // a file that was not written.
                if (!croppedBitmap!!.compress(format, 100, out)) throw IOException("The cropped image was not written")
                out.flush()
                }
                path = dstFile.absolutePath
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        intent.putExtra("uri", path)
        intent.putExtra("displayMessage",messageInput?.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Reads "croppedRect" with the typed getParcelableExtra on API 33 and later and with the older
     * overload below that. The source is reloaded from filePath each time, so a second crop starts
     * from the original file rather than from the previous crop. A cancelled crop or a missing
     * rect leaves croppedBitmap unchanged.
     */
    private fun onCropResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            val rect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra("croppedRect", CropView.CropArea::class.java) else data?.getParcelableExtra<CropView.CropArea>("croppedRect")

            if (rect != null) {
                val sourceBitmap = loadOrientedBitmap(File(filePath!!))
                val cropped = cropToPreview(sourceBitmap,rect,previewImage!!)
                croppedBitmap = cropped
                previewImage?.setImageBitmap(cropped)
            }
        }
    }

    /**
     * Passes the same path and name to the crop screen; overridePendingTransition(0, 0) turns off
     * the transition animation.
     */
    fun onCropClick(fileName: String?, v: View) {
        val intent = Intent(v.context, ZDImageCropActivity::class.java)
        intent.putExtra("path", filePath)
        intent.putExtra("fileName", fileName)
        cropLauncher.launch(intent)
        overridePendingTransition(0, 0)
    }
}
