/*
 * Shows an image loaded from a file with its EXIF orientation applied, and lets the user drag a
 * rectangular crop box over it, either moving the whole box or resizing it by a corner or an edge.
 * onMeasure sizes the view from the image's aspect ratio and stores viewWidth and viewHeight.
 * onSizeChanged then resets the box to cover the whole scaled image and builds the output bitmap
 * that onDraw paints, so layout must run before the first draw. Touch handling changes the shared
 * crop bounds and redraws. getCropArea reports those bounds with the scaled image size they refer
 * to, which cropToPreview uses to cut the source.
 */
package com.zoho.desk.filechooser.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import java.io.File

/*
 * Provide capability to crop the image in UI. Cropping is denoted as translucent area and transparent area in the UI.
 * Selecting and dragging the border alters the size of cropping area.
 */
class CropView(
    context: Context,
    val file: File
) : View(context, null, 0) {

    /**
     * Crop box in view pixels, plus the size the source must be scaled to so that those pixels
     * index into it; it can be written into and rebuilt from a Parcel.
     */
    public data class CropArea(
        val cropX: Int,
        val cropY: Int,
        val cropWidth: Int,
        val cropHeight: Int,
        val desiredWidth: Int,
        val desiredHeight: Int
    ) : Parcelable {
        /**
         * Reads the six ints in the same order writeToParcel writes them; changing one order
         * without the other would swap fields when the object is restored.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(cropX)
            parcel.writeInt(cropY)
            parcel.writeInt(cropWidth)
            parcel.writeInt(cropHeight)
            parcel.writeInt(desiredWidth)
            parcel.writeInt(desiredHeight)
        }

        /**
         * No file descriptors are held, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "CropArea(x=$cropX, y=$cropY, width=$cropWidth, height=$cropHeight, desiredWidth=$desiredWidth, desiredHeight=$desiredHeight)"
        }

        /**
         * Lets Parcel-based APIs rebuild a CropArea and allocate typed arrays of them.
         */
        companion object CREATOR : Parcelable.Creator<CropArea> {
            override fun createFromParcel(parcel: Parcel): CropArea {
                return CropArea(parcel)
            }

            override fun newArray(size: Int): Array<CropArea?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Source image, already rotated or flipped per its EXIF tag; its width over height fixes
     * aspectRatio and the shape the view measures to.
     */
    var src: Bitmap
    private val aspectRatio: Float
    /**
     * Half-width in pixels of the grab band around each edge and corner; set to 70 in init.
     */
    private var touchTolerance = 0F
    private var cropRect: RectF
    /**
     * The source scaled to the view size. It is assigned only in onSizeChanged, so this lateinit
     * must be set by layout before onDraw reads it.
     */
    private lateinit var output: Bitmap
    private var touchX = 0F
    private var touchY = 0F
    private var cropLeft = 0F
    private var cropTop = 0F
    private var cropRight = 0F
    private var cropBottom = 0F
    /**
     * ACTION_DOWN sets at most one of these eight flags or movingArea, and ACTION_UP or
     * ACTION_CANCEL clears them all.
     */
    private var draggingTopLeft = false
    private var draggingTopRight = false
    private var draggingBottomRight = false
    private var draggingBottomLeft = false
    private var draggingLeft = false
    private var draggingTop = false
    private var draggingRight = false
    private var draggingBottom = false
    private var movingArea = false
    /**
     * Touch point where a move gesture started, with the start fields holding the box bounds at
     * that moment; each move is an offset from these, not from the previous event.
     */
    private var anchorX = 0F
    private var anchorY = 0F
    private var startLeft = 0F
    private var startTop = 0F
    private var startRight = 0F
    private var startBottom = 0F
    private val borderPaint: Paint
    private val shadePaint: Paint
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Area covered by the scaled image, which onDraw shades; rebuilt in onSizeChanged once
     * viewWidth is known.
     */
    private var viewRect: RectF

    init {
        src = loadOrientedBitmap(file)
        aspectRatio = (src.width.toFloat() / src.height.toFloat())
        // The 400 by 400 box set here is replaced by the full image area in onSizeChanged.
        touchTolerance = 70F
        cropRight = 400F
        cropBottom = 400F
        anchorX = cropLeft
        anchorY = cropTop
        cropRect = RectF(cropLeft, cropTop, cropRight, cropBottom)
        borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            color = Color.WHITE
            pathEffect = DashPathEffect(floatArrayOf(150f, 300f), 100f)
        }
        shadePaint = Paint().apply {
            style = Paint.Style.FILL
            // Semi-transparent black laid over the image outside the crop box.
            color = Color.parseColor("#99000000")
        }
        viewRect = RectF(0F, 0F, viewWidth.toFloat(), viewHeight.toFloat())
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            touchX = it.x
            touchY = it.y
            when (it.action) {
                // Presses are sorted in this order: the interior shrunk by touchTolerance moves
                // the box, then corners within a square of twice the tolerance, then edges within
                // a band between the corners. With a 0..400 box and tolerance 70, (200,200) moves
                // the box, (30,30) grabs the top-left corner and (200,30) the top edge.
                MotionEvent.ACTION_DOWN -> {
                    //Here Detected for movement of area
                    if (touchX > (cropLeft + touchTolerance)
                        && touchX < (cropRight - touchTolerance)
                        && touchY > (cropTop + touchTolerance)
                        && touchY < (cropBottom - touchTolerance)
                    ) {
                        movingArea = true
                        startLeft = cropLeft
                        startTop = cropTop
                        startRight = cropRight
                        startBottom = cropBottom
                        // The anchor is updated only for a touch inside the view bounds; otherwise
                        // the previous anchor remains.
                        if (touchY in 0F..viewHeight.toFloat()) {
                            anchorY = touchY
                        }
                        if (touchX in 0F..viewWidth.toFloat()) {
                            anchorX = touchX
                        }
                    } else if (touchX in (cropLeft - touchTolerance)..(cropLeft + touchTolerance)
                        && touchY in (cropTop - touchTolerance)..(cropTop + touchTolerance)
                    ) {
                        draggingTopLeft = true
                    } else if (touchY in (cropTop - touchTolerance)..(cropTop + touchTolerance)
                        && touchX in (cropRight - touchTolerance)..(cropRight + touchTolerance)
                    ) {
                        draggingTopRight = true
                    } else if (touchX in (cropRight - touchTolerance)..(cropRight + touchTolerance)
                        && touchY in (cropBottom - touchTolerance)..(cropBottom + touchTolerance)
                    ) {
                        draggingBottomRight = true
                    } else if (touchY in (cropBottom - touchTolerance)..(cropBottom + touchTolerance)
                        && touchX in (cropLeft - touchTolerance)..(cropLeft + touchTolerance)
                    ) {
                        draggingBottomLeft = true
                    } else if (touchX > (cropLeft - touchTolerance) && touchX < (cropLeft + touchTolerance)
                        && touchY > cropTop && touchY < cropBottom
                    ) {
                        draggingLeft = true
                    } else if (touchY > (cropTop - touchTolerance) && touchY < (cropTop + touchTolerance)
                        && touchX > cropLeft && touchX < cropRight
                    ) {
                        draggingTop = true
                    } else if (touchX > (cropRight - touchTolerance) && touchX < (cropRight + touchTolerance)
                        && touchY > cropTop && touchY < cropBottom
                    ) {
                        draggingRight = true
                    } else if (touchY > (cropBottom - touchTolerance) && touchY < (cropBottom + touchTolerance)
                        && touchX > cropLeft && touchX < cropRight
                    ) {
                        draggingBottom = true
                    }
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    if (movingArea) {
                        // Both edges shift together, which keeps the box size. For example, with a
                        // 100..300 box, viewWidth 400 and a drag of +150, right clamps to 400 and
                        // left to min(250, 200) = 200. Further rightward drag keeps the box at the
                        // edge.
                        if (touchX > anchorX) {
                            cropRight =
                                (touchX - anchorX + startRight).coerceAtMost(viewWidth.toFloat())
                            cropLeft = (touchX - anchorX + startLeft).coerceAtMost(
                                (viewWidth - (startRight - startLeft)).toFloat()
                            )
                        }
                        // For a leftward drag, left stops at 0 and right stops at the box width,
                        // so the size is also kept at the left edge.
                        if (touchX < anchorX) {
                            cropRight =
                                (startRight - (anchorX - touchX)).coerceAtLeast(0 + (startRight - startLeft))
                            cropLeft =
                                (startLeft - (anchorX - touchX)).coerceAtLeast(0F)
                        }

                        // Vertical moves work like the horizontal ones, using viewHeight and the
                        // box height.
                        if (touchY > anchorY) {
                            cropBottom =
                                (touchY - anchorY + startBottom).coerceAtMost(viewHeight.toFloat())

                            cropTop = (touchY - anchorY + startTop).coerceAtMost(
                                (viewHeight - (startBottom - startTop)).toFloat()
                            )
                        }

                        if (touchY < anchorY) {
                            cropBottom =
                                (startBottom - (anchorY - touchY)).coerceAtLeast(0 + (startBottom - startTop))
                            cropTop =
                                (startTop - (anchorY - touchY)).coerceAtLeast(0F)
                        }
                        cropRect.set(cropLeft, cropTop, cropRight, cropBottom)
                        invalidate()
                    }
                    // Resizing keeps the box more than 100 pixels wide and high, with edges
                    // strictly between 0 and the view size. A touch that breaks a bound leaves
                    // that edge where it last was: with cropRight 500, dragging the left edge to
                    // 450 is ignored because 450 is not below 400.
                    if (draggingTopLeft) {
                        if (touchX > 0 && touchX < (cropRight - 100)) {
                            cropLeft = touchX
                        }
                        if (touchY > 0 && touchY < (cropBottom - 100)) {
                            cropTop = touchY
                        }
                    }
                    if (draggingTopRight) {
                        if (touchY > 0 && touchY < (cropBottom - 100)) {
                            cropTop = touchY
                        }
                        if (touchX > (cropLeft + 100) && touchX < viewWidth) {
                            cropRight = touchX
                        }
                    }
                    if (draggingBottomRight) {
                        if (touchX > (cropLeft + 100) && touchX < viewWidth) {
                            cropRight = touchX
                        }
                        if (touchY > (cropTop + 100) && touchY < viewHeight) {
                            cropBottom = touchY
                        }
                    }
                    if (draggingBottomLeft) {
                        if (touchX > 0 && touchX < (cropRight - 100)) {
                            cropLeft = touchX
                        }
                        if (touchY > (cropTop + 100) && touchY < viewHeight) {
                            cropBottom = touchY
                        }
                    }
                    if (draggingLeft) {
                        if (touchX > 0 && touchX < (cropRight - 100)) {
                            cropLeft = touchX
                        }
                    }
                    if (draggingTop) {
                        if (touchY > 0 && touchY < (cropBottom - 100)) {
                            cropTop = touchY
                        }
                    }
                    if (draggingRight) {
                        if (touchX > (cropLeft + 100) && touchX < viewWidth) {
                            cropRight = touchX
                        }
                    }
                    if (draggingBottom) {
                        if (touchY > (cropTop + 100) && touchY < viewHeight) {
                            cropBottom = touchY
                        }
                    }
                    // Runs on every move event, even when no mode is active, so the view redraws
                    // each time.
                    cropRect.set(cropLeft, cropTop, cropRight, cropBottom)
                    invalidate()
                }
                // Clears every mode so the next ACTION_DOWN chooses afresh.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    draggingLeft = false
                    draggingTop = false
                    draggingRight = false
                    draggingBottom = false
                    movingArea = false
                    draggingTopLeft = false
                    draggingTopRight = false
                    draggingBottomRight = false
                    draggingBottomLeft = false
                    invalidate()
                }
            }
        }
        // Consuming every event, including a null one, makes the view keep receiving the rest of
        // the gesture after ACTION_DOWN.
        return true
    }

    /*
     * Returns the tuple with cropping area's meta data
     */
    fun getCropArea(): CropArea {
        // Bounds are truncated to ints. desiredWidth and desiredHeight repeat the size output was
        // scaled to, so the crop coordinates line up with a source scaled the same way. A
        // 2000x1000 source in a 1000-wide view with a box from (100,50) to (600,300) gives
        // CropArea(100, 50, 500, 250, 1000, 500).
        val croppedWidth = cropRight - cropLeft
        val croppedHeight = cropBottom - cropTop
        return CropArea(
            cropLeft.toInt(),
            cropTop.toInt(),
            croppedWidth.toInt(),
            croppedHeight.toInt(),
            viewWidth,
            (viewWidth.toFloat() / aspectRatio).toInt()
        )
    }

    /*
     * Making the outer clipped area translucent and then cropping the image to obtain the transparent cropped area
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Asks ancestors not to intercept touches, so a scrolling parent does not take over crop
        // drags; the request is repeated on each draw.
        parent.requestDisallowInterceptTouchEvent(true)
        canvas?.apply {
            // Draws the image and dims all of it, then clips to the box and draws the image again
            // so only the box shows undimmed. The border is drawn under the same clip, so only the
            // inner half of its 10-pixel stroke is visible.
            drawBitmap(output, 0F, 0F, null)
            drawRect(viewRect, shadePaint)
            clipRect(cropRect)
            drawBitmap(output, 0f, 0f, null)
            drawRect(cropRect, borderPaint)
        }
    }

    /*
     * Based on Screen size bifurcating the image node into two version i.e, full screen size
     * or Image intrinsic dimension
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size of each spec is read, not its mode. The height follows from the width and
        // the image's aspect ratio, and viewWidth and viewHeight are kept as limits for touch
        // handling.
        val bitMapRatio = src.width.toFloat() / src.height.toFloat()
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = (width.toFloat() / bitMapRatio)
        // If the image is exactly as wide as the space, the view fits the spec height minus 10
        // when that is smaller. For example, a 1080x1620 image in a 1500 spec gives 1490 high
        // and 993 wide.
        if (src.width.toFloat() == width.toFloat()) {
            height = (MeasureSpec.getSize(heightMeasureSpec) - 10).toFloat().coerceAtMost(height)
            width = (height / (src.height.toFloat() / src.width.toFloat())).toInt()
        }
        viewWidth = width
        viewHeight = height.toInt()
        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Uses viewWidth from onMeasure rather than w, and resets the box to the whole image on
        // each size change, so any earlier selection is dropped.
        val fullWidth = (viewWidth).toFloat()
        val fullHeight = (fullWidth / aspectRatio).toInt().toFloat()
        cropLeft = 0F
        cropRight = fullWidth
        cropTop = 0F
        cropBottom = fullHeight
        cropRect = RectF(cropLeft, cropTop, cropRight, cropBottom)
        output =
            Bitmap.createScaledBitmap(src, viewWidth, (fullWidth / aspectRatio).toInt(), true)
        viewRect = RectF(0F, 0F, fullWidth, fullHeight)
    }

}
