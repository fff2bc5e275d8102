package com.zoho.desk.conversation;

/** Stand-in: what ZDRichTextEditor asks of its owner. */
public class ZDEditorUtils {
    public interface EditorListener {
        String editorTextColor();

        String bubbleBackground();

        String showMoreTextColor();

        String bubbleDirection();
    }
}
