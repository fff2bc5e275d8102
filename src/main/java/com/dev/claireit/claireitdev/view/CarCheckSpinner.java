/*
 * A numeric input made of single-digit pickers, one row for the integer part and one for the
 * decimals, with an optional unit label. The layout supplies one picker for each part, and
 * setLimits appends more so the counts match the requested lengths. Every picker shares the
 * listener ls, so any change recomputes the number from all pickers in getValue and sends it to
 * the registered listener twice: as a float and as text with as many decimals as there are decimal
 * pickers. setDefaultValue spreads a string such as "12.5" across the pickers.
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

public class CarCheckSpinner extends LinearLayout {

    public NumberPicker np1;
    public NumberPicker np2;
    public TextView unit;

    /**
     * Integer-part pickers, most significant first; index 0 is the picker from the layout.
     */
    public List<NumberPicker> digitPickerList = new ArrayList<>();
    /**
     * Decimal pickers, tenths first; index 0 is the picker from the layout.
     */
    public List<NumberPicker> decimalPickerList = new ArrayList<>();
    public LinearLayout mDigit, mDecimal;

    public OnValueChangeListener changeListener;

    public Context context;

    public CarCheckSpinner(Context context) {
        super(context);
        this.context = context;
        initializeViews();
    }

    public CarCheckSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeViews();
    }

    public CarCheckSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initializeViews();
    }

    public boolean inflated = false;

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.item_spinner_car_check, this);
        }
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        if (inflated) {
            return;
        }
        inflated = true;
        super.onFinishInflate();
        mDigit = findViewById(R.id.digits);
        mDecimal = findViewById(R.id.decimal);
        np1 = findViewById(R.id.numberPicker1);
        np1.setMaxValue(9);
        np1.setMinValue(0);
        // Each list starts with only the layout's picker at index 0.
        digitPickerList = new ArrayList<>();
        digitPickerList.add(0, np1);
        np2 = findViewById(R.id.numberPicker2);
        np2.setMaxValue(9);
        np2.setMinValue(0);
        decimalPickerList = new ArrayList<>();
        decimalPickerList.add(0, np2);
        unit = findViewById(R.id.unit);
        np1.setOnValueChangedListener(ls);
        np2.setOnValueChangedListener(ls);
    }

    /**
     * Both loops start at 1 because the layout's picker already fills slot 0, so a count of 3 adds
     * two pickers, and a count of 1 or less adds none.
     */
    public void setLimits(String digit, String decimal) {
        int nbDigit = Parser.parseInt(digit, 1);
        int nbDecimal = Parser.parseInt(decimal, 1);
        for (int i = 1; i < nbDigit; i++) {
            NumberPicker np = new NumberPicker(context);
            np.setMinValue(0);
            np.setMaxValue(9);
            np.setOnValueChangedListener(ls);
            digitPickerList.add(i, np);
            mDigit.addView(np);
        }
        for (int i = 1; i < nbDecimal; i++) {
            NumberPicker np = new NumberPicker(context);
            np.setMinValue(0);
            np.setMaxValue(9);
            np.setOnValueChangedListener(ls);
            decimalPickerList.add(i, np);
            mDecimal.addView(np);
        }
    }

    public void setDefaultValue(String defaultValue) {
        int length = defaultValue.length();
        String withoutComma;
        if (defaultValue.contains(".")) {
            withoutComma = defaultValue.split("\\.")[0];
        } else if (defaultValue.contains(",")) {
            withoutComma = defaultValue.split(",")[0];
        } else {
            withoutComma = defaultValue;
        }
        // Right-align the integer part on the digit pickers
        int indice = (withoutComma.length() < digitPickerList.size()) ? digitPickerList.size() - withoutComma.length() : 0;

        List<NumberPicker> npl = digitPickerList;
        // A separator switches to the decimal pickers at slot 0. Digits beyond the last picker are
        // skipped, so "123" on two pickers sets 1 and 2 and drops 3. A space, or a character for
        // which Parser.parseInt throws NumberFormatException, ends the walk.
        for (int i = 0; i < length; i++) {
            try {
                String s = "" + defaultValue.charAt(i);
                if (s.equals(".") || s.equals(",")) {
                    indice = 0;
                    npl = decimalPickerList;
                } else if (indice < npl.size()) {
                    if (s.equals(" ")) break;
                    npl.get(indice).setValue(Parser.parseInt(s));
                    indice++;
                }
            } catch (NumberFormatException e) {
                break;
            }
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Both methods are called on every picker change, the float one first.
     */
    public interface OnValueChangeListener {
        void onValueChange(float value);

        void onValueChange(String value);
    }

    public NumberPicker.OnValueChangeListener ls = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker np, int oldValue, int newValue) {
            updateValue();
        }
    };

    /**
     * The label is only ever made visible here; null or empty text leaves its visibility as it
     * was. unitLabel is kept for the formatted text in updateValue.
     */
    public void setUnit(String unitValue) {
        unitLabel = unitValue;
        unit.setText(unitValue);
        if (unitValue != null && !unitValue.equals("")) {
            unit.setVisibility(VISIBLE);
        }
    }

    public String unitLabel;

    /**
     * Sums each digit times its place value: digits [1, 2] and decimals [5] give 1·10 + 2·1 +
     * 5·0.1 = 12.5, held as a float, so the result may be approximate.
     */
    public float getValue() {
        float value = 0;
        int ind = digitPickerList.size() - 1;

        for (NumberPicker np : digitPickerList) {
            value = (float) (value + np.getValue() * Math.pow(10, ind));
            ind--;
        }
        for (int i = 0; i < decimalPickerList.size(); i++) {
            value = (float) (value + decimalPickerList.get(i).getValue() * Math.pow(10, -(i + 1)));
        }
        return value;
    }

    /**
     * Requires a listener to be set. With one decimal picker, a value of 12.5 and unit "km", the
     * text is "12.5 km"; Locale.US makes the separator a dot.
     */
    public void updateValue() {
        changeListener.onValueChange(getValue());
        changeListener.onValueChange(String.format(Locale.US, "%." + decimalPickerList.size() + "f", getValue()) + (unitLabel == null ? "" : " " + unitLabel));
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (NumberPicker np : digitPickerList)
            np.setEnabled(enabled);
        for (NumberPicker np : decimalPickerList)
            np.setEnabled(enabled);
    }

}
