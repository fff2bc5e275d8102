/*
 * Builds one tyre-inspection section of a car check. From the first question of a template group
 * it creates a new group with an alignment question and eight tyre questions: four for the tyres
 * on the car and four for the tyres in storage. It inflates a CarCheckGroupView for each question
 * and wires listeners that write every season, tyre, profile and status change back into the Car
 * held by the Appointment that ClaireApplication returns. setIndex, and ideally
 * setOnAnswerChangeListener, go before setQuestion, which builds everything and ends with
 * answer(). The result, media and upload methods pass each call on to the child views in a fixed
 * order, and saveState writes the map that setQuestion reads back on the next build.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Car;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.QuestionGroup.Question;
import com.dev.claireit.claireitdev.model.Tyre;
import com.dev.claireit.claireitdev.model.TyreProfile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarCheckTyreGroupView extends LinearLayout implements UploadProgressInterface
{
	public Context context;
	/**
	 * Tyre views created in setQuestion by addTyre. The c views hold the car's front-left,
	 * front-right, rear-left and rear-right questions (initial order 1 to 4), and the s views hold
	 * the storage ones (5 to 8). The listener switches depend on that numbering. The four storage
	 * views can exist without being attached to this layout.
	 */
	public CarCheckGroupView cfl, cfr, crl, crr, sfl, sfr, srl, srr;
	/**
	 * Non-null only when some appointment note with type id 8 has at least one attachment. Every
	 * method that fans out to the children checks it for null first.
	 */
	public CarCheckGroupView align;
	
	/**
	 * Outer listener that each tyre view's open and collapse events are relayed to. It is read
	 * when an event fires, not when the relay is built, so setting it after setQuestion still
	 * takes effect.
	 */
	public CarCheckGroupView.OnQuestionAnswerListener listener = null;
	
	/**
	 * setQuestion derives each child index from this value as (index + 1) * 1000 + position, so it
	 * must be set before that call. For example, index 2 gives children 3001 to 3008, and the
	 * alignment view gets the raw index 2.
	 */
	public int index;
	
	/**
	 * Restored from saved group state and false otherwise. While it is false, button 4 of the four
	 * car views is hidden at the end of setQuestion.
	 */
	public boolean skipTyres;
	/**
	 * The same map is handed to every child view. setDefaultDBBComment writes seeded remarks into
	 * it, so it has to be assigned before those calls run.
	 */
	public HashMap<String, Serializable> savedState;
	/**
	 * The first question of this group carries the overall answered flag that answer(),
	 * onQuestionOpen and saveGroupState read and write.
	 */
	public QuestionGroup originalGroup;

    /**
     * Each constructor keeps the context for resource strings and ClaireApplication lookups and
     * forces vertical orientation, so the alignment row, the car tyres, the storage tyres and the
     * add button stack top to bottom.
     */
    public CarCheckTyreGroupView(Context context)
    {
    	super(context);
    	
    	this.context = context;
		
		this.setOrientation(VERTICAL);
    }
	
    /**
     * Constructor form used when the view is inflated from XML with attributes.
     */
    public CarCheckTyreGroupView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	
    	this.context = context;
		
		this.setOrientation(VERTICAL);
    }
	
    public CarCheckTyreGroupView(Context context, AttributeSet attrs, int defStyleAttr)
    {
    	super(context, attrs, defStyleAttr);
    	
    	this.context = context;
		
		this.setOrientation(VERTICAL);
    }

    /**
     * Adds nothing to the default behaviour; children are created in setQuestion rather than from
     * the layout file.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }
    
    public void setOnAnswerChangeListener(CarCheckGroupView.OnQuestionAnswerListener listener)
    {
    	this.listener = listener;
    }
    
    /**
     * Restores or reads the tyre data and synthesises the nine questions from the template. It
     * seeds DBB remarks into saved state, builds the child views and fills their season, profile
     * and tyre widgets, then decides how storage is shown. It runs answer() last, so the aggregate
     * flag reflects the freshly populated views.
     */
    public void setQuestion(final QuestionGroup originalGroup, boolean initClosed, HashMap<String, Serializable> savedState)
    {
    	this.originalGroup = originalGroup;
    	
    	// Requires ClaireApplication to hold an appointment with a car, since both are
    	// dereferenced without checks here.
    	Appointment appointment = ClaireApplication.getAppointment(context);
    	Car car = appointment.getCar();

    	HashMap<String, Serializable> savedStateMap = savedState;
    	this.savedState = savedState;
    	// The key joins group name, order and id, matching the key saveGroupState writes. For
    	// example, name "Tyres", order 3 and id 12 give "Tyres312"; a null result means no state
    	// was saved for this group.
    	HashMap<String, Serializable> map = (HashMap<String, Serializable>) savedStateMap.get(originalGroup.getName() + originalGroup.getOrder() + originalGroup.getId());
    	
    	TyreProfile car_profile, storage_profile;
    	Tyre car_front_left, car_front_right, car_rear_left, car_rear_right;
    	Tyre storage_front_left, storage_front_right, storage_rear_left, storage_rear_right;
    	
    	// Restore path: each saved profile or tyre overrides the car's current one, and a slot
    	// missing from the map falls back to the car's value.
    	if(map != null)
    	{
    		((Question) originalGroup.getQuestions().get(0)).setAnswered((boolean)map.get("ANSWERED"));
    		skipTyres = (boolean)map.get("SKIP_TYRES");
    		
    		if(map.get("CAR_TYRE_PROFILE") != null)
        	{
        		car_profile = (TyreProfile) map.get("CAR_TYRE_PROFILE");
        	}
        	else
        	{
        		car_profile = car.getOn_car_tyres();
        	}
        	
        	if(map.get("GARAGE_TYRE_PROFILE") != null)
        	{
        		storage_profile = (TyreProfile) map.get("GARAGE_TYRE_PROFILE");
        	}
        	else
        	{
        		storage_profile = car.getIn_storage_tyres();
        	}
        	
        	if(map.get("CAR_FRONT_LEFT_TYRE") != null)
        	{
        		car_front_left = (Tyre) map.get("CAR_FRONT_LEFT_TYRE");
        	}
        	else
        	{
        		car_front_left = car.getOn_car_tyres().getFront_left_tyre();
        	}
        	
        	if(map.get("CAR_FRONT_RIGHT_TYRE") != null)
        	{
        		car_front_right = (Tyre) map.get("CAR_FRONT_RIGHT_TYRE");
        	}
        	else
        	{
        		car_front_right = car.getOn_car_tyres().getFront_right_tyre();
        	}
        	
        	if(map.get("CAR_REAR_LEFT_TYRE") != null)
        	{
        		car_rear_left = (Tyre) map.get("CAR_REAR_LEFT_TYRE");
        	}
        	else
        	{
        		car_rear_left = car.getOn_car_tyres().getRear_left_tyre();
        	}
        	
        	if(map.get("CAR_REAR_RIGHT_TYRE") != null)
        	{
        		car_rear_right = (Tyre) map.get("CAR_REAR_RIGHT_TYRE");
        	}
        	else
        	{
        		car_rear_right = car.getOn_car_tyres().getRear_right_tyre();
        	}
        	
        	
        	
        	if(map.get("GARAGE_FRONT_LEFT_TYRE") != null)
        	{
        		storage_front_left = (Tyre) map.get("GARAGE_FRONT_LEFT_TYRE");
        	}
        	else
        	{
        		storage_front_left = car.getIn_storage_tyres().getFront_left_tyre();
        	}
        	
        	if(map.get("GARAGE_FRONT_RIGHT_TYRE") != null)
        	{
        		storage_front_right = (Tyre) map.get("GARAGE_FRONT_RIGHT_TYRE");
        	}
        	else
        	{
        		storage_front_right = car.getIn_storage_tyres().getFront_right_tyre();
        	}
        	
        	if(map.get("GARAGE_REAR_LEFT_TYRE") != null)
        	{
        		storage_rear_left = (Tyre) map.get("GARAGE_REAR_LEFT_TYRE");
        	}
        	else
        	{
        		storage_rear_left = car.getIn_storage_tyres().getRear_left_tyre();
        	}
        	
        	if(map.get("GARAGE_REAR_RIGHT_TYRE") != null)
        	{
        		storage_rear_right = (Tyre) map.get("GARAGE_REAR_RIGHT_TYRE");
        	}
        	else
        	{
        		storage_rear_right = car.getIn_storage_tyres().getRear_right_tyre();
        	}
        	
        	// The profiles are replaced first so that the eight tyre setters below write into the
        	// restored profile objects rather than the ones just replaced.
        	car.setOn_car_tyres(car_profile);
			car.setIn_storage_tyres(storage_profile);
			
			car.getOn_car_tyres().setFront_left_tyre(car_front_left);
			car.getOn_car_tyres().setFront_right_tyre(car_front_right);
			car.getOn_car_tyres().setRear_left_tyre(car_rear_left);
			car.getOn_car_tyres().setRear_right_tyre(car_rear_right);
			
			car.getIn_storage_tyres().setFront_left_tyre(storage_front_left);
			car.getIn_storage_tyres().setFront_right_tyre(storage_front_right);
			car.getIn_storage_tyres().setRear_left_tyre(storage_rear_left);
			car.getIn_storage_tyres().setRear_right_tyre(storage_rear_right);
			
			// Stores the patched appointment so the listeners, answer() and the result methods,
			// which all re-read it, see the restored tyres.
			ClaireApplication.setAppointment(context, appointment);
    	}
    	else
    	{
        	// No saved state, so every slot comes straight from the car's current on-car and
        	// in-storage profiles.
        	car_profile = car.getOn_car_tyres();
        	storage_profile = car.getIn_storage_tyres();
    	
        	car_front_left = car.getOn_car_tyres().getFront_left_tyre();
        	car_front_right = car.getOn_car_tyres().getFront_right_tyre();
        	car_rear_left = car.getOn_car_tyres().getRear_left_tyre();
        	car_rear_right = car.getOn_car_tyres().getRear_right_tyre();
    	
        	storage_front_left = car.getIn_storage_tyres().getFront_left_tyre();
        	storage_front_right = car.getIn_storage_tyres().getFront_right_tyre();
        	storage_rear_left = car.getIn_storage_tyres().getRear_left_tyre();
        	storage_rear_right = car.getIn_storage_tyres().getRear_right_tyre();
    	}
    	
		// The first question supplies the id shared by all nine generated questions, and its first
		// element supplies the default configuration and answer reused for every generated
		// element.
		Question question = originalGroup.getQuestions().get(0);
		Question.QuestionElement template = question.getQuestion_elements().get(0);
    	
    	// Strips the first and last characters of the default configuration and appends the rest
    	// to the remark options. For example, "{'a':1}" becomes ", 'a':1", producing
    	// "{'label':'…', 'disabled_statuses': [0], 'a':1}". A configuration of two characters or
    	// fewer, such as "{}", adds nothing.
    	String remarks_options = "";
    	if(template.getDefault_configuration().length() > 2)
		{
			remarks_options = template.getDefault_configuration().substring(1, template.getDefault_configuration().length() - 1);
			remarks_options = ", " + remarks_options;
		}
    	
    	String tyre_remarks = "{'label':'" + context.getString(R.string.remarks) + "', 'disabled_statuses': [0]" + remarks_options + "}";
    	String tyre_season = "{'label': '" + context.getString(R.string.season) + "'}";
    	String tyre_dropdown = "{'label': '" + context.getString(R.string.model) + "'}";
    	String tyre_spinners = "{'label':'" + context.getString(R.string.profile) + "', 'unit':'mm'}";
    	String car_dropdown = "{'label':'" + context.getString(R.string.remarks) + "', 'default_value': '" + 
			((car.isAlignment_recommended()) ? context.getString(R.string.alignment_recommended) : context.getString(R.string.alignment_ok)) + "'}";
    	
    	QuestionGroup group = new QuestionGroup();
		
		// Order 0 is the alignment question, and orders 1 to 8 are the tyres. Those orders become
		// each question's initial order, which every listener switch in addTyre dispatches on.
		Question car_dropdown_question = group.addQuestion(question.getId(), context.getString(R.string.car_alignment), 0);
		
		car_dropdown_question.addQuestionElement("question0", 0, "tyre_alignment", car_dropdown, template.getDefault_answer());
		car_dropdown_question.setDefault_status(((car.isAlignment_recommended()) ? 2 : 1));
    	
		// Each tyre question gets four elements in fixed order 0 to 3: season, tyre dropdown,
		// profile spinners and remark. The code reaches the first three by index elsewhere
		// (items.get(0).season, get(1).tyreDropdown, get(2).tyreSpinners), so this order must not
		// change.
		Question front_left_question = group.addQuestion(question.getId(), context.getString(R.string.car) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.front_left), 1);
		
		front_left_question.addQuestionElement("question1", 0, "tyre_season", tyre_season, template.getDefault_answer());
		front_left_question.addQuestionElement("question1", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		front_left_question.addQuestionElement("question1", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		front_left_question.addQuestionElement("question1", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
    	
		Question front_right_question = group.addQuestion(question.getId(), context.getString(R.string.car) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.front_right), 2);
		
		front_right_question.addQuestionElement("question2", 0, "tyre_season", tyre_season, template.getDefault_answer());
		front_right_question.addQuestionElement("question2", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		front_right_question.addQuestionElement("question2", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		front_right_question.addQuestionElement("question2", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
    	
		Question rear_left_question = group.addQuestion(question.getId(), context.getString(R.string.car) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.rear_left), 3);
		
		rear_left_question.addQuestionElement("question3", 0, "tyre_season", tyre_season, template.getDefault_answer());
		rear_left_question.addQuestionElement("question3", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		rear_left_question.addQuestionElement("question3", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		rear_left_question.addQuestionElement("question3", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
    	
		Question rear_right_question = group.addQuestion(question.getId(), context.getString(R.string.car) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.rear_right), 4);
		
		rear_right_question.addQuestionElement("question4", 0, "tyre_season", tyre_season, template.getDefault_answer());
		rear_right_question.addQuestionElement("question4", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		rear_right_question.addQuestionElement("question4", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		rear_right_question.addQuestionElement("question4", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
		
		
		
		// Storage questions 5 to 8 repeat the car pattern with the storage title prefix.
		Question storage_front_left_question = group.addQuestion(question.getId(), context.getString(R.string.storage) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.front_left), 5);
		
		storage_front_left_question.addQuestionElement("question5", 0, "tyre_season", tyre_season, template.getDefault_answer());
		storage_front_left_question.addQuestionElement("question5", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		storage_front_left_question.addQuestionElement("question5", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		storage_front_left_question.addQuestionElement("question5", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
    	
		Question storage_front_right_question = group.addQuestion(question.getId(), context.getString(R.string.storage) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.front_right), 6);
		
		storage_front_right_question.addQuestionElement("question6", 0, "tyre_season", tyre_season, template.getDefault_answer());
		storage_front_right_question.addQuestionElement("question6", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		storage_front_right_question.addQuestionElement("question6", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		storage_front_right_question.addQuestionElement("question6", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
    	
		Question storage_rear_left_question = group.addQuestion(question.getId(), context.getString(R.string.storage) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.rear_left), 7);
		
		storage_rear_left_question.addQuestionElement("question7", 0, "tyre_season", tyre_season, template.getDefault_answer());
		storage_rear_left_question.addQuestionElement("question7", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		storage_rear_left_question.addQuestionElement("question7", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		storage_rear_left_question.addQuestionElement("question7", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
    	
		Question storage_rear_right_question = group.addQuestion(question.getId(), context.getString(R.string.storage) + " " + context.getString(R.string.tire) + " " + 
			context.getString(R.string.rear_right), 8);
		
		storage_rear_right_question.addQuestionElement("question8", 0, "tyre_season", tyre_season, template.getDefault_answer());
		storage_rear_right_question.addQuestionElement("question8", 1, "tyre_dropdown", tyre_dropdown, template.getDefault_answer());
		storage_rear_right_question.addQuestionElement("question8", 2, "tyre_spinners", tyre_spinners, template.getDefault_answer());
		storage_rear_right_question.addQuestionElement("question8", 3, "tyre_remark", tyre_remarks, template.getDefault_answer());
		
		//Append the DBB's remarks on the correct tyre question
		setDefaultDBBComment(car_profile.getDbb_fl_comment(), front_left_question, originalGroup.getName(), "question1" + "tyre_remark" + 3);
		// The element key joins element name, type and order, for example "question2tyre_remark3"
		// for the front-right remark at order 3. These calls run before addTyre builds the views,
		// which receive the same savedState map.
		setDefaultDBBComment(car_profile.getDbb_fr_comment(), front_right_question, originalGroup.getName(), "question2" + "tyre_remark" + 3);
		setDefaultDBBComment(car_profile.getDbb_rl_comment(), rear_left_question, originalGroup.getName(), "question3" + "tyre_remark" + 3);
		setDefaultDBBComment(car_profile.getDbb_rr_comment(), rear_right_question, originalGroup.getName(), "question4" + "tyre_remark" + 3);
		setDefaultDBBComment(storage_profile.getDbb_fl_comment(), storage_front_left_question, originalGroup.getName(), "question5" + "tyre_remark" + 3);
		setDefaultDBBComment(storage_profile.getDbb_fr_comment(), storage_front_right_question, originalGroup.getName(), "question6" + "tyre_remark" + 3);
		setDefaultDBBComment(storage_profile.getDbb_rl_comment(), storage_rear_left_question, originalGroup.getName(), "question7" + "tyre_remark" + 3);
		setDefaultDBBComment(storage_profile.getDbb_rr_comment(), storage_rear_right_question, originalGroup.getName(), "question8" + "tyre_remark" + 3);
		
		// True when a note with type id 8 has at least one attachment. Only then is the alignment
		// question shown.
		boolean anyNoteHasPicture = false;
		if(appointment.getNotes().stream().anyMatch(note -> note.getAppointment_note_type_id() == 8))
		{
			for(Note note : appointment.getNotes())
			{
				if(note.getAppointment_note_type_id() == 8 && note.getAttachments().size() > 0)
				{
					anyNoteHasPicture = true;
					break;
				}
			}
		}
		
		if(anyNoteHasPicture)
		{
			// Inflated with this as parent but not attached, so the layout params come from this
			// LinearLayout. It is then added first, which places the alignment row above every
			// tyre.
			align = (CarCheckGroupView) LayoutInflater.from(context).inflate(R.layout.view_car_check_group, this, false);
			// Gives each inflated copy of the shared layout its own id, because the same layout is
			// inflated up to nine times in this container.
			align.setId(View.generateViewId());
			// The third argument, which addTyre fills with initClosed, is true here only when no
			// group state was restored.
			align.setQuestion(car_dropdown_question, originalGroup, map == null, savedStateMap, null);
			align.setIndex(index);
			
			this.addView(align);
		}
		
		// Car views are attached as soon as they are created; show is true. Their positions 1 to 4
		// make child indexes such as 1001 to 1004 for index 0.
		cfl = addTyre(savedStateMap, ((index + 1) * 1000) + 1, originalGroup, front_left_question, initClosed, true);
		cfr = addTyre(savedStateMap, ((index + 1) * 1000) + 2, originalGroup, front_right_question, initClosed, true);
		crl = addTyre(savedStateMap, ((index + 1) * 1000) + 3, originalGroup, rear_left_question, initClosed, true);
		crr = addTyre(savedStateMap, ((index + 1) * 1000) + 4, originalGroup, rear_right_question, initClosed, true);
		
		// Storage views are built but not attached yet; show is false. Whether and when they
		// appear is decided below from the storage profile.
		sfl = addTyre(savedStateMap, ((index + 1) * 1000) + 5, originalGroup, storage_front_left_question, initClosed, false);
		sfr = addTyre(savedStateMap, ((index + 1) * 1000) + 6, originalGroup, storage_front_right_question, initClosed, false);
		srl = addTyre(savedStateMap, ((index + 1) * 1000) + 7, originalGroup, storage_rear_left_question, initClosed, false);
		srr = addTyre(savedStateMap, ((index + 1) * 1000) + 8, originalGroup, storage_rear_right_question, initClosed, false);

        // Pushes each slot's season and profile depth into that view's season and spinner widgets.
        // This must run after addTyre, because the items lists only exist once the child views are
        // set up.
        if(car_profile != null)
        {
        	cfl.items.get(0).season.setSeason(car_front_left.getSeason());
        	cfr.items.get(0).season.setSeason(car_front_right.getSeason());
        	crl.items.get(0).season.setSeason(car_rear_left.getSeason());
        	crr.items.get(0).season.setSeason(car_rear_right.getSeason());
        	
        	cfl.items.get(2).tyreSpinners.setProfile(car_profile.getFl_profile());
        	cfr.items.get(2).tyreSpinners.setProfile(car_profile.getFr_profile());
        	crl.items.get(2).tyreSpinners.setProfile(car_profile.getRl_profile());
        	crr.items.get(2).tyreSpinners.setProfile(car_profile.getRr_profile());
        }
        
        if(storage_profile != null)
        {
        	sfl.items.get(0).season.setSeason(storage_front_left.getSeason());
        	sfr.items.get(0).season.setSeason(storage_front_right.getSeason());
        	srl.items.get(0).season.setSeason(storage_rear_left.getSeason());
        	srr.items.get(0).season.setSeason(storage_rear_right.getSeason());
        	
        	sfl.items.get(2).tyreSpinners.setProfile(storage_profile.getFl_profile());
        	sfr.items.get(2).tyreSpinners.setProfile(storage_profile.getFr_profile());
        	srl.items.get(2).tyreSpinners.setProfile(storage_profile.getRl_profile());
        	srr.items.get(2).tyreSpinners.setProfile(storage_profile.getRr_profile());
        	
        	// A storage slot with tyre id 0 has button 4 selected and its question marked
        	// answered, so an empty storage set does not hold back answer().
        	if(storage_profile.getFront_left_tyre_id() == 0) 
        	{
        		sfl.selectButton(sfl.mButton4);
        		sfl.question.answer(true);
        	}
        	if(storage_profile.getFront_right_tyre_id() == 0) 
        	{
        		sfr.selectButton(sfr.mButton4);
        		sfr.question.answer(true);
        	}
        	if(storage_profile.getRear_left_tyre_id() == 0)	
        	{
        		srl.selectButton(srl.mButton4);
        		srl.question.answer(true);
        	}
        	if(storage_profile.getRear_right_tyre_id() == 0) 
        	{
        		srr.selectButton(srr.mButton4);
        		srr.question.answer(true);
        	}
        	
			// When all four storage slots have tyre id 0, the storage views stay hidden behind an
			// "add second set" button. Otherwise they are appended directly after the car views.
			// With a null storage profile they are never attached.
			boolean setVisibility = (storage_profile.getFront_left_tyre_id() == 0 && storage_profile.getFront_right_tyre_id() == 0 &&
							 	 storage_profile.getRear_left_tyre_id() == 0 && storage_profile.getRear_right_tyre_id() == 0);
			
			if(setVisibility)
			{
				final Button addStorage = new Button(context);
				
				addStorage.setBackgroundResource(R.drawable.button_green_dark);
				addStorage.setTextColor(getResources().getColor(R.color.white));
				addStorage.setText(R.string.add_second_set);
				addStorage.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_add_white_24dp), null, null, null);
				// Padding values are raw pixels, not dp.
				addStorage.setCompoundDrawablePadding(10);
				addStorage.setPadding(10, 0, 15, 0);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				lp.gravity = Gravity.CENTER;
				
				addStorage.setLayoutParams(lp);
				
				addStorage.setOnClickListener(new OnClickListener()
				{
                    @Override
                    public void onClick(View view) {
                        // The button removes itself before adding the four storage views, so the
                        // views end up at the same place in the layout and cannot be added twice
                        // by this button.
                        removeView(addStorage);
                        addView(sfl);
                        addView(sfr);
                        addView(srl);
                        addView(srr);
                    }
				});
				
				this.addView(addStorage);
			}
			else
			{
				this.addView(sfl);
				this.addView(sfr);
				this.addView(srl);
				this.addView(srr);
			}
			
        }
        
        // Loads each slot's tyre into its dropdown, skipping empty slots. This runs after the
        // season and storage setup.
        if(car_front_left != null) cfl.items.get(1).tyreDropdown.setTyre(car_front_left);
        if(car_front_right != null) cfr.items.get(1).tyreDropdown.setTyre(car_front_right);
        if(car_rear_left != null) crl.items.get(1).tyreDropdown.setTyre(car_rear_left);
        if(car_rear_right != null) crr.items.get(1).tyreDropdown.setTyre(car_rear_right);
        
        if(storage_front_left != null) sfl.items.get(1).tyreDropdown.setTyre(storage_front_left);
        if(storage_front_right != null) sfr.items.get(1).tyreDropdown.setTyre(storage_front_right);
        if(storage_rear_left != null) srl.items.get(1).tyreDropdown.setTyre(storage_rear_left);
        if(storage_rear_right != null) srr.items.get(1).tyreDropdown.setTyre(storage_rear_right);

        if(!skipTyres)
        {
	        // Only the car views lose button 4 here; the storage views keep theirs.
	        cfl.mButton4.setVisibility(View.GONE);
	        cfr.mButton4.setVisibility(View.GONE);
	        crl.mButton4.setVisibility(View.GONE);
	        crr.mButton4.setVisibility(View.GONE);
        }
        
        answer();
    }

    /**
     * Seeds a remark into saved state as RESULT under savedState[title + order + id +
     * groupName][element], creating the nested maps when they are missing. An empty value leaves
     * everything untouched. A non-empty value overwrites any earlier RESULT at that key. The value
     * must not be null, because equals is called on it.
     */
    public void setDefaultDBBComment(String value, Question question, String groupName, String element)
	{
		if(!value.equals(""))
		{
			HashMap<String, Serializable> map = savedState;
			
			// Example key: title "Car Tire Front left", order 1, id 12 and group "Tyres" give "Car
			// Tire Front left112Tyres". This per-question key is separate from the group key that
			// setQuestion reads.
			HashMap<String, Serializable> mapElement = (HashMap) map.get(question.getTitle() + question.getOrder() + question.getId() + groupName);
			
			if(mapElement == null)
			{
				mapElement = new HashMap<>();
				map.put(question.getTitle() + question.getOrder() + question.getId() + groupName, mapElement);
			}
			
			HashMap questionElementMap = (HashMap) mapElement.get(element);
			
			if(questionElementMap == null)
			{
				questionElementMap = new HashMap();
				mapElement.put(element, questionElementMap);
			}
			
			questionElementMap.put("RESULT", value);
		}
	}
    
    /**
     * Inflates and configures one tyre view and attaches it when show is true. It then wires five
     * listeners: status, open/collapse relay, season, tyre dropdown and profile spinners. Each
     * mutating handler re-reads the appointment, edits the slot chosen by
     * question.getInitialOrder() (1 to 8) and stores the appointment back. The handlers refer to
     * the cfl to srr fields, which setQuestion assigns one by one, so events must not reach them
     * until all eight are set.
     */
    public CarCheckGroupView addTyre(HashMap<String, Serializable> savedState, int index, QuestionGroup group, final Question question, boolean initClosed, boolean show)
    {
    	final CarCheckGroupView tyre = (CarCheckGroupView) LayoutInflater.from(context).inflate(R.layout.view_car_check_group, this, false);
		tyre.setId(View.generateViewId());
		tyre.setQuestion(question, group, initClosed, savedState, null);
		tyre.setIndex(index);
		
		if(show) this.addView(tyre);
		
		tyre.setOnStatusChangeListener(new CarCheckGroupView.OnQuestionChangeListener()
		{
			@Override
			public void onStatusChange(int newStatus)
			{
				// Without an appointment the status change is dropped and nothing is written.
				Appointment appointment = ClaireApplication.getAppointment(context);

				if(appointment == null) 
				{
					return;
				}
				
				Car car = appointment.getCar();
				
				TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
				TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
				
				// Writes the new status into the matching fl, fr, rl or rr status of the car
				// profile (orders 1 to 4) or the storage profile (5 to 8).
				switch(question.getInitialOrder()) 
				{
					case 1: 
						currentCarTyreProfile.setFl_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other car tyres as well
							if(cfr.selectedBtn != 4) cfr.mButton4.callOnClick();
							// Each sibling is clicked only when its selectedBtn is not already 4,
							// which keeps the cascade from re-clicking views that are already on
							// 4.
							if(crl.selectedBtn != 4) crl.mButton4.callOnClick();
							if(crr.selectedBtn != 4) crr.mButton4.callOnClick();
						}
						
						break;
						
					case 2: 
						currentCarTyreProfile.setFr_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other car tyres as well
							if(cfl.selectedBtn != 4) cfl.mButton4.callOnClick();
							if(crl.selectedBtn != 4) crl.mButton4.callOnClick();
							if(crr.selectedBtn != 4) crr.mButton4.callOnClick();
						}
						
						break;
						
					case 3: 
						currentCarTyreProfile.setRl_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other car tyres as well
							if(cfl.selectedBtn != 4) cfl.mButton4.callOnClick();
							if(cfr.selectedBtn != 4) cfr.mButton4.callOnClick();
							if(crr.selectedBtn != 4) crr.mButton4.callOnClick();
						}
						
						break;
					
					case 4: 
						currentCarTyreProfile.setRr_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other car tyres as well
							if(cfl.selectedBtn != 4) cfl.mButton4.callOnClick();
							if(cfr.selectedBtn != 4) cfr.mButton4.callOnClick();
							if(crl.selectedBtn != 4) crl.mButton4.callOnClick();
						}
						
						break;
					
					case 5: 
						currentStorageTyreProfile.setFl_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other storage tyres as well
							if(sfr.selectedBtn != 4) sfr.mButton4.callOnClick();
							if(srl.selectedBtn != 4) srl.mButton4.callOnClick();
							if(srr.selectedBtn != 4) srr.mButton4.callOnClick();
						}
						
						break;
					
					case 6: 
						currentStorageTyreProfile.setFr_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other storage tyres as well
							if(sfl.selectedBtn != 4) sfl.mButton4.callOnClick();
							if(srl.selectedBtn != 4) srl.mButton4.callOnClick();
							if(srr.selectedBtn != 4) srr.mButton4.callOnClick();
						}
						
						break;
					
					case 7: 
						currentStorageTyreProfile.setRl_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other storage tyres as well
							if(sfl.selectedBtn != 4) sfl.mButton4.callOnClick();
							if(sfr.selectedBtn != 4) sfr.mButton4.callOnClick();
							if(srr.selectedBtn != 4) srr.mButton4.callOnClick();
						}
						
						break;
					
					case 8: 
						currentStorageTyreProfile.setRr_status(newStatus);
						
						if(newStatus == 4)
						{
							//status 4 is applied to the other storage tyres as well
							if(sfl.selectedBtn != 4) sfl.mButton4.callOnClick();
							if(sfr.selectedBtn != 4) sfr.mButton4.callOnClick();
							if(srl.selectedBtn != 4) srl.mButton4.callOnClick();
						}
						
						break;
				}
				
				ClaireApplication.setAppointment(context, appointment);
			}
			
			@Override
			public void onQuestionOpen()
			{
				// Opening any tyre view clears the overall answered flag; answer() is what sets it
				// again.
				originalGroup.getQuestions().get(0).answer(false);
			}

			@Override
			public boolean onQuestionCollapse(CarCheckGroupView view)
			{
				// Reports whether the collapsing view passes confirmTyre; on failure a toast has
				// already named the missing field.
				return confirmTyre(view);
			}

			@Override
			public void onAnswer()
			{
				Appointment appointment = ClaireApplication.getAppointment(context);
				
				Car car = appointment.getCar();
				
				TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
				TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
				
				switch(question.getInitialOrder()) 
				{
					case 1: 
						Tyre t1 = currentCarTyreProfile.getFront_left_tyre();
						
						if(currentCarTyreProfile.getFront_right_tyre_id() == 0) setTyreFromInitialChoice(cfr, t1, 1);
						if(currentCarTyreProfile.getRear_left_tyre_id() == 0) setTyreFromInitialChoice(crl, t1, 2);
						if(currentCarTyreProfile.getRear_right_tyre_id() == 0) setTyreFromInitialChoice(crr, t1, 3);
						
						break;
						
					case 2: 
						Tyre t2 = currentCarTyreProfile.getFront_right_tyre();
						
						if(currentCarTyreProfile.getFront_left_tyre_id() == 0)
						{
							setTyreFromInitialChoice(cfl, t2, 0);
						} 
						if(currentCarTyreProfile.getRear_left_tyre_id() == 0) setTyreFromInitialChoice(crl, t2, 2);
						if(currentCarTyreProfile.getRear_right_tyre_id() == 0) setTyreFromInitialChoice(crr, t2, 3);
						
						break;
						
					case 3: 
						Tyre t3 = currentCarTyreProfile.getRear_left_tyre();
						
						if(currentCarTyreProfile.getFront_left_tyre_id() == 0) setTyreFromInitialChoice(cfl, t3, 0);
						if(currentCarTyreProfile.getFront_right_tyre_id() == 0) setTyreFromInitialChoice(cfr, t3, 1);
						if(currentCarTyreProfile.getRear_right_tyre_id() == 0) setTyreFromInitialChoice(crr, t3, 3);
						
						break;
					
					case 4: 
						Tyre t4 = currentCarTyreProfile.getRear_right_tyre();
						
						if(currentCarTyreProfile.getFront_left_tyre_id() == 0) setTyreFromInitialChoice(cfl, t4, 0);
						if(currentCarTyreProfile.getFront_right_tyre_id() == 0) setTyreFromInitialChoice(cfr, t4, 1);
						if(currentCarTyreProfile.getRear_left_tyre_id() == 0) setTyreFromInitialChoice(crl, t4, 2);
						
						break;
						
					case 5: 
						Tyre t5 = currentStorageTyreProfile.getFront_left_tyre();
						
						if(currentStorageTyreProfile.getFront_right_tyre_id() == 0)
						{
							setTyreFromInitialChoice(sfr, t5, 5);
						}
						if(currentStorageTyreProfile.getRear_left_tyre_id() == 0) setTyreFromInitialChoice(srl, t5, 6);
						if(currentStorageTyreProfile.getRear_right_tyre_id() == 0) setTyreFromInitialChoice(srr, t5, 7);
						
						break;
						
					case 6: 
						Tyre t6 = currentStorageTyreProfile.getFront_right_tyre();
						
						if(currentStorageTyreProfile.getFront_left_tyre_id() == 0)
						{
							setTyreFromInitialChoice(sfl, t6, 4);
						}
						if(currentStorageTyreProfile.getRear_left_tyre_id() == 0) setTyreFromInitialChoice(srl, t6, 6);
						if(currentStorageTyreProfile.getRear_right_tyre_id() == 0) setTyreFromInitialChoice(srr, t6, 7);
						
						break;
						
					case 7: 
						Tyre t7 = currentStorageTyreProfile.getRear_left_tyre();
						
						if(currentStorageTyreProfile.getFront_left_tyre_id() == 0) setTyreFromInitialChoice(sfl, t7, 4);
						if(currentStorageTyreProfile.getFront_right_tyre_id() == 0) setTyreFromInitialChoice(sfr, t7, 5);
						if(currentStorageTyreProfile.getRear_right_tyre_id() == 0) setTyreFromInitialChoice(srr, t7, 7);
						
						break;
					
					case 8: 
						Tyre t8 = currentStorageTyreProfile.getRear_right_tyre();

						if(currentStorageTyreProfile.getFront_left_tyre_id() == 0) setTyreFromInitialChoice(sfl, t8, 4);
						if(currentStorageTyreProfile.getFront_right_tyre_id() == 0) setTyreFromInitialChoice(sfr, t8, 5);
						if(currentStorageTyreProfile.getRear_left_tyre_id() == 0) setTyreFromInitialChoice(srl, t8, 6);
						
						break;
				}
			}
		});
		
		tyre.setOnAnswerChangeListener(new CarCheckGroupView.OnQuestionAnswerListener()
		{
			@Override
			public void onQuestionOpen(int index)
			{
				// Relayed only when an outer listener is present; otherwise the event is dropped.
				if(listener != null) listener.onQuestionOpen(index);
			}

			@Override
			public void onQuestionCollapse(int index, boolean current) 
			{
				if(listener != null) listener.onQuestionCollapse(index, current);
			}
		});
		
		TyreSeasonView seasonView = tyre.items.get(0).season;
		
		// A season change is passed to the same view's tyre dropdown, at items index 1, through
		// changeSeason.
		seasonView.setOnSeasonChangeListener(new TyreSeasonView.OnSeasonChangeListener()
		{
			@Override
			public void onSeasonChange(int newSeason)
			{
				TyreDropdownView tyreView = tyre.items.get(1).tyreDropdown;
				
				tyreView.changeSeason(newSeason);
			}
		});
		
		TyreDropdownView tyreView = tyre.items.get(1).tyreDropdown;
		
		tyreView.setOnTyreChangeListener(new TyreDropdownView.OnTyreChangeListener()
		{
			// Fills this slot from another tyre of the same set. A front slot takes the other
			// front. A rear slot takes the other rear if its id is non-zero, else the front on the
			// same side, else the opposite front. For example, rear-left with rear-right id 0 and
			// front-left id 42 copies front-left.
			@Override
			public void copy()
			{
				Appointment appointment = ClaireApplication.getAppointment(context);
				Car car = appointment.getCar();
				
				Tyre clone = new Tyre();

				TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
				TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
				
				// Replaced in every case from 1 to 8. Only an order outside that range would leave
				// this empty Tyre as the source.
				Tyre source = new Tyre();
				
				switch(question.getInitialOrder()) 
				{
					case 1: 
						source = currentCarTyreProfile.getFront_right_tyre();
						break;
						
					case 2: 
						source = currentCarTyreProfile.getFront_left_tyre();
						break;
						
					case 3: 
						if(currentCarTyreProfile.getRear_right_tyre().getId() != 0) source = currentCarTyreProfile.getRear_right_tyre();
						else if(currentCarTyreProfile.getFront_left_tyre().getId() != 0) source = currentCarTyreProfile.getFront_left_tyre();
						else source = currentCarTyreProfile.getFront_right_tyre();
						
						break;
					
					case 4: 
						if(currentCarTyreProfile.getRear_left_tyre().getId() != 0) source = currentCarTyreProfile.getRear_left_tyre();
						else if(currentCarTyreProfile.getFront_right_tyre().getId() != 0) source = currentCarTyreProfile.getFront_right_tyre();
						else source = currentCarTyreProfile.getFront_left_tyre();						
						
						break;
						
					case 5: 
						source = currentStorageTyreProfile.getFront_right_tyre();
						break;
						
					case 6: 
						source = currentStorageTyreProfile.getFront_left_tyre();
						break;
						
					case 7: 
						if(currentStorageTyreProfile.getRear_right_tyre().getId() != 0) source = currentStorageTyreProfile.getRear_right_tyre();
						else if(currentStorageTyreProfile.getFront_left_tyre().getId() != 0) source = currentStorageTyreProfile.getFront_left_tyre();
						else source = currentStorageTyreProfile.getFront_right_tyre();
						
						break;
					
					case 8: 
						if(currentStorageTyreProfile.getRear_left_tyre().getId() != 0) source = currentStorageTyreProfile.getRear_left_tyre();
						else if(currentStorageTyreProfile.getFront_right_tyre().getId() != 0) source = currentStorageTyreProfile.getFront_right_tyre();
						else source = currentStorageTyreProfile.getFront_left_tyre();	
						
						break;
				}
				
				// The fields are copied into a new Tyre, so this slot gets its own object and
				// later edits here do not touch the source slot's Tyre.
				clone.setCarry_capacity(source.getCarry_capacity());
				clone.setDescription(source.getDescription());
				clone.setEan(source.getEan());
				clone.setHeight(source.getHeight());
				clone.setWidth(source.getWidth());
				clone.setSpeed(source.getSpeed());
				clone.setSize(source.getSize());
                clone.setManufacturer(source.getManufacturer());
				clone.setRun_flat_tyre(source.getRun_flat_tyre());
				clone.setSeason(source.getSeason());
				clone.setId(source.getId());
				
				switch(question.getInitialOrder()) 
				{
					case 1: 
						currentCarTyreProfile.setFront_left_tyre_id(clone.getId());
						currentCarTyreProfile.setFront_left_tyre(clone);
						break;
						
					case 2: 
						currentCarTyreProfile.setFront_right_tyre_id(clone.getId());
						currentCarTyreProfile.setFront_right_tyre(clone);
						break;
						
					case 3: 
						currentCarTyreProfile.setRear_left_tyre_id(clone.getId());
						currentCarTyreProfile.setRear_left_tyre(clone);
						break;
					
					case 4: 
						currentCarTyreProfile.setRear_right_tyre_id(clone.getId());
						currentCarTyreProfile.setRear_right_tyre(clone);
						break;
						
					case 5: 
						currentStorageTyreProfile.setFront_left_tyre_id(clone.getId());
						currentStorageTyreProfile.setFront_left_tyre(clone);
						break;
						
					case 6: 
						currentStorageTyreProfile.setFront_right_tyre_id(clone.getId());
						currentStorageTyreProfile.setFront_right_tyre(clone);
						break;
						
					case 7: 
						currentStorageTyreProfile.setRear_left_tyre_id(clone.getId());
						currentStorageTyreProfile.setRear_left_tyre(clone);
						break;
					
					case 8: 
						currentStorageTyreProfile.setRear_right_tyre_id(clone.getId());
						currentStorageTyreProfile.setRear_right_tyre(clone);
						break;
				}
				
				// The view is updated after the profile, so the season widget and dropdown show
				// the copied tyre. The appointment is then stored.
				TyreSeasonView seasonView = tyre.items.get(0).season;
				
				seasonView.setSeason(clone.getSeason());
				
				TyreDropdownView tyreView = tyre.items.get(1).tyreDropdown;
				
				tyreView.changeTyre(clone);
				
				ClaireApplication.setAppointment(context, appointment);
			}
			
			@Override
			public void onTyreChange(Tyre newTyre)
			{
				Appointment appointment = ClaireApplication.getAppointment(context);
				Car car = appointment.getCar();

				TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
				TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
				
				switch(question.getInitialOrder()) 
				{
					case 1: 
						currentCarTyreProfile.setFront_left_tyre_id(newTyre.getId());
						currentCarTyreProfile.setFront_left_tyre(newTyre);
						
						TyreSeasonView seasonViewFrontLeft = cfl.items.get(0).season;
						
						seasonViewFrontLeft.setSeason(newTyre.getSeason());
						
						break;
						
					case 2: 
						currentCarTyreProfile.setFront_right_tyre_id(newTyre.getId());
						currentCarTyreProfile.setFront_right_tyre(newTyre);
						
						TyreSeasonView seasonViewFrontRight = cfr.items.get(0).season;
						
						seasonViewFrontRight.setSeason(newTyre.getSeason());
						
						break;
						
					case 3: 
						currentCarTyreProfile.setRear_left_tyre_id(newTyre.getId());
						currentCarTyreProfile.setRear_left_tyre(newTyre);
						
						TyreSeasonView seasonViewRearLeft = crl.items.get(0).season;
						
						seasonViewRearLeft.setSeason(newTyre.getSeason());
						
						break;
					
					case 4: 
						currentCarTyreProfile.setRear_right_tyre_id(newTyre.getId());
						currentCarTyreProfile.setRear_right_tyre(newTyre);
						
						TyreSeasonView seasonViewRearRight = crr.items.get(0).season;
						
						seasonViewRearRight.setSeason(newTyre.getSeason());

						break;
						
					case 5: 
						currentStorageTyreProfile.setFront_left_tyre_id(newTyre.getId());
						currentStorageTyreProfile.setFront_left_tyre(newTyre);
						
						TyreSeasonView seasonViewFrontLeftStorage = sfl.items.get(0).season;
						
						seasonViewFrontLeftStorage.setSeason(newTyre.getSeason());

						break;
						
					case 6: 
						currentStorageTyreProfile.setFront_right_tyre_id(newTyre.getId());
						currentStorageTyreProfile.setFront_right_tyre(newTyre);
						
						TyreSeasonView seasonViewFrontRightStorage = sfr.items.get(0).season;
						
						seasonViewFrontRightStorage.setSeason(newTyre.getSeason());

						break;
						
					case 7: 
						currentStorageTyreProfile.setRear_left_tyre_id(newTyre.getId());
						currentStorageTyreProfile.setRear_left_tyre(newTyre);
						
						TyreSeasonView seasonViewRearLeftStorage = srl.items.get(0).season;
						
						seasonViewRearLeftStorage.setSeason(newTyre.getSeason());
						
						break;
					
					case 8: 
						currentStorageTyreProfile.setRear_right_tyre_id(newTyre.getId());
						currentStorageTyreProfile.setRear_right_tyre(newTyre);
						
						TyreSeasonView seasonViewRearRightStorage = srr.items.get(0).season;
						
						seasonViewRearRightStorage.setSeason(newTyre.getSeason());
						
						break;
				}
				
				ClaireApplication.setAppointment(context, appointment);
			}
			
			@Override
			public void onCustomTyreIncomplete()
			{
				Appointment appointment = ClaireApplication.getAppointment(context);
				
				Car car = appointment.getCar();
				
				TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
				TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
				
				switch(question.getInitialOrder()) 
				{
					case 1: 
						currentCarTyreProfile.setFront_left_tyre_id(0);
						currentCarTyreProfile.setFront_left_tyre(null);
						break;
						
					case 2: 
						currentCarTyreProfile.setFront_right_tyre_id(0);
						currentCarTyreProfile.setFront_right_tyre(null);
						break;
						
					case 3: 
						currentCarTyreProfile.setRear_left_tyre_id(0);
						currentCarTyreProfile.setRear_left_tyre(null);
						break;
					
					case 4: 
						currentCarTyreProfile.setRear_right_tyre_id(0);
						currentCarTyreProfile.setRear_right_tyre(null);
						break;
						
					case 5: 
						currentStorageTyreProfile.setFront_left_tyre_id(0);
						currentStorageTyreProfile.setFront_left_tyre(null);
						break;
						
					case 6: 
						currentStorageTyreProfile.setFront_right_tyre_id(0);
						currentStorageTyreProfile.setFront_right_tyre(null);
						break;
						
					case 7: 
						currentStorageTyreProfile.setRear_left_tyre_id(0);
						currentStorageTyreProfile.setRear_left_tyre(null);
						break;
					
					case 8: 
						currentStorageTyreProfile.setRear_right_tyre_id(0);
						currentStorageTyreProfile.setRear_right_tyre(null);
						break;
				}
				
				ClaireApplication.setAppointment(context, appointment);
			}
		});
		
		TyreSpinnersView spinnerView = tyre.items.get(2).tyreSpinners;
		
		spinnerView.setOnProfileChangeListener(new TyreSpinnersView.OnProfileChangeListener()
		{
			@Override
			public void onProfileChange(float newProfile)
			{
				Appointment appointment = ClaireApplication.getAppointment(context);
				
				Car car = appointment.getCar();
				
				TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
				TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
				
				// Stays 0 for an order outside 1 to 8, which falls through the button switch below
				// without a click.
				int status = 0;
				
				switch(question.getInitialOrder()) 
				{
					case 1: 
						currentCarTyreProfile.setFl_profile(newProfile);
						
						// The status comes from getStatus using the slot tyre's season and the
						// slot's previous status. The slot must hold a tyre here, because its
						// season is read directly.
						status = getStatus(newProfile, currentCarTyreProfile.getFront_left_tyre().getSeason(), currentCarTyreProfile.getFl_status());
						currentCarTyreProfile.setFl_status(status);
						
						break;
						
					case 2: 
						currentCarTyreProfile.setFr_profile(newProfile);
						
						status = getStatus(newProfile, currentCarTyreProfile.getFront_right_tyre().getSeason(), currentCarTyreProfile.getFr_status());
						currentCarTyreProfile.setFr_status(status);

						break;
						
					case 3: 
						currentCarTyreProfile.setRl_profile(newProfile);
						
						status = getStatus(newProfile, currentCarTyreProfile.getRear_left_tyre().getSeason(), currentCarTyreProfile.getRl_status());
						currentCarTyreProfile.setRl_status(status);
						
						break;
					
					case 4: 
						currentCarTyreProfile.setRr_profile(newProfile);
						
						status = getStatus(newProfile, currentCarTyreProfile.getRear_right_tyre().getSeason(), currentCarTyreProfile.getRr_status());
						currentCarTyreProfile.setRr_status(status);
						
						break;
						
					case 5: 
						currentStorageTyreProfile.setFl_profile(newProfile);
						
						status = getStatus(newProfile, currentStorageTyreProfile.getFront_left_tyre().getSeason(), currentStorageTyreProfile.getFl_status());
						currentStorageTyreProfile.setFl_status(status);
						
						break;
						
					case 6: 
						currentStorageTyreProfile.setFr_profile(newProfile);
						
						status = getStatus(newProfile, currentStorageTyreProfile.getFront_right_tyre().getSeason(), currentStorageTyreProfile.getFr_status());
						currentStorageTyreProfile.setFr_status(status);
						
						break;
						
					case 7: 
						currentStorageTyreProfile.setRl_profile(newProfile);
						
						status = getStatus(newProfile, currentStorageTyreProfile.getRear_left_tyre().getSeason(), currentStorageTyreProfile.getRl_status());
						currentStorageTyreProfile.setRl_status(status);
						
						break;
					
					case 8:
						currentStorageTyreProfile.setRr_profile(newProfile);
						
						status = getStatus(newProfile, currentStorageTyreProfile.getRear_right_tyre().getSeason(), currentStorageTyreProfile.getRr_status());
						currentStorageTyreProfile.setRr_status(status);
						
						break;
				}
				
				// Mirrors the computed status on the view's buttons. Status 1 clicks button 1 only
				// when a higher button is selected. Statuses 2 and 3 click their button
				// unconditionally. Other values, such as 4 kept from oldStatus, click nothing.
				// Example: profile 2.5 on a summer tyre with thresholds 1.6 and 3.0 gives 2, so
				// button 2 is clicked.
				switch(status)
				{
					case 1:
						
						if(tyre.selectedBtn > 1)
						{
							tyre.mButton1.callOnClick();
						}
						
						break;
						
					case 2:
						
						tyre.mButton2.callOnClick();
						
						break;
						
					case 3:
						
						tyre.mButton3.callOnClick();
						
						break;
					
				}
				
				ClaireApplication.setAppointment(context, appointment);
			}
		});
		
		return tyre;
    }
    
    /**
     * Shows the given tyre in the target view and writes it into the profile slot chosen by
     * position. A tyre with id 0 is ignored. The same Tyre object is written, so after onAnswer
     * several slots can share one instance.
     */
    public void setTyreFromInitialChoice(CarCheckGroupView view, Tyre tyre, int position)
    {
    	if(tyre.getId() == 0) return;
    	
    	TyreSeasonView seasonView = view.items.get(0).season;
		
		seasonView.setSeason(tyre.getSeason());
		
		TyreDropdownView tyreView = view.items.get(1).tyreDropdown;
		
		tyreView.changeTyre(tyre);
		
		Appointment appointment = ClaireApplication.getAppointment(context);
		Car car = appointment.getCar();

		TyreProfile currentCarTyreProfile = car.getOn_car_tyres();
		TyreProfile currentStorageTyreProfile = car.getIn_storage_tyres();
		
		// Position 0 to 3 is the car front left, front right, rear left and rear right; 4 to 7 is
		// the same for storage.
		switch(position) 
		{
			case 0: 
				currentCarTyreProfile.setFront_left_tyre_id(tyre.getId());
				currentCarTyreProfile.setFront_left_tyre(tyre);
				
				break;
				
			case 1: 
				currentCarTyreProfile.setFront_right_tyre_id(tyre.getId());
				currentCarTyreProfile.setFront_right_tyre(tyre);
				
				break;
				
			case 2: 
				currentCarTyreProfile.setRear_left_tyre_id(tyre.getId());
				currentCarTyreProfile.setRear_left_tyre(tyre);
				
				break;
				
			case 3: 
				currentCarTyreProfile.setRear_right_tyre_id(tyre.getId());
				currentCarTyreProfile.setRear_right_tyre(tyre);
				
				break;
				
			case 4: 
				currentStorageTyreProfile.setFront_left_tyre_id(tyre.getId());
				currentStorageTyreProfile.setFront_left_tyre(tyre);
				
				break;
				
			case 5: 
				currentStorageTyreProfile.setFront_right_tyre_id(tyre.getId());
				currentStorageTyreProfile.setFront_right_tyre(tyre);
				
				break;
				
			case 6: 
				currentStorageTyreProfile.setRear_left_tyre_id(tyre.getId());
				currentStorageTyreProfile.setRear_left_tyre(tyre);
				
				break;
				
			case 7: 
				currentStorageTyreProfile.setRear_right_tyre_id(tyre.getId());
				currentStorageTyreProfile.setRear_right_tyre(tyre);
				
				break;
		}
		
		ClaireApplication.setAppointment(context, appointment);
    }

    /**
     * Maps a profile depth to a status using the location's thresholds. Season 0 uses the
     * all-season pair, 1 the winter pair and 2 the summer pair. Below the n threshold gives 3,
     * below the a threshold gives 2, and otherwise 1. Example with winter thresholds 4 and 5: 3.5
     * gives 3, 4.5 gives 2 and 6 gives 1. Seasons 3 and above skip the thresholds and give 1. A
     * negative season returns oldStatus unchanged.
     */
    public int getStatus(float value, int season, int oldStatus)
    {
    	Location loc = ClaireApplication.getLocation(context);
    	
		if(season == 0)
		{
			if(value < loc.getAll_season_n_threshold()) return 3;
			if(value < loc.getAll_season_a_threshold()) return 2;
		}
		else if(season == 1)
		{
			if(value < loc.getWinter_n_threshold()) return 3;
			if(value < loc.getWinter_a_threshold()) return 2;
		}
		else if(season == 2)
		{
			if(value < loc.getSummer_n_threshold()) return 3;
			if(value < loc.getSummer_a_threshold()) return 2;
		}
		
		if(season > -1) return 1;
    	
    	return oldStatus;
    }
    
    @Override
    public void answer()
    {
		if(align != null && !align.question.isAnswered())
		{
			originalGroup.getQuestions().get(0).answer(false);
			return;
		}
		
    	if(!cfl.question.isAnswered() || 
		   !cfr.question.isAnswered() ||
		   !crl.question.isAnswered() ||
		   !crr.question.isAnswered())
    	{
    		originalGroup.getQuestions().get(0).answer(false);
			return;
    	}
    	
    	if(!sfl.question.isAnswered() || 
 		   !sfr.question.isAnswered() ||
 		   !srl.question.isAnswered() ||
 		   !srr.question.isAnswered())
     	{
     		originalGroup.getQuestions().get(0).answer(false);
 			return;
     	}
    	
    	Appointment appointment = ClaireApplication.getAppointment(context);
    	Car car = appointment.getCar();
    	
    	TyreProfile profile = car.getOn_car_tyres();
    	
    	if(profile.getFl_status() < 0 ||
		   profile.getFr_status() < 0 ||
		   profile.getRl_status() < 0 ||
		   profile.getRr_status() < 0)
    	{
    		originalGroup.getQuestions().get(0).answer(false);
			return;
    	}
    	
    	// Example: car statuses 4, 4, 4, 4 with every tyre id 0 pass this block untouched, while
    	// 4, 4, 4, 2 with one id of 0 fail.
    	if(profile.getFl_status() < 4 || 
    	   profile.getFr_status() < 4 || 
    	   profile.getRl_status() < 4 || 
    	   profile.getRr_status() < 4)
    	{
    		if((profile.getFront_left_tyre_id() == -1 && profile.getFront_left_tyre().getSeason() < 0) ||
    		   (profile.getFront_right_tyre_id() == -1 && profile.getFront_right_tyre().getSeason() < 0) ||
    		   (profile.getRear_left_tyre_id() == -1 && profile.getRear_left_tyre().getSeason() < 0) ||
    		   (profile.getRear_right_tyre_id() == -1 && profile.getRear_right_tyre().getSeason() < 0))
    		{
    			originalGroup.getQuestions().get(0).answer(false);
    			return;
    		}
    		
    		if(profile.getFront_left_tyre_id() == 0 ||
			   profile.getFront_right_tyre_id() == 0 ||
			   profile.getRear_left_tyre_id() == 0 ||
			   profile.getRear_right_tyre_id() == 0)
        	{
    			originalGroup.getQuestions().get(0).answer(false);
    			return;
        	}
    		
    		if(profile.getFl_profile() == 0 || 
    		   profile.getFr_profile() == 0 || 
    		   profile.getRl_profile() == 0 || 
    		   profile.getRr_profile() == 0)
    		{
    			originalGroup.getQuestions().get(0).answer(false);
    			return;
    		}
    	}
    	
    	// The appointment is fetched again only to read the storage profile; nothing has been
    	// written since the car checks.
    	profile = ClaireApplication.getAppointment(context).getCar().getIn_storage_tyres();
    	
    	if(profile.getFl_status() < 0 ||
 		   profile.getFr_status() < 0 ||
 		   profile.getRl_status() < 0 ||
 		   profile.getRr_status() < 0)
     	{
     		originalGroup.getQuestions().get(0).answer(false);
 			return;
     	}
     	
     	if(profile.getFl_status() < 4 || 
     	   profile.getFr_status() < 4 || 
     	   profile.getRl_status() < 4 || 
     	   profile.getRr_status() < 4)
     	{
     		if(profile.getFront_left_tyre_id() == 0 ||
			   profile.getFront_right_tyre_id() == 0 ||
			   profile.getRear_left_tyre_id() == 0 ||
			   profile.getRear_right_tyre_id() == 0)
        	{
     			originalGroup.getQuestions().get(0).answer(false);
     			return;
        	}
     		
     		if(profile.getFl_profile() == 0 || 
     		   profile.getFr_profile() == 0 || 
     		   profile.getRl_profile() == 0 || 
     		   profile.getRr_profile() == 0)
     		{
     			originalGroup.getQuestions().get(0).answer(false);
     			return;
     		}
     	}
     	
		originalGroup.getQuestions().get(0).answer(true);
    }
    
    /**
     * Finds which tyre view is collapsing by reference and checks that slot's status, dropdown
     * season, tyre id, profile and description. A view that matches none of the eight, such as the
     * alignment view, is confirmed.
     */
    public boolean confirmTyre(CarCheckGroupView view)
    {
    	boolean confirmed = true;

		Car car = ClaireApplication.getAppointment(context).getCar();
		TyreProfile profile = car.getOn_car_tyres();
		TyreProfile storageProfile = car.getIn_storage_tyres();
    	
    	if(view == cfl)
    	{
    		confirmed = confirmTyreView(profile.getFl_status(), cfl.items.get(1).tyreDropdown.season, profile.getFront_left_tyre_id(), 
    			profile.getFl_profile(), descriptionOf(profile.getFront_left_tyre()));
    	}
    	else if(view == cfr)
    	{
    		confirmed = confirmTyreView(profile.getFr_status(), cfr.items.get(1).tyreDropdown.season, profile.getFront_right_tyre_id(), 
			profile.getFr_profile(), descriptionOf(profile.getFront_right_tyre()));
    	}
    	else if(view == crl)
    	{
    		confirmed = confirmTyreView(profile.getRl_status(), crl.items.get(1).tyreDropdown.season, profile.getRear_left_tyre_id(), 
			profile.getRl_profile(), descriptionOf(profile.getRear_left_tyre()));
    	}
    	else if(view == crr)
    	{
    		confirmed = confirmTyreView(profile.getRr_status(), crr.items.get(1).tyreDropdown.season, profile.getRear_right_tyre_id(), 
			profile.getRr_profile(), descriptionOf(profile.getRear_right_tyre()));
    	}
    	else if(view == sfl)
    	{
    		confirmed = confirmTyreView(storageProfile.getFl_status(), sfl.items.get(1).tyreDropdown.season, storageProfile.getFront_left_tyre_id(), 
			storageProfile.getFl_profile(), descriptionOf(storageProfile.getFront_left_tyre()));
    	}
    	else if(view == sfr)
    	{
    		confirmed = confirmTyreView(storageProfile.getFr_status(), sfr.items.get(1).tyreDropdown.season, storageProfile.getFront_right_tyre_id(), 
			storageProfile.getFr_profile(), descriptionOf(storageProfile.getFront_right_tyre()));
    	}
    	else if(view == srl)
    	{
    		confirmed = confirmTyreView(storageProfile.getRl_status(), srl.items.get(1).tyreDropdown.season, storageProfile.getRear_left_tyre_id(), 
			storageProfile.getRl_profile(), descriptionOf(storageProfile.getRear_left_tyre()));
    	}
    	else if(view == srr)
    	{
    		confirmed = confirmTyreView(storageProfile.getRr_status(), srr.items.get(1).tyreDropdown.season, storageProfile.getRear_right_tyre_id(), 
			storageProfile.getRr_profile(), descriptionOf(storageProfile.getRear_right_tyre()));
    	}
    	
    	return confirmed;
    }
    
    // A slot without a tyre counts as having no reference.
    private String descriptionOf(Tyre tyre)
    {
    	// Gives "?" for an empty slot, which confirmTyreView then reads as a missing custom
    	// reference.
    	return tyre == null ? "?" : tyre.getDescription();
    }
    
    /**
     * Status 4 or higher passes without checks. Below 4, the season, then the tyre reference, then
     * the profile are checked, and the first failure shows its toast and returns false. Id 0, or
     * id -1 with reference "?", counts as no tyre. Example: status 2, season 1, id -1 and
     * reference "?" gives the tyre-reference toast.
     */
    public boolean confirmTyreView(int status, int season, int tyreID, float profile, String customReference)
	{
		if(status < 4)
		{
			if(season < 0)
			{
				Toast.makeText(context, context.getString(R.string.please_select_a_season), Toast.LENGTH_SHORT).show();
				return false;
			}
			else if(tyreID == 0 || (tyreID == -1 && customReference.equals("?")))
			{
				Toast.makeText(context, context.getString(R.string.please_select_a_tyre_ref), Toast.LENGTH_SHORT).show();
				return false;
			}
			else if(profile == 0)
			{
				Toast.makeText(context, context.getString(R.string.please_enter_a_profile), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		return true;
	}

	@Override
	public List<Map<String, Object>> getResults()
	{
		List<Map<String, Object>> results = new ArrayList<>();
		
		if(align != null) results.add(align.getResult());
		
		results.add(getResult(cfl, 1));
        results.add(getResult(cfr, 2));
		results.add(getResult(crl, 3));
        results.add(getResult(crr, 4));
        
        TyreProfile storageProfile = ClaireApplication.getAppointment(context).getCar().getIn_storage_tyres();
		
		if(storageProfile.getFl_status() < 4 &&
            storageProfile.getFr_status() < 4 &&
			storageProfile.getRl_status() < 4 &&
            storageProfile.getRr_status() < 4 &&
			sfl.items.get(1).tyreDropdown.tyre.getId() != 0 &&
			sfr.items.get(1).tyreDropdown.tyre.getId() != 0 &&
			srl.items.get(1).tyreDropdown.tyre.getId() != 0 &&
			srr.items.get(1).tyreDropdown.tyre.getId() != 0)
		{
			results.add(getResult(sfl, 5));
			results.add(getResult(sfr, 6));
			results.add(getResult(srl, 7));
			results.add(getResult(srr, 8));
		}
		
        return results;
	}
	
	/**
	 * Merges source into target three map levels deep (question, element, answer) and combines the
	 * innermost string maps with putAll, so source values win on key clashes. Target gets new
	 * nested maps rather than references to the source's.
	 */
	private void merge(Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> target, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> source)
	{
		for(int questionID : source.keySet())
		{
			if(!target.containsKey(questionID))
			{
				target.put(questionID, new HashMap<>());
			}
			
			for(int questionElementID : source.get(questionID).keySet())
			{
				if(!target.get(questionID).containsKey(questionElementID))
				{
					target.get(questionID).put(questionElementID, new HashMap<>());
				}
				
				for(int answerID : source.get(questionID).get(questionElementID).keySet())
				{
					if(!target.get(questionID).get(questionElementID).containsKey(answerID))
					{
						target.get(questionID).get(questionElementID).put(answerID, new HashMap<>());
					}
					
					target.get(questionID).get(questionElementID).get(answerID).putAll(source.get(questionID).get(questionElementID).get(answerID));
				}
			}
		}
	}

	@Override
	public Map<String, Object> getResult()
	{
		// Returns null; this composite reports through getResults and the private getResult(view,
		// position).
		return null;
	}
	
	@Override
	public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures(int questionID, int groupID)
	{
		Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures = new HashMap<>();
		
		// putAll into the still empty map has the same effect as merge.
		if(align != null) pictures.putAll(align.getPictures(0, 0));
		
		merge(pictures, cfl.getPictures(0, 1));
		merge(pictures, cfl.getPictures(0, 1));
		merge(pictures, cfr.getPictures(0, 2));
		merge(pictures, crl.getPictures(0, 3));
		merge(pictures, crr.getPictures(0, 4));
		
		TyreProfile storageProfile = ClaireApplication.getAppointment(context).getCar().getIn_storage_tyres();
		
		if(!(storageProfile.getFront_left_tyre_id() == 0 ||
		   storageProfile.getFront_right_tyre_id() == 0 ||
		   storageProfile.getRear_left_tyre_id() == 0 ||
		   storageProfile.getRear_right_tyre_id() == 0))
		{
			merge(pictures, sfl.getPictures(0, 5));
			merge(pictures, sfr.getPictures(0, 6));
			merge(pictures, srl.getPictures(0, 7));
			merge(pictures, srr.getPictures(0, 8));
		}
		
		return pictures;
	}
	
	@Override
	public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos(int questionID, int groupID)
	{
		Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> videos = new HashMap<>();
		
		if(align != null) videos.putAll(align.getVideos(0, 0));
		
		merge(videos, cfl.getVideos(0, 1));
		merge(videos, cfr.getVideos(0, 2));
		merge(videos, crl.getVideos(0, 3));
		merge(videos, crr.getVideos(0, 4));
		
		TyreProfile storageProfile = ClaireApplication.getAppointment(context).getCar().getIn_storage_tyres();
		
		if(!(storageProfile.getFront_left_tyre_id() == 0 ||
		   storageProfile.getFront_right_tyre_id() == 0 ||
		   storageProfile.getRear_left_tyre_id() == 0 ||
		   storageProfile.getRear_right_tyre_id() == 0))
		{
			merge(videos, sfl.getVideos(0, 5));
			merge(videos, sfr.getVideos(0, 6));
			merge(videos, srl.getVideos(0, 7));
			merge(videos, srr.getVideos(0, 8));
		}
		
		return videos;
	}
	  
	/**
	 * Builds one tyre's result from the view's own result map and adds tyre_id, tyre_profile,
	 * tyre_position and a single placeholder answer. When the dropdown tyre id is 0, the id comes
	 * from the profile slot. For id -1, the Tyre object is added under "tyre", taken from the
	 * profile slot when the dropdown tyre has id 0. Example: dropdown id 0 and profile front-left
	 * id -1 give tyre_id -1 plus the profile's front-left tyre.
	 */
	private Map<String, Object> getResult(CarCheckGroupView view, int position)
	{ 
	    Map<String, Object> result = view.getResult();
	    
	    int tyreID = view.items.get(1).tyreDropdown.tyre.getId();
		
		Appointment appointment = ClaireApplication.getAppointment(getContext());
		
		if(tyreID == 0 && appointment != null) 
		{
			if(view == cfl) tyreID = appointment.getCar().getOn_car_tyres().getFront_left_tyre_id();
			else if(view == cfr) tyreID = appointment.getCar().getOn_car_tyres().getFront_right_tyre_id();
			else if(view == crl) tyreID = appointment.getCar().getOn_car_tyres().getRear_left_tyre_id();
			else if(view == crr) tyreID = appointment.getCar().getOn_car_tyres().getRear_right_tyre_id();
			else if(view == sfl) tyreID = appointment.getCar().getIn_storage_tyres().getFront_left_tyre_id();
			else if(view == sfr) tyreID = appointment.getCar().getIn_storage_tyres().getFront_right_tyre_id();
			else if(view == srl) tyreID = appointment.getCar().getIn_storage_tyres().getRear_left_tyre_id();
			else if(view == srr) tyreID = appointment.getCar().getIn_storage_tyres().getRear_right_tyre_id();
		}
	    
	    if(tyreID == -1)
		{
	    	Tyre customTyre = view.items.get(1).tyreDropdown.tyre;
	        if(customTyre.getId() == 0 && appointment != null)
			{
				if(view == cfl) customTyre = appointment.getCar().getOn_car_tyres().getFront_left_tyre();
				else if(view == cfr) customTyre = appointment.getCar().getOn_car_tyres().getFront_right_tyre();
				else if(view == crl) customTyre = appointment.getCar().getOn_car_tyres().getRear_left_tyre();
				else if(view == crr) customTyre = appointment.getCar().getOn_car_tyres().getRear_right_tyre();
				else if(view == sfl) customTyre = appointment.getCar().getIn_storage_tyres().getFront_left_tyre();
				else if(view == sfr) customTyre = appointment.getCar().getIn_storage_tyres().getFront_right_tyre();
				else if(view == srl) customTyre = appointment.getCar().getIn_storage_tyres().getRear_left_tyre();
				else if(view == srr) customTyre = appointment.getCar().getIn_storage_tyres().getRear_right_tyre();
			}
									
		    result.put("tyre", customTyre);
		}
	    
	    result.put("tyre_id", tyreID);
	    result.put("tyre_profile", view.items.get(2).tyreSpinners.spinner.getValue());
	    result.put("tyre_position", position);
	    
	    Map<String, Object> answer = new HashMap<>();
        answer.put("raw", "");
        answer.put("encoded", "");
        answer.put("template", "tyre");
        answer.put("order", 0);
        List<Map<String, Object>> answerList = new ArrayList<>();
        answerList.add(answer);
	    // Any answers list from the view's result is replaced by this one entry with template
	    // "tyre" and order 0.
	    result.put("answers", answerList);
		
		return result;
	}

	@Override
	public void cancelVideoUpload()
	{
		if(align != null) align.cancelVideoUpload();
		cfl.cancelVideoUpload();
		cfr.cancelVideoUpload();
		crl.cancelVideoUpload();
		crr.cancelVideoUpload();
		sfl.cancelVideoUpload();
		sfr.cancelVideoUpload();
		srl.cancelVideoUpload();
		srr.cancelVideoUpload();
	}
	
	@Override
	public boolean startNextVideoUpload()
	{
		if(align != null && align.startNextVideoUpload()) return true;
		if(cfl.startNextVideoUpload()) return true;
		if(cfr.startNextVideoUpload()) return true;
		if(crl.startNextVideoUpload()) return true;
		if(crr.startNextVideoUpload()) return true;
		if(sfl.startNextVideoUpload()) return true;
		if(sfr.startNextVideoUpload()) return true;
		if(srl.startNextVideoUpload()) return true;
		if(srr.startNextVideoUpload()) return true;
		
		return false;
	}
	
	@Override
	public boolean isMultiRequest()
	{
		return false;
	}

	@Override
	public int getImagesCount()
	{
		int i = 0;
		
		if(align != null) i += align.getImagesCount();
		
		i += sfl.getImagesCount();
		i += sfr.getImagesCount();
		i += srl.getImagesCount();
		i += srr.getImagesCount();
		
		i += crl.getImagesCount();
		i += crr.getImagesCount();
		i += cfl.getImagesCount();
		i += cfr.getImagesCount();
		
		return i;
	}
	
	@Override
	public int getVideosCount()
	{
		int i = 0;
		
		if(align != null) i += align.getVideosCount();
		
		i += sfl.getVideosCount();
		i += sfr.getVideosCount();
		i += srl.getVideosCount();
		i += srr.getVideosCount();
		
		i += crl.getVideosCount();
		i += crr.getVideosCount();
		i += cfl.getVideosCount();
		i += cfr.getVideosCount();
		
		return i;
	}


    @Override
    public int getImageToUploadCount()
    {
        int i = 0;

        if(align != null) i += align.getImageToUploadCount();

        i += cfl.getImageToUploadCount();
        i += cfr.getImageToUploadCount();
        i += crl.getImageToUploadCount();
        i += crr.getImageToUploadCount();

        i += sfl.getImageToUploadCount();
        i += sfr.getImageToUploadCount();
        i += srl.getImageToUploadCount();
        i += srr.getImageToUploadCount();

        return i;
    }

    @Override
    public int getVideoToUploadCount()
    {
        int i = 0;

        if(align != null) i += align.getVideoToUploadCount();

        i += cfl.getVideoToUploadCount();
        i += cfr.getVideoToUploadCount();
        i += crl.getVideoToUploadCount();
        i += crr.getVideoToUploadCount();

        i += sfl.getVideoToUploadCount();
        i += sfr.getVideoToUploadCount();
        i += srl.getVideoToUploadCount();
        i += srr.getVideoToUploadCount();

        return i;
    }

	@Override
	public boolean isTyreGroup()
	{
		return true;
	}

	@Override
    public void deletePictures()
    {
        if(align != null) align.deletePictures();
        cfl.deletePictures();
        cfr.deletePictures();
        crl.deletePictures();
        crr.deletePictures();
        sfl.deletePictures();
        sfr.deletePictures();
        srl.deletePictures();
        srr.deletePictures();
    }

	/**
	 * Must be called before setQuestion, which reads index to number the children.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public File getUploadImageFile() throws IOException
	{
		File file;
		
		if(align != null)
		{
			file = align.getUploadImageFile();
			if(file != null) return file;
		}
		
		file = cfl.getUploadImageFile();
		if(file != null) return file;
		
		file = cfr.getUploadImageFile();
		if(file != null) return file;
		
		file = crl.getUploadImageFile();
		if(file != null) return file;
		
		file = crr.getUploadImageFile();
		if(file != null) return file;
		
		file = sfl.getUploadImageFile();
		if(file != null) return file;
		
		file = sfr.getUploadImageFile();
		if(file != null) return file;
		
		file = srl.getUploadImageFile();
		if(file != null) return file;
		
		file = srr.getUploadImageFile();
		if(file != null) return file;
		
		return null;
	}
	
	@Override
	public File getUploadVideoFile()
	{
		File file;
		
		if(align != null)
		{
			file = align.getUploadVideoFile();
			if(file != null) return file;
		}
		
		file = cfl.getUploadVideoFile();
		if(file != null) return file;
		
		file = cfr.getUploadVideoFile();
		if(file != null) return file;
		
		file = crl.getUploadVideoFile();
		if(file != null) return file;
		
		file = crr.getUploadVideoFile();
		if(file != null) return file;
		
		file = sfl.getUploadVideoFile();
		if(file != null) return file;
		
		file = sfr.getUploadVideoFile();
		if(file != null) return file;
		
		file = srl.getUploadVideoFile();
		if(file != null) return file;
		
		file = srr.getUploadVideoFile();
		if(file != null) return file;
		
		return null;
	}
	
	@Override
	public boolean addImageUploaded(String photoPath)
	{
		if(align != null && align.addImageUploaded(photoPath)) return true;
		
		if(cfl.addImageUploaded(photoPath)) return true;
		if(cfr.addImageUploaded(photoPath)) return true;
		if(crl.addImageUploaded(photoPath)) return true;
		if(crr.addImageUploaded(photoPath)) return true;
		if(sfl.addImageUploaded(photoPath)) return true;
		if(sfr.addImageUploaded(photoPath)) return true;
		if(srl.addImageUploaded(photoPath)) return true;
		
		return srr.addImageUploaded(photoPath);
	}

	@Override
	public boolean addVideoUploaded(String photoPath)
	{
		if(align != null && align.addVideoUploaded(photoPath)) return true;
		
		if(cfl.addVideoUploaded(photoPath)) return true;
		if(cfr.addVideoUploaded(photoPath)) return true;
		if(crl.addVideoUploaded(photoPath)) return true;
		if(crr.addVideoUploaded(photoPath)) return true;
		if(sfl.addVideoUploaded(photoPath)) return true;
		if(sfr.addVideoUploaded(photoPath)) return true;
		if(srl.addVideoUploaded(photoPath)) return true;
		
		return srr.addVideoUploaded(photoPath);
	}
	
	@Override
	public void resetSignatureUploaded()
	{
	}
	
	@Override
	public void saveState(HashMap<String, Serializable> savedState)
	{
		if(align != null) align.saveState(savedState);
		cfr.saveState(savedState);
		cfl.saveState(savedState);
		crl.saveState(savedState);
		crr.saveState(savedState);
		sfl.saveState(savedState);
		sfr.saveState(savedState);
		srl.saveState(savedState);
		srr.saveState(savedState);
		
		saveGroupState(savedState);
	}
	
	/**
	 * Stores the answered flag, skipTyres, both profiles when the appointment and car exist, and
	 * each view's dropdown tyre when present. Everything goes under the group-name, order and id
	 * key that setQuestion reads.
	 */
	public void saveGroupState(HashMap<String, Serializable> savedState)
	{
		HashMap<String, Object> map = new HashMap<>();
		
		// These two entries are written unconditionally because setQuestion unboxes both whenever
		// the group map exists.
		map.put("ANSWERED", originalGroup.getQuestions().get(0).isAnswered());
		map.put("SKIP_TYRES", skipTyres);
		
		Appointment appointment = ClaireApplication.getAppointment(context);
		
		if(appointment != null && appointment.getCar() != null)
		{
			Car car = appointment.getCar();
			
			TyreProfile car_profile = car.getOn_car_tyres();
			TyreProfile storage_profile = car.getIn_storage_tyres();
			
			if(car_profile != null) map.put("CAR_TYRE_PROFILE", car_profile);
			if(storage_profile != null) map.put("GARAGE_TYRE_PROFILE", storage_profile);
		}
		
		if(cfl != null && cfl.items.get(1).tyreDropdown.tyre != null) 
			map.put("CAR_FRONT_LEFT_TYRE", cfl.items.get(1).tyreDropdown.tyre);
		if(cfr != null && cfr.items.get(1).tyreDropdown.tyre != null) 
			map.put("CAR_FRONT_RIGHT_TYRE", cfr.items.get(1).tyreDropdown.tyre);
		if(crl != null && crl.items.get(1).tyreDropdown.tyre != null) 
			map.put("CAR_REAR_LEFT_TYRE", crl.items.get(1).tyreDropdown.tyre);
		if(crr != null && crr.items.get(1).tyreDropdown.tyre != null) 
			map.put("CAR_REAR_RIGHT_TYRE", crr.items.get(1).tyreDropdown.tyre);
		
		if(sfl != null && sfl.items.get(1).tyreDropdown.tyre != null) 
			map.put("GARAGE_FRONT_LEFT_TYRE", sfl.items.get(1).tyreDropdown.tyre);
		if(sfr != null && sfr.items.get(1).tyreDropdown.tyre != null) 
			map.put("GARAGE_FRONT_RIGHT_TYRE", sfr.items.get(1).tyreDropdown.tyre);
		if(srl != null && srl.items.get(1).tyreDropdown.tyre != null) 
			map.put("GARAGE_REAR_LEFT_TYRE", srl.items.get(1).tyreDropdown.tyre);
		if(srr != null && srr.items.get(1).tyreDropdown.tyre != null) 
			map.put("GARAGE_REAR_RIGHT_TYRE", srr.items.get(1).tyreDropdown.tyre);
		
		savedState.put(originalGroup.getName() + originalGroup.getOrder() + originalGroup.getId(), map);
	}
	
	@Override
	public void cancelImageTaskList()
	{
		if(align != null) align.cancelImageTaskList();
		cfl.cancelImageTaskList();
		cfr.cancelImageTaskList();
		crl.cancelImageTaskList();
		crr.cancelImageTaskList();
		sfl.cancelImageTaskList();
		sfr.cancelImageTaskList();
		srl.cancelImageTaskList();
		srr.cancelImageTaskList();
	}
	
	@Override
	public Map<String, Object> getClaireResult()
	{
		return null;
	}
}
