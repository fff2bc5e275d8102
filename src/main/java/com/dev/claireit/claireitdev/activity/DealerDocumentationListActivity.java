/*
 * Shows the dealer documentation of the stored location as a list that can be filtered by title
 * text and by category. The list is loaded once from the dealer service for that location, and
 * each entry with a valid category id gets its name from a string array. Search changes and
 * spinner selections only update the filter fields and call showList, which filters and sorts the
 * loaded entries and replaces the adapter. While nothing is loaded yet, showList starts the load
 * instead, and a successful load calls showList again.
 */
package com.dev.claireit.claireitdev.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.model.DealerDocumentation;
import com.dev.claireit.claireitdev.model.DealerDocumentations;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.view.DealerDocumentationItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealerDocumentationListActivity extends AppCompatActivity {
    /**
     * Null until a load succeeds; showList treats null as a sign to load rather than to draw.
     */
    private DealerDocumentations documentations;
    /**
     * Empty means no title filter.
     */
    private String searchTerm = "";
    /**
     * Spinner position, used directly as a category id; 0 means all categories.
     */
    private int categoryFilter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_documentation_list);
        setTitle(R.string.documentation);
        setSearch();
        setCategories();
        loadDocumentations();
    }

    private void setSearch() {
        SearchView searchView = (SearchView)findViewById(R.id.search_documentation);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // The list filters on each keystroke, so submit has nothing left to do and just
                // consumes the event.
                DealerDocumentationListActivity.this.searchTerm = text;
                DealerDocumentationListActivity.this.showList();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                return true;
            }
        });
    }

    private void setCategories() {
        Spinner categorySpinner = (Spinner)findViewById(R.id.documentation_category);
        String[] categories = getResources().getStringArray(R.array.dealer_documentation_categories);
        // The spinner shows the same array used to name categories, so a position equals the
        // category id it stands for.
        categorySpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_selectable_list_item, categories));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0, the first array entry, turns the category filter off.
                DealerDocumentationListActivity.this.categoryFilter = i;
                DealerDocumentationListActivity.this.showList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                DealerDocumentationListActivity.this.categoryFilter = 0;
                DealerDocumentationListActivity.this.showList();
            }
        });
    }

    private void loadDocumentations() {
        Location location = ClaireApplication.getLocation(this);
        // Without a stored location no request is made and documentations stays null.
        if (location == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(true);
        Map<String, Object> params = new HashMap<>();
        // Requests the documentation of one location, sent as a one-element id array.
        params.put("dealer_location_ids", new int[]{ location.getId() });
        ClaireApplication.getDealerClient(this).listDocumentations(params).enqueue(new Callback<Envelope<DealerDocumentations>>() {
            @Override
            public void onResponse(Call<Envelope<DealerDocumentations>> call, Response<Envelope<DealerDocumentations>> response) {
                showProgress(false);
                Envelope<DealerDocumentations> envelope = response.body();
                if (response.isSuccessful() && envelope != null) {
                    documentations = envelope.getData(new DealerDocumentations());
                    String[] categories = getResources().getStringArray(R.array.dealer_documentation_categories);
                    int categoryCount = categories.length;
                    for (DealerDocumentation documentation : documentations.getDocumentations()) {
                        // Only ids from 1 to the array length minus 1 get a name; e.g. with 5
                        // entries, id 3 takes categories[3], while ids 0 and 5 keep no category
                        // name.
                        if (documentation.getCategory_id() > 0 && documentation.getCategory_id() < categoryCount) {
                            documentation.setCategory(categories[documentation.getCategory_id()]);
                        }
                    }
                    showList();
                } else {
                    // A 401 opens the login dialog; the error toast shows in every unsuccessful
                    // case, including this one.
                    if (response.code() == 401) {
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Envelope<DealerDocumentations>> call, Throwable t) {
                // On a failure documentations stays null, so the next filter change tries the load
                // again.
                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showList() {
        if (documentations == null) {
            // A successful load calls showList itself, which then draws the list.
            loadDocumentations();
            return;
        }

        Stream<DealerDocumentation> stream = documentations.getDocumentations().stream();

        if (!searchTerm.equals("")) {
            // Case-insensitive substring match on the title, e.g. "ser" matches "Service Manual".
            stream = stream.filter(d -> d.getTitle().toLowerCase().contains(searchTerm.toLowerCase()));
        }

        if (categoryFilter > 0) {
            // Equality with the spinner position, so entries whose id is outside the array never
            // match a nonzero filter.
            stream = stream.filter(d -> d.getCategory_id() == categoryFilter);
        }

        // Pinned entries first, then newest first
        List<DealerDocumentation> list = stream.sorted((a, b) -> {
            // A pinned entry sorts before an unpinned one whatever their dates.
            if (a.is_pinned() && !b.is_pinned()) {
                return -1;
            }

            // When both or neither are pinned, the date comparison decides; a null publish_date
            // becomes an empty string, the smallest value, so in this reversed order undated
            // entries come after dated ones.
            if (b.is_pinned() && !a.is_pinned()) {
                return 1;
            }

            // Within the pinned group and within the rest, later publish dates come first: the
            // server's UTC timestamps order as their text does (getPublish_date is day first).
            return Objects.toString(b.publish_date, "").compareTo(Objects.toString(a.publish_date, ""));
        }).collect(Collectors.toList());

        RecyclerView rv = (RecyclerView)findViewById(R.id.dealer_documentation_list);
        // A new adapter is built on every call and holds this filtered list, so the view always
        // shows the latest filter and sort.
        rv.setAdapter(new RecyclerView.Adapter<DealerDocumentationItemView>() {
            @Override
            public DealerDocumentationItemView onCreateViewHolder(ViewGroup parent, int viewType) {
                return new DealerDocumentationItemView(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dealer_documentation, parent, false));
            }

            @Override
            public void onBindViewHolder(DealerDocumentationItemView holder, int position) {
                DealerDocumentation documentation = list.get(position);
                holder.setDealerDocumentation(documentation);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        });

        // Also set again on each call, together with the new adapter.
        rv.setLayoutManager(new LinearLayoutManager(this));
    }
}
