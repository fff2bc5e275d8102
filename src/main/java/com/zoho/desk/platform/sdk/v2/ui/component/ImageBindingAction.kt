/*
 * Turns a ZPImageValue into the state of an ImageComponentView and starts its render. The view is
 * reset, the placeholder text and icon are copied, and rawData is checked as a Bitmap, a Uri or a
 * String signature. A shared BooleanRef records whether the placeholder or rendered binding has
 * already happened. It is passed to GlideErrorCallback and, for zoomable image previews, to
 * GlideLoadCallback. Without a photo URL, ImageErrorHandler runs instead of a load listener being
 * wired.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.zoho.desk.platform.binder.core.data.ZPDataItem.ZPImageValue
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPScreenType
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.util.BooleanUtil
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView.ImageViewListener
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import kotlin.jvm.internal.Ref

internal class ImageBindingAction(
    private val imageView: ImageComponentView,
    private val item: ZPItem,
    private val componentState: ComponentListener,
    private val zpDataItem: ViewDataItem
) : (ZPImageValue?) -> Unit {
    override fun invoke(p1: ZPImageValue?) {
        imageView.reset()
        // The flag is a Ref so that the callbacks built below hold this same mutable cell rather
        // than a copy of its current value.
        val isImagePlaceholderAdded = Ref.BooleanRef()
        // A non-null conditional value counts as the placeholder already being handled. This skips
        // the ZPlatformOnImageRendered binding and the early error handling below.
        if(zpDataItem.conditionalValue != null){
            isImagePlaceholderAdded.element = true
        }
        imageView.placeHolderText = p1?.placeHolderText
        imageView.placeHolderDrawable = p1?.placeHolderIcon
        val bitmap = p1?.rawData as? Bitmap
        bitmap?.let {
            // The rendered binding fires at most once per invoke. A Bitmap cannot also be a Uri,
            // so at most one of these two branches runs.
            if(!isImagePlaceholderAdded.element){
                ComponentBinder.bind(
                    imageView,
                    item,
                    componentState,
                    "ZPlatformOnImageRendered",
                    zpDataItem.dataColor
                )
                isImagePlaceholderAdded.element = true
            }
            imageView.bitmap = it
        }
        val uri = p1?.rawData as? Uri
        uri?.let{
            if(!isImagePlaceholderAdded.element){
                ComponentBinder.bind(
                    imageView,
                    item,
                    componentState,
                    "ZPlatformOnImageRendered",
                    zpDataItem.dataColor
                )
                isImagePlaceholderAdded.element = true
            }
            imageView.uri = it
        }

        // A String rawData is not drawn as an image; it is only stored as the view's signature.
        val drawable = p1?.rawData as? String
        drawable?.let {
            imageView.signature = it
        }

        val isImagePreview = componentState.screen?.screenType == ZPScreenType.imagePreview
        if(isImagePreview){
            // Image-preview screens get a fixed static placeholder square of 100 dp, converted to
            // pixels for this view's context.
            val size = BooleanUtil.dpToPx(100, imageView.context)
            imageView.showStaticPlaceholder = true
            imageView.staticPlaceHolderWidth = size
            imageView.staticPlaceHolderHeight = size
        }

        // The flag is true only for a zoomable view on an image-preview screen. Every other case
        // sets it to false, which overwrites any value left from an earlier bind of a reused view.
        imageView.retrieveFromCache = imageView.zoomable && isImagePreview


        // If no Bitmap, Uri or conditional value set the flag, the error handler runs now, before
        // any URL load is wired.
        if(!isImagePlaceholderAdded.element){
            ImageErrorHandler.handleError(imageView,p1,item,componentState,zpDataItem)
        }

        val imageLoadCall=GlideErrorCallback(
            isImagePlaceholderAdded,
            imageView,
            p1,
            item,
            componentState,
            zpDataItem
        )

        val photoURL=p1?.photoURL

        if(p1!=null&&photoURL !=null){

            // Online values get a GlideUrl, which carries LazyHeaders only when headers are
            // present. For offline values glideUrl is null and only photoUrl is set.
            val glideUrl=if(p1.usingOnline){
                GlideUrl(photoURL).takeIf { p1.headers.isNullOrEmpty() }?:let {
                    val builder = LazyHeaders.Builder()
                    // The !! holds because this branch runs only when takeIf rejected the plain
                    // URL, which means headers is neither null nor empty.
                    p1.headers!!.forEach {
                        builder.addHeader(it.key, it.value)
                    }
                    val glideHeader= builder.build()
                    GlideUrl(photoURL,glideHeader)
                }
            }else {
               null
            }

            imageView.photoUrl = photoURL
            imageView.glideUrl=glideUrl

            // Zoomable image previews wrap the error callback in a dedicated load listener
            val imageLoadListener:ImageViewListener = if (imageView.zoomable&&isImagePreview) {
                GlideLoadCallback(
                    imageView,
                    isImagePlaceholderAdded,
                    imageLoadCall,
                    glideUrl,
                    photoURL,
                    item,
                    componentState,
                    zpDataItem
                    )
            } else {
                imageLoadCall
            }

            imageView.setImageViewListener(imageLoadListener)

            imageView.render()
        }else{
            // A null value, or one without a photoURL, goes to the error handler and gets no image
            // listener.
            ImageErrorHandler.handleError(imageView,p1,item,componentState,zpDataItem)
        }

        // Runs on every path, so a view with a photo URL reaches render here after the call inside
        // the branch above.
        imageView.render()
    }
}
