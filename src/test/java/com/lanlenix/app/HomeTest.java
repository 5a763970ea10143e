/*
 * Tests MainActivity's home screen. home() logs in as demo, starts the activity and waits until
 * the shelves show both "Terbaru" and "Reel Short", which is taken as the feed having loaded. From
 * there the tests check the platform sheet, search leading to a detail screen, and a history entry
 * shown among the shelves.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.ui.DetailActivity;
import com.lanlenix.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

    private MainActivity home() {
        loginAs("demo", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout shelves = main.findViewById(R.id.homeShelves);
        // shows matches the whole text, so these have to be shelf titles exactly, ignoring case.
        waitFor(() -> shows(shelves, "Terbaru") && shows(shelves, "Reel Short"));
        return main;
    }

    @Test
    public void homeShowsShelvesAndPlatformSheetPickLoadsThatPlatform() {
        MainActivity main = home();
        main.findViewById(R.id.nav_platform).performClick();
        View sheet = main.findViewById(R.id.platformSheetInclude);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        RecyclerView list = main.findViewById(R.id.recyclerPlatforms);
        // Header rows and platform rows share one adapter, so position 1 is the first platform
        // under the first header.
        assertEquals(5, list.getAdapter().getItemCount());   // two group headers and three platforms
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();   // Drama Box
        // The sheet closes as soon as a platform is picked, before its feed loads.
        assertEquals(View.GONE, sheet.getVisibility());
        // Drama Box has two feeds; the default one (new) holds two titles.
        waitFor(() -> count(main, R.id.recyclerBrowse) == 2);
        // The grid header must also offer "Populer", the platform's other feed.
        assertTrue(shows(main.findViewById(R.id.gridHeader), "Populer"));
    }

    @Test
    public void searchFindsTheKeywordAndPosterOpensDetail() {
        MainActivity main = home();
        main.findViewById(R.id.btnTopSearch).performClick();
        ((EditText) main.findViewById(R.id.inputSearch)).setText("dokter");
        main.findViewById(R.id.btnSearchGo).performClick();
        // The keyword "dokter" has to match exactly one title.
        waitFor(() -> count(main, R.id.recyclerBrowse) == 1);
        RecyclerView grid = main.findViewById(R.id.recyclerBrowse);
        // Laid out by hand so position 0 has a view holder to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(DetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsRecentHistory() {
        HistoryStore.Entry e = new HistoryStore.Entry();
        e.platform = "reels"; e.bookId = "r2"; e.title = "Dokter Ajaib"; e.episode = 2; e.posMs = 1000; e.durMs = 4000;
        // Saved before home() so the entry is already stored when the shelves are built.
        new HistoryStore(ctx()).save(e);
        MainActivity main = home();
        assertTrue(shows(main.findViewById(R.id.homeShelves), "Dokter Ajaib"));
    }
}
