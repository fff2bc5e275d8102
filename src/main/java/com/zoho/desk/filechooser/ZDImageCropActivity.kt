/*
 * Shows the image file named by the "path" extra in a CropView and returns the chosen crop area to
 * the calling activity. onCreate reads the extras, applies theme colors, adds the CropView, sets
 * up the action bar and wires the tick button. The CropView sits in a shared Ref.ObjectRef that
 * the tick button passes to returnCroppedResult. That method sets RESULT_OK with a "croppedRect"
 * extra and then finishes the activity.
 */
package com.zoho.desk.filechooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zoho.desk.filechooser.crop.CropView
import com.zoho.desk.filechooser.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZInternalUtil
import java.io.File
import kotlin.jvm.internal.Ref

class ZDImageCropActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY_DARK)
        setContentView(R.layout.activity_zdimage_crop)

        var path = ""
        var name = ""
        val intent = intent
        if(intent != null) {
            // A missing extra leaves the value as an empty string, and an empty path means no
            // CropView is added.
            path = if (intent.hasExtra("path"))
                intent.extras!!.getString("path", "")
            else ""
            name = if (intent.hasExtra("fileName"))
                intent.extras!!.getString("fileName", "")
            else ""
        }

        val tv = findViewById<TextView>(R.id.helpcenter_title)
        val toolbar = findViewById<View>(R.id.deskhelptoolbar) as Toolbar
        val tickBtn = findViewById<ConstraintLayout>(R.id.select)
        val tickIv = findViewById<ImageView>(R.id.tick_bg)
        val bgcl = findViewById<ConstraintLayout>(R.id.cropper_bg)
        // The holder's element is set only when a path is given, and returnCroppedResult reads it
        // when the tick button is tapped.
        val imageCropper = Ref.ObjectRef<CropView>()

        tickIv.imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        tv?.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
        bgcl.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))

        if(path.isNotEmpty()) {
            val cl = findViewById<RelativeLayout>(R.id.crop_layout)
            val f = File(path)
            imageCropper.element = CropView(this, f)
            cl.addView(imageCropper.element)
        }
        tv?.text = name

        // If the theme already provides an action bar, the layout toolbar is hidden and that bar
        // gets the back icon and name. Otherwise the toolbar becomes the support action bar, with
        // a back arrow tinted in the on-primary color.
        if(supportActionBar != null) {
            ZDFileChooserUtil.setActionBarIcon(R.drawable.zd_baseline_arrow_back_24, supportActionBar, name)
            toolbar.visibility = View.GONE
        }else {
            val backArrow = ContextCompat.getDrawable(this, R.drawable.zd_baseline_arrow_back_24)
            backArrow?.setTint(ZInternalUtil.currentThemeBuilder.colorOnPrimary)
            setSupportActionBar(toolbar)
            supportActionBar?.setHomeAsUpIndicator(backArrow)
        }
        toolbar.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY))
        // Either branch leaves a support action bar in place, so these settings apply to whichever
        // bar is shown.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        tickBtn.setOnClickListener {
            returnCroppedResult(imageCropper, this, it)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow acts like the back button, then finishes the activity.
        if (id == android.R.id.home) {
            onBackPressed()
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    companion object{
        @JvmStatic
        fun returnCroppedResult(
            imageCropper: Ref.ObjectRef<CropView>,
            activity: ZDImageCropActivity,
            view: View
        ) {
            val data = Intent()
            // The crop area is read at the moment of the tap, not when the activity is created.
            val result = imageCropper.element!!.getCropArea()
            data.putExtra("croppedRect", result)
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()
            // Passing zero for both animations removes the exit transition.
            activity.overridePendingTransition(0, 0)
        }
    }

}
