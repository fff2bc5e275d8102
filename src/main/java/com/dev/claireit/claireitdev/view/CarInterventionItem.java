/*
 * Collapsible list row that shows a title, optional description paragraphs, a mechanic note, image
 * and video thumbnails in a grid, and a pin-history button. onFinishInflate binds the child views
 * and attaches one toggle listener to both the title and the arrow. setTexts, addImage and
 * addVideos set canExpand whenever they add content, and tapping toggles the description area only
 * after that. Expanding also scrolls the enclosing ScrollView so the opened section lands near the
 * top third of the screen. Every child field is bound in onFinishInflate, so the setters must only
 * be called on a row inflated from XML.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.PinDialog;
import com.dev.claireit.claireitdev.model.Pin;
import com.dev.claireit.claireitdev.model.Video;
import com.dev.claireit.claireitdev.util.DownloadImageTask;
import com.dev.claireit.claireitdev.util.VideoThumbnailTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CarInterventionItem extends LinearLayout {
    public TextView mTitle;
    public LinearLayout mDescription;
    public LinearLayout mDescriptionLayout;
    public ImageView mIcon;
    public GridLayout mGrid;
    public TextView mMechanicNote;
    public ImageView arrow;
    /**
     * expanded mirrors whether mDescriptionLayout is shown, canExpand gates the toggle, and
     * approved picks the white arrow drawables instead of the green ones.
     */
    public boolean expanded = false;
    public boolean canExpand = false;
    public boolean approved = false;
    public ImageButton pinButton;
    public LinearLayout approved_bg;
    public TextView separator;
    /**
     * Kept for the inflater in addImage and addVideos and for the display density in setIcon.
     */
    public Context context;

    public CarInterventionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarInterventionItem(Context context) {
        super(context);
        this.context = context;
    }

    public CarInterventionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitle = (TextView)findViewById(R.id.title);
        pinButton = (ImageButton)findViewById(R.id.pin_button);
        mDescription = (LinearLayout)findViewById(R.id.description);
        mMechanicNote = (TextView)findViewById(R.id.mechanic_note);
        mDescriptionLayout = (LinearLayout) findViewById(R.id.descriptionLayout);
        mIcon = (ImageView)findViewById(R.id.icon);
        mGrid = (GridLayout)findViewById(R.id.imageGrid);
        arrow = (ImageView)findViewById(R.id.arrow);
        approved_bg = (LinearLayout)findViewById(R.id.approved_bg);
        separator = (TextView)findViewById(R.id.separator);

        OnClickListener expand_listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays false until setTexts, addImage or addVideos adds something to show, so an
                // empty row ignores taps.
                if(!canExpand) return;

                // Visibility is chosen from the old value before the flip: expanded false gives
                // VISIBLE, then expanded becomes true.
                mDescriptionLayout.setVisibility(expanded ? View.GONE : View.VISIBLE);

                expanded = !expanded;

                // The arrow drawable set follows the background: white arrows on the approved
                // background, green arrows otherwise.
                if(approved) {
                    if(expanded) {
                        arrow.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                    } else {
                        arrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                    }
                } else{
                    if(expanded) {
                        arrow.setImageResource(R.drawable.ic_arrow_drop_up_green_24dp);
                    } else {
                        arrow.setImageResource(R.drawable.ic_arrow_drop_down_green_24dp);
                    }
                }

                // The cast assumes the row sits exactly three parent levels below a ScrollView.
                // Any other hierarchy throws, and the empty catch swallows it, so the row still
                // expands but does not scroll.
                try {
                    if (expanded) {
                        //last parent
                        ScrollView scroller = (ScrollView) getParent().getParent().getParent();

                        scrollToView(scroller, mDescriptionLayout);
                    }
                } catch (Exception e){}
            }
        };

        mTitle.setOnClickListener(expand_listener);
        arrow.setOnClickListener(expand_listener);
    }

    /**
     * Sums the view's top offsets up to the scroller, then posts the scroll so it runs after the
     * newly visible layout has been laid out. The target is the offset minus a third of the
     * scroller height, clamped at 0. For example, an offset of 900 and a height of 600 scroll to
     * 700.
     */
    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        // Get deepChild Offset
        final Point childOffset = new Point();
        getDeepChildParentOffset(scrollViewParent, view.getParent(), view, childOffset);
        // Scroll to child.
        scrollViewParent.post(new Runnable() {
            @Override
            public void run() {
                scrollViewParent.smoothScrollTo(0, Math.max(0, childOffset.y - scrollViewParent.getHeight() / 3));
            }
        });
    }

    /**
     * Same walk as getDeepChildParentOffset, except that the first step adds the child's bottom,
     * so the total is the y of the child's lower edge inside mainParent.
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.y += child.getBottom();
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildParentOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Recursively adds each child's top within its parent until the parent is mainParent;
     * mainParent's own top is not added. mainParent must be an ancestor of child, otherwise the
     * walk reaches a non-ViewGroup parent and the cast throws.
     */
    private void getDeepChildParentOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.y += child.getTop();
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildParentOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Wraps one plain description so both overloads share the same layout logic.
     */
    public void setTexts(String title, String description, String mechanicNote, ArrayList<Pin> pin_history) {
        SpannableString ss = new SpannableString(description);
        setTexts(title, new SpannableString[]{ss}, mechanicNote, pin_history);
    }

    /**
     * desc_end takes the first non-blank description, prefixed with " - "; it is appended to the
     * title later, and only if the title fits on one line.
     */
    public void setTexts(String title, SpannableString[] description, String mechanicNote, final ArrayList<Pin> pin_history) {
        String desc_end = "";
        if(description.length > 0) {
            for(SpannableString desc : description) {
                if (desc != null && !desc.toString().trim().isEmpty()) {
                    desc_end = " - " + desc;
                    break;
                }
            }

            // Converts an 8 dp margin to pixels, e.g. density 2.0 gives 16 px.
            float scale = getResources().getDisplayMetrics().density;
            int padding = (int)(8 * scale);

            // Each non-blank description gets its own TextView; null or blank entries are skipped.
            // Nothing is removed first, so a second call appends more views.
            for (SpannableString desc : description) {
                if (desc != null && !desc.toString().trim().isEmpty()) {
                    canExpand = true;
                    TextView descView = new TextView(getContext());
                    descView.setText(desc, TextView.BufferType.SPANNABLE);
                    descView.setTextColor(getContext().getColor(R.color.dark_grey));
                    // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 16 sp.
                    descView.setTextSize(2, 16);
                    LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    descParams.setMargins(padding, padding, padding, padding);
                    descView.setLayoutParams(descParams);
                    mDescription.addView(descView);
                }
            }

            if(canExpand) {
                mDescription.setVisibility(VISIBLE);
                arrow.setVisibility(VISIBLE);
            }
        }
        final String desc_end_final = desc_end;
        mTitle.setText(title);
        final String titleFinal = title;
        // Posted because getLineCount only reflects the text after layout. A title that wraps to
        // two or more lines is left alone; otherwise the first description is appended and the
        // line is ellipsized at the end.
        mTitle.post(new Runnable(){
            @Override
            public void run() {
                if(mTitle.getLineCount() < 2 && !desc_end_final.isEmpty()) {
                    mTitle.setText(titleFinal + desc_end_final);
                    mTitle.setEllipsize(TextUtils.TruncateAt.END);
                    mTitle.setSingleLine();
                }
            }
        });

        // mechanicNote must not be null; an empty or blank note keeps the note view hidden.
        if(!mechanicNote.trim().isEmpty()) {
            canExpand = true;
            mMechanicNote.setText(getContext().getString(R.string.mechanic_note) + mechanicNote);
            mMechanicNote.setVisibility(VISIBLE);
            arrow.setVisibility(VISIBLE);
        }

        // Returning here leaves the pin button in its layout state, and it also guarantees the
        // list has an element for get(0) below.
        if(pin_history == null || pin_history.isEmpty()) return;

        pinButton.setVisibility(VISIBLE);

        // The button turns yellow if any pin has visible_mechanic set; otherwise it keeps its
        // layout background.
        for(Pin pin : pin_history) {
            if(pin.isVisible_mechanic()) {
                pinButton.setBackground(getContext().getDrawable(R.drawable.button_yellow));
                break;
            }
        }

        // Sorts the caller's list in place, newest created_on first (pin2 is compared to pin). The
        // dialog later receives this same sorted list.
        Collections.sort(pin_history, new Comparator<Pin>() {
            @Override
            public int compare(Pin pin, Pin pin2) {
                return pin2.getCreated_on().compareTo(pin.getCreated_on());
            }
        });

        // The icon comes from the newest pin only; types other than WARRANTY and RECALL keep the
        // layout's image.
        switch (pin_history.get(0).getPin_type_id()) {
            case Pin.WARRANTY: {
                pinButton.setImageDrawable(getResources().getDrawable(R.drawable.shield_white));
                break;
            }
            case Pin.RECALL: {
                pinButton.setImageDrawable(getResources().getDrawable(R.drawable.recall_white));
                break;
            }
        }

        pinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PinDialog pdialog = PinDialog.newInstance(pin_history);
                // The row's context must be an AppCompatActivity, otherwise the cast throws on
                // click.
                pdialog.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), "PinDialog");
            }
        });
    }

    /**
     * Inflates a grid cell using mGrid's layout params without attaching it, hands it to
     * DownloadImageTask to load the url, then adds it and makes the row expandable. The running
     * task is returned to the caller.
     */
    public DownloadImageTask addImage(String url, int orientation) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout imageLayout = (RelativeLayout) inflater.inflate(R.layout.view_image_car_check, mGrid, false);

        DownloadImageTask imgTask = new DownloadImageTask(imageLayout, orientation);
        imgTask.execute(url);
        mGrid.addView(imageLayout);
        mGrid.setVisibility(VISIBLE);
        canExpand = true;
        arrow.setVisibility(VISIBLE);

        return imgTask;
    }

    /**
     * Adds one cell per video, hides its progress view, and starts a thumbnail task for its url.
     * An empty list adds nothing and leaves canExpand unchanged.
     */
    public void addVideos (ArrayList<Video> videos) {
        for (Video vidObj: videos) {
            LayoutInflater inflater = LayoutInflater.from(context);
            VideoUploadView videoLayout = (VideoUploadView) inflater.inflate(R.layout.view_video_car_check, mGrid, false);
            videoLayout.findViewById(R.id.progress).setVisibility(GONE);
            videoLayout.setUrl(vidObj.getUrl());

            VideoThumbnailTask thumbTask = new VideoThumbnailTask((ImageView) videoLayout.findViewById(R.id.video_thumbnail));
            thumbTask.execute(vidObj.getUrl());

            mGrid.addView(videoLayout);
            mGrid.setVisibility(VISIBLE);
            canExpand = true;
            arrow.setVisibility(VISIBLE);
        }
    }

    /**
     * Ids -1 and 0 share the check image. Any id outside -1..4 leaves the layout's image and
     * background but still makes the icon visible.
     */
    public void setIcon(int pin_type_id) {
        switch (pin_type_id) {
            case -1: case 0: {
                mIcon.setImageResource(R.drawable.ic_check_white_24dp);
                mIcon.setBackgroundColor(Color.parseColor("#669900"));
                break;
            }
            case 1: {
                mIcon.setImageResource(R.drawable.file_text_outline_white);
                mIcon.setBackgroundColor(Color.parseColor("#669900"));
                break;
            }
            case 2: {
                mIcon.setImageResource(R.drawable.exclamation_circle_white);
                mIcon.setBackgroundColor(Color.parseColor("#FF8800"));
                break;
            }
            case 3: {
                mIcon.setImageResource(R.drawable.ban_white);
                mIcon.setBackgroundColor(Color.parseColor("#CC0000"));
                break;
            }
            case 4: {
                mIcon.setImageResource(R.drawable.ic_close_white_24dp);
                mIcon.setBackgroundColor(Color.parseColor("#808080"));
                break;
            }
        }
        mIcon.setVisibility(VISIBLE);

        //manage margin
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams mDescriptionParams = (LinearLayout.LayoutParams) mDescription.getLayoutParams();
        // Moves the description and the mechanic note 64 dp from the start edge, e.g. 192 px at
        // density 3. The layout params are edited in place.
        mDescriptionParams.setMarginStart((int)(64 * scale));
        LinearLayout.LayoutParams mMechanicNoteParams = (LinearLayout.LayoutParams) mMechanicNote.getLayoutParams();
        mMechanicNoteParams.setMarginStart((int)(64 * scale));
    }

    /**
     * Sets the down arrow unconditionally, so calling it while expanded shows a down arrow until
     * the next toggle. Later toggles use the white drawables.
     */
    public void isApproved() {
        approved = true;
        arrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        approved_bg.setBackgroundColor(Color.parseColor("#388E3C"));
        mTitle.setTextColor(Color.WHITE);
    }
}
