/*
 * Tests the dealer documentation screens under Robolectric. Each test gets a fresh backend server
 * and logs in as a mechanic. It opens the documentation list from the dashboard menu and waits for
 * the list to fill. One test checks the order, the category filter, the search filter and opening
 * a document on the read screen. The other checks that a search with no match empties the list.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.next;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.activity.DealerDocumentationListActivity;
import com.dev.claireit.claireitdev.activity.DealerDocumentationReadActivity;
import com.dev.claireit.claireitdev.activity.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The dealer's documentation, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentationTest {
    /**
     * Replaced before every test, so a store change made by one test is gone in the next.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = AppTestHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server started in setUp.
        backend.shutdown();
    }

    /** The documentation list opened from the dashboard's menu, once it shows the documents. */
    private static DealerDocumentationListActivity openDocumentation() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        shadowOf(dashboard).clickMenuItem(R.id.action_dealer_doc);
        DealerDocumentationListActivity documentation = next(dashboard, DealerDocumentationListActivity.class);
        RecyclerView list = documentation.findViewById(R.id.dealer_documentation_list);
        // The adapter appears and fills only after the documents arrive from the backend, so
        // counting rows before this wait would race.
        waitUntil("the documents", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return documentation;
    }

    private static String title(RecyclerView list, int position) {
        // row is called with an empty text before the children are read, and getChildAt counts
        // attached views on screen, so position equals the adapter position only while the list is
        // unscrolled.
        row(list, "");
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void documentationListsPinnedFirstFiltersByCategoryAndOpensADocument() {
        // 15-02-2024 and 01-05-2024: their days of the month order them unlike their dates
        backend.getStore().find("documentations", "id", 4).addProperty("publish_date", "2024-02-15T08:00:00Z");
        // The store change above has to be made before the list loads, because the documents are
        // fetched when the screen opens.
        DealerDocumentationListActivity documentation = openDocumentation();
        RecyclerView list = documentation.findViewById(R.id.dealer_documentation_list);
        assertEquals("the mechanic's three documents of the location", 3, list.getAdapter().getItemCount());
        // The pinned document leads even though its date is the oldest, so pinning outranks date
        // order.
        assertEquals("pinned first, though oldest", "Torque values wheel bolts", title(list, 0));
        assertEquals("then the newest", "Torque wrench calibration", title(list, 1));
        assertEquals("Labelling tyres for storage", title(list, 2));

        Spinner categories = documentation.findViewById(R.id.documentation_category);
        categories.setSelection(3);  // Procedures
        // Runs the spinner's selection callback on the main looper; without it the count would
        // still be the unfiltered three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Returns to the first entry so the search below filters all categories, not just
        // Procedures.
        categories.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) documentation.findViewById(R.id.search_documentation)).setQuery("TORQUE", false);
        // The query is set without submitting it, yet the list filters, and the upper-case query
        // still matches two titles, so matching ignores case.
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, "Torque wrench calibration").performClick();
        DealerDocumentationReadActivity read = next(documentation, DealerDocumentationReadActivity.class);
        assertEquals("Torque wrench calibration", ((TextView) read.findViewById(R.id.documentation_title)).getText().toString());
        // The read screen joins the date, the category and the author with " - ".
        assertEquals("01-05-2024 - Technical - Sanne de Vries",
                ((TextView) read.findViewById(R.id.documentation_info)).getText().toString());
    }

    @Test
    public void aSearchThatMatchesNothingShowsAnEmptyList() {
        DealerDocumentationListActivity documentation = openDocumentation();
        RecyclerView list = documentation.findViewById(R.id.dealer_documentation_list);
        ((SearchView) documentation.findViewById(R.id.search_documentation)).setQuery("brake fluid", false);
        assertEquals(0, list.getAdapter().getItemCount());
        // row returns null when no row shows the text, as expected for an empty list.
        assertNull(row(list, "Torque"));
    }
}
