/*
 * Builds a vertical list of per-tyre check panels for a truck, with one CarCheckGroupView for each
 * TruckTyreProfile record on the current appointment's car, followed by a row of add and remove
 * buttons. The view list axlesTyres and the car's truck_tyres list are kept index-aligned, and
 * each tyre question's order equals that shared index, which the listeners use to find their
 * record. Each add or remove reads the appointment from ClaireApplication, changes the tyre list,
 * writes the appointment back and then calls answer(), which sets the answered flag on the first
 * question of the original group. When axles are added, spares (position 16) are lifted off the
 * end and put back after the new tyres, so they stay after the axle tyres. Upload, picture, result
 * and state calls are passed to each tyre panel in list order.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Car;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.TruckTyreProfile;
import com.dev.claireit.claireitdev.model.Tyre;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarCheckTruckTyreGroupView extends LinearLayout implements UploadProgressInterface {

    /**
     * Position of this group among its siblings. setQuestion turns it into the base (index + 1) *
     * 1000 for the per-tyre panel indices, so setIndex must run before setQuestion for the base to
     * reflect it.
     */
    public int index;
    /**
     * Group passed to setQuestion. Only its first question is used, both as the template for each
     * tyre question and as the holder of the group-wide answered flag that answer() sets.
     */
    public QuestionGroup originalGroup;
    /**
     * State map shared with the tyre panels. Removing a tyre deletes the entry keyed by the
     * removed question from this map.
     */
    public HashMap<String, Serializable> savedState;
    /**
     * One panel per tyre record, kept at the same index as the matching entry in the car's
     * truck_tyres list. confirmTyre, the remove methods and the onAnswer fill all rely on this
     * alignment.
     */
    public ArrayList<CarCheckGroupView> axlesTyres = new ArrayList<>();
    /**
     * Optional outer listener. Open and collapse events from each tyre panel are forwarded to it
     * when it is non-null.
     */
    public CarCheckGroupView.OnQuestionAnswerListener listener = null;
    public Context context;

    /**
     * Each constructor sets vertical orientation so the tyre panels and the button row stack top
     * to bottom.
     */
    public CarCheckTruckTyreGroupView(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public CarCheckTruckTyreGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public CarCheckTruckTyreGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setOnAnswerChangeListener(CarCheckGroupView.OnQuestionAnswerListener onQuestionAnswerListener){
        listener = onQuestionAnswerListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Builds panels from the saved state or from the car's tyre list, wires the button row and
     * recomputes the answered flag. The questionGroup must hold at least one question with at
     * least one element, because both are read at index 0 without checks. That element's default
     * answer seeds every element of every tyre question.
     */
    public void setQuestion(QuestionGroup questionGroup, boolean readOnly, HashMap<String, Serializable> mState){
        this.originalGroup = questionGroup;
        QuestionGroup.Question question = questionGroup.getQuestions().get(0);
        QuestionGroup.Question.QuestionElement defaultElement = question.getQuestion_elements().get(0);
        // Folds the default configuration into the remark label by dropping its first and last
        // characters and putting the rest after a comma. A configuration of {'a': 1} gives the
        // suffix , 'a': 1 inside the label's braces, and a value of two characters or fewer adds
        // nothing.
        String config_remark = ", ";
        if (defaultElement.getDefault_configuration().length()>2)
            config_remark += defaultElement.getDefault_configuration().substring(1, defaultElement.getDefault_configuration().length() - 1);
        else
            config_remark = "";
        // Labels are built as single-quoted map literals. The remark label lists status 0 as
        // disabled and carries the configuration suffix, and the profile label uses mm as its
        // unit.
        final String label_remark = "{'label':'"+context.getString(R.string.remarks)+"', 'disabled_statuses': [0]"+config_remark+"}";
        final String label_model = "{'label': '"+context.getString(R.string.model)+"'}";
        final String label_profile = "{'label':'"+context.getString(R.string.profile)+"', 'unit':'mm'}";
        // Holds the generated tyre questions. The button listeners capture it, so later additions
        // go into the same group.
        final QuestionGroup group = new QuestionGroup();
        // Base for the per-tyre panel indices. With index 2 the base is 3000, and the tyre at list
        // position 4 gets 3005 (base + position + 1).
        final int new_index = (index + 1) * 1000;
        Appointment appointment = ClaireApplication.getAppointment(context);
        Car car = appointment.getCar();
        this.savedState = mState;
        // The key is the group's name + order + id, which is the same key saveGroupState writes.
        HashMap<String, Serializable> restoredState = (HashMap<String, Serializable>) mState.get(questionGroup.getName() + questionGroup.getOrder() + questionGroup.getId());
        ArrayList<TruckTyreProfile> truck_tyres;
        if (restoredState != null){
            // Restores the group-wide answered flag that saveGroupState saved.
            questionGroup.getQuestions().get(0).setAnswered((Boolean) restoredState.get("ANSWERED"));
            if (restoredState.get("TRUCK_TYRES") != null)
            {
                // A saved tyre list replaces the car's list and the appointment is stored again.
                // The listeners re-read the appointment, so they see the restored records.
                truck_tyres = (ArrayList<TruckTyreProfile>) restoredState.get("TRUCK_TYRES");
                if (truck_tyres == null)
                    truck_tyres = new ArrayList<>();
                car.setTruck_tyres(truck_tyres);
                ClaireApplication.setAppointment(context, appointment);
            }
            else {
                truck_tyres = car.getTruck_tyres();
            }
        }
        else {
            truck_tyres = car.getTruck_tyres();
        }
        // Inflated without being attached. It is added after the tyre panels so it ends up as the
        // last child, and the add methods depend on that when they detach it and re-append it.
        final LinearLayout buttons = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_car_check_axle_buttons, this, false);
        // number given to the next restored spare tyre
        int lastAxle = 1;
        // Builds a panel for each record that has none yet. A missing slot in axlesTyres, whether
        // out of range or null, throws IndexOutOfBoundsException and the catch block creates the
        // panel; an existing panel skips creation. In both cases the finally block pushes the
        // record's profile, tyre, position and axle into the panel.
        for (int i = 0; i< truck_tyres.size(); i++){
            try {
                if (axlesTyres.get(i) == null)
                    throw new IndexOutOfBoundsException();
            }
            catch (IndexOutOfBoundsException e){
                int axle = truck_tyres.get(i).getAxle();
                // Restored spares are titled by their running count rather than their stored axle.
                // With two spares stored on axles 3 and 4, they are titled as spare 1 and spare 2.
                if (truck_tyres.get(i).getPosition() == 16)
                    axle = lastAxle++;
                // The question order is the list index i, which later lets each listener find this
                // tyre's record through question.order.
                QuestionGroup.Question question1 = group.addQuestion(question.getId(), getQuestionName(axle, truck_tyres.get(i).getPosition()), i);
                // Each tyre gets three elements: model dropdown, profile spinners and remark. The
                // rest of the class reaches the first two as items.get(0) and items.get(1).
                question1.addQuestionElement("question"+(i+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
                question1.addQuestionElement("question"+(i+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
                question1.addQuestionElement("question"+(i+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
                axlesTyres.add(i, addTyre(mState, new_index + i+1, questionGroup, question1, readOnly));
                // mButton4 is hidden on each tyre panel this class creates, both here and in the
                // add methods.
                axlesTyres.get(i).mButton4.setVisibility(GONE);
                // Restoring a tyre reveals the matching remove button: remove_spare for a spare
                // and remove_axle otherwise.
                if (truck_tyres.get(i).getPosition() == 16)
                    buttons.findViewById(R.id.remove_spare).setVisibility(VISIBLE);
                else
                    buttons.findViewById(R.id.remove_axle).setVisibility(VISIBLE);
            }
            finally {
                axlesTyres.get(i).items.get(1).truckTyreSpinners.setProfile(truck_tyres.get(i).getProfile());
                axlesTyres.get(i).items.get(0).truckTyreDropdown.setTyre(truck_tyres.get(i).getTyre());
                axlesTyres.get(i).items.get(0).truckTyreDropdown.setPosition(truck_tyres.get(i).getPosition());
                axlesTyres.get(i).items.get(0).truckTyreDropdown.setAxle(truck_tyres.get(i).getAxle());
            }
        }

        // Each button listener captures the values built above, so all later additions share the
        // same question group, labels and index base.
        buttons.findViewById(R.id.add_two_tyre_axle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addTwoTyreAxle(group, question, defaultElement, label_model, label_profile, label_remark, new_index, questionGroup, readOnly);
                buttons.findViewById(R.id.remove_axle).setVisibility(VISIBLE);
            }
        });
        buttons.findViewById(R.id.add_four_tyre_axle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addFourTyreAxle(group, question, defaultElement, label_model, label_profile, label_remark, new_index, questionGroup, readOnly);
                buttons.findViewById(R.id.remove_axle).setVisibility(VISIBLE);
            }
        });
        buttons.findViewById(R.id.add_truck_spare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSpare(group, question, defaultElement, label_model, label_profile, label_remark, new_index, questionGroup, readOnly);
                buttons.findViewById(R.id.remove_spare).setVisibility(VISIBLE);
            }
        });
        // The remove handlers receive the clicked button so they can hide it once nothing more can
        // be removed.
        buttons.findViewById(R.id.remove_axle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastAxle(v, questionGroup);
            }
        });
        buttons.findViewById(R.id.remove_spare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastSpare(v, questionGroup);
            }
        });
        addView(buttons);
        // With no panels at all, a first two-tyre axle is added, so the form starts with axle 1
        // left and right.
        if (axlesTyres.isEmpty()) {
            addTwoTyreAxle(group, question, defaultElement, label_model, label_profile, label_remark, new_index, questionGroup, readOnly);
        }
        answer();
    }

    /**
     * Appends a left (10) and right (11) tyre on a new axle after the last axle tyre and keeps
     * spares at the end. With [axle 1 left, axle 1 right, spare on axle 2], the spare is lifted
     * off, the new pair goes to indices 2 and 3 on axle 2, and the spare comes back at index 4
     * with axle 3 and order 4.
     */
    public void addTwoTyreAxle(QuestionGroup group, QuestionGroup.Question question, QuestionGroup.Question.QuestionElement defaultElement, String label_model, String label_profile, String label_remark, int new_index, QuestionGroup questionGroup, boolean readOnly) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        // The button row is the last child. It is detached here and re-appended at the end so the
        // new panels appear above it.
        View buttons = getChildAt(getChildCount()-1);
        removeView(buttons);
        ArrayList<CarCheckGroupView> views = new ArrayList<>();
        ArrayList<TruckTyreProfile> spares = new ArrayList<>();
        // Trailing spares are taken off both lists and out of the layout, last one first, so
        // spares[0] and views[0] hold the former last spare.
        if (truck_tyres.size() > 0){
            int i1 = truck_tyres.size() - 1;
            while (i1 > -1 && truck_tyres.get(i1).getPosition() == 16) {
                spares.add(truck_tyres.get(i1));
                truck_tyres.remove(i1);
                CarCheckGroupView view = axlesTyres.get(i1);
                views.add(view);
                axlesTyres.remove(view);
                removeView(view);
                i1--;
            }
        }

        // The new axle number is one past the last remaining record's axle, or 1 when no record is
        // left. Spares were removed above, so this follows the last real axle.
        int axle;
        if (truck_tyres.size() == 0)
            axle = 1;
        else
            axle = truck_tyres.get(truck_tyres.size()-1).getAxle() + 1;
        // Each new question takes the current list size as its order, and the record is appended
        // only after the panel is set up. This keeps the panel index, record index and order
        // equal.
        QuestionGroup.Question question1 = group.addQuestion(question.getId(), getQuestionName(axle, 10), truck_tyres.size());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + truck_tyres.size() + 1, questionGroup, question1, readOnly));
        // New panels start with profile 0, an empty Tyre and their own position and axle in the
        // dropdown.
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(10);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        // Appending the record raises the size, so the second tyre lands at the next index with
        // the next order.
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 10));
        QuestionGroup.Question question2 = group.addQuestion(question.getId(), getQuestionName(axle, 11), truck_tyres.size());
        question2.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question2.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question2.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + (truck_tyres.size() +1), questionGroup, question2, readOnly));
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(11);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 11));
        // Spares are put back in their original order by walking the removed lists from the end.
        // The i-th restored spare gets axle axle+1+i and the order of its new index, and its panel
        // is re-added below the new axle.
        if (views.size() > 0 && spares.size() > 0){
            int i1 = spares.size() - 1;
            for (int i = 0; i < spares.size(); i++, i1--){
                CarCheckGroupView view = views.get(i1);
                TruckTyreProfile spare = spares.get(i1);
                view.items.get(0).truckTyreDropdown.setAxle(axle+1+i);
                view.question.setOrder(truck_tyres.size());
                axlesTyres.add(truck_tyres.size(), view);
                spare.setAxle(axle+1+i);
                truck_tyres.add(truck_tyres.size(), spare);
                addView(view);
            }
        }
        // Re-appended last so the next addition can detach it again.
        addView(buttons);
        // Stores the changed tyre list back on the appointment.
        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Follows the same flow as addTwoTyreAxle but puts four tyres on the new axle in the order 12,
     * 14, 15, 13. getQuestionName labels these exterior left, interior left, interior right and
     * exterior right, so the panels read left to right across the axle.
     */
    public void addFourTyreAxle(QuestionGroup group, QuestionGroup.Question question, QuestionGroup.Question.QuestionElement defaultElement, String label_model, String label_profile, String label_remark, int new_index, QuestionGroup questionGroup, boolean readOnly) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        View buttons = getChildAt(getChildCount()-1);
        removeView(buttons);
        ArrayList<CarCheckGroupView> views = new ArrayList<>();
        ArrayList<TruckTyreProfile> spares = new ArrayList<>();
        // Trailing spares are lifted off here and restored after the four new tyres, as in
        // addTwoTyreAxle.
        if (truck_tyres.size() > 0){
            int i1 = truck_tyres.size() - 1;
            while (i1 > -1 && truck_tyres.get(i1).getPosition() == 16) {
                spares.add(truck_tyres.get(i1));
                truck_tyres.remove(i1);
                CarCheckGroupView view = axlesTyres.get(i1);
                views.add(view);
                axlesTyres.remove(view);
                removeView(view);
                i1--;
            }
        }

        int axle;
        if (truck_tyres.size() == 0)
            axle = 1;
        else
            axle = truck_tyres.get(truck_tyres.size()-1).getAxle() + 1;
        // The four tyres take consecutive indices starting at the current size. On a list of two
        // axle-1 tyres, they take indices 2 to 5 on axle 2.
        QuestionGroup.Question question1 = group.addQuestion(question.getId(), getQuestionName(axle, 12), truck_tyres.size());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + truck_tyres.size() + 1, questionGroup, question1, readOnly));
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(12);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 12));
        QuestionGroup.Question question2 = group.addQuestion(question.getId(), getQuestionName(axle, 14), truck_tyres.size());
        question2.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question2.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question2.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + (truck_tyres.size() +1), questionGroup, question2, readOnly));
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(14);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 14));
        QuestionGroup.Question question3 = group.addQuestion(question.getId(), getQuestionName(axle, 15), truck_tyres.size());
        question3.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question3.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question3.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + truck_tyres.size() + 1, questionGroup, question3, readOnly));
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(15);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 15));
        QuestionGroup.Question question4 = group.addQuestion(question.getId(), getQuestionName(axle, 13), truck_tyres.size());
        question4.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question4.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question4.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + (truck_tyres.size() +1), questionGroup, question4, readOnly));
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(13);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 13));
        // Restored spares are numbered from axle+1 upwards, one axle each.
        if (views.size() > 0 && spares.size() > 0){
            int i1 = spares.size() - 1;
            for (int i = 0; i < spares.size(); i++, i1--){
                CarCheckGroupView view = views.get(i1);
                TruckTyreProfile spare = spares.get(i1);
                view.items.get(0).truckTyreDropdown.setAxle(axle+1+i);
                view.question.setOrder(truck_tyres.size());
                axlesTyres.add(truck_tyres.size(), view);
                spare.setAxle(axle+1+i);
                truck_tyres.add(truck_tyres.size(), spare);
                addView(view);
            }
        }
        addView(buttons);
        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Appends one spare (position 16) at the end without moving other tyres. Its stored axle is
     * one past the last record's axle, spare or not, while its title uses the spare count. With
     * [axle 1 left, axle 1 right, spare on axle 2], the new spare is stored on axle 3 and titled
     * as spare 2.
     */
    public void addSpare(QuestionGroup group, QuestionGroup.Question question, QuestionGroup.Question.QuestionElement defaultElement, String label_model, String label_profile, String label_remark, int new_index, QuestionGroup questionGroup, boolean readOnly) {
        // The button row is detached so the new panel is appended above it, then re-added below.
        View buttons = getChildAt(getChildCount()-1);
        removeView(buttons);
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        int axle;
        if (truck_tyres.size() == 0)
            axle = 1;
        else
            axle = truck_tyres.get(truck_tyres.size()-1).getAxle() + 1;

        // num starts at 1 and counts the existing spares, which gives the number of the spare
        // being added.
        int num = 1;
        for (TruckTyreProfile tyre : truck_tyres){
            if (tyre.getPosition() == 16)
                num++;
        }
        QuestionGroup.Question question1 = group.addQuestion(question.getId(), getQuestionName(num, 16), truck_tyres.size());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 0, "truck_tyre_dropdown", label_model, defaultElement.getDefault_answer());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 1, "truck_tyre_spinners", label_profile, defaultElement.getDefault_answer());
        question1.addQuestionElement("question"+(truck_tyres.size()+1), 2, "tyre_remark", label_remark, defaultElement.getDefault_answer());
        axlesTyres.add(truck_tyres.size(), addTyre(savedState, new_index + truck_tyres.size() + 1, questionGroup, question1, readOnly));
        axlesTyres.get(truck_tyres.size()).items.get(1).truckTyreSpinners.setProfile(0f);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setPosition(16);
        axlesTyres.get(truck_tyres.size()).items.get(0).truckTyreDropdown.setAxle(axle);
        axlesTyres.get(truck_tyres.size()).mButton4.setVisibility(GONE);
        truck_tyres.add(truck_tyres.size(), new TruckTyreProfile(axle, 16));
        addView(buttons);
        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Removes all non-spare tyres of the last axle and moves each trailing spare down one axle
     * number. Nothing happens with fewer than three records, or when the last axle tyre is on axle
     * 1, so this method keeps axle 1.
     */
    public void removeLastAxle(View button, QuestionGroup group) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        int size = truck_tyres.size();
        if (size < 3)
            return;
        // last tyre that is not a spare
        int position = 1;
        TruckTyreProfile lastAxle;
        do {
            lastAxle = truck_tyres.get(size - position);
            position++;
        } while (lastAxle.getPosition() == 16);
        if (lastAxle.getAxle() < 2)
            return;
        // Walks back from the end. Spares get their axle lowered in both the record and the
        // dropdown. Tyres of the removed axle are taken out of the layout, out of the saved state
        // (key from the question's title, order, id and group name), out of the question group and
        // out of both lists. The walk stops at the first tyre that is neither a spare nor on the
        // removed axle.
        int i = size - 1;
        TruckTyreProfile lastTyre;
        do {
            lastTyre = truck_tyres.get(i);
            if (lastTyre.getPosition() == 16){
                lastTyre.setAxle(lastTyre.getAxle() - 1);
                axlesTyres.get(i).items.get(0).truckTyreDropdown.setAxle(lastTyre.getAxle());
            }
            else {
                removeView(axlesTyres.get(i));
                savedState.remove(axlesTyres.get(i).question.getTitle() + axlesTyres.get(i).question.getOrder() + axlesTyres.get(i).question.getId() + group.getName());
                group.removeQuestion(axlesTyres.get(i).question);
                axlesTyres.remove(i);
                truck_tyres.remove(i);
            }
        } while (--i > -1 && (truck_tyres.get(i).getPosition() == 16 || truck_tyres.get(i).getAxle() == lastAxle.getAxle()));
        // Spares that slid down get an order equal to their new index. [a1 L, a1 R, a2 L, a2 R,
        // spare on axle 3] ends the walk at i = 1 and becomes [a1 L, a1 R, spare on axle 2], with
        // the spare's order changed from 4 to 2.
        for (int j = i + 1; j < axlesTyres.size(); j++)
            axlesTyres.get(j).question.setOrder(j);
        // The button hides when the walk stopped at index 1 or lower.
        if (i < 2)
            button.setVisibility(GONE);
        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Removes the last record only if it is a spare and the list holds at least three records. It
     * cleans up the layout, saved state, question group and both lists in the same way as
     * removeLastAxle.
     */
    public void removeLastSpare(View button, QuestionGroup group) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        int i = truck_tyres.size() - 1;
        if (i < 2 || truck_tyres.get(i).getPosition() != 16)
            return;
        removeView(axlesTyres.get(i));
        savedState.remove(axlesTyres.get(i).question.getTitle() + axlesTyres.get(i).question.getOrder() + axlesTyres.get(i).question.getId() + group.getName());
        group.removeQuestion(axlesTyres.get(i).question);
        axlesTyres.remove(i);
        truck_tyres.remove(i);
        // Hides the button once the new last record is not a spare. With [a1 L, a1 R, spare 1], i
        // is 2, the spare is removed and index 1 is checked.
        if (truck_tyres.get(i-1).getPosition() != 16)
            button.setVisibility(GONE);
        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Builds a title from the axle text plus a side label for positions 10 to 15. Position 16 uses
     * the spare text with the number passed as axle, and any other position gives an empty title.
     */
    public String getQuestionName(int axle, int position) {
        String axleStr = context.getString(R.string.axle) + " " + axle + " ";
        switch (position){
            case 10:
                return axleStr + context.getString(R.string.left);
            case 11:
                return axleStr + context.getString(R.string.right);
            case 12:
                return axleStr + context.getString(R.string.exterior_left);
            case 13:
                return axleStr + context.getString(R.string.exterior_right);
            case 14:
                return axleStr + context.getString(R.string.interior_left);
            case 15:
                return axleStr + context.getString(R.string.interior_right);
            case 16:
                return context.getString(R.string.spare) + " " + axle;
            default:
                return "";
        }
    }

    /**
     * Inflates a tyre panel, binds it to the question and state, appends it to this layout and
     * wires its listeners. The listeners find their record through question.order, so the order
     * must equal the panel's index in axlesTyres and the record's index in the car's tyre list.
     * The listeners that change records re-read the appointment and store it again, and they catch
     * and drop any exception.
     */
    public CarCheckGroupView addTyre(HashMap<String, Serializable> mState, int index, final QuestionGroup group, final QuestionGroup.Question question, boolean readOnly) {
        final CarCheckGroupView group_view = (CarCheckGroupView) LayoutInflater.from(context).inflate(R.layout.view_car_check_group, this, false);
        // View.generateViewId gives each inflated panel an id distinct from the other generated
        // ids.
        group_view.setId(View.generateViewId());
        group_view.setQuestion(question, group, readOnly, mState, null);
        group_view.setIndex(index);
        // Appended at the end. Callers that have already added the button row detach it first so
        // the panel lands above it.
        addView(group_view);
        group_view.setOnStatusChangeListener(new CarCheckGroupView.OnQuestionChangeListener() {
            @Override
            public void onStatusChange(int status) {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
                    // Writes the panel's chosen status into its own record.
                    truck_tyres.get(question.order).setStatus(status);
                    ClaireApplication.setAppointment(context, appointment);
                }
                catch (Exception e){
                }
            }

            @Override
            public void onQuestionOpen() {
                // Opening any tyre panel clears the group-wide answered flag until answer() runs
                // again.
                originalGroup.getQuestions().get(0).answer(false);
            }

            @Override
            public boolean onQuestionCollapse(CarCheckGroupView view) {
                // Returns confirmTyre's result, which is false, with a hint shown, when the tyre
                // or profile is missing.
                return confirmTyre(view);
            }

            @Override
            public void onAnswer() {
                Appointment appointment = ClaireApplication.getAppointment(context);
                ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
                // Copies this tyre's model to each other record that has no tyre yet (tyre_id 0)
                // and updates their dropdowns too. Records that already have a tyre keep it, so
                // choosing a model on the first tyre of a new truck fills all the blank ones.
                for (int i=0; i< truck_tyres.size(); i++) {
                    try {
                        if (i != question.order && truck_tyres.get(i).getTyre_id() == 0){
                            Tyre tyre = truck_tyres.get(question.order).getTyre();
                            // Uses index i in axlesTyres for record i, which relies on the two
                            // lists being aligned.
                            axlesTyres.get(i).items.get(0).truckTyreDropdown.changeTyre(tyre);
                            truck_tyres.get(i).setTyre_id(tyre.getId());
                            truck_tyres.get(i).setTyre(tyre);
                        }
                    }
                    catch (Exception e){
                    }
                }
                ClaireApplication.setAppointment(context, appointment);
            }
        });
        group_view.setOnAnswerChangeListener(new CarCheckGroupView.OnQuestionAnswerListener() {
            @Override
            public void onQuestionOpen(int i) {
                // Forwards the event only when an outer listener is set.
                if (listener != null)
                    listener.onQuestionOpen(i);
            }

            @Override
            public void onQuestionCollapse(int i, boolean b) {
                if (listener != null)
                    listener.onQuestionCollapse(i, b);
            }
        });
        group_view.items.get(0).truckTyreDropdown.setOnTyreChangeListener(new TruckTyreDropdownView.OnTyreChangeListener() {
            @Override
            public void onTyreChange(Tyre tyre) {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
                    // Stores the chosen tyre and its id on this panel's record.
                    truck_tyres.get(question.order).setTyre_id(tyre.getId());
                    truck_tyres.get(question.order).setTyre(tyre);
                    ClaireApplication.setAppointment(context, appointment);
                }
                catch (Exception e){
                }
            }

            @Override
            public void copy() {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
                    // First looks for another tyre on the same axle that has a tyre set, scanning
                    // from the start. If none is found, it takes the nearest other tyre with a
                    // tyre set, scanning from the end of the list. With no source, the call does
                    // nothing.
                    Tyre tyre = null;
                    for (int i = 0; i < truck_tyres.size(); i++){
                        if (i != question.order && truck_tyres.get(i).getAxle() == truck_tyres.get(question.order).getAxle() && truck_tyres.get(i).getTyre_id() != 0){
                            tyre = truck_tyres.get(i).getTyre();
                            break;
                        }
                    }
                    if (tyre == null){
                        for (int i = truck_tyres.size()-1; i > -1; i--){
                            if (i != question.order && truck_tyres.get(i).getTyre_id() != 0){
                                tyre = truck_tyres.get(i).getTyre();
                                break;
                            }
                        }
                    }
                    if (tyre == null)
                        return;
                    // The chosen Tyre is copied field by field, id included, into a new object, so
                    // the record and the dropdown get their own instance.
                    final Tyre clone = new Tyre();
                    clone.setCarry_capacity(tyre.getCarry_capacity());
                    clone.setDescription(tyre.getDescription());
                    clone.setEan(tyre.getEan());
                    clone.setHeight(tyre.getHeight());
                    clone.setWidth(tyre.getWidth());
                    clone.setSpeed(tyre.getSpeed());
                    clone.setSize(tyre.getSize());
                    clone.setManufacturer(tyre.getManufacturer());
                    clone.setRun_flat_tyre(tyre.getRun_flat_tyre());
                    clone.setSeason(tyre.getSeason());
                    clone.setId(tyre.getId());
                    truck_tyres.get(question.order).setTyre_id(clone.getId());
                    truck_tyres.get(question.order).setTyre(clone);
                    group_view.items.get(0).truckTyreDropdown.changeTyre(clone);
                    ClaireApplication.setAppointment(context, appointment);
                }
                catch (Exception e){
                }
            }

            @Override
            public void onCustomTyreIncomplete() {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
                    // Clears the record's tyre when the custom entry is incomplete, so answer()
                    // then sees tyre_id 0 for this tyre.
                    truck_tyres.get(question.order).setTyre_id(0);
                    truck_tyres.get(question.order).setTyre(null);
                    ClaireApplication.setAppointment(context, appointment);
                }
                catch (Exception e){
                }
            }
        });
        group_view.items.get(1).truckTyreSpinners.setOnProfileChangeListener(new TruckTyreSpinnersView.OnProfileChangeListener() {
            @Override
            public void onProfileChange(float profile) {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
                    // Stores the profile and the status derived from it, then presses the panel's
                    // matching status button. For status 1, mButton1 is pressed only when
                    // selectedBtn is above 1; for status 2 and 3, the matching button is pressed
                    // every time.
                    truck_tyres.get(question.order).setProfile(profile);
                    int status = getStatus(profile);
                    truck_tyres.get(question.order).setStatus(status);
                    switch (status){
                        case 1:
                            if (group_view.selectedBtn > 1)
                                group_view.mButton1.callOnClick();
                            break;
                        case 2:
                            group_view.mButton2.callOnClick();
                            break;
                        case 3:
                            group_view.mButton3.callOnClick();
                            break;
                    }
                    ClaireApplication.setAppointment(context, appointment);
                }
                catch (Exception e){
                }
            }
        });
        return group_view;
    }

    /**
     * Maps a tread depth to a status using the location's two thresholds. With thresholds of 3 and
     * 5, a profile of 2.5 gives 3, a profile of 4 gives 2, and 5 or more gives 1. The comparisons
     * are strict, so a value equal to a threshold falls into the better band.
     */
    public int getStatus(float profile) {
        Location location = ClaireApplication.getLocation(context);
        if (profile < location.getTruck_tyre_n_threshold())
            return 3;
        else if (profile < location.getTruck_tyre_a_threshold())
            return 2;
        else
            return 1;
    }

    @Override
    public void answer() {
        for (CarCheckGroupView view : axlesTyres){
            if (!view.question.isAnswered()){
                originalGroup.getQuestions().get(0).answer(false);
                return;
            }
        }
        // Axles are counted by changes in axle number while walking the non-spare records.
        // Starting from 0 means axle 1 counts too, so a two-tyre axle 1 plus a two-tyre axle 2
        // gives 2.
        int axles = 0, axle = 0;
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        for (TruckTyreProfile tyre : truck_tyres){
            if (tyre.getAxle() != axle && tyre.getPosition() != 16) {
                axle = tyre.getAxle();
                axles++;
            }
            if (tyre.getStatus() < 0) {
                originalGroup.getQuestions().get(0).answer(false);
                return;
            }
            if (tyre.getStatus() < 4 && (tyre.getTyre_id() == 0 || tyre.getProfile() == 0f)){
                originalGroup.getQuestions().get(0).answer(false);
                return;
            }
        }
        if (axles < 2){
            originalGroup.getQuestions().get(0).answer(false);
            return;
        }

        originalGroup.getQuestions().get(0).answer(true);
    }

    /**
     * Checks the record at the panel's index. A panel not in the list, or any exception while
     * reading the record, such as a null Tyre, returns false.
     */
    public boolean confirmTyre(CarCheckGroupView view) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> truck_tyres = appointment.getCar().getTruck_tyres();
        if (!axlesTyres.contains(view))
            return false;
        try {
            TruckTyreProfile tyre = truck_tyres.get(axlesTyres.indexOf(view));
            return confirmTyreView(tyre.getStatus(), tyre.getTyre_id(), tyre.getProfile(), tyre.getTyre().getDescription());
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Records with status 4 or more pass without checks. Otherwise a tyre must be chosen, where id
     * 0, or id -1 with the description "?", counts as none, because && binds tighter than ||. The
     * profile must also be non-zero. Each failure shows its own short toast and returns false.
     */
    public boolean confirmTyreView(int status, int id, float profile, String description) {
        if (status < 4){
            if (id == 0 || id == -1 && description.equals("?")) {
                Toast.makeText(context, context.getString(R.string.please_select_a_tyre_ref), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (profile == 0f) {
                Toast.makeText(context, context.getString(R.string.please_enter_a_profile), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Must be called before setQuestion, which reads index once to build the panel index base.
     */
    public void setIndex(int index) {
        this.index = index;
    }


    @Override
    public void resetSignatureUploaded() {

    }

    @Override
    public File getUploadImageFile() throws IOException {
        // Returns the first pending image file, checking panels in list order, or null when no
        // panel has one.
        File uploadImageFile;
        for (CarCheckGroupView view : axlesTyres){
            if ((uploadImageFile = view.getUploadImageFile()) != null)
                return uploadImageFile;
        }
        return null;
    }

    @Override
    public File getUploadVideoFile() {
        File uploadVideoFile;
        for (CarCheckGroupView view : axlesTyres){
            if ((uploadVideoFile = view.getUploadVideoFile()) != null)
                return uploadVideoFile;
        }
        return null;
    }

    @Override
    public boolean addImageUploaded(String result) {
        // Offers the upload result to the panels in order and stops at the first one that accepts
        // it.
        for (CarCheckGroupView view : axlesTyres){
            if (view.addImageUploaded(result))
                return true;
        }
        return false;
    }

    @Override
    public boolean addVideoUploaded(String result) {
        for (CarCheckGroupView view : axlesTyres){
            if (view.addVideoUploaded(result))
                return true;
        }
        return false;
    }

    @Override
    public List<Map<String, Object>> getResults() {
        // One result map per tyre panel, in list order.
        List<Map<String, Object>> results = new ArrayList<>();
        for (CarCheckGroupView view : axlesTyres){
            results.add(getResult(view));
        }
        return results;
    }

    /**
     * Deep-merges four-level maps. Missing task, annotation and category maps are created, and the
     * innermost entries are copied with putAll, so a later panel's entry overwrites an earlier one
     * with the same key.
     */
    private void merge(Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures,
                       Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> newPictures) {
        for (int taskID : newPictures.keySet()){
            if (!pictures.containsKey(taskID))
                pictures.put(taskID, new HashMap<>());
            for (int annotationID : newPictures.get(taskID).keySet()){
                if (!pictures.get(taskID).containsKey(annotationID))
                    pictures.get(taskID).put(annotationID, new HashMap<>());
                for (int categoryID : newPictures.get(taskID).get(annotationID).keySet()){
                    if (!pictures.get(taskID).get(annotationID).containsKey(categoryID))
                        pictures.get(taskID).get(annotationID).put(categoryID, new HashMap<>());
                    pictures.get(taskID).get(annotationID).get(categoryID).putAll(newPictures.get(taskID).get(annotationID).get(categoryID));
                }
            }
        }
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures(int taskID, int annotationID) {
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures = new HashMap<>();
        for (CarCheckGroupView view : axlesTyres){
            // Each panel is asked with its dropdown's axle and position as the two keys.
            merge(pictures, view.getPictures(view.items.get(0).truckTyreDropdown.getAxle(), view.items.get(0).truckTyreDropdown.getPosition()));
        }
        return pictures;
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos(int taskID, int annotationID) {
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures = new HashMap<>();
        for (CarCheckGroupView view : axlesTyres){
            // Videos are gathered and merged the same way as pictures, keyed by each panel's axle
            // and position.
            merge(pictures, view.getVideos(view.items.get(0).truckTyreDropdown.getAxle(), view.items.get(0).truckTyreDropdown.getPosition()));
        }
        return pictures;
    }

    /**
     * Extends the panel's own result with tyre data. The tyre id comes from the dropdown, or from
     * the record with the same axle and position when the dropdown's id is 0. For an id of -1, the
     * full Tyre is added too, taken from the dropdown, or from the matching record when the
     * dropdown's Tyre has id 0. A dropdown with id 0 whose record holds -1 gives tyre_id -1 plus
     * the record's Tyre.
     */
    private Map<String, Object> getResult(CarCheckGroupView elementGroup) {
        Map<String, Object> result = elementGroup.getResult();
        Appointment appointment = ClaireApplication.getAppointment(getContext());
        int tyreID = elementGroup.items.get(0).truckTyreDropdown.tyre.getId();
        int axle = elementGroup.items.get(0).truckTyreDropdown.getAxle();
        int position = elementGroup.items.get(0).truckTyreDropdown.getPosition();
        if(tyreID == 0 && appointment != null) {
            List<TruckTyreProfile> truckTyres = appointment.getCar().getTruck_tyres();
            for (TruckTyreProfile truckTyre : truckTyres) {
                if (truckTyre.getAxle() == axle && truckTyre.getPosition() == position) {
                    tyreID = truckTyre.getTyre_id();
                    break;
                }
            }
        }
        if(tyreID == -1) {
            Tyre tyre = elementGroup.items.get(0).truckTyreDropdown.tyre;
            if(tyre.getId() == 0){
                List<TruckTyreProfile> truckTyres = appointment.getCar().getTruck_tyres();
                for (TruckTyreProfile truckTyre : truckTyres) {
                    if (truckTyre.getAxle() == axle && truckTyre.getPosition() == position) {
                        tyre = truckTyre.getTyre();
                        break;
                    }
                }
            }
            result.put("tyre", tyre);
        }
        result.put("tyre_id", tyreID);
        // The profile is read from the spinner widget, not from the record.
        result.put("tyre_profile", elementGroup.items.get(1).truckTyreSpinners.spinner.getValue());
        result.put("tyre_position", position);
        result.put("truck_axle", axle);
        // A single fixed answer entry marks the result with the truck_tyre template, with raw and
        // encoded left empty.
        Map<String, Object> question_answers = new HashMap<>();
        question_answers.put("raw", "");
        question_answers.put("encoded", "");
        question_answers.put("template", "truck_tyre");
        question_answers.put("order", 0);
        List<Map<String, Object>> answers = new ArrayList<>();
        answers.add(question_answers);
        result.put("answers", answers);
        return result;
    }

    @Override
    public void cancelVideoUpload() {
        for (CarCheckGroupView view : axlesTyres){
            view.cancelVideoUpload();
        }
    }

    @Override
    public boolean startNextVideoUpload() {
        // Starts the next video upload in the first panel that has one and reports whether any
        // upload started.
        for (CarCheckGroupView view : axlesTyres){
            if (view.startNextVideoUpload())
                return true;
        }
        return false;
    }

    @Override
    public int getImagesCount() {
        // Image and video counts, and counts still to upload, are summed over all tyre panels.
        int result = 0;
        for (CarCheckGroupView view : axlesTyres){
            result += view.getImagesCount();
        }
        return result;
    }

    @Override
    public int getVideosCount() {
        int result = 0;
        for (CarCheckGroupView view : axlesTyres){
            result += view.getVideosCount();
        }
        return result;
    }

    @Override
    public int getImageToUploadCount() {
        int result = 0;
        for (CarCheckGroupView view : axlesTyres){
            result += view.getImageToUploadCount();
        }
        return result;
    }

    @Override
    public int getVideoToUploadCount() {
        int result = 0;
        for (CarCheckGroupView view : axlesTyres){
            result += view.getVideoToUploadCount();
        }
        return result;
    }

    @Override
    public void deletePictures() {
        for (CarCheckGroupView view : axlesTyres){
            view.deletePictures();
        }
    }

    @Override
    public void saveState(HashMap<String, Serializable> mState) {
        for (CarCheckGroupView view : axlesTyres){
            view.saveState(mState);
        }
        saveGroupState(mState);
    }

    public void saveGroupState(HashMap<String, Serializable> mState){
        // Writes under name + order + id, the key setQuestion reads. The tyre list is stored only
        // when the car exists and has at least one record; otherwise setQuestion falls back to the
        // car's current list.
        HashMap<String, Serializable> state = new HashMap<>();
        state.put("ANSWERED", originalGroup.getQuestions().get(0).isAnswered());
        Car car = ClaireApplication.getAppointment(context).getCar();
        if (car != null){
            ArrayList<TruckTyreProfile> truck_tyres = car.getTruck_tyres();
            if (truck_tyres != null && truck_tyres.size() > 0)
                state.put("TRUCK_TYRES", truck_tyres);
        }
        mState.put(originalGroup.getName() + originalGroup.getOrder() + originalGroup.getId(), state);
    }

    @Override
    public void cancelImageTaskList() {
        for (CarCheckGroupView view : axlesTyres){
            view.cancelImageTaskList();
        }
    }

    @Override
    public Map<String, Object> getClaireResult() {
        // Returns null; per-tyre results come from getResults.
        return null;
    }

    @Override
    public Map<String, Object> getResult() {
        return null;
    }

    @Override
    public boolean isMultiRequest() {
        return false;
    }

    @Override
    public boolean isTyreGroup() {
        return true;
    }
}
