package com.zoho.desk.conversation;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Stand-in: shows a message's HTML (or plain text) content, coloured as its EditorListener
 * says.
 */
public class ZDRichTextEditor extends AppCompatTextView {
    private String content = "";
    private ZDEditorUtils.EditorListener listener;

    public ZDRichTextEditor(Context context) {
        super(context);
    }

    public ZDRichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditListener(ZDEditorUtils.EditorListener listener) {
        this.listener = listener;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
        setText(Html.fromHtml(this.content, Html.FROM_HTML_MODE_COMPACT));
        if (listener != null) {
            try {
                setTextColor(Color.parseColor(listener.editorTextColor()));
            } catch (IllegalArgumentException ignored) {
                // a colour string Color can't read keeps the current colour
            }
        }
    }

    public void clear() {
        setContent("");
    }
}
