/*
 * A row of image buttons for picking a tyre season code: 0 is the all-season button, 1 winter, 2
 * summer and 3 truck. The click listener maps the pressed button to its code, repaints every
 * button through setSeason, then notifies the listener if one is set. The isTrack constructor also
 * makes the truck button visible, while the other constructors leave its visibility as the layout
 * sets it.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dev.claireit.claireitdev.R;

public class TyreSeasonView extends LinearLayout {

    public OnSeasonChangeListener listener;
    public ImageButton summer;
    public ImageButton winter;
    public ImageButton all;
    public ImageButton truck;
    public boolean inflated = false;
    public Context context;

    public TyreSeasonView(Context context) {
        super(context);
        this.context= context;
        initializeViews(false);
    }

    public TyreSeasonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context= context;
        initializeViews(false);
    }

    public TyreSeasonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context= context;
        initializeViews(false);
    }

    /**
     * isTrack only controls the truck button's visibility; the button is bound and clickable in
     * every case.
     */
    public TyreSeasonView(Context context, boolean isTrack) {
        super(context);
        this.context= context;
        initializeViews(isTrack);
    }

    /**
     * Inflates the views in the layout.
     *
     */
    private void initializeViews(boolean isTrack) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.item_car_check_tyre_season, this);

        // Gives an instance without an id a generated one, so several copies can sit in one
        // hierarchy.
        if (getId() == View.NO_ID) setId(View.generateViewId());
        // This runs before onFinishInflate binds the fields, so it looks the button up directly.
        if (isTrack) findViewById(R.id.truck).setVisibility(VISIBLE);
        onFinishInflate();
    }

    public void setOnSeasonChangeListener(OnSeasonChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        // Guards against a second run when XML inflation calls this after initializeViews already
        // has.
        if (inflated) return;
        inflated = true;
        super.onFinishInflate();
        summer = (ImageButton) findViewById(R.id.summer);
        winter = (ImageButton) findViewById(R.id.winter);
        all = (ImageButton) findViewById(R.id.all_season);
        truck = (ImageButton) findViewById(R.id.truck);

        View.OnClickListener listen = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts at 0, so the all-season button, or any view not matched below, yields
                // code 0.
                int season = 0;
                if (view == summer) season = 2;
                else if (view == winter) season = 1;
                else if (view == truck) season = 3;
                // The row is repainted before the listener hears of the change, so a callback
                // already sees the new highlight.
                setSeason(season);
                if (listener != null) listener.onSeasonChange(season);
            }
        };
        summer.setOnClickListener(listen);
        winter.setOnClickListener(listen);
        all.setOnClickListener(listen);
        truck.setOnClickListener(listen);
    }

    /**
     * Resets all four buttons to the button_white background with their default icons, then
     * highlights only the chosen one with button_green_dark and its white icon. A code outside 0
     * to 3 leaves every button on button_white.
     */
    public void setSeason(int season) {
        summer.setBackgroundResource(R.drawable.button_white);
        summer.setImageResource(R.drawable.ic_wb_sunny_black_24dp);
        winter.setBackgroundResource(R.drawable.button_white);
        winter.setImageResource(R.drawable.ic_snow_black);
        all.setBackgroundResource(R.drawable.button_white);
        all.setImageResource(R.drawable.ic_all_season_black);
        truck.setBackgroundResource(R.drawable.button_white);
        truck.setImageResource(R.drawable.truck);
        switch (season) {
            case 0:
                all.setBackgroundResource(R.drawable.button_green_dark);
                all.setImageResource(R.drawable.ic_all_season_white);
                break;
            case 1:
                winter.setBackgroundResource(R.drawable.button_green_dark);
                winter.setImageResource(R.drawable.ic_snow_white);
                break;
            case 2:
                summer.setBackgroundResource(R.drawable.button_green_dark);
                summer.setImageResource(R.drawable.ic_wb_sunny_white_24dp);
                break;
            case 3:
                truck.setBackgroundResource(R.drawable.button_green_dark);
                truck.setImageResource(R.drawable.truck_white);
                break;
        }
    }

    public interface OnSeasonChangeListener {
        void onSeasonChange(int season);
    }
}
