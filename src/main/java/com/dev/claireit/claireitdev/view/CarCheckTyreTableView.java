/*
 * Displays one axle's pair of tyres, left and right. For each tyre it shows a season icon, a size
 * line built from the tyre's fields, its description and its tread depth. The child views come
 * from one inflated layout, and onFinishInflate binds them to fields that setData then fills in.
 * CarCheckTyreSwitchView sets the two title texts through the same title_left and title_right ids.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Tyre;

/**
 * A widget which holds and displays the details for a pair of tyres
 */

public class CarCheckTyreTableView extends LinearLayout {
    public TextView left_title, left_brand, left_desc, left_profile,
            right_title, right_brand, right_desc, right_profile;

    public CarCheckTyreTableView(Context context) {
        super(context);
        // Each constructor inflates the layout into this view, so the children exist before
        // onFinishInflate looks them up. A view built in code never receives onFinishInflate, so
        // this constructor calls it to bind the fields.
        inflate(getContext(), R.layout.view_car_check_tyre_table, this);
        onFinishInflate();
    }

    public CarCheckTyreTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When this view is inflated from XML, the framework calls onFinishInflate after
        // construction, so the fields are bound then.
        inflate(getContext(), R.layout.view_car_check_tyre_table, this);
    }

    public CarCheckTyreTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_car_check_tyre_table, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The two title ids are the ones CarCheckTyreSwitchView also looks up to set the position
        // labels.
        left_title = (TextView) findViewById(R.id.title_left);
        left_brand = (TextView) findViewById(R.id.left_brand);
        left_desc = (TextView) findViewById(R.id.left_desc);
        left_profile = (TextView) findViewById(R.id.left_profile);
        right_title = (TextView) findViewById(R.id.title_right);
        right_brand = (TextView) findViewById(R.id.right_brand);
        right_desc = (TextView) findViewById(R.id.right_desc);
        right_profile = (TextView) findViewById(R.id.right_profile);
    }

    // Populate the table with the specified tyre data and tread profiles
    public void setData(Tyre left_tyre, Tyre right_tyre, float left_profile, float right_profile) {
        // Set season-specific icon (0 = all season, 1 = winter, 2 = summer)
        switch (left_tyre.getSeason()) {
            case 0:
                left_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_all_season_white, 0, 0, 0);
                break;
            case 1:
                left_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_snow_white, 0, 0, 0);
                break;
            case 2:
                left_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_wb_sunny_white_24dp, 0, 0, 0);
                break;
        }
        // The line reads manufacturer, width-height, R, size, then speed. For example, width 205
        // and height 55 produce "205-55R" before the size.
        String brand_name = left_tyre.getManufacturer() + " " + left_tyre.getWidth() + "-" + left_tyre.getHeight() + "R" +
                left_tyre.getSize() + " " + left_tyre.getSpeed();
        left_brand.setText(brand_name);
        left_desc.setText(left_tyre.getDescription());
        // The parameter shadows the field, hence this.left_profile. A depth of 6.5 is shown as
        // "6.5 mm".
        this.left_profile.setText(left_profile + " mm");
        // The right tyre goes through the same steps as the left.
        switch (right_tyre.getSeason()) {
            case 0:
                right_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_all_season_white, 0, 0, 0);
                break;
            case 1:
                right_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_snow_white, 0, 0, 0);
                break;
            case 2:
                right_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_wb_sunny_white_24dp, 0, 0, 0);
                break;
        }
        brand_name = right_tyre.getManufacturer() + " " + right_tyre.getWidth() + "-" + right_tyre.getHeight() + "R" +
                right_tyre.getSize() + " " + right_tyre.getSpeed();
        right_brand.setText(brand_name);
        right_desc.setText(right_tyre.getDescription());
        this.right_profile.setText(right_profile + " mm");
    }
}
