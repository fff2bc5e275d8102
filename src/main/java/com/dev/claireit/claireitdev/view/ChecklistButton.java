/*
 * Button that carries a Checklist object, exposed both as a public field and through a getter and
 * setter, so code holding the button can read back the checklist attached to it.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dev.claireit.claireitdev.model.Checklist;

public class ChecklistButton extends AppCompatButton {

    public Checklist checklist;

    public ChecklistButton(Context context) {
        super(context);
    }

    public ChecklistButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChecklistButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Checklist getChecklist() {
        return checklist;
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }
}
