/*
 * Drives the home screen: it loads the filter statuses, the roles and the user's dealer, then
 * chains from the dealer to the user's location, and from the location to the unread news and to
 * either the day's appointments or an active search. Loaded lines go into `rows`. `showList`
 * filters them by `statusFilter` and builds a fresh adapter each time. The callbacks read
 * `searchTerm` to drop answers that a newer query has replaced. A tap on a row fetches the full
 * appointment, and its location if that differs, stores both in ClaireApplication and starts
 * CarOverviewActivity. Failed requests go through `showError`, which asks for a new login on a
 * 401.
 */
package com.dev.claireit.claireitdev.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.dialog.UserSettingDialog;
import com.dev.claireit.claireitdev.dialog.UserSettingDialogInterface;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Appointments;
import com.dev.claireit.claireitdev.model.Article;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Role;
import com.dev.claireit.claireitdev.model.Roles;
import com.dev.claireit.claireitdev.model.SearchResult;
import com.dev.claireit.claireitdev.model.Status;
import com.dev.claireit.claireitdev.model.Statuses;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.NetworkHelper;
import com.dev.claireit.claireitdev.util.Parser;
import com.dev.claireit.claireitdev.util.SQLiteHelper;
import com.dev.claireit.claireitdev.view.StatusButton;
import com.zoho.desk.asap.ZDPortalHome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen after login: the day's appointments of the user's location, a search over the
 * dealer's appointments and a status filter. Picking an appointment stores it, with its location
 * and the dealer, in ClaireApplication and opens CarOverviewActivity. The other screens go back
 * here with finish(), so this activity stays at the bottom of the back stack.
 */
public class DashboardActivity extends AppCompatActivity implements UserSettingDialogInterface {

    // Embed asked for when an appointment is opened; the same one CarOverviewActivity refreshes with
    private static final String APPOINTMENT_EMBED = "car,appointment_status,pin,customer_owner,customer_driver,customer_contract,customcom,keycom,kioskcom";

    // define parent activity
    private DashboardActivity self = this;

    /**
     * Bound once in onCreate and used by every callback. showProgress swaps the progress view with
     * the list, and showList reads the progress visibility to decide whether the empty text may
     * appear.
     */
    private View mProgressView;
    private RecyclerView mAppointmentList;
    private TextView mEmptyView;
    private TextView mLocationView;
    private TextView mNewsView;
    private LinearLayout mStatusContainer;

    // statuses of the filter bar, and the one selected (0 = no filter)
    private List<Status> statuses = new ArrayList<>();
    /**
     * Holds a status identifier. showList compares it with Row.status and updateStatusButtons
     * compares it with each button's id, so the three must use the same numbering.
     */
    private int statusFilter = 0;

    // roles handed to the user settings dialog
    private ArrayList<Role> roles = new ArrayList<>();

    // unread news shown in the stripe
    private ArrayList<Article> articles = new ArrayList<>();

    // rows currently loaded: the day's list, or the search results while a search is active
    private List<Row> rows = new ArrayList<>();
    /**
     * Trimmed text of the last submitted query. The callbacks of loadAppointments and
     * searchAppointments compare against it when they arrive, so whichever request matches the
     * current value is the one that fills the list.
     */
    private String searchTerm = "";

    // the network report is sent once per dashboard
    private boolean networkReported = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // A code of at least two characters, such as "nl", is used as the locale. A shorter value
        // falls back to LocaleHelper's default.
        if (ClaireApplication.getUser(newBase).getLanguageCode().length() > 1) {
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(newBase).getLanguageCode()));
        } else {
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        setTitle(R.string.title_activity_dashboard);

        mProgressView = findViewById(R.id.dashboard_progress);
        mAppointmentList = findViewById(R.id.dashboard_appointments);
        mEmptyView = findViewById(R.id.dashboard_empty);
        mLocationView = findViewById(R.id.dashboard_location);
        mNewsView = findViewById(R.id.dashboard_news);
        mStatusContainer = findViewById(R.id.dashboard_statuses);

        // RecyclerView shows no items until it has a layout manager, so this must be set before
        // showList first installs an adapter.
        mAppointmentList.setLayoutManager(new LinearLayoutManager(this));

        // The name is built as first name, a space, then last name. It is set only here and
        // refreshes only when the activity is created again.
        User user = ClaireApplication.getUser(this);
        ((TextView) findViewById(R.id.dashboard_user)).setText(user.getFirst_name() + " " + user.getLast_name());

        findViewById(R.id.dashboard_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserSettings();
            }
        });

        findViewById(R.id.dashboard_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // statuses and roles are asked for at the start: ask again where a 401 stopped them
                if (statuses.isEmpty()) loadStatuses();
                if (roles.isEmpty()) loadRoles();
                // Restarts the whole chain dealer, then location, then news and list. The list
                // part keeps an active search, because loadLocations checks searchTerm.
                loadDealer();
            }
        });

        mNewsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNews();
            }
        });

        // The listener must be in place before the loads below. Their callbacks read searchTerm
        // and choose between the day's list and the search.
        setSearch();

        // keep the local tyre catalogue up to date for the checks
        SQLiteHelper.checkForNewTyres(this);

        // The three requests run in parallel and may answer in any order. The statuses callback
        // and the list callbacks both call showList, so the list shows the right filter and
        // colours whichever finishes last.
        loadStatuses();
        loadRoles();
        loadDealer();
    }

    /**
     * Back from another screen (their "go to dashboard" is finish()): reload the user's location
     * and the list, as an opened appointment may have stored another location.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the location and what follows it are reloaded. The dealer, statuses and roles from
        // onCreate are kept.
        loadLocations();
    }

    private void setSearch() {
        SearchView searchView = findViewById(R.id.dashboard_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Whitespace is trimmed, so a query of only spaces counts as empty and brings back
                // the day's list instead of searching.
                searchTerm = text.trim();
                if (searchTerm.isEmpty()) {
                    loadAppointments();
                } else {
                    searchAppointments();
                }
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            // The server is only asked on submit; clearing the field brings the day's list back.
            @Override
            public boolean onQueryTextChange(String text) {
                // This fires only when a search was active. Deleting the text after a search for
                // "AB12" resets searchTerm and reloads the day's list. Typing without submitting
                // does nothing here.
                if (text.trim().isEmpty() && !searchTerm.isEmpty()) {
                    searchTerm = "";
                    loadAppointments();
                }
                return true;
            }
        });
    }

    /**
     * Statuses for the filter bar
     */
    private void loadStatuses() {
        // Retrofit runs this call in the background and, on Android, delivers the callbacks on the
        // main thread, so they can touch the views directly.
        ClaireApplication.getClientV2(this).getStatuses().enqueue(new Callback<Envelope<Statuses>>() {
            @Override
            public void onResponse(Call<Envelope<Statuses>> call, Response<Envelope<Statuses>> response) {
                Envelope<Statuses> envelope = response.body();

                if (!response.isSuccessful() || envelope == null) {
                    // On a 401 the login dialog opens and the error toast below still shows. The
                    // refresh button asks for the statuses again while the list is still empty.
                    if (response.code() == 401) {
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The whole list is replaced. The bar is rebuilt from it, and the rows are bound
                // again because RowView.bind takes its colour and icon from these statuses via
                // findStatus.
                statuses = envelope.getData(new Statuses()).getStatuses();
                displayStatuses();
                showList();
            }

            @Override
            public void onFailure(Call<Envelope<Statuses>> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Roles of the IAM, needed by the user settings dialog to name the user's role
     */
    private void loadRoles() {
        ClaireApplication.getClientV2(this).getRoles().enqueue(new Callback<Envelope<Roles>>() {
            @Override
            public void onResponse(Call<Envelope<Roles>> call, Response<Envelope<Roles>> response) {
                Envelope<Roles> envelope = response.body();

                if (response.isSuccessful() && envelope != null) {
                    // Roles are replaced only on success, and failures are silent. The refresh
                    // button asks again while the list is still empty, and openUserSettings passes
                    // whatever list is held at that moment.
                    roles = envelope.getData(new Roles()).getRoles();
                }
            }

            @Override
            public void onFailure(Call<Envelope<Roles>> call, Throwable t) { }
        });
    }

    /**
     * Dealer of the user, then his location and the day's list
     */
    private void loadDealer() {
        User user = ClaireApplication.getUser(this);

        // The progress stays visible through the whole chain. It is hidden by loadAppointments, by
        // searchAppointments or by showError.
        showProgress(true);

        Map<String, Integer> data = new HashMap<>();
        data.put("id", user.getDealer_id());

        ClaireApplication.getDealerClient(this).dealerRequest(data).enqueue(new Callback<Envelope<Dealer>>() {
            @Override
            public void onResponse(Call<Envelope<Dealer>> call, Response<Envelope<Dealer>> response) {
                Envelope<Dealer> envelope = response.body();

                // A successful response without a dealer in the envelope is treated like a
                // failure. The error goes through showError with the HTTP code, so a 401 still
                // opens the login dialog.
                if (!response.isSuccessful() || envelope == null || envelope.getData(null) == null) {
                    showError(response.code());
                    return;
                }

                // goToOverview checks this stored dealer before it opens the car overview, and
                // reloads it if it is missing.
                ClaireApplication.setDealer(self, envelope.getData(null));

                loadLocations();
            }

            @Override
            public void onFailure(Call<Envelope<Dealer>> call, Throwable t) {
                // Code 0 is never 401, so a network failure shows only the toast and no login
                // dialog.
                showError(0);
            }
        });
    }

    /**
     * Loads the user's current location, then the day's list and the news. Also called by the
     * user settings dialog once the location has changed.
     */
    @Override
    public void loadLocations() {
        User user = ClaireApplication.getUser(this);

        showProgress(true);

        Map<String, Integer> data = new HashMap<>();
        // The location always comes from the user's own dealer_location_id. Any location stored by
        // openAppointment for another location is replaced here.
        data.put("id", user.getDealer_location_id());

        ClaireApplication.getClientV2(this).getLocation(data).enqueue(new Callback<Envelope<Location>>() {
            @Override
            public void onResponse(Call<Envelope<Location>> call, Response<Envelope<Location>> response) {
                Envelope<Location> envelope = response.body();

                if (!response.isSuccessful() || envelope == null || envelope.getData(null) == null) {
                    showError(response.code());
                    return;
                }

                Location location = envelope.getData(null);
                ClaireApplication.setLocation(self, location);
                // The header shows the location's name and is updated only here, not when an
                // opened appointment stores another location.
                mLocationView.setText(location.getName());

                // network report, when the location asks for it
                if (location.accept_network_metrics() && !networkReported) {
                    networkReported = true;
                    // The helper gets the API URL and a second URL outside the API, both from
                    // string resources.
                    new NetworkHelper(self).execute(getString(R.string.api_url), getString(R.string.dashboard_network_outside_url));
                }

                // The news request is not awaited. The stripe and the list fill in independently
                // of each other.
                loadNews();

                // An active search is run again instead of the day's list, so a reload after
                // returning keeps the user's results.
                if (searchTerm.isEmpty()) {
                    loadAppointments();
                } else {
                    searchAppointments();
                }
            }

            @Override
            public void onFailure(Call<Envelope<Location>> call, Throwable t) {
                showError(0);
            }
        });
    }

    /**
     * The day's appointments of the current location
     */
    private void loadAppointments() {
        Location location = ClaireApplication.getLocation(this);

        // Without a stored location, loadLocations is asked first. It stores one and then calls
        // back into this method. If that request fails, showError ends the loop.
        if (location == null) {
            loadLocations();
            return;
        }

        showProgress(true);

        Map<String, Object> data = new HashMap<>();
        data.put("dealer_location_id", location.getId());
        // Today's date is taken from the device clock in year-month-day form. Locale.ENGLISH keeps
        // the digits ASCII whatever the device language.
        data.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));

        ClaireApplication.getClientV2(this).listAppointments(data).enqueue(new Callback<Envelope<Appointments>>() {
            @Override
            public void onResponse(Call<Envelope<Appointments>> call, Response<Envelope<Appointments>> response) {
                Envelope<Appointments> envelope = response.body();

                if (!response.isSuccessful() || envelope == null) {
                    showError(response.code());
                    return;
                }

                // a search submitted meanwhile wins
                if (!searchTerm.isEmpty()) return;

                // The loaded rows are replaced as a whole, so lines from an earlier search or
                // day's list don't remain.
                rows = new ArrayList<>();
                for (Appointment a : envelope.getData(new Appointments()).getAppointments()) {
                    rows.add(new Row(a));
                }

                // The progress is hidden before showList runs, because showList shows the empty
                // text only when the progress view is not visible.
                showProgress(false);
                showList();
            }

            @Override
            public void onFailure(Call<Envelope<Appointments>> call, Throwable t) {
                showError(0);
            }
        });
    }

    /**
     * Searches the appointments of the dealer on WO number, registration, ...
     */
    private void searchAppointments() {
        // The term is copied so that the callback can tell whether searchTerm changed while the
        // request was running.
        final String term = searchTerm;

        showProgress(true);

        Map<String, Object> data = new HashMap<>();
        data.put("term", term);
        // The search covers the whole dealer, not just the current location. Results can therefore
        // belong to another location, which openAppointment handles.
        data.put("dealer_id", ClaireApplication.getUser(this).getDealer_id());

        ClaireApplication.getClientV2(this).searchAppointments(data).enqueue(new Callback<Envelope<ArrayList<SearchResult>>>() {
            @Override
            public void onResponse(Call<Envelope<ArrayList<SearchResult>>> call, Response<Envelope<ArrayList<SearchResult>>> response) {
                Envelope<ArrayList<SearchResult>> envelope = response.body();

                if (!response.isSuccessful() || envelope == null) {
                    showError(response.code());
                    return;
                }

                // the search was changed or cleared meanwhile
                if (!term.equals(searchTerm)) return;

                rows = new ArrayList<>();
                // Each search result becomes a Row, in the order the server sent them.
                for (SearchResult s : envelope.getData(new ArrayList<>())) {
                    rows.add(new Row(s));
                }

                showProgress(false);
                showList();
            }

            @Override
            public void onFailure(Call<Envelope<ArrayList<SearchResult>>> call, Throwable t) {
                showError(0);
            }
        });
    }

    /**
     * Unread news of the location; shown as a stripe above the list
     */
    private void loadNews() {
        Location location = ClaireApplication.getLocation(this);
        // Without a stored location there is no id to ask with, so the stripe keeps its previous
        // state.
        if (location == null) return;

        Map<String, Object> data = new HashMap<>();
        data.put("dealer_location_id", location.getId());

        ClaireApplication.getDealerClient(this).listUnreadNews(data).enqueue(new Callback<Envelope<Map<String, ArrayList<Article>>>>() {
            @Override
            public void onResponse(Call<Envelope<Map<String, ArrayList<Article>>>> call, Response<Envelope<Map<String, ArrayList<Article>>>> response) {
                Envelope<Map<String, ArrayList<Article>>> envelope = response.body();

                if (!response.isSuccessful() || envelope == null) return;

                articles = new ArrayList<>();
                // The map keys are ignored. All article lists are joined into one list, and null
                // lists are skipped.
                for (ArrayList<Article> list : envelope.getData(new HashMap<>()).values()) {
                    if (list != null) articles.addAll(list);
                }

                // The articles are stored in ClaireApplication as well as in this field, and both
                // are emptied again in openNews.
                ClaireApplication.setArticles(self, articles);

                if (articles.isEmpty()) {
                    mNewsView.setVisibility(View.GONE);
                } else {
                    // The stripe shows the first article's title and the total count. For example,
                    // three unread articles give the first title and 3.
                    mNewsView.setText(getString(R.string.dashboard_news_stripe, articles.get(0).getTitle(), articles.size()));
                    mNewsView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<Envelope<Map<String, ArrayList<Article>>>> call, Throwable t) { }
        });
    }

    /**
     * Shows the unread news and tells the server the stripe was clicked
     */
    private void openNews() {
        // Nothing is shown and nothing is reported when there is no unread news.
        if (articles.isEmpty()) return;

        StringBuilder text = new StringBuilder();
        // The ids run parallel to the articles, one for each, in the same order as the text built
        // below.
        int[] ids = new int[articles.size()];
        for (int i = 0; i < articles.size(); i++) {
            Article article = articles.get(i);
            ids[i] = article.getId();
            // Each article becomes a bold title, a line break, then its content, followed by a
            // blank line before the next one.
            text.append("<b>").append(article.getTitle()).append("</b><br/>").append(article.getContent()).append("<br/><br/>");
        }

        new AlertDialog.Builder(self)
                .setMessage(Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(getString(R.string.close), null)
                .show();

        // The clicked report goes out right after the dialog opens, whether or not the user reads
        // it.
        Map<String, Object> data = new HashMap<>();
        data.put("article_ids", ids);

        ClaireApplication.getDealerClient(this).stripeClicked(data).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // read now: the stripe goes away
                if (response.isSuccessful()) {
                    // The stripe is cleared only on success. After a failure it stays visible and
                    // a later click sends the report again.
                    articles = new ArrayList<>();
                    ClaireApplication.setArticles(self, articles);
                    mNewsView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) { }
        });
    }

    /**
     * Status buttons; a click shows only that status, a second click shows all again
     */
    private void displayStatuses() {
        // Old buttons are removed first, so reloading the statuses (for example from refresh) does
        // not add a second set.
        mStatusContainer.removeAllViews();

        // Converts 48 dp and 4 dp to pixels, and the cast drops the fraction. A density of 1.5
        // gives 72 px buttons with 6 px margins.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);

        for (Status status : statuses) {
            StatusButton button = new StatusButton(self);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(params);
            // The button keeps the status identifier. The click handler and updateStatusButtons
            // read it back from the button instead of from the list.
            button.setStatus_id(status.getIdentifier());
            button.setContentDescription(status.getName());
            setStatusColor(button, status.getColor());
            setStatusIcon(button, status.getIcon());

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = ((StatusButton) v).getStatus_id();
                    // Clicking toggles the filter. With no filter, a click on status 10 sets 10, a
                    // second click on 10 returns to 0, and a click on 20 while 10 is set switches
                    // straight to 20.
                    statusFilter = statusFilter == id ? 0 : id;
                    if (statusFilter != 0) {
                        // The status name, taken from the content description, is shown only when
                        // a filter is turned on, not when it is cleared.
                        Toast.makeText(self, v.getContentDescription(), Toast.LENGTH_SHORT).show();
                    }
                    updateStatusButtons();
                    showList();
                }
            });

            mStatusContainer.addView(button);
        }
    }

    private void updateStatusButtons() {
        for (int i = 0; i < mStatusContainer.getChildCount(); i++) {
            // The cast holds because displayStatuses adds only StatusButtons to this container.
            StatusButton button = (StatusButton) mStatusContainer.getChildAt(i);
            // With no filter every button is enabled. Otherwise only the matching button is.
            if (statusFilter == 0 || button.getStatus_id() == statusFilter) {
                button.enable();
            } else {
                button.disable();
            }
        }
    }

    /**
     * Fills the list with the loaded rows that pass the status filter
     */
    private void showList() {
        // With filter 0 every row passes. With filter 10 only rows whose status is 10 pass.
        List<Row> list = new ArrayList<>();
        for (Row row : rows) {
            if (statusFilter == 0 || row.status == statusFilter) {
                list.add(row);
            }
        }

        // The empty text appears only when no row passes and no request is still showing the
        // progress.
        mEmptyView.setVisibility(list.isEmpty() && mProgressView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);

        // A new adapter is set on every call. It keeps its own filtered copy, so later changes to
        // rows show only after the next showList.
        mAppointmentList.setAdapter(new RecyclerView.Adapter<RowView>() {
            @NonNull
            @Override
            public RowView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the item view itself.
                return new RowView(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_appointment, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RowView holder, int position) {
                holder.bind(list.get(position));
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        });
    }

    /**
     * Loads the full appointment, then its location when it differs from the current one, and
     * opens the car overview
     */
    private void openAppointment(int appointmentId) {
        showProgress(true);

        Map<String, Object> data = new HashMap<>();
        data.put("id", appointmentId);
        // The embed list asks the server to include the related objects that the car overview
        // needs with the appointment.
        data.put("embed", APPOINTMENT_EMBED);

        ClaireApplication.getClientV2(this).getAppointment(data).enqueue(new Callback<Envelope<Appointment>>() {
            @Override
            public void onResponse(Call<Envelope<Appointment>> call, Response<Envelope<Appointment>> response) {
                Envelope<Appointment> envelope = response.body();
                // The null check on the body comes first, so a body without data and a missing
                // body both end in showError.
                Appointment appointment = envelope == null ? null : envelope.getData(null);

                if (!response.isSuccessful() || appointment == null) {
                    showError(response.code());
                    return;
                }

                // The appointment is stored before its location is known. If the location request
                // fails, the stored appointment is left in place.
                ClaireApplication.setAppointment(self, appointment);

                Location location = ClaireApplication.getLocation(self);
                // The current location is kept when it matches or when the appointment has no
                // location id (0). With current location 5 and an appointment at 7, location 7 is
                // loaded first, and the same happens when no location is stored.
                if (location != null && (appointment.getDealer_location_id() == 0 || location.getId() == appointment.getDealer_location_id())) {
                    goToOverview();
                } else {
                    loadAppointmentLocation(appointment.getDealer_location_id());
                }
            }

            @Override
            public void onFailure(Call<Envelope<Appointment>> call, Throwable t) {
                showError(0);
            }
        });
    }

    /**
     * Location of an appointment found by the search at another location of the dealer
     */
    private void loadAppointmentLocation(int locationId) {
        Map<String, Integer> data = new HashMap<>();
        data.put("id", locationId);

        ClaireApplication.getClientV2(this).getLocation(data).enqueue(new Callback<Envelope<Location>>() {
            @Override
            public void onResponse(Call<Envelope<Location>> call, Response<Envelope<Location>> response) {
                Envelope<Location> envelope = response.body();

                if (!response.isSuccessful() || envelope == null || envelope.getData(null) == null) {
                    showError(response.code());
                    return;
                }

                // From here the stored location can differ from the user's own until loadLocations
                // runs again on return to this screen.
                ClaireApplication.setLocation(self, envelope.getData(null));
                goToOverview();
            }

            @Override
            public void onFailure(Call<Envelope<Location>> call, Throwable t) {
                showError(0);
            }
        });
    }

    /**
     * Appointment and location are set; the dealer too, unless its request failed
     */
    private void goToOverview() {
        // The progress is hidden before the dealer check, so the toast below appears over the
        // visible list.
        showProgress(false);

        if (ClaireApplication.getDealer(self) == null) {
            // Without a stored dealer, the dealer chain is restarted and the user must tap the row
            // again once it has loaded.
            loadDealer();
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        startActivity(new Intent(self, CarOverviewActivity.class));
    }

    /**
     * Fetches the dealer's locations (the dialog lists them from the stored dealer), then opens the
     * user settings dialog
     */
    private void openUserSettings() {
        showProgress(true);

        Map<String, Integer> data = new HashMap<>();
        // The request is keyed by dealer_id, while loadDealer keys its dealer request by id.
        data.put("dealer_id", ClaireApplication.getUser(this).getDealer_id());

        ClaireApplication.getDealerClient(this).locationsListRequest(data).enqueue(new Callback<Envelope<Dealer>>() {
            @Override
            public void onResponse(Call<Envelope<Dealer>> call, Response<Envelope<Dealer>> response) {
                Envelope<Dealer> envelope = response.body();

                if (!response.isSuccessful() || envelope == null || envelope.getData(null) == null) {
                    showError(response.code());
                    return;
                }

                showProgress(false);
                // The stored dealer is replaced with this response. The user settings dialog reads
                // the locations from it.
                ClaireApplication.setDealer(self, envelope.getData(null));

                UserSettingDialog dialog = new UserSettingDialog();
                Bundle args = new Bundle();
                // The roles are passed as a Serializable extra. If loadRoles has not succeeded,
                // the list is empty.
                args.putSerializable("ROLES", roles);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "UserSettingDialog");
            }

            @Override
            public void onFailure(Call<Envelope<Dealer>> call, Throwable t) {
                showError(0);
            }
        });
    }

    @Override
    public void showProgress(boolean show) {
        // The progress view and the list are never visible at the same time.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mAppointmentList.setVisibility(show ? View.GONE : View.VISIBLE);
        // The empty text is hidden while loading. Only showList makes it visible again.
        if (show) mEmptyView.setVisibility(View.GONE);
    }

    /**
     * The user settings dialog changed the language: apply it and rebuild the screen
     */
    @Override
    public void setLanguage(String language) {
        showProgress(false);
        LocaleHelper.setLocale(self, language);
        // recreate runs attachBaseContext and onCreate again, so every request at the start is
        // repeated and all fields are reset.
        recreate();
    }

    /**
     * Hides the progress and shows the error toast; a 401 asks to log in again
     */
    private void showError(int code) {
        showProgress(false);
        // showList runs after the progress is hidden, so an empty result can show the empty text
        // behind the error toast.
        showList();
        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();

        // A 401 opens the login dialog on top of the toast. Any other code, including 0 for a
        // network failure, shows only the toast.
        if (code == 401) {
            new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
        }
    }

    private void setStatusColor(StatusButton button, String color) {
        try {
            // Color.parseColor throws for strings it cannot read. Such a value, such as
            // "blue-ish", turns the button white instead of stopping the build of the bar.
            button.setColor(Color.parseColor(color));
        } catch (Exception e) {
            button.setColor(Color.WHITE);
        }
    }

    /**
     * Same drawable naming as the car overview: "set:car-wrench" -> ic_car_wrench_black_24dp
     */
    private void setStatusIcon(ImageView view, String icon) {
        // Everything up to and including the first colon is dropped, and dashes become
        // underscores. A value with no colon, such as "car-wrench", gives indexOf -1, so
        // substring(0) keeps it whole as "car_wrench".
        icon = icon.substring(icon.indexOf(":") + 1).replace("-", "_");

        // getIdentifier returns 0 when no drawable has that name.
        int resourceID = getResources().getIdentifier("ic_" + icon + "_black_24dp", "drawable", getPackageName());
        if (resourceID != 0) {
            view.setImageResource(resourceID);
        } else {
            // The image is cleared so that a recycled row does not keep the icon of the status it
            // showed before.
            view.setImageDrawable(null);
        }
    }

    private Status findStatus(int identifier) {
        // A linear scan over the loaded statuses. It returns null for an unknown identifier or
        // while the statuses are not loaded yet.
        for (Status status : statuses) {
            if (status.getIdentifier() == identifier) return status;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_ticket) {
            // The support portal opens only for a signed-in desk user. Otherwise only a toast
            // appears.
            if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) {
                ZDPortalHome.show(this);
            } else {
                Toast.makeText(self, getString(R.string.could_not_connect_to_support), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_dealer_doc) {
            // The documentation list is opened on top. This activity stays below it.
            startActivity(new Intent(self, DealerDocumentationListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One line of the list, from the day's list (Appointment) or from the search (SearchResult)
     */
    private static class Row {
        /**
         * Fields are copied once from the model when the row is built, so RowView.bind needs no
         * further lookups.
         */
        int id;
        int status;
        String statusColor = "";
        String time = "";
        String title;
        String subtitle;
        boolean paused;

        Row(Appointment a) {
            id = a.getId();
            // 52 = car in the shop, as on the car overview
            status = a.getExtendedAppointment_status().getIdentifier();
            // This fallback colour comes from the plain appointment status, while the identifier
            // above comes from the extended status.
            statusColor = a.getAppointment_status().getColor();
            // paused check: status 10 with a pause time, as on the car overview
            paused = status == 10 && !a.getCheck_paused_at().isEmpty();
            try {
                // Any parse or format failure leaves the time empty instead of dropping the row.
                time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Parser.parseDate(a.getTime_car_app()));
            } catch (Exception e) {
                time = "";
            }
            // The title joins the WO number and the registration. See join for how empty parts are
            // handled.
            title = join(a.getWo_nr(), a.getCar().getReg_nr());
            String customer = a.getCustomer_driver().getName();
            // The driver's name is shown first, and the owner's name is used only when the
            // driver's is empty.
            if (customer.isEmpty()) customer = a.getCustomer_owner().getName();
            // trim removes the space left when the make or the model is empty. Make "VW" with no
            // model gives "VW".
            subtitle = join((a.getCar().getMake() + " " + a.getCar().getModel()).trim(), customer);
        }

        Row(SearchResult s) {
            id = s.getAppointment_id();
            // Search rows set no statusColor, so their colour comes from the status list through
            // findStatus.
            status = s.getStatus_identifier();
            paused = status == 10 && !s.getCheck_paused_at().isEmpty();
            try {
                // only the date part: results are not limited to today
                time = s.getDate();
            } catch (Exception e) {
                time = "";
            }
            // A null registration is turned into an empty string before join, because join calls
            // isEmpty on both parts.
            title = join(s.getWo_number(), s.getReg_number() == null ? "" : s.getReg_number());
            subtitle = s.getDealer_location().getName();
        }

        private static String join(String a, String b) {
            // ("WO1", "AB-12") gives "WO1 - AB-12". When one part is empty the other is returned
            // alone, so no dangling separator is left.
            if (a.isEmpty()) return b;
            if (b.isEmpty()) return a;
            return a + " - " + b;
        }
    }

    /**
     * View of one row; a click opens the appointment
     */
    private class RowView extends RecyclerView.ViewHolder {
        /**
         * The holder is an inner class so it can call openAppointment, findStatus and
         * setStatusIcon of the activity.
         */
        private final ImageView status;
        private final TextView time;
        private final TextView title;
        private final TextView subtitle;
        private final View paused;
        private Row row;

        RowView(View itemView) {
            super(itemView);
            status = itemView.findViewById(R.id.item_dashboard_status);
            time = itemView.findViewById(R.id.item_dashboard_time);
            title = itemView.findViewById(R.id.item_dashboard_title);
            subtitle = itemView.findViewById(R.id.item_dashboard_subtitle);
            paused = itemView.findViewById(R.id.item_dashboard_paused);

            // The listener is set once for each holder and reads the row bound at click time, so a
            // recycled view opens the right appointment.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row != null) openAppointment(row.id);
                }
            });
        }

        void bind(Row row) {
            // The row is stored for the click listener. It replaces the one from the holder's
            // previous position.
            this.row = row;

            time.setText(row.time);
            title.setText(row.title);
            subtitle.setText(row.subtitle);
            // The pause mark is hidden explicitly as well, so a recycled view does not keep it
            // from an earlier row.
            paused.setVisibility(row.paused ? View.VISIBLE : View.GONE);

            // colour and icon of the status list, else the appointment's own colour
            Status s = findStatus(row.status);
            // The colour of the loaded status list wins. The row's own colour is used only when
            // its status is not in that list.
            String color = s != null ? s.getColor() : row.statusColor;
            try {
                status.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
                status.setBackgroundColor(Color.TRANSPARENT);
            }
            // Without a matching status the icon name matches no drawable, so setStatusIcon clears
            // the image.
            setStatusIcon(status, s != null ? s.getIcon() : "");
        }
    }
}
