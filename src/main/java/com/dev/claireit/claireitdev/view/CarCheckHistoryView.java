/*
 * Renders one past appointment as a summary card: reformatted dates, mileage, and one row of
 * counts per checklist. The detail lives on the other page of a ViewSwitcher. setSwitcher finds
 * the detail view, its title fields and the back button on the switcher's next page, and the
 * extra-info button copies the titles there, asks the detail view to load the appointment, and
 * slides forward. setSwitcher therefore has to be called before the extra-info button is clicked,
 * because the click handler uses the fields it sets.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.HistoryAppointment;

public class CarCheckHistoryView extends LinearLayout {
    public Context context;
    private LinearLayout checklists, history_container;
    private TextView title, title2, no_checklist;
    private ImageButton extra_info;
    private CarCheckHistoryExtraInfoView extra_info_view;
    private ViewSwitcher switcher;

    /**
     * Title fields on the detail page, found by setSwitcher, that receive this card's title texts
     * on click.
     */
    private TextView title_extra, title2_extra;

    public CarCheckHistoryView(Context context) {
        super(context);
        this.context = context;
    }

    public CarCheckHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarCheckHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Only this card's own views are bound here; the detail-page views come from setSwitcher.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checklists = findViewById(R.id.checklists);
        history_container = findViewById(R.id.history_container);
        title = findViewById(R.id.title);
        title2 = findViewById(R.id.title2);
        extra_info = findViewById(R.id.extra_info);
        no_checklist = findViewById(R.id.no_checklist);
    }

    /**
     * Each call appends checklist rows to history_container without removing earlier ones, and it
     * rebinds the extra-info click to this appointment.
     */
    public void setHistory(final HistoryAppointment app) {
        String app_date = app.getDate();
        String next_date = app.getNext_date();

        // A date containing 'T' after its first character is cut at the 'T' and reordered from
        // YYYY-MM-DD to DD-MM-YYYY; a date without 'T' is shown unchanged.
        if (app_date.indexOf('T') > 0) {
            String[] dateParts = app_date.substring(0, app_date.indexOf('T')).split("-");
            app_date = dateParts[2] + "-" + dateParts[1] + "-" + dateParts[0];
        }
        if (next_date.indexOf('T') > 0) {
            String[] dateParts = next_date.substring(0, next_date.indexOf('T')).split("-");
            next_date = dateParts[2] + "-" + dateParts[1] + "-" + dateParts[0];
        }

        // Both titles are final so the click handler can copy exactly the same text onto the
        // detail page.
        final String _title = context.getString(R.string.date) + ": " + app_date + " | " + context.getString(R.string.next_date) + ": " + next_date;
        final String _title2 = context.getString(R.string.current_km) + ": " + app.getCurrent_km() + " | " + context.getString(R.string.next_km) + ": " + app.getNext_km();
        title.setText(_title);
        title2.setText(_title2);
        extra_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                title_extra.setText(_title);
                title2_extra.setText(_title2);
                // Starts the cached or fetched load before the page slides in, so the detail view
                // is already cleared or shows progress when it appears.
                extra_info_view.setAppointmentId(app.getId());

                // Going forward enters from the right and leaves to the left; the back button in
                // setSwitcher uses the mirror pair.
                switcher.setInAnimation(context, R.anim.in_from_right);
                switcher.setOutAnimation(context, R.anim.out_from_left);
                switcher.showNext();
            }
        });
        //add checks
        if (app.getChecklists().size() > 0) {
            for (Checklist checklist : app.getChecklists()) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                        .inflate(R.layout.item_car_check_history, history_container, false);
                // Gives each inflated row its own id, since all rows come from the same layout.
                layout.setId(generateViewId());
                ((TextView) layout.findViewById(R.id.name)).setText(checklist.getName());
                ((TextView) layout.findViewById(R.id.camera_count)).setText(String.valueOf(checklist.getPhoto_count()));

                ((TextView) layout.findViewById(R.id.n_count)).setText(String.valueOf(checklist.getN_count()));
                ((TextView) layout.findViewById(R.id.n_thumb_count)).setText(String.valueOf(checklist.getN_count_sold()));
                ((TextView) layout.findViewById(R.id.a_count)).setText(String.valueOf(checklist.getA_count()));
                ((TextView) layout.findViewById(R.id.a_thumb_count)).setText(String.valueOf(checklist.getA_count_sold()));
                history_container.addView(layout);
            }
        } else {
            // With no checklists, the placeholder text replaces the checklist block.
            no_checklist.setVisibility(VISIBLE);
            checklists.setVisibility(GONE);
        }
    }

    /**
     * The lookups run on getNextView at call time, so this must be called while the detail page is
     * still the switcher's next view.
     */
    public void setSwitcher(ViewSwitcher switcher) {
        this.switcher = switcher;
        extra_info_view = this.switcher.getNextView().findViewById(R.id.history_extra_info);
        title_extra = this.switcher.getNextView().findViewById(R.id.title);
        title2_extra = this.switcher.getNextView().findViewById(R.id.title2);
        //add on click listener for lessInfoButton
        ImageButton lessInfoButton = this.switcher.getNextView().findViewById(R.id.less_info);
        lessInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setInAnimation(context, R.anim.in_from_left);
                switcher.setOutAnimation(context, R.anim.out_from_right);
                switcher.showPrevious();
            }
        });
    }


    /**
     * Does nothing until setSwitcher has found the detail view; afterwards it cancels that view's
     * pending image downloads.
     */
    public void clearTaskList(){
        if (extra_info_view != null){
            extra_info_view.clearTaskList();
        }

    }
}
