/*
 * Renders one question element of a vehicle-check form as an input widget and collects its answer.
 * The instance must come from a layout holding the title view, and setQuestion and setQuestionView
 * are expected before setQuestionElement runs. setQuestionElement parses the element's JSON
 * configuration, seeds the answer from a saved-state map or the encoded default answer, and builds
 * a widget chosen by the template string. Widget listeners write into the shared answer fields
 * result, resultList, solutionList and resultDate, and focus or clicks on text fields ask the
 * enclosing group view to show its done button. getResult turns those fields into a submission
 * map, and saveState writes a map that a later setQuestionElement call reads back under a name,
 * template and order key.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.util.Parser;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The answer fields are public and shared between the template branches; which one is filled
 * depends on the template, and getResult and saveState pick the first non-empty one in a fixed
 * order.
 */
public class CarCheckItemView extends LinearLayout {
    public Context context;
    public TextView mTitle;
    public QuestionGroup.Question question;
    public QuestionGroup.Question.QuestionElement element;
    /**
     * Held weakly so this item does not keep its group view alive; makeDoneButtonVisible skips the
     * call once the referent is gone.
     */
    public WeakReference<CarCheckGroupView> questionView;
    /**
     * Single-value answer for the text, number, dropdown, spinner and mileage templates; an empty
     * string means no answer and is left out of the results.
     */
    public String result = "";
    /**
     * Multi-value answer keyed by position, filled from a JSON array default answer, a saved
     * RESULT_LIST or the multi dropdown's listener; when non-empty it takes precedence over every
     * other field in getResult and saveState.
     */
    public SparseArray<String> resultList = new SparseArray<>();
    /**
     * Keys 0, 1 and 2 hold the type, value and unit of a solution element; the listener keeps it
     * either empty or holding all three.
     */
    public SparseArray<String> solutionList = new SparseArray<>();
    /**
     * Date answer as zero-padded strings in the order day, month, year; only the datepicker branch
     * writes it, so a non-null slot 0 marks a date element.
     */
    public String resultDate[] = new String[3];

    public SignaturePadView sign = null;
    public TyreSeasonView season = null;

    /**
     * Tyre widgets are kept in public fields for outside access; getResult and saveState here read
     * none of them.
     */
    public TyreDropdownView tyreDropdown = null;
    public HeavyVanTyreDropdownView heavyVanTyreDropdown = null;
    public TruckTyreDropdownView truckTyreDropdown = null;

    public TyreSpinnersView tyreSpinners = null;
    public TruckTyreSpinnersView truckTyreSpinners = null;
    /**
     * Each constructor keeps the context for building child widgets later in setQuestionElement.
     */
    public CarCheckItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CarCheckItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarCheckItemView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mTitle comes from the inflated layout, so setQuestionElement and setTitle work only on
        // an instance inflated from a layout holding R.id.title.
        mTitle = findViewById(R.id.title);

    }

    public void setQuestionView(CarCheckGroupView qView) {
        questionView = new WeakReference<CarCheckGroupView>(qView);
    }

    public void makeDoneButtonVisible() {
        CarCheckGroupView view = questionView.get();
        if (view != null) {
            view.makeDoneButtonVisible();
        }
    }

    public void setQuestion(QuestionGroup.Question question) {
        this.question = question;
    }

    /**
     * Builds the widget for one element and seeds its answer. defaultResult is the map filled by
     * saveState, possibly null, and its entry for this element is itself a map. For the
     * single-value answer a saved RESULT wins, then the default answer's value, then for some text
     * templates the configuration's default_value. An unknown template adds no widget but the
     * title is still set.
     */
    public void setQuestionElement(QuestionGroup.Question.QuestionElement ele, HashMap<String, Serializable> defaultResult) {
        element = ele;
        // Replaces the element's configuration with the one parsed from its JSON
        // default_configuration; later branches read label, items, digits, units and default
        // values from it.
        element.setConfiguration(new GsonBuilder().create().fromJson(element.getDefault_configuration(), QuestionGroup.Question.QuestionElement.Configuration.class));
        mTitle.setText(element.getConfiguration().getLabel());
        HashMap<String, Serializable> elementResult = null;

        if (defaultResult != null) {
            // Same key that saveState writes, the name, template and order concatenated, so an
            // element restores only its own earlier state.
            elementResult = (HashMap<String, Serializable>) defaultResult.get(element.getName() + element.getTemplate() + element.getOrder());
        }

        // The encoded default answer is JSON with an optional value field. Gson reads a JSON
        // string as String and an array as ArrayList, filling result or resultList from index 0; a
        // number, read as Double, matches neither branch and is dropped.
        if (!element.getDefault_answer().getEncoded().equals("")) {
            Map<String, Object> answers = new GsonBuilder().create().fromJson(element.getDefault_answer().getEncoded(), Map.class);
            if (answers.containsKey("value")) {
                if (answers.get("value") instanceof String) {
                    result = answers.get("value").toString();
                } else if (answers.get("value") instanceof ArrayList) {
                    ArrayList<Object> valArray = (ArrayList<Object>) answers.get("value");
                    for (int index = 0; index < valArray.size(); index++) {
                        resultList.put(index, valArray.get(index).toString());
                    }
                }
            }
        }

        // Both listeners only ask the group view to show its done button; they are attached to the
        // plain text-input templates.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    makeDoneButtonVisible();
                }
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDoneButtonVisible();
            }
        };

        // Each case builds its widget and hooks a listener that copies edits back into the answer
        // fields read by getResult and saveState.
        switch (element.getTemplate()) {
            case "tyre_dropdown":
                tyreDropdown = new TyreDropdownView(context);
                addView(tyreDropdown);
                break;
            case "tyre_season":
                season = new TyreSeasonView(context);
                addView(season);
                break;
            case "tyre_van_season":
                season = new TyreSeasonView(context, true);
                addView(season);
                break;
            case "tyre_van_dropdown":
                heavyVanTyreDropdown = new HeavyVanTyreDropdownView(context);
                addView(heavyVanTyreDropdown);
                break;
            case "truck_tyre_dropdown":
                truckTyreDropdown = new TruckTyreDropdownView(context);
                addView(truckTyreDropdown);
                break;
            case "datepicker":
                DatePickerView view = new DatePickerView(context);


                // A saved RESULT overrides the default answer before the date is parsed.
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                }

                int year = 0;
                int monthOfYear = 0;
                int dayOfMonth = 0;

                // Stored value is "yyyy-mm-ddT..."; fall back to today if it can't be parsed
                try {
                    // Any failure, whether an empty answer, an unexpected shape or a parse error,
                    // jumps to the catch and uses today's date. For input shaped yyyy-mm-ddTtime,
                    // splitting on T must give exactly two parts and the date part exactly three.
                    if (result.equals(""))
                        throw new Exception();

                    String d[] = result.split("T");
                    if (d.length != 2) throw new Exception();
                    d = d[0].split("-");
                    if (d.length != 3) throw new Exception();
                    year = Parser.parseInt(d[0]);
                    monthOfYear = Parser.parseInt(d[1]);
                    dayOfMonth = Parser.parseInt(d[2]);

                } catch (Exception e) {
                    year = Calendar.getInstance().get(Calendar.YEAR);
                    // Calendar months run 0 to 11, so one is added to match the one-based month
                    // held in the stored answer.
                    monthOfYear = Calendar.getInstance().get(Calendar.MONTH) + 1;
                    dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                } finally {
                    // Runs on both paths: result is cleared so the date is reported only through
                    // resultDate, and day and month are padded to two digits, so day 7 and month 5
                    // give "07" and "05".
                    result = "";
                    resultDate[0] = (dayOfMonth >= 10 ? "" : "0") + dayOfMonth;
                    resultDate[1] = (monthOfYear < 10 ? "0" : "") + monthOfYear;
                    resultDate[2] = (year + "");
                }
                // DatePicker expects a zero-based month, hence the minus one; the callback hands
                // back a zero-based month, hence the plus one before padding.
                view.init(year, monthOfYear - 1, dayOfMonth, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        resultDate[2] = (year + "");
                        resultDate[1] = (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1));
                        resultDate[0] = (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);
                    }
                });
                addView(view);
                break;
            case "number":
                EditText number = new EditText(context);
                number.setInputType(InputType.TYPE_CLASS_NUMBER);

                // A saved RESULT wins; otherwise a default answer already in result is kept, and
                // only when that is empty the configured default_value is used.
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                } else if (result.equals("")) {
                    if (!element.getConfiguration().getDefault_value().equals(""))
                        result = element.getConfiguration().getDefault_value();
                }
                // The text is set before the watcher is added, so the initial value is already in
                // result rather than arriving through the watcher.
                number.setText(result);

                number.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each keystroke replaces result with the full field text, so getResult
                        // sees the current contents.
                        result = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                number.setOnFocusChangeListener(focusChangeListener);
                number.setOnClickListener(clickListener);
                addView(number);
                break;
            case "textfield":
            case "panic":
            case "tyre_alignment":
            case "tyre_remark":
                final CustomAutoCompleteTextView et = new CustomAutoCompleteTextView(context);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                } else if (result.equals("")) {
                    if (!element.getConfiguration().getDefault_value().equals(""))
                        result = element.getConfiguration().getDefault_value();
                }

                // Optional answers turn the field into an autocomplete offering those strings as
                // suggestions.
                if (element.getConfiguration().getOptional_answers().size() > 0) {
                    String values[] = new String[element.getConfiguration().getOptional_answers().size()];
                    values = element.getConfiguration().getOptional_answers().toArray(values);


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_1, values);
                    adapter.getFilter().filter(null);
                    et.setAdapter(adapter);
                    // Threshold 0 plus a touch listener that opens the drop-down shows every
                    // suggestion before anything is typed; returning false lets the touch still
                    // reach the field's normal handling, such as focus and cursor placement.
                    et.setThreshold(0);
                    et.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            et.showDropDown();
                            return false;
                        }
                    });
                }
                et.setText(result);

                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        result = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


                et.setOnFocusChangeListener(focusChangeListener);
                et.setOnClickListener(clickListener);
                addView(et);
                break;
            case "textarea":
                EditText area = new EditText(context);
                area.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                area.setEms(10);
                // Same precedence as the number field: saved RESULT, then default answer, then
                // configured default_value.
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                } else if (result.equals("")) {
                    if (!element.getConfiguration().getDefault_value().equals(""))
                        result = element.getConfiguration().getDefault_value();
                }
                area.setText(result);
                area.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        result = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                area.setOnFocusChangeListener(focusChangeListener);
                area.setOnClickListener(clickListener);
                addView(area);
                break;
            case "dropdown":
                Spinner spinner = new Spinner(this.context, Spinner.MODE_DIALOG);
                spinner.setPrompt(element.getConfiguration().getLabel());

                // Items are copied into a string array and result is matched against them to find
                // the index to preselect; if items repeat, the last match wins.
                String values[] = new String[element.getConfiguration().getItems().size()];
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                }
                int value_index = -1;
                for (int index = 0; index < element.getConfiguration().getItems().size(); index++) {
                    values[index] = element.getConfiguration().getItems().get(index).toString();
                    if (values[index].equals(result)) value_index = index;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, values);
                adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen item's text becomes the answer; having nothing selected
                        // clears it.
                        result = parent.getItemAtPosition(position).toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        result = "";
                    }
                });
                // With no match value_index stays -1 and no selection is forced, so the spinner
                // shows its default position.
                if (value_index > -1) spinner.setSelection(value_index);
                addView(spinner);
                break;
            case "dropdown_multi":
                CarCheckMultiDropdown multi_dropdown = new CarCheckMultiDropdown(context);
                multi_dropdown.setId(View.generateViewId());
                multi_dropdown.setChoices(element.getConfiguration().getLabel(), element.getConfiguration().getItems());

                multi_dropdown.setOnChoiceChangeListener(new CarCheckMultiDropdown.OnChoiceChangeListener() {
                    @Override
                    public void onChoiceChange(SparseArray<String> list) {
                        // The listener replaces resultList with the list object the dropdown
                        // passes rather than copying its entries.
                        resultList = list;
                    }
                });
                // Saved RESULT_LIST entries replace any default-answer values; saveState writes
                // them keyed 0, 1, 2 and so on, which become the SparseArray keys here.
                if (elementResult != null && elementResult.get("RESULT_LIST") != null) {
                    HashMap<Integer, String> elementResultList = (HashMap<Integer, String>) elementResult.get("RESULT_LIST");
                    if (elementResultList != null) {
                        resultList.clear();
                        for (Integer index : elementResultList.keySet()) {
                            resultList.put(index, elementResultList.get(index));
                        }
                    }
                }
                // Preselection happens only when some values exist from the default answer or
                // saved state.
                if (resultList.size() > 0)
                    multi_dropdown.setDefaultChoices( resultList);

                addView(multi_dropdown);
                break;
            case "solution_element":
                CarCheckSolution solution = new CarCheckSolution(context);
                solution.setId(View.generateViewId());
                solution.setChoices(element.getConfiguration().getType_items(), element.getConfiguration().getValue_items(), element.getConfiguration().getUnit_items());
                solution.setOnChoiceChangeListener(new CarCheckSolution.OnChoiceChangeListener() {
                    @Override
                    public void onChoiceChange(String type, String value, String unit) {
                        // If any of the three choices is missing, the answer is emptied so
                        // getResult and saveState report nothing for the solution.
                        if (type == null || value == null || unit == null) {
                            solutionList.clear();
                            return;
                        }

                        // All three slots are written once every choice is set, and getResult and
                        // saveState read them back by these fixed keys 0, 1 and 2.
                        solutionList.put(0, type);
                        solutionList.put(1, value);
                        solutionList.put(2, unit);
                    }
                });
                // Restored only when a saved type exists; value and unit also go through
                // String.valueOf, so a missing one arrives as the text "null".
                if (elementResult != null && elementResult.get("SOLUTION_TYPE") != null) {
                    solution.setDefaultChoices("" + String.valueOf(elementResult.get("SOLUTION_TYPE")), "" + String.valueOf(elementResult.get("SOLUTION_VALUE")), "" + String.valueOf(elementResult.get("SOLUTION_UNIT")));
                }
                addView(solution);
                break;
            case "spinner":
                CarCheckSpinner spinner_number = new CarCheckSpinner(context);
                spinner_number.setId(View.generateViewId());
                spinner_number.setLimits(element.getConfiguration().getDigits(), element.getConfiguration().getDecimals());
                spinner_number.setUnit(element.getConfiguration().getUnit());
                // Only the string callback stores an answer; the float callback does nothing.
                spinner_number.setOnValueChangeListener(new CarCheckSpinner.OnValueChangeListener() {
                    @Override
                    public void onValueChange(float value) {

                    }

                    @Override
                    public void onValueChange(String value) {
                        result = value;
                    }
                });
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                }
                // result may be empty here when neither a saved value nor a default answer exists.
                spinner_number.setDefaultValue( result);
                addView(spinner_number);
                break;
            case "tyre_spinners":
                // Tyre spinner views take digit, decimal and unit limits from the configuration;
                // their values are not copied into this item's answer fields.
                tyreSpinners = new TyreSpinnersView(context);
                tyreSpinners.setLimits(element.getConfiguration().getDigits(), element.getConfiguration().getDecimals());
                tyreSpinners.setUnit(element.getConfiguration().getUnit());
                addView(tyreSpinners);
                break;
            case "truck_tyre_spinners":
                truckTyreSpinners = new TruckTyreSpinnersView(context);
                truckTyreSpinners.setLimits(element.getConfiguration().getDigits(), element.getConfiguration().getDecimals());
                truckTyreSpinners.setUnit(element.getConfiguration().getUnit());
                addView(truckTyreSpinners);
                break;
            case "employee_signature":
            case "customer_signature":

                // Signature templates show the question title instead of the element label when a
                // question was set beforehand; the pad restores its own saved entries from this
                // element's state map.
                if (question != null)
                    mTitle.setText(question.getTitle());
                sign = new SignaturePadView(context);
                sign.setQuestion(question);

                if (elementResult != null) {
                    sign.restoreState(elementResult);
                }
                addView(sign);
                break;
            case "testdrive_mileage":
                EditText mileage = new EditText(context);
                mileage.setInputType(InputType.TYPE_CLASS_NUMBER);
                mileage.setEms(10);
                // Mileage uses a saved RESULT or the default answer, with no fallback to a
                // configured default_value.
                if (elementResult != null && elementResult.get("RESULT") != null) {
                    result = "" + String.valueOf(elementResult.get("RESULT"));
                }
                mileage.setText(result);
                mileage.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        result = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                mileage.setOnFocusChangeListener(focusChangeListener);
                mileage.setOnClickListener(clickListener);
                addView(mileage);
                break;
        }
    }

    /**
     * Returns null when this item has no signature pad. Otherwise the pad's bitmap is compressed
     * to JPEG at quality 90 into memory, then written to a new file created for the current
     * appointment's id; the stream is closed even if writing fails, and IOException reaches the
     * caller.
     */
    public File getSignatureFile() throws IOException {
        if (sign == null)
            return null;
        Bitmap bm = sign.getBitmap();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File f = PhotoHelper.createImageFile(this.context, ClaireApplication.getAppointment(this.getContext()).getId());
        FileOutputStream out = new FileOutputStream(f);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
        return f;
    }

    /**
     * Does nothing for items without a signature pad; otherwise hands the URL to the pad.
     */
    public void setSignatureURL(String url) {
        if (sign == null)
            return;
        sign.setURL(url);
    }

    /**
     * Builds the submission map for this element. Solution elements give solution_type,
     * solution_value and solution_unit, present only when all three are set. Other templates give
     * raw text plus a JSON string under encoded holding value, label and template, trying
     * resultList, then resultDate, then result in that order. template and order are always added.
     */
    public Map<String, Object> getResult() {
        Map<String, Object> result = new HashMap<>();
        if (element.getTemplate().equals("solution_element")) {
            if (solutionList.size() > 0) {
                result.put("solution_type", solutionList.get(0));
                result.put("solution_value", solutionList.get(1));
                result.put("solution_unit", solutionList.get(2));
            }
        } else {
            Map<String, Object> encoded = new HashMap<>();
            if (resultList.size() > 0) {
                StringBuilder separate = new StringBuilder();
                String[] separated = new String[resultList.size()];
                for (int index = 0; index < resultList.size(); index++) {
                    separate.append(resultList.valueAt(index)).append(" ");
                    separated[index] = resultList.valueAt(index);
                }
                // Values were joined with a trailing space, which is cut off here: for values A
                // and B the builder holds "A B " and raw becomes "A B". The encoded value keeps
                // them as a JSON array.
                String output = new StringBuilder(separate.substring(0, separate.length() - 1)).toString();
                result.put("raw", output);
                encoded.put("value", separated);
            } else if (resultDate[0] != null) {
                // raw is day-month-year, while the encoded value is year-month-day with a
                // T00:00:00Z time, the same shape the datepicker branch parses on restore.
                result.put("raw", resultDate[0] + "-" + resultDate[1] + "-" + resultDate[2]);
                encoded.put("value", resultDate[2] + "-" + resultDate[1] + "-" + resultDate[0] + "T00:00:00Z");
            } else if (!this.result.equals("")) {
                result.put("raw", this.result);
                encoded.put("value", this.result);
            }
            // label and template are added even when no value branch matched, so encoded always
            // carries at least those two fields.
            encoded.put("label", element.getConfiguration().getLabel());
            encoded.put("template", element.getTemplate());
            result.put("encoded", new GsonBuilder().create().toJson(encoded));
        }
        result.put("template", element.getTemplate());
        result.put("order", element.getOrder());
        return result;
    }

    /**
     * Stores this element's answer as a map under the name, template and order key in vals, the
     * map setQuestionElement later reads as defaultResult. An entry is written for every element,
     * left empty when there is no answer.
     */
    public void saveState(HashMap<String, Serializable> vals) {
        HashMap<String, Serializable> save = new HashMap<>();
        if (element.getTemplate().equals("solution_element")) {
            if (solutionList.size() > 0) {
                save.put("SOLUTION_TYPE", solutionList.get(0));
                save.put("SOLUTION_VALUE", solutionList.get(1));
                save.put("SOLUTION_UNIT", solutionList.get(2));
            }
        } else {

            // contains matches both employee_signature and customer_signature; the pad writes its
            // own entries into the map.
            if (element.getTemplate().contains("signature") && sign != null) {
                sign.saveState(save);
            } else if (resultList.size() > 0) {
                // Positions 0 to n-1 become the keys, so the original SparseArray keys are
                // renumbered; the multi dropdown branch restores them under these keys.
                HashMap<Integer, Serializable> list = new HashMap<>();
                for (int i = 0; i < resultList.size(); i++) {
                    list.put(i, resultList.valueAt(i));
                }
                save.put("RESULT_LIST", list);
            } else if (resultDate[0] != null) {
                // Saved in the same yyyy-mm-ddT00:00:00Z shape the datepicker branch parses, so a
                // date survives a save and restore.
                save.put("RESULT", resultDate[2] + "-" + resultDate[1] + "-" + resultDate[0] + "T00:00:00Z");
            } else if (!result.equals("")) {
                save.put("RESULT", result);
            }
        }
        vals.put(element.getName() + element.getTemplate() + element.getOrder(), save);
    }


    /**
     * Overrides the title set earlier from the element label or question title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
