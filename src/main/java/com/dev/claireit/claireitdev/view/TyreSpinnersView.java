/*
 * Hosts one CarCheckSpinner from its layout, widens its two base pickers to 120
 * density-independent pixels, and forwards the profile, unit and limits calls to it. setProfile
 * fills the spinner and installs the relay that passes numeric changes to OnProfileChangeListener.
 * So the listener field must be set before any picker moves after setProfile.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.dev.claireit.claireitdev.R;

public class TyreSpinnersView extends RelativeLayout {

    public Context context;
    public CarCheckSpinner spinner;
    public boolean inflated = false;
    public OnProfileChangeListener listener;

    public TyreSpinnersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeViews();
    }

    public TyreSpinnersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initializeViews();
    }

    public TyreSpinnersView(Context context) {
        super(context);
        this.context = context;
        initializeViews();
    }

    /**
     * Inflates the views in the layout.
     *
     */
    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.item_car_check_tyre_spinners, this);

        // A distinct id per instance without one lets several copies share one hierarchy.
        if (getId() == View.NO_ID) setId(View.generateViewId());
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        // initializeViews runs this directly and XML inflation may run it again, so the flag keeps
        // the lookup and resize to one pass.
        if (inflated) return;
        inflated = true;
        super.onFinishInflate();
        spinner = (CarCheckSpinner) findViewById(R.id.spinner);
        NumberPicker np1, np2;
        np1 = ((NumberPicker) spinner.findViewById(R.id.numberPicker1));
        np2 = ((NumberPicker) spinner.findViewById(R.id.numberPicker2));
        // The same params object goes to both pickers, so they share one width; at density 3.0 it
        // is 360 px.
        ViewGroup.LayoutParams params = np1.getLayoutParams();
        params.width = (int)(120 * context.getResources().getDisplayMetrics().density);
        np1.setLayoutParams(params);
        np2.setLayoutParams(params);
        np1.requestLayout();
        np2.requestLayout();
    }

    /**
     * Only stored here; nothing reaches it until setProfile installs the relay.
     */
    public void setOnProfileChangeListener(OnProfileChangeListener listener) {
        this.listener = listener;
    }

    public void setProfile(float profile) {
        // Float.toString supplies the text, so a profile of 7.5f is passed as "7.5".
        spinner.setDefaultValue("" + profile);
        spinner.setOnValueChangeListener(new CarCheckSpinner.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                listener.onProfileChange(value);
            }

            // Only numeric changes reach the profile listener; the text form is dropped.
            @Override
            public void onValueChange(String value) {
                // nothing
            }
        });
    }

    public void setUnit(String unit) {
        spinner.setUnit(unit);
    }

    public void setLimits(String digits, String decimals) {
        spinner.setLimits(digits, decimals);
    }

    public interface OnProfileChangeListener {
        void onProfileChange(float value);
    }
}
