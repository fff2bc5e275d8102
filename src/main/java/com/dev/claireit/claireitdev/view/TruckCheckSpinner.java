/*
 * A numeric entry control made of NumberPicker columns, integer digits then decimal digits,
 * weighted by powers of ten into one float. Construction inflates the layout and runs
 * onFinishInflate, which binds the two base pickers and seeds both lists, and setLimits appends
 * more columns. setDefaultValue fills the columns from text, while each user change runs
 * updateValue, which pushes the number and the formatted text to the listener. So
 * setOnValueChangeListener must come before any user input.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.util.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TruckCheckSpinner extends LinearLayout {

    public Context context;
    public NumberPicker np1, np2;
    /**
     * Most significant first, so index 0 gets the highest power of ten.
     */
    public List<NumberPicker> digitPickerList = new ArrayList<>();
    /**
     * Index i is the digit at 10 to the power -(i+1).
     */
    public List<NumberPicker> decimalPickerList = new ArrayList<>();
    public OnValueChangeListener changeListener;
    public LinearLayout mDigit;
    public LinearLayout mDecimal;
    public TextView unit;
    public String unitLabel;

    /**
     * Shared by every column; it ignores the old and new values and recomputes the whole number.
     */
    public NumberPicker.OnValueChangeListener ls = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
            updateValue();
        }
    };
    /**
     * initializeViews calls onFinishInflate directly and XML inflation may call it again, so this
     * flag keeps setup to one run.
     */
    public boolean inflated = false;

    public TruckCheckSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeViews();
    }

    public TruckCheckSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initializeViews();
    }

    public TruckCheckSpinner(Context context) {
        super(context);
        this.context = context;
        initializeViews();
    }
    /**
     * Inflates the views in the layout.
     *
     */
    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.item_spinner_car_check, this);

        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        if (inflated) return;
        inflated = true;
        super.onFinishInflate();
        mDigit = (LinearLayout) findViewById(R.id.digits);
        mDecimal =  (LinearLayout) findViewById(R.id.decimal);
        np1 = ((NumberPicker) findViewById(R.id.numberPicker1));
        // Only this column reaches 19 and the others stop at 9, so two integer columns and one
        // decimal column top out at 199.9.
        np1.setMaxValue(19);
        np1.setMinValue(0);
        digitPickerList = new ArrayList<>();
        digitPickerList.add(0, np1);
        np2 = ((NumberPicker) findViewById(R.id.numberPicker2));
        np2.setMaxValue(9);
        np2.setMinValue(0);
        decimalPickerList = new ArrayList<>();
        decimalPickerList.add(0, np2);
        unit = (TextView) findViewById(R.id.unit);
        np1.setOnValueChangedListener(ls);
        np2.setOnValueChangedListener(ls);
    }

    /**
     * The counts include the base pickers, so both loops start at 1 and a count of 1 or less adds
     * nothing. Repeated calls append again, and each new column copies np1's layout params and
     * ranges from 0 to 9.
     */
    public void setLimits(String digits, String decimals) {
        int digit = Parser.parseInt(digits, 1);
        int decimal = Parser.parseInt(decimals, 1);
        for (int i = 1; i < digit; i++) {
            NumberPicker numberPicker = new NumberPicker(context);
            numberPicker.setLayoutParams(np1.getLayoutParams());
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(9);
            numberPicker.setOnValueChangedListener(ls);
            digitPickerList.add(i, numberPicker);
            mDigit.addView(numberPicker);
        }
        for (int i = 1; i < decimal; i++) {
            NumberPicker numberPicker = new NumberPicker(context);
            numberPicker.setLayoutParams(np1.getLayoutParams());
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(9);
            numberPicker.setOnValueChangedListener(ls);
            decimalPickerList.add(i, numberPicker);
            mDecimal.addView(numberPicker);
        }
    }

    /**
     * Fills pickers left to right, with the integer digits ending at the least significant
     * integer picker and any integer pickers before them set to 0. "." or "," switches to the
     * decimal pickers, a space stops, and characters beyond the picker count are skipped. With two
     * integer pickers and one decimal picker, "12.5" sets 1, 2 and 5.
     */
    public void setDefaultValue(String value) {
        int len = value.length();
        List<NumberPicker> numberPickers = digitPickerList;
        int intLen = 0;
        while (intLen < len && Character.isDigit(value.charAt(intLen))) intLen++;
        // Right-aligns the integer part: three integer columns and "5.25" give intLen 1 and index
        // 2, which zeroes columns 0 and 1 so that 5 lands in column 2.
        int index = Math.max(0, numberPickers.size() - intLen);
        for (int k = 0; k < index; k++) numberPickers.get(k).setValue(0);
        try {
            for (int i = 0; i < len; i++) {
                String sub = value.charAt(i) + "";
                if (sub.equals(".") || sub.equals(",")) {
                    numberPickers = decimalPickerList;
                    index = 0;
                } else if (index < numberPickers.size()) {
                    if (sub.equals(" ")) {
                        break;
                    }
                    // setValue does not fire the change listener, so filling never calls
                    // updateValue; a parse failure stops the fill with the earlier columns already
                    // set.
                    numberPickers.get(index).setValue(Parser.parseInt(sub));
                    ++index;
                }
            }
        } catch (NumberFormatException e) {
            return;
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * A null or empty unit leaves the TextView's visibility unchanged; unitLabel feeds
     * updateValue.
     */
    public void setUnit(String unit) {
        this.unitLabel = unit;
        this.unit.setText(unit);
        if (unit != null && !unit.equals("")) this.unit.setVisibility(VISIBLE);
    }

    /**
     * Integer columns 1 and 2 with decimal 5 give 1*10 + 2*1 + 5*0.1 = 12.5, with each double sum
     * narrowed back to float.
     */
    public float getValue() {
        int pow = digitPickerList.size() - 1;
        float val = 0;
        for (NumberPicker numberPicker : digitPickerList) {
            val += numberPicker.getValue() * Math.pow(10, pow--);
        }
        int j = 0; pow = decimalPickerList.size();
        for (int i = 0; i < pow; ++i) {
            val += decimalPickerList.get(i).getValue() * Math.pow(10, -(++j));
        }
        return val;
    }

    /**
     * The text has as many decimals as there are decimal columns, in US format, so 12.5 with one
     * decimal column and unit mm gives "12.5 mm".
     */
    public void updateValue() {
        changeListener.onValueChange(getValue());
        changeListener.onValueChange(String.format(Locale.US, "%." + decimalPickerList.size() + "f" , getValue()) + (unitLabel == null ? "" : " " +unitLabel));
    }

    /**
     * Also reaches the columns added by setLimits.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (NumberPicker pic : digitPickerList) {
            pic.setEnabled(enabled);
        }
        for (NumberPicker pic : decimalPickerList) {
            pic.setEnabled(enabled);
        }
    }


    /**
     * Interface for an object listening for changes in the NumberPicker objects
     */
    public interface OnValueChangeListener {
        /**
         * Called before the String overload for the same change.
         */
        void onValueChange(float value);
        void onValueChange(String value);
    }
}
