package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.view.R

// Uses the supplied placeholder icon, or else the drawable resource named by the item's placeholder.
class ImagePlaceholderLambda(val getImageView: ImageView, val item: ZPlatformUIProto.ZPItem) : Function1<ZPDataItem.ZPImageValue?, Unit> {
    override fun invoke(p1: ZPDataItem.ZPImageValue?) {
        // A supplied icon wins; the named drawable is tried only when the value or its icon is
        // null.
        p1?.placeHolderIcon?.let {
            getImageView.setImageDrawable(it)
        } ?: run {
           // An empty or missing placeholder name leaves the image unchanged.
           item.input?.placeholder?.takeIf { it.isNotEmpty() }?.let {
                var localDrawableId = R.drawable.ic_zplatform_default
                try {
                    // getIdentifier returns 0 when no drawable has this name; the default id is then
                    // kept.
                    localDrawableId =
                        getImageView.context.resources.getIdentifier(it, "drawable", getImageView.context.packageName)
                            .takeIf { id -> id != 0 } ?: localDrawableId
                } catch (ex: Exception) {
                    //no op.
                }
                getImageView.setImageDrawable(ContextCompat.getDrawable(getImageView.context, localDrawableId));
            }
        }
    }
}
