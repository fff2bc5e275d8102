/*
 * Shows one question group as a row of two buttons: a text button that reports taps to a listener,
 * and a close-icon button that selects state 4. updateCategoryAnswer reduces the answers in a
 * shared map to one state. changeButton and selectButton then draw that state as green, orange,
 * red or grey, or clear it to unselected (-1). saveState writes the state back into the same map
 * under a key made of the group's name, order and id plus CATEGORY_SELECTED_BTN, and
 * setQuestionGroup reads it from there. onFinishInflate has to run first, because it binds the two
 * buttons that the other methods use.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.TruckTyreProfile;
import com.dev.claireit.claireitdev.model.TyreProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CarCheckCategoryView extends LinearLayout {

    /**
     * The button currently drawn as selected, or null when nothing is selected; changeButton
     * restores its default look before applying a new selection.
     */
    public View selectedButton = null;
    public Button mButton0;
    public ImageButton mButton4;
    public QuestionGroup questionGroup;
    /**
     * Selected state: 0 to 3 belong to the text button (0 and 1 green, 2 orange, anything else
     * red), 4 to the close button and -1 to no selection; saveState persists this value.
     */
    public int selectedBtn = -1;
    public CategoryListener listener = null;
    public CarCheckCategoryView self;
    /**
     * Set by updateCategoryAnswer when an answer in the group is still pending; a close tap with
     * no current selection then needs confirmation.
     */
    public boolean hasUnanswered;
    public Context context;

    /**
     * Each constructor keeps the context because askConfirmationBeforeClearingAnswers builds its
     * dialog from it.
     */
    public CarCheckCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CarCheckCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarCheckCategoryView(Context context) {
        super(context);
        this.context = context;
    }

    public void setCategoryListener(CategoryListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        self = this;

        mButton0 = findViewById(R.id.button0);
        mButton4 = findViewById(R.id.button4);

        View.OnClickListener myOnClickListener = new OnClickListener() {
            public void onClick(View arg0) {
                // The text button only notifies the listener with the group id; its colour comes
                // from answers or saved state, not from the tap itself.
                if (arg0 == mButton0) {
                    if (listener != null && questionGroup != null) {
                        listener.onCategoryOpen(questionGroup.getId());
                    }
                } else {
                    // A close tap with no selection and pending answers asks for confirmation;
                    // every other close tap selects state 4 directly, including a tap on an
                    // already selected close button.
                    if (selectedButton == null && hasUnanswered == true) {
                        askConfirmationBeforeClearingAnswers();
                    } else {
                        changeButton(arg0, 4);
                    }
                }
            }
        };

        mButton0.setOnClickListener(myOnClickListener);
        mButton4.setOnClickListener(myOnClickListener);
    }

    /**
     * Restores the previous selection's default look, then either selects btn with the given state
     * or, when btn is null, clears to -1; callers pass null to show an incomplete category.
     */
    public void changeButton(View btn, int selected_btn) {
        if (selectedButton != null) {
            // Resetting the text button needs both background and text colour, while resetting the
            // close button needs its background and the black icon.
            if (selectedButton == mButton0) {
                mButton0.setBackgroundResource(R.drawable.button_white);
                mButton0.setTextColor(Color.parseColor("black"));
            } else {
                selectedButton.setBackgroundResource(R.drawable.button_white);
                mButton4.setImageResource(R.drawable.ic_close_black_24dp);
            }
        }

        if (btn != null) {
            selectButton(btn, selected_btn);
        } else {
            selectedButton = null;
            selectedBtn = -1;
        }
    }

    /**
     * Records btn as selected and colours it; for the text button the state picks the colour, so 1
     * gives green, 2 orange and 3 red. Any other view is handled as the close button and stored as
     * 4, whatever selected_btn is.
     */
    public void selectButton(View btn, int selected_btn) {
        selectedButton = btn;
        if (selectedButton == mButton0) {
            selectedBtn = selected_btn;
            mButton0.setTextColor(Color.parseColor("white"));
            if (selected_btn == 0 || selected_btn == 1) {
                mButton0.setBackgroundResource(R.drawable.button_green);
            } else if (selected_btn == 2) {
                mButton0.setBackgroundResource(R.drawable.button_orange);
            } else {
                mButton0.setBackgroundResource(R.drawable.button_red);
            }
        } else {
            selectedBtn = 4;
            mButton4.setBackgroundResource(R.drawable.button_grey);
            mButton4.setImageResource(R.drawable.ic_close_white_24dp);
        }
    }

    /**
     * Only the confirm action selects the close button; cancel dismisses the dialog and leaves the
     * selection and hasUnanswered as they were.
     */
    public void askConfirmationBeforeClearingAnswers() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.are_you_sure)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {changeButton(mButton4, 4);})
                .show();
    }

    /**
     * Labels the text button with the group name and restores a saved selection from data. For a
     * group named "Lights" with order 2 and id 7, the key is "Lights27CATEGORY_SELECTED_BTN". When
     * data is null or has no such key, the current selection is kept.
     */
    public void setQuestionGroup(QuestionGroup group, HashMap<String, Serializable> data) {
        questionGroup = group;
        mButton0.setText(group.getName());

        if (data != null && data.containsKey(group.getName()+group.getOrder()+group.getId()+"CATEGORY_SELECTED_BTN")) {
            // The stored value must be an Integer, as saveState writes it; negatives clear, 4
            // restores the close button, and any other value restores the text button with that
            // state's colour.
            int selectedBtn = (int) data.get(group.getName()+group.getOrder()+group.getId()+"CATEGORY_SELECTED_BTN");
            if (selectedBtn < 0) {
                changeButton(null, -1);
            } else {
                if (selectedBtn == 4) {
                    changeButton(mButton4, 4);
                } else {
                    changeButton(mButton0, selectedBtn);
                }
            }
        }
    }

    /**
     * Reduces the group's answers to one state and applies it through changeButton; it also
     * recomputes hasUnanswered, which the close-button click handler reads.
     */
    public void updateCategoryAnswer(HashMap<String, Serializable> answers) {
        if (questionGroup == null) return;
        boolean atLeastOneRed = false;
        boolean atLeastOneNotRed = false;
        // Starts at 0, so a group with no counted statuses at all ends up on the text button in
        // green.
        int worstCaseButton = 0;

        hasUnanswered = false;

        // Tyre, truck-tyre and heavy-van groups keep one map per group, keyed by name, order and
        // id, with a single ANSWERED flag for the whole group instead of entries per question.
        if (questionGroup._isTyreGroup() || questionGroup._isTruckTyreGroup() || questionGroup._isHeavyVanGroup()) {
            HashMap<String, Serializable> sectionData = (HashMap<String, Serializable>) answers.get(questionGroup.getName()+questionGroup.getOrder()+questionGroup.getId());
            if (sectionData == null) {
                changeButton(null, -1);
                return;
            }
            if (!sectionData.containsKey("ANSWERED")) {
                changeButton(null, -1);
                return;
            } else {
                // ANSWERED must hold a Boolean; false marks the whole group as pending, and no
                // tyre status is then counted.
                hasUnanswered = (!(boolean) sectionData.get("ANSWERED"));
            }

            if (!hasUnanswered) {
                // Each entry whose key ends in _PROFILE and holds a TyreProfile adds four statuses
                // (fr, fl, rr, rl); a status of 4 or more counts as red, and a lower one can raise
                // the worst case.
                if (questionGroup._isTyreGroup()) {
                    for (String key : sectionData.keySet()) {
                        if (key.endsWith("_PROFILE") && sectionData.get(key) instanceof TyreProfile) {
                            TyreProfile profile = (TyreProfile) sectionData.get(key);
                            if (profile == null) continue;

                            int tyreStatus = profile.getFr_status();
                            if (tyreStatus < 4) {
                                atLeastOneNotRed = true;
                                if (tyreStatus > worstCaseButton) {
                                    worstCaseButton = tyreStatus;
                                }
                            } else {
                                atLeastOneRed = true;
                            }

                            tyreStatus = profile.getFl_status();
                            if (tyreStatus < 4) {
                                atLeastOneNotRed = true;
                                if (tyreStatus > worstCaseButton) {
                                    worstCaseButton = tyreStatus;
                                }
                            } else {
                                atLeastOneRed = true;
                            }

                            tyreStatus = profile.getRr_status();
                            if (tyreStatus < 4) {
                                atLeastOneNotRed = true;
                                if (tyreStatus > worstCaseButton) {
                                    worstCaseButton = tyreStatus;
                                }
                            } else {
                                atLeastOneRed = true;
                            }

                            tyreStatus = profile.getRl_status();
                            if (tyreStatus < 4) {
                                atLeastOneNotRed = true;
                                if (tyreStatus > worstCaseButton) {
                                    worstCaseButton = tyreStatus;
                                }
                            } else {
                                atLeastOneRed = true;
                            }
                        }
                    }
                } else {
                    // These groups read an ArrayList of TruckTyreProfile under TRUCK_TYRES, one
                    // status per profile, counted the same way; without that key nothing is
                    // counted.
                    if (sectionData.containsKey("TRUCK_TYRES")) {
                        ArrayList<TruckTyreProfile> allProfiles = (ArrayList<TruckTyreProfile>) sectionData.get("TRUCK_TYRES");

                        for (TruckTyreProfile profile : allProfiles) {
                            if (profile.getStatus() < 4) {
                                atLeastOneNotRed = true;
                                if (profile.getStatus() > worstCaseButton) {
                                    worstCaseButton = profile.getStatus();
                                }
                            } else {
                                atLeastOneRed = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Other groups look up each question's own map, keyed by title, order, id and group
            // name; a missing map or a missing ANSWERED or SELECTED_BTN entry clears the category
            // immediately.
            for (QuestionGroup.Question q : questionGroup.getQuestions()) {
                HashMap<String, Serializable> questionData = (HashMap<String, Serializable>) answers.get(q.getTitle()+q.getOrder()+q.getId()+questionGroup.getName());
                if (questionData == null) {
                    changeButton(null, -1);
                    return;
                }
                if (!questionData.containsKey("ANSWERED")
                        || !questionData.containsKey("SELECTED_BTN")) {
                    changeButton(null, -1);
                    return;
                } else {
                    int selectedBtn = (int) questionData.get("SELECTED_BTN");
                    // Only answered questions count as red or not red; SELECTED_BTN below 4 is not
                    // red, and 4 or more is red.
                    if (!((boolean) questionData.get("ANSWERED"))) {
                        hasUnanswered = true;
                    } else if (selectedBtn < 4) {
                        atLeastOneNotRed = true;
                    } else {
                        atLeastOneRed = true;
                    }

                    // Stops at the first pending question, since the final step then clears the
                    // selection whatever the other answers are.
                    if (hasUnanswered) break;
                    // Only 4 is kept out of the worst case. For answers 1 and 4, both flags are
                    // set, so the result is the text button with state 1 (green); an answer of 4
                    // alone selects the close button.
                    if (selectedBtn != 4 && selectedBtn > worstCaseButton) {
                        worstCaseButton = selectedBtn;
                    }
                }
            }
        }

        // Pending beats everything else, then all red selects the close button, and any other mix
        // shows the highest non-red state on the text button. For example, statuses 1, 2 and 4
        // give state 2 (orange).
        if (hasUnanswered) {
            changeButton(null, -1);
        } else if (atLeastOneRed && !atLeastOneNotRed) {
            changeButton(mButton4, 4);
        } else {
            changeButton(mButton0, worstCaseButton);
        }

    }

    public void saveState(HashMap<String, Serializable> answersData) {
        // Writes under the same key that setQuestionGroup reads, replacing any earlier value for
        // this group, so a rebuilt view shows the same selection.
        answersData.put(questionGroup.getName()+questionGroup.getOrder()+questionGroup.getId() +"CATEGORY_SELECTED_BTN", selectedBtn);
    }

    /**
     * Saves the selection, then fills empty media slots in stored answers. For each non-empty link
     * map under this group's id in answersImages, every HashMap value in answersData with parallel
     * IMAGES_keys and IMAGES_values lists is checked. A slot whose value is null or empty takes
     * the non-empty link stored under the same key. Slots that already hold a value are left as
     * they are, and lists of unequal size are skipped. Videos follow the same steps with
     * VIDEOS_keys and VIDEOS_values.
     */
    public void saveState(HashMap<String, Serializable> answersData, HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> answersImages, HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> answersVideos) {
        // A null answersData skips both the selection and the media steps.
        if (answersData == null) return;

        saveState(answersData);

        // ------- IMAGES ---------
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> section = answersImages.get(questionGroup.getId());
        // The levels below the group id are keyed by sectionId, itemId and fieldId; only the
        // innermost map of key to link takes part in matching.
        if (section != null) {
            for (int sectionId : section.keySet()) {
                Map<Integer, Map<Integer, Map<String, String>>> items = section.get(sectionId);
                if (items != null) {
                    for (int itemId : items.keySet()) {
                        Map<Integer, Map<String, String>> fields = items.get(itemId);
                        if (fields != null) {
                            for (int fieldId : fields.keySet()) {
                                Map<String, String> imagesMap = fields.get(fieldId);
                                if (imagesMap != null && !imagesMap.isEmpty()) {
                                    for (String s : answersData.keySet()) {
                                        if (answersData.get(s) instanceof HashMap) {
                                            HashMap<String, Serializable> theQuestion = (HashMap<String, Serializable>) answersData.get(s);
                                            if (theQuestion != null && theQuestion.containsKey("IMAGES_keys") && theQuestion.containsKey("IMAGES_values")) {
                                                ArrayList<String> keys = (ArrayList<String>) theQuestion.get("IMAGES_keys");
                                                ArrayList<String> values = (ArrayList<String>) theQuestion.get("IMAGES_values");
                                                // Keys and values are matched by index, so both
                                                // lists must have the same size to pair each key
                                                // with its slot.
                                                if (keys != null && values != null && keys.size() == values.size()) {
                                                    for (int i=0; i<keys.size(); i++) {
                                                        if (values.get(i) == null || values.get(i).isEmpty()) {
                                                            for (String key : imagesMap.keySet()) {
                                                                String imageLink = imagesMap.get(key);
                                                                if (imageLink == null || imageLink.isEmpty()) continue;
                                                                if (key.equals(keys.get(i))) {
                                                                    // Changes the list held inside answersData in place,
                                                                    // so no put is needed to keep the new link.
                                                                    values.set(i, imageLink);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // ----- END IMAGES ------

        // ------- VIDEOS ----------
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> sectionVideos = answersVideos.get(questionGroup.getId());
        // Same pass over answersVideos; empty slots and empty links are tested with equals("")
        // here.
        if (sectionVideos != null) {
            for (int sectionId : sectionVideos.keySet()) {
                Map<Integer, Map<Integer, Map<String, String>>> videoItemsVid = sectionVideos.get(sectionId);
                if (videoItemsVid != null) {
                    for (int itemId : videoItemsVid.keySet()) {
                        Map<Integer, Map<String, String>> fieldsVid = videoItemsVid.get(itemId);
                        if (fieldsVid != null) {
                            for (int fieldId : fieldsVid.keySet()) {
                                Map<String, String> vids = fieldsVid.get(fieldId);
                                if (vids != null && vids.size() > 0) {
                                    for (String s : answersData.keySet()) {
                                        if (answersData.get(s) instanceof HashMap) {
                                            HashMap<String, Serializable> theQuestion = (HashMap<String, Serializable>) answersData.get(s);
                                            if (theQuestion != null && theQuestion.containsKey("VIDEOS_keys") && theQuestion.containsKey("VIDEOS_values")) {
                                                ArrayList<String> keys = (ArrayList<String>) theQuestion.get("VIDEOS_keys");
                                                ArrayList<String> values = (ArrayList<String>) theQuestion.get("VIDEOS_values");
                                                if (keys != null && values != null && keys.size() == values.size()) {
                                                    for (int i=0; i<keys.size(); i++) {
                                                        if (values.get(i) == null || values.get(i).equals("")) {
                                                            for (String key : vids.keySet()) {
                                                                String vidLink = vids.get(key);
                                                                if (vidLink == null || vidLink.equals("")) continue;
                                                                if (key.equals(keys.get(i))) {
                                                                    values.set(i, vidLink);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the group id when the text button is tapped; with no listener or no group set, the
     * tap does nothing.
     */
    public interface CategoryListener {
        public void onCategoryOpen(int categoryId);
    }




}
