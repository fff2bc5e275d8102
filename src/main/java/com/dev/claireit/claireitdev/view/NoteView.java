/*
 * A collapsible note row: when collapsed, a title longer than 45 characters shows its first 45
 * with newlines flattened and "..." added. Tapping the title or the arrow toggles the full text
 * plus an "updated by" or "added by" line. setNote fills it from a Note model and opens
 * NoteAttachmentsDialog for attachments, while setTexts takes plain strings and opens
 * PinAttachmentsDialog. The click listener reads the title, canExpand and user fields those
 * setters leave behind, and onFinishInflate must run before either setter.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.NoteAttachmentsDialog;
import com.dev.claireit.claireitdev.dialog.PinAttachmentsDialog;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.User;

import java.util.ArrayList;

public class NoteView extends LinearLayout {
    /**
     * Flipped by each accepted tap; true means the full text is showing.
     */
    public boolean expanded = false;
    /**
     * Taps are ignored while this is false.
     */
    public boolean canExpand = false;
    public TextView mTitle;
    public ImageButton attachmentButton;
    public ImageView arrow;

    public String title;

    public Context context;

    public NoteView(Context context) {
        super(context);
        this.context = context;
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Hides the arrow when false but leaves expanded as it is.
     */
    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
        arrow.setVisibility(canExpand ? View.VISIBLE : GONE);
    }

    /**
     * Passes an empty list and an empty date, so the attachment branch of the full setter is
     * skipped.
     */
    public void setTexts(String title) {
        setTexts(title, new ArrayList<String>(), "");
    }

    /**
     * Read by the click listener to build the expanded footer; setTexts never touches them.
     */
    public User updatedBy;
    public User user;
    public String addedAt, updatedAt;

    public void setNote(final Note note) {
        title = note.getNote();

        // An id of zero or less counts as no user, which also clears one from an earlier call.
        updatedBy = note.getUpdatedBy().getId() > 0 ? note.getUpdatedBy() : null;

        // The same rule as for updatedBy: an id of zero or less leaves user null.
        user = note.getUser().getId() > 0 ? note.getUser() : null;

        addedAt = note.getCreated_on();
        updatedAt = note.getUpdated_on();

        // For example, a 60-character note shows characters 0 to 44 plus "...", while a note of
        // exactly 45 characters is shown whole with its newlines kept.
        if (title.length() > 45) {
            mTitle.setText(title.substring(0, 45).replace("\n", " ") + "...");
        } else {
            mTitle.setText(title);
        }
        // Notes are always expandable, even short ones, so the author footer can be revealed.
        canExpand = true;

        arrow.setVisibility(View.VISIBLE);

        // When there are no attachments the listener is removed as well as hidden, so a reused row
        // cannot open an earlier note's dialog.
        if(note.getAttachments().size() > 0) {
            attachmentButton.setVisibility(VISIBLE);
            attachmentButton.setOnClickListener(new OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             // Opens with the attachment list of the note captured at bind time;
                             // getContext() must be an AppCompatActivity.
                             NoteAttachmentsDialog.newInstance(note.getAttachments())
                                     .show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "NoteAttachmentsDialog");
                         }
                     }
            );
        } else {
            attachmentButton.setVisibility(GONE);
            attachmentButton.setOnClickListener(null);
        }
    }

    public void setTexts(String title, final ArrayList<String> attachments, final String created_on) {
        this.title = title;

        // Plain texts are expandable only when longer than 45 characters.
        if (title.length() > 45) {
            mTitle.setText(title.substring(0, 45).replace("\n", " ") + "...");
            canExpand = true;
            arrow.setVisibility(View.VISIBLE);
        } else {
            mTitle.setText(title);
            // A short text is forced collapsed with the down arrow, so the view starts closed even
            // if a previous use left it expanded.
            expanded = false;
            arrow.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            setCanExpand(false);
        }

        // A null or empty list leaves the button's visibility and listener untouched.
        if(attachments != null && !attachments.isEmpty()) {
            attachmentButton.setVisibility(VISIBLE);
            attachmentButton.setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        PinAttachmentsDialog.newInstance(attachments, created_on)
                                                                .show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "PinAttachmentDialog");
                                                    }
                                                }
            );
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.title);
        attachmentButton = findViewById(R.id.attachment_button);

        arrow = findViewById(R.id.arrow);
        // One listener is shared by the title and the arrow so both toggle the same state.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canExpand)
                    return;

                expanded = !expanded;

                if (expanded) {
                    arrow.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
                    // The footer prefers updatedBy over user: with both set it names the updater
                    // and updatedAt, and with neither only the full title is shown.
                    if(updatedBy != null)
                        mTitle.setText(title + "\n\n" + context.getString(R.string.updated_by) + " " + updatedBy.getName() + " " + context.getString(R.string.at) + " " + updatedAt);
                    else if(user != null)
                        mTitle.setText(title + "\n\n" + context.getString(R.string.added_by) + " " + user.getName() + " " + context.getString(R.string.at) + " " + addedAt);
                    else
                        mTitle.setText(title);

                } else {
                    arrow.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
                    // Collapsing applies the same 45-character cut as the setters.
                    if (title.length() > 45) {
                        mTitle.setText(title.substring(0, 45).replace("\n", " ") + "...");
                    } else {
                        mTitle.setText(title);
                    }
                }
            }
        };

        mTitle.setOnClickListener(listener);
        arrow.setOnClickListener(listener);
    }
}
