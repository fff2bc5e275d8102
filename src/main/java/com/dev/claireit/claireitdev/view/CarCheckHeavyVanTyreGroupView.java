/*
 * Presents a truck or heavy-van tyre check as one composite question: one CarCheckGroupView child
 * per tyre, followed by a button bar that adds or removes two-tyre axles, four-tyre axles and
 * spares. The shared model is the TruckTyreProfile list on the current appointment's car, and
 * axlesTyres is kept index-aligned with it, with each tyre view's question order equal to its
 * index in both lists. Every edit reads the appointment from ClaireApplication, changes that list,
 * writes the appointment back, then calls answer() to recompute the answered flag on the original
 * group's first question. setQuestion must run first, because it sets originalGroup and savedState
 * and adds the button bar that the add methods expect as the last child. The upload and result
 * methods pass each call on to the child tyre views and combine what they return.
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

public class CarCheckHeavyVanTyreGroupView extends LinearLayout implements UploadProgressInterface {

    public Context context;
    /**
     * Instance-state map given to setQuestion; the add methods pass it to each new tyre view, and
     * removals delete the removed tyre's entry from it.
     */
    public HashMap<String, Serializable> savedState;
    /**
     * One view per entry in the car's truck tyre list, in the same order, so index i names the
     * same tyre in both lists; the add methods keep spares (position 16) at the end of both.
     */
    public ArrayList<CarCheckGroupView> axlesTyres = new ArrayList<>();
    /**
     * Set through setIndex before setQuestion; child view indexes are built from it as
     * (index+1)*1000 plus the tyre's 1-based slot.
     */
    public int index;
    /**
     * Group passed to setQuestion; the answered flag of its first question is the aggregate state
     * of all tyres.
     */
    public QuestionGroup originalGroup;
    /**
     * Optional; open and collapse events from each tyre view are passed on to it only when it is
     * non-null.
     */
    public CarCheckGroupView.OnQuestionAnswerListener listener=null;

    /**
     * All three constructors keep the context and use vertical orientation, so the tyre views and
     * the button bar stack top to bottom in the order they are added.
     */
    public CarCheckHeavyVanTyreGroupView(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public CarCheckHeavyVanTyreGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public CarCheckHeavyVanTyreGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public void setOnAnswerChangeListener(CarCheckGroupView.OnQuestionAnswerListener listener){
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Builds one tyre view per stored truck tyre, adds the button bar below them and wires its
     * buttons. The group's first question and its first element act as the template for every
     * generated tyre question. Saved state takes priority over the car's current list when it
     * holds truck tyres.
     */
    public void setQuestion(final QuestionGroup group, boolean IsProjectClaire, final HashMap<String, Serializable> savedInstanceState) {
        originalGroup = group;
        final QuestionGroup.Question question = group.getQuestions().get(0);
        final QuestionGroup.Question.QuestionElement element = question.getQuestion_elements().get(0);
        String tyreLastOptionsString = "";
        // Splices the element's default configuration into the remark configuration without its
        // outer characters: a default of "{'x': [1]}" becomes ", 'x': [1]", giving
        // "{'label':'<remarks>', 'disabled_statuses': [0], 'x': [1]}". Strings of length 2 or less
        // add nothing.
        if (element.getDefault_configuration().length() > 2) {
            tyreLastOptionsString = ", " + element.getDefault_configuration().substring(1, element.getDefault_configuration().length() - 1);
        }
        // These single-quoted label configurations feed the four elements of every tyre question:
        // season, tyre dropdown, profile spinners with unit mm, and remarks.
        final String default_remark_configuration = "{'label':'" + context.getString(R.string.remarks) + "', 'disabled_statuses': [0]" + tyreLastOptionsString + "}";
        final String season_label = "{'label': '" + context.getString(R.string.season) + "'}";
        final String model_label = "{'label': '" + context.getString(R.string.model) + "'}";
        final String profile_label = "{'label':'" + context.getString(R.string.profile) + "', 'unit':'mm'}";

        // Receives every generated tyre question; the button listeners capture it, so axles added
        // later join the same group.
        final QuestionGroup newGroup = new QuestionGroup();

        // Base for child indexes: with index 2 the base is 3000, and the tyres get 3001, 3002 and
        // so on.
        final int new_index = (index+1)*1000;
        Appointment appointment = ClaireApplication.getAppointment(context);
        Car car = appointment.getCar();
        this.savedState = savedInstanceState;
        // Reads the entry that saveGroupState writes under the key name+order+id. If it exists,
        // the group's answered flag is restored. If it also holds TRUCK_TYRES, that list replaces
        // the car's list and the appointment is stored again; otherwise the car's own list is
        // used.
        HashMap<String, Serializable> map = (HashMap<String, Serializable>) this.savedState.get(group.getName()+group.getOrder()+group.getId());
        ArrayList<TruckTyreProfile> axles=null;
        if(map!=null) {
            ((QuestionGroup.Question)group.getQuestions().get(0)).setAnswered((Boolean)map.get("ANSWERED"));
            if(map.get("TRUCK_TYRES")!=null) {
                axles = (ArrayList<TruckTyreProfile>) map.get("TRUCK_TYRES");
                if (axles == null)
                    axles = new ArrayList<>();
                car.setTruck_tyres(axles);
                ClaireApplication.setAppointment(context, appointment);
            } else
                axles = car.getTruck_tyres();
        } else
            axles=car.getTruck_tyres();

        // Inflated without attaching; it is added only after every tyre view, so it is the last
        // child, which the add methods rely on when they take it off and put it back.
        LinearLayout axle_layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_car_check_axle_buttons, this, false);
        // Running spare number used only in spare titles; the first spare met is 1, the next 2,
        // and so on, whatever their stored axle values.
        int axle=1;
        // For each stored tyre, a view is created when axlesTyres has none at that index. get
        // throws IndexOutOfBoundsException when the list is shorter, which is the normal case on a
        // first call. The finally block then pushes the stored season, tyre, position, axle and
        // profile into the view, whether it was just made or already existed.
        for (int i = 0; i < axles.size(); i++) {
            try {
                try {
                    if (axlesTyres.get(i) == null)
                        throw new IndexOutOfBoundsException();
                } catch (IndexOutOfBoundsException e) {
                    // No view yet for this tyre; spares (position 16) are numbered in order of appearance
                    int last_axle=axles.get(i).getAxle();
                    if(axles.get(i).getPosition()==16) {
                        last_axle=axle;
                        axle++;
                    }
                    // The question order is i, so question.order equals the tyre's index in the
                    // truck list, which every listener in addTyre uses.
                    QuestionGroup.Question question1 = newGroup.addQuestion(question.getId(), getQuestionName(last_axle, axles.get(i).getPosition()), i);
                    // Elements 0 to 3 are season, tyre dropdown, profile spinners and remark; the
                    // code reaches them as items.get(0), get(1) and get(2), so this order must not
                    // change.
                    question1.addQuestionElement("question" + (i + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
                    question1.addQuestionElement("question" + (i + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
                    question1.addQuestionElement("question" + (i + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
                    question1.addQuestionElement("question" + (i + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
                    // addTyre has already appended the view as a child; inserting it at index i
                    // keeps axlesTyres aligned with the truck list.
                    axlesTyres.add(i, addTyre(savedInstanceState, new_index+i+1, group, question1, IsProjectClaire));
                    // mButton4 is hidden on every tyre view this class creates, here and in each
                    // add method.
                    axlesTyres.get(i).mButton4.setVisibility(GONE);
                    // A restored spare shows the remove-spare button, and any other restored tyre
                    // shows the remove-axle button.
                    if(axles.get(i).getPosition()==16)
                        axle_layout.findViewById(R.id.remove_spare).setVisibility(VISIBLE);
                    else
                        axle_layout.findViewById(R.id.remove_axle).setVisibility(VISIBLE);
                }
            } finally {
                axlesTyres.get(i).items.get(0).season.setSeason(axles.get(i).getTyre().getSeason());
                axlesTyres.get(i).items.get(1).heavyVanTyreDropdown.setTyre(axles.get(i).getTyre());
                axlesTyres.get(i).items.get(1).heavyVanTyreDropdown.setPosition(axles.get(i).getPosition());
                axlesTyres.get(i).items.get(1).heavyVanTyreDropdown.setAxle(axles.get(i).getAxle());
                axlesTyres.get(i).items.get(2).tyreSpinners.setProfile(axles.get(i).getProfile());
            }
        }
        // Each add button also shows the matching remove button, since there is now at least one
        // thing to remove.
        axle_layout.findViewById(R.id.add_two_tyre_axle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addTwoTyreAxle(newGroup, question, element, season_label, model_label, profile_label, default_remark_configuration, new_index, group, IsProjectClaire);
                axle_layout.findViewById(R.id.remove_axle).setVisibility(VISIBLE);
            }
        });
        axle_layout.findViewById(R.id.add_four_tyre_axle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addFourTyreAxle(newGroup, question, element, season_label, model_label, profile_label, default_remark_configuration, new_index, group, IsProjectClaire);
                axle_layout.findViewById(R.id.remove_axle).setVisibility(VISIBLE);
            }
        });
        axle_layout.findViewById(R.id.add_truck_spare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSpare(newGroup, question, element, season_label, model_label, profile_label, default_remark_configuration, new_index, group, IsProjectClaire);
                axle_layout.findViewById(R.id.remove_spare).setVisibility(VISIBLE);
            }
        });
        // The clicked remove button is passed along so the removal can hide it once nothing more
        // can be removed.
        axle_layout.findViewById(R.id.remove_axle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastAxle(v, group);
            }
        });
        axle_layout.findViewById(R.id.remove_spare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastSpare(v, group);
            }
        });
        addView(axle_layout);
        // Empty only when no truck tyres were stored, so a fresh check starts with one two-tyre
        // axle numbered 1.
        if (axlesTyres.isEmpty())
            addTwoTyreAxle(newGroup, question, element, season_label, model_label, profile_label, default_remark_configuration, new_index, group, IsProjectClaire);

        // Sets the initial aggregate answered flag from the restored data.
        answer();
    }

    /**
     * Appends a left (10) and right (11) tyre on the next axle number while keeping spares at the
     * end. For example, [1/10, 1/11, 2/10, 2/11, spare on 3] becomes [1/10, 1/11, 2/10, 2/11,
     * 3/10, 3/11, spare on 4]. The appointment is written back and the answered state recomputed.
     */
    public void addTwoTyreAxle(final QuestionGroup newGroup, final QuestionGroup.Question question, final QuestionGroup.Question.QuestionElement element, final String season_label, final String model_label, final String profile_label, final String default_remark_configuration, final int new_index, final QuestionGroup group, final boolean IsProjectClaire) {

        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();

        // The button bar is the last child; it comes off so the new tyre views and the re-added
        // spares are appended before it, and it goes back at the end.
        View axle_layout = getChildAt(getChildCount() - 1);
        removeView(axle_layout);

        ArrayList<CarCheckGroupView> spares = new ArrayList<>();
        ArrayList<TruckTyreProfile> truck_spares = new ArrayList<>();
        if(axles.size()>0) {
            // Walks backward from the end and stops at the first non-spare entry, moving each
            // trailing spare and its view aside. Removing from the tail keeps the earlier indices
            // of both lists aligned. The collected spares are in reverse order, last one first.
            for (int i=axles.size()-1;i>-1;i--) {
                if(axles.get(i).getPosition()==16) {
                    truck_spares.add(axles.get(i));
                    axles.remove(i);
                    CarCheckGroupView spare = axlesTyres.get(i);
                    spares.add(spare);
                    axlesTyres.remove(spare);
                    removeView(spare);
                } else
                    break;
            }
        }

        // The new axle is numbered 1 on an empty list; otherwise it is one more than the last
        // remaining entry's axle, which is never a spare at this point.
        int axle;
        if(axles.size()==0)
            axle = 1;
        else
            axle = axles.get(axles.size()-1).getAxle()+1;
        // axles.size() is the index the new entry will take, so the question order, the axlesTyres
        // slot and the view index all point at that slot until the profile is appended below.
        QuestionGroup.Question question1 = newGroup.addQuestion(question.getId(), getQuestionName(axle, 10), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + axles.size() + 1, group, question1, IsProjectClaire));
        // A new tyre starts with an empty Tyre and a profile of 0; answer() and confirmTyreView
        // treat a zero profile as missing.
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(10);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        // Appending the profile last is what moves axles.size() on to the next slot for the
        // right-hand tyre.
        axles.add(axles.size(), new TruckTyreProfile(axle, 10));

        question1 = newGroup.addQuestion(question.getId(), getQuestionName(axle, 11), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + (axles.size() + 1), group, question1, IsProjectClaire));
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(11);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        axles.add(axles.size(), new TruckTyreProfile(axle, 11));

        // Puts the spares back in their original order: i runs from the end of the reversed list
        // while j counts up. With spares S1, S2 collected as [S2, S1], S1 returns first on axle+1,
        // then S2 on axle+2. Each spare's question order is reset to its new index.
        if(spares.size()>0 && truck_spares.size()>0) {
            for (int i = truck_spares.size() - 1, j=0; j < truck_spares.size(); j++, i--) {
                CarCheckGroupView spare = spares.get(i);
                TruckTyreProfile truck_spare = truck_spares.get(i);
                spare.items.get(1).heavyVanTyreDropdown.setAxle(axle+1+j);
                spare.question.setOrder(axles.size());
                axlesTyres.add(axles.size(), spare);
                truck_spare.setAxle(axle+1+j);
                axles.add(axles.size(), truck_spare);
                addView(spare);
            }
        }

        addView(axle_layout);

        // Stores the changed list in the appointment so that later reads see the new axle.
        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Same flow as addTwoTyreAxle, but the new axle gets four tyres appended in the order 12
     * (exterior left), 14 (interior left), 15 (interior right), 13 (exterior right). This gives
     * left-to-right indexes: on an empty list they take indices 0 to 3 and child indexes base+1 to
     * base+4.
     */
    public void addFourTyreAxle(final QuestionGroup newGroup, final QuestionGroup.Question question, final QuestionGroup.Question.QuestionElement element, final String season_label, final String model_label, final String profile_label, final String default_remark_configuration, final int new_index, final QuestionGroup group, final boolean IsProjectClaire) {

        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();

        // The button bar is detached here and re-added after the new tyres and moved spares, so it
        // stays the last child.
        View axle_layout = getChildAt(getChildCount() - 1);
        removeView(axle_layout);

        ArrayList<CarCheckGroupView> spares = new ArrayList<>();
        ArrayList<TruckTyreProfile> truck_spares = new ArrayList<>();
        if(axles.size()>0) {
            // Trailing spares are lifted off from the tail, which keeps earlier indices aligned
            // between the truck list and axlesTyres.
            for (int i=axles.size()-1;i>-1;i--) {
                if(axles.get(i).getPosition()==16) {
                    truck_spares.add(axles.get(i));
                    axles.remove(i);
                    CarCheckGroupView spare = axlesTyres.get(i);
                    spares.add(spare);
                    axlesTyres.remove(spare);
                    removeView(spare);
                } else
                    break;
            }
        }

        // Numbered 1 when the list is empty, otherwise one past the last non-spare entry's axle.
        int axle;
        if(axles.size()==0)
            axle = 1;
        else
            axle = axles.get(axles.size()-1).getAxle()+1;
        QuestionGroup.Question question1 = newGroup.addQuestion(question.getId(), getQuestionName(axle, 12), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + axles.size() + 1, group, question1, IsProjectClaire));
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(12);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        axles.add(axles.size(), new TruckTyreProfile(axle, 12));

        question1 = newGroup.addQuestion(question.getId(), getQuestionName(axle, 14), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + (axles.size() + 1), group, question1, IsProjectClaire));
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(14);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        axles.add(axles.size(), new TruckTyreProfile(axle, 14));

        question1 = newGroup.addQuestion(question.getId(), getQuestionName(axle, 15), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + axles.size() + 1, group, question1, IsProjectClaire));
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(15);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        axles.add(axles.size(), new TruckTyreProfile(axle, 15));

        question1 = newGroup.addQuestion(question.getId(), getQuestionName(axle, 13), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + (axles.size() + 1), group, question1, IsProjectClaire));
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(13);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        axles.add(axles.size(), new TruckTyreProfile(axle, 13));

        // Restores the spares in their original order with consecutive axle numbers after the new
        // axle, and renumbers their question orders to their new indices.
        if(spares.size()>0 && truck_spares.size()>0) {
            for (int i = truck_spares.size() - 1, j=0; j < truck_spares.size(); j++, i--) {
                CarCheckGroupView spare = spares.get(i);
                TruckTyreProfile truck_spare = truck_spares.get(i);
                spare.items.get(1).heavyVanTyreDropdown.setAxle(axle+1+j);
                spare.question.setOrder(axles.size());
                axlesTyres.add(axles.size(), spare);
                truck_spare.setAxle(axle+1+j);
                axles.add(axles.size(), truck_spare);
                addView(spare);
            }
        }

        addView(axle_layout);

        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Appends one spare (position 16) at the end without moving other tyres. Its axle number is
     * one past the last entry's axle, so with axles 1 and 2 the first spare gets axle 3 and a
     * second spare axle 4.
     */
    public void addSpare(final QuestionGroup newGroup, final QuestionGroup.Question question, final QuestionGroup.Question.QuestionElement element, final String season_label, final String model_label, final String profile_label, final String default_remark_configuration, final int new_index, final QuestionGroup group, final boolean IsProjectClaire) {

        View axle_layout = getChildAt(getChildCount() - 1);
        removeView(axle_layout);

        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();

        int axle;
        if(axles.size()==0)
            axle = 1;
        else
            axle = axles.get(axles.size()-1).getAxle()+1;

        // The title number counts the existing spares plus one: with one spare already present the
        // new one is titled as spare 2, while its stored axle follows the rule above.
        int spare=1;
        for(TruckTyreProfile tyre_axle : axles)
            if(tyre_axle.getPosition()==16)
                spare++;
        QuestionGroup.Question question1 = newGroup.addQuestion(question.getId(), getQuestionName(spare, 16), axles.size());
        question1.addQuestionElement("question" + (axles.size() + 1), 0, "tyre_van_season", season_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 1, "tyre_van_dropdown", model_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 2, "tyre_spinners", profile_label, element.getDefault_answer());
        question1.addQuestionElement("question" + (axles.size() + 1), 3, "tyre_remark", default_remark_configuration, element.getDefault_answer());
        axlesTyres.add(axles.size(), addTyre(savedState, new_index + (axles.size() + 1), group, question1, IsProjectClaire));
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setTyre(new Tyre());
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setPosition(16);
        axlesTyres.get(axles.size()).items.get(1).heavyVanTyreDropdown.setAxle(axle);
        axlesTyres.get(axles.size()).items.get(2).tyreSpinners.setProfile((float) 0.0000000);
        axlesTyres.get(axles.size()).mButton4.setVisibility(GONE);
        axles.add(axles.size(), new TruckTyreProfile(axle, 16));

        addView(axle_layout);

        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Removes the tyres of the last non-spare axle and moves each spare above it down one axle
     * number. Example: [1/10, 1/11, 2/10, 2/11, spare on 3] has size 5. The last non-spare is
     * 2/11. At i=4 the spare becomes axle 2. At i=3 and i=2 the axle-2 tyres are removed. At i=1
     * the entry is 1/11, so the loop stops, leaving [1/10, 1/11, spare on 2].
     */
    public void removeLastAxle(View view, QuestionGroup group) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
        int size = axles.size();
        // Fewer than three entries means at most one two-tyre axle, which cannot be removed.
        if(size<3)
            return;
        int i=1;
        TruckTyreProfile firstAxle=axles.get(size-i++);
        // Skips trailing spares to find the last non-spare entry; an axle number below 2 means
        // only the first axle exists, and it is kept.
        while(firstAxle.getPosition()==16) {
            firstAxle=axles.get(size-i++);
        }
        if(firstAxle.getAxle()<2)
            return;
        // Remove the tyres of the last axle; trailing spares move down one axle
        i=size-1;
        do {
            TruckTyreProfile axle = axles.get(i);
            if(axle.getPosition()==16) {
                axle.setAxle(axle.getAxle()-1);
                axlesTyres.get(i).items.get(1).heavyVanTyreDropdown.setAxle(axle.getAxle());
            } else {
                removeView(axlesTyres.get(i));
                // The saved entry is keyed by the view's question title, order and id plus the
                // group name; it must be read before the view leaves axlesTyres at the next lines.
                savedState.remove(axlesTyres.get(i).question.getTitle() + axlesTyres.get(i).question.getOrder() + axlesTyres.get(i).question.getId() + group.getName());
                group.removeQuestion(axlesTyres.get(i).question);
                axlesTyres.remove(i);
                axles.remove(i);
            }
        } while(--i>-1 && (axles.get(i).getPosition()==16 || axles.get(i).getAxle()==firstAxle.getAxle()));
        // Renumbers every question order to its index, because the listeners in addTyre use
        // question.order to find their truck entry.
        for (int k = 0; k < axlesTyres.size(); k++)
            axlesTyres.get(k).question.setOrder(k);
        // i is the highest index left below the removed axle; below 2 means only a two-tyre first
        // axle remains, so removal is no longer possible and the button hides.
        if(i<2)
            view.setVisibility(GONE);

        ClaireApplication.setAppointment(context, appointment);
        answer();
    }

    /**
     * Removes the last entry only when it is a spare and at least two tyres come before it. After
     * removal, size-2 is the new last index: if that entry is not a spare, the remove-spare button
     * hides. For example, size 5 with a spare at index 4 checks index 3 afterward.
     */
    public void removeLastSpare(View view, QuestionGroup group) {
        Appointment appointment = ClaireApplication.getAppointment(context);
        ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
        int size = axles.size();
        int i=size-1;
        if(i>=2 && axles.get(i).getPosition()==16) {
            removeView(axlesTyres.get(i));
            savedState.remove(axlesTyres.get(i).question.getTitle() + axlesTyres.get(i).question.getOrder() + axlesTyres.get(i).question.getId() + group.getName());
            group.removeQuestion(axlesTyres.get(i).question);
            axlesTyres.remove(i);
            axles.remove(i);
            if(axles.get(size-2).getPosition()!=16)
                view.setVisibility(GONE);

            ClaireApplication.setAppointment(context, appointment);
            answer();
        }
    }

    /**
     * Builds a tyre title from string resources: positions 10 to 15 give the axle word, the
     * number, then the side, so (2, 14) gives axle + " 2 " + interior left. Position 16 gives the
     * spare word plus the number, and any other position gives an empty string.
     */
    public String getQuestionName(int axle, int position) {
        String title="";
        switch (position) {
            case 10:
                title=context.getString(R.string.left);
                break;
            case 11:
                title=context.getString(R.string.right);
                break;
            case 12:
                title=context.getString(R.string.exterior_left);
                break;
            case 13:
                title=context.getString(R.string.exterior_right);
                break;
            case 14:
                title=context.getString(R.string.interior_left);
                break;
            case 15:
                title=context.getString(R.string.interior_right);
                break;
            case 16:
                title=context.getString(R.string.spare)+" "+axle;
                return title;
            default:
                return "";
        }
        return context.getString(R.string.axle)+" "+axle+" "+title;
    }

    /**
     * Inflates a tyre view without attaching it, gives it a generated id, configures it from the
     * question, group and saved state, appends it as a child and wires its listeners. Every
     * listener finds its truck entry through question.order, so callers must insert the returned
     * view in axlesTyres at that same index.
     */
    public CarCheckGroupView addTyre(HashMap<String, Serializable> savedInstanceState, int new_index, final QuestionGroup group, final QuestionGroup.Question question, boolean IsProjectClaire) {
        final CarCheckGroupView tyreView = (CarCheckGroupView) LayoutInflater.from(context).inflate(R.layout.view_car_check_group, this, false);
        tyreView.setId(View.generateViewId());
        tyreView.setQuestion(question, group, IsProjectClaire, savedInstanceState, null);
        tyreView.setIndex(new_index);
        addView(tyreView);

        tyreView.setOnStatusChangeListener(new CarCheckGroupView.OnQuestionChangeListener() {
            @Override
            public void onStatusChange(int status) {
                // Stores the tyre's chosen status in its truck entry; any exception, such as an
                // order past the end of the list, is caught and the change is dropped.
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
                    axles.get(question.order).setStatus(status);
                    ClaireApplication.setAppointment(context, appointment);
                } catch (Exception e) {
                }
            }

            @Override
            public void onQuestionOpen() {
                ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(false);
            }

            @Override
            public boolean onQuestionCollapse(CarCheckGroupView view) {
                // The tyre view may collapse only when confirmTyre accepts its season, tyre and
                // profile.
                return confirmTyre(view);
            }

            // Copies this tyre's Tyre to every other entry that has no tyre yet (tyre_id 0),
            // updating their season and dropdown. Those entries then share this one Tyre object.
            // An exception is caught per entry, so one failure does not stop the rest.
            @Override
            public void onAnswer() {
                Appointment appointment = ClaireApplication.getAppointment(context);
                ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
                for(int i=0; i < axles.size(); i++) {
                    try {
                        if (i != question.order && axles.get(i).getTyre_id() == 0) {
                            Tyre tyre = axles.get(question.order).getTyre();
                            axlesTyres.get(i).items.get(0).season.setSeason(tyre.getSeason());
                            axlesTyres.get(i).items.get(1).heavyVanTyreDropdown.changeTyre(tyre);
                            axles.get(i).setTyre_id(tyre.getId());
                            axles.get(i).setTyre(tyre);
                        }
                    } catch (Exception e) {

                    }
                }
                ClaireApplication.setAppointment(context, appointment);
            }
        });

        tyreView.setOnAnswerChangeListener(new CarCheckGroupView.OnQuestionAnswerListener() {
            @Override
            public void onQuestionOpen(int index) {
                if(listener!=null)
                    listener.onQuestionOpen(index);
            }

            @Override
            public void onQuestionCollapse(int index, boolean force) {
                if(listener!=null)
                    listener.onQuestionCollapse(index, force);
            }
        });

        tyreView.items.get(0).season.setOnSeasonChangeListener(new TyreSeasonView.OnSeasonChangeListener() {
            @Override
            public void onSeasonChange(int season) {
                // A season change re-filters this tyre's dropdown for that season.
                tyreView.items.get(1).heavyVanTyreDropdown.changeSeason(season);
            }
        });

        tyreView.items.get(1).heavyVanTyreDropdown.setOnTyreChangeListener(new HeavyVanTyreDropdownView.OnTyreChangeListener() {
            // Looks for a source tyre, first any chosen tyre on the same axle, then the last
            // chosen tyre anywhere in the list. Its fields and id are copied into a new Tyre, so
            // this entry does not share the object with the source. With no source found, nothing
            // changes.
            @Override
            public void copy() {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
                    Tyre tyre=null;
                    for(int i=0; i < axles.size(); i++) {
                        if (i != question.order && axles.get(i).getAxle()==axles.get(question.order).getAxle() && axles.get(i).getTyre_id() != 0) {
                            tyre = axles.get(i).getTyre();
                            break;
                        }
                    }
                    if(tyre==null)
                        for(int i=axles.size()-1; i > -1; i--) {
                            if (i != question.order && axles.get(i).getTyre_id() != 0) {
                                tyre = axles.get(i).getTyre();
                                break;
                            }
                        }
                    if(tyre==null)
                        return;
                    Tyre new_tyre = new Tyre();
                    new_tyre.setCarry_capacity(tyre.getCarry_capacity());
                    new_tyre.setDescription(tyre.getDescription());
                    new_tyre.setEan(tyre.getEan());
                    new_tyre.setHeight(tyre.getHeight());
                    new_tyre.setWidth(tyre.getWidth());
                    new_tyre.setSpeed(tyre.getSpeed());
                    new_tyre.setSize(tyre.getSize());
                    new_tyre.setManufacturer(tyre.getManufacturer());
                    new_tyre.setRun_flat_tyre(tyre.getRun_flat_tyre());
                    new_tyre.setSeason(tyre.getSeason());
                    new_tyre.setId(tyre.getId());
                    axles.get(question.order).setTyre_id(new_tyre.getId());
                    axles.get(question.order).setTyre(new_tyre);
                    tyreView.items.get(0).season.setSeason(new_tyre.getSeason());
                    tyreView.items.get(1).heavyVanTyreDropdown.changeTyre(new_tyre);
                    ClaireApplication.setAppointment(context, appointment);
                    return;
                } catch (Exception e) {

                }
            }

            @Override
            public void onTyreChange(Tyre tyre) {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
                    axles.get(question.order).setTyre_id(tyre.getId());
                    axles.get(question.order).setTyre(tyre);
                    tyreView.items.get(0).season.setSeason(tyre.getSeason());
                    ClaireApplication.setAppointment(context, appointment);
                } catch (Exception e) {
                }
            }

            @Override
            public void onCustomTyreIncomplete() {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
                    axles.get(question.order).setTyre_id(0);
                    axles.get(question.order).setTyre(null);
                    ClaireApplication.setAppointment(context, appointment);
                } catch (Exception e) {
                }
            }
        });

        // Stores the new profile, derives a status from it and the tyre's season with getStatus,
        // and clicks the matching status button. Status 1 clicks mButton1 only when selectedBtn is
        // above 1. A null tyre or a bad index ends in the catch block with nothing written back.
        tyreView.items.get(2).tyreSpinners.setOnProfileChangeListener(new TyreSpinnersView.OnProfileChangeListener() {
            @Override
            public void onProfileChange(float profile) {
                try {
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    ArrayList<TruckTyreProfile> axles = appointment.getCar().getTruck_tyres();
                    axles.get(question.order).setProfile(profile);
                    int new_status = getStatus(profile, axles.get(question.order).getTyre().getSeason(), axles.get(question.order).getStatus());
                    axles.get(question.order).setStatus(new_status);
                    switch (new_status) {
                        case 1:
                            if (tyreView.selectedBtn > 1)
                                tyreView.mButton1.callOnClick();
                            break;
                        case 2:
                            tyreView.mButton2.callOnClick();
                            break;
                        case 3:
                            tyreView.mButton3.callOnClick();
                            break;
                    }
                    ClaireApplication.setAppointment(context, appointment);
                } catch (Exception e) {
                }
            }
        });

        return tyreView;
    }

    /**
     * Compares the profile with the location's thresholds for the season (0 all-season, 1 winter,
     * 2 summer, 3 truck). Below the n threshold gives 3 and below the a threshold gives 2, using
     * strict less-than. With winter thresholds 4 and 5, a profile of 3.5 gives 3, 4.5 gives 2, and
     * 5 or above gives 1.
     */
    public int getStatus(float profile, int season, int status) {
        Location location = ClaireApplication.getLocation(context);
        if(season==0) {
            if(profile<location.getAll_season_n_threshold())
                return 3;
            else if(profile<location.getAll_season_a_threshold())
                return 2;
        } else if(season==1) {
            if(profile<location.getWinter_n_threshold())
                return 3;
            else if(profile<location.getWinter_a_threshold())
                return 2;
        } else if(season==2) {
            if(profile<location.getSummer_n_threshold())
                return 3;
            else if(profile<location.getSummer_a_threshold())
                return 2;
        } else if(season==3) {
            if(profile<location.getTruck_tyre_n_threshold())
                return 3;
            else if(profile<location.getTruck_tyre_a_threshold())
                return 2;
        }
        // Any season of 0 or more that passed the thresholds, including values above 3, gives 1; a
        // negative season keeps the given status.
        if(season>-1)
            return 1;
        return status;
    }

    @Override
    public void answer() {
        for(CarCheckGroupView axleTyre : axlesTyres) {
            if(!axleTyre.question.isAnswered()) {
                ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(false);
                return;
            }
        }

        int axles=0;
        int last_axle=0;
        // Axles are counted by changes of axle number among non-spare entries, so each axle's
        // tyres must be adjacent. [1/10, 1/11, spare] counts one axle and fails the check below.
        for (TruckTyreProfile tyre_axle : ClaireApplication.getAppointment(context).getCar().getTruck_tyres()) {
            if(tyre_axle.getAxle()!=last_axle && tyre_axle.getPosition()!=16) {
                last_axle=tyre_axle.getAxle();
                axles++;
            }
            if (tyre_axle.getStatus() < 0) {
                ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(false);
                return;
            }
            // Entries with status 4 or more skip the tyre and profile checks. Below that, a tyre
            // id of 0 or a profile of 0 fails, and a custom tyre (id -1) also needs a season of 0
            // or more.
            if(tyre_axle.getStatus()<4) {
                if (tyre_axle.getTyre_id() == 0 || tyre_axle.getProfile() == 0) {
                    ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(false);
                    return;
                }
                if (tyre_axle.getTyre_id() == -1 && tyre_axle.getTyre().getSeason() < 0) {
                    ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(false);
                    return;
                }
            }
        }

        if(axles<2) {
            ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(false);
            return;
        }

        ((QuestionGroup.Question) originalGroup.getQuestions().get(0)).answer(true);
    }

    /**
     * Finds the truck entry by the view's index in axlesTyres. A null tyre is checked as season 0
     * with description "?", and views not in the list always pass.
     */
    public boolean confirmTyre(CarCheckGroupView tyreView) {
        ArrayList<TruckTyreProfile> axles = ClaireApplication.getAppointment(context).getCar().getTruck_tyres();
        if(axlesTyres.contains(tyreView)) {
            TruckTyreProfile axle = axles.get(axlesTyres.indexOf(tyreView));
            Tyre tyre = axle.getTyre();
            return confirmTyreView(axle.getStatus(), tyre == null ? 0 : tyre.getSeason(), axle.getTyre_id(), axle.getProfile(), tyre == null ? "?" : tyre.getDescription());
        }
        return true;
    }

    /**
     * Checks only apply when status is below 4, in this order: season, then tyre, then profile.
     * The first failure shows its toast and returns false, so the tyre view stays open.
     */
    public boolean confirmTyreView(int status, int season, int tyre_id, float profile, String description) {
        if(status<4) {
            if(season<0) {
                Toast.makeText(context, context.getString(R.string.please_select_a_season), Toast.LENGTH_SHORT).show();
                return false;
            }
            // A custom tyre (id -1) whose description is "?" counts as no tyre selected.
            if(tyre_id==0 || (tyre_id==-1 && description.equals("?"))) {
                Toast.makeText(context, context.getString(R.string.please_select_a_tyre_ref), Toast.LENGTH_SHORT).show();
                return false;
            }
            if(profile==0) {
                Toast.makeText(context, context.getString(R.string.please_enter_a_profile), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public File getUploadImageFile() throws IOException {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            File image_path = axleTyre.getUploadImageFile();
            if(image_path!=null) {
                return image_path;
            }
        }
        return null;
    }

    @Override
    public File getUploadVideoFile() {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            File video_path = axleTyre.getUploadVideoFile();
            if(video_path!=null)
                return video_path;
        }
        return null;
    }

    @Override
    public boolean addImageUploaded(String path) {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            if(axleTyre.addImageUploaded(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addVideoUploaded(String path) {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            if(axleTyre.addVideoUploaded(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Map<String, Object>> getResults() {
        List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
        for (CarCheckGroupView axleTyre : axlesTyres) {
            questions.add(getResult(axleTyre));
        }
        return questions;
    }

    /**
     * Deep-merges pictures2 into pictures1 over axle, position and group index, creating the
     * missing levels. At the innermost string maps putAll runs, so pictures2 wins on equal keys.
     */
    private void merge(Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures1, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures2) {
        for(int truck_axle : pictures2.keySet()) {
            if(!pictures1.containsKey(truck_axle))
                pictures1.put(truck_axle, new HashMap<Integer, Map<Integer, Map<String, String>>>());
            for(int tyre_position : pictures2.get(truck_axle).keySet()) {
                if(!pictures1.get(truck_axle).containsKey(tyre_position))
                    pictures1.get(truck_axle).put(tyre_position, new HashMap<Integer, Map<String, String>>());
                for(int group_index : pictures2.get(truck_axle).get(tyre_position).keySet()) {
                    if(!pictures1.get(truck_axle).get(tyre_position).containsKey(group_index))
                        pictures1.get(truck_axle).get(tyre_position).put(group_index, new HashMap<String, String>());
                    pictures1.get(truck_axle).get(tyre_position).get(group_index).putAll(pictures2.get(truck_axle).get(tyre_position).get(group_index));
                }
            }
        }
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures(int truck_axle, int tyre_position) {
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures = new HashMap<>();
        for (CarCheckGroupView axleTyre : axlesTyres) {
            merge(pictures, axleTyre.getPictures(axleTyre.items.get(1).heavyVanTyreDropdown.getAxle(), axleTyre.items.get(1).heavyVanTyreDropdown.getPosition()));
        }
        return pictures;
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos(int truck_axle, int tyre_position) {
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> videos = new HashMap<>();
        for (CarCheckGroupView axleTyre : axlesTyres) {
            merge(videos, axleTyre.getVideos(axleTyre.items.get(1).heavyVanTyreDropdown.getAxle(), axleTyre.items.get(1).heavyVanTyreDropdown.getPosition()));
        }
        return videos;
    }

    @Override
    public Map<String, Object> getResult() {
        return null;
    }

    /**
     * Builds one tyre's result from the child's own result plus tyre id, profile, position and
     * axle. If the dropdown's tyre id is 0, the truck entry with the same axle and position
     * supplies the id. For a custom tyre (id -1) the Tyre object is attached too, taken from that
     * truck entry when the dropdown's tyre has id 0.
     */
    private Map<String, Object> getResult(CarCheckGroupView tyreView) {
        Map<String, Object> question = tyreView.getResult();

        Appointment appointment = ClaireApplication.getAppointment(getContext());
        int tyre_id = tyreView.items.get(1).heavyVanTyreDropdown.tyre.getId();
        int axle_number = tyreView.items.get(1).heavyVanTyreDropdown.getAxle(), tyre_position = tyreView.items.get(1).heavyVanTyreDropdown.getPosition();
        if(tyre_id==0 && appointment!=null) {
            for (TruckTyreProfile axle : appointment.getCar().getTruck_tyres())
                if(axle.getAxle() == axle_number && axle.getPosition() == tyre_position) {
                    tyre_id = axle.getTyre_id();
                    break;
                }
        }
        if(tyre_id==-1) {
            Tyre tyre = tyreView.items.get(1).heavyVanTyreDropdown.tyre;
            if(tyre.getId()==0) {
                for (TruckTyreProfile axle : appointment.getCar().getTruck_tyres())
                    if(axle.getAxle() == axle_number && axle.getPosition() == tyre_position) {
                        tyre = axle.getTyre();
                        break;
                    }
            }
            question.put("tyre", tyre);
        }
        question.put("tyre_id", tyre_id);
        question.put("tyre_profile", tyreView.items.get(2).tyreSpinners.spinner.getValue());
        question.put("tyre_position", tyre_position);
        question.put("truck_axle", axle_number);

        // Every tyre gets one answer using the truck_tyre template with empty raw and encoded
        // values; the tyre data travels in the fields above.
        Map<String, Object> answer = new HashMap<>();
        answer.put("raw", "");
        answer.put("encoded", "");
        answer.put("template", "truck_tyre");
        answer.put("order", 0);

        List<Map<String, Object>> answers = new ArrayList<>();
        answers.add(answer);

        question.put("answers", answers);

        return question;
    }

    @Override
    public void cancelVideoUpload() {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            axleTyre.cancelVideoUpload();
        }
    }

    @Override
    public boolean startNextVideoUpload() {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            if(axleTyre.startNextVideoUpload()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getImagesCount() {
        int count = 0;
        for (CarCheckGroupView axleTyre : axlesTyres)
            count += axleTyre.getImagesCount();
        return count;
    }

    @Override
    public int getVideosCount() {
        int count = 0;
        for (CarCheckGroupView axleTyre : axlesTyres)
            count += axleTyre.getVideosCount();
        return count;
    }

    @Override
    public int getImageToUploadCount() {
        int count = 0;
        for (CarCheckGroupView axleTyre : axlesTyres)
            count += axleTyre.getImageToUploadCount();
        return count;
    }

    @Override
    public int getVideoToUploadCount() {
        int count = 0;
        for (CarCheckGroupView axleTyre : axlesTyres) {
            count += axleTyre.getVideoToUploadCount();
        }
        return count;
    }

    @Override
    public void deletePictures() {
        for (CarCheckGroupView axleTyre : axlesTyres) {
            axleTyre.deletePictures();
        }
    }

    @Override
    public boolean isMultiRequest() {
        return false;
    }

    @Override
    public void saveState(HashMap<String, Serializable> instanceState) {
        for (CarCheckGroupView axleTyre : axlesTyres)
            axleTyre.saveState(instanceState);
        saveGroupState(instanceState);
    }

    /**
     * TRUCK_TYRES is stored only for a non-empty list; otherwise setQuestion falls back to the
     * car's current list on restore.
     */
    public void saveGroupState(HashMap<String, Serializable> instanceState) {
        HashMap<String, Serializable> groupState = new HashMap<>();
        groupState.put("ANSWERED", ((QuestionGroup.Question)originalGroup.getQuestions().get(0)).isAnswered());
        Car car = ClaireApplication.getAppointment(context).getCar();
        if(car!=null) {
            ArrayList<TruckTyreProfile> axles = car.getTruck_tyres();
            if(axles != null && axles.size() > 0)
                groupState.put("TRUCK_TYRES", axles);
        }
        instanceState.put(originalGroup.getName()+originalGroup.getOrder()+originalGroup.getId(), groupState);
    }

    @Override
    public void resetSignatureUploaded() {

    }

    @Override
    public void cancelImageTaskList() {
        for (CarCheckGroupView axleTyre : axlesTyres)
            axleTyre.cancelImageTaskList();
    }

    @Override
    public Map<String, Object> getClaireResult() {
        return null;
    }

    @Override
    public boolean isTyreGroup() {
        return true;
    }
}
