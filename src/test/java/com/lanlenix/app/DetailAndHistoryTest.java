/*
 * Tests the detail and history screens and the ordering rules of HistoryStore. Every entry made by
 * entry() is on platform "drama" and is a quarter watched (30000 of 120000 ms). The detail test
 * saves history before opening the screen, so the play button offers to resume. The history tests
 * check newest-first order, removal, the 50-entry cap and the merging of saves for the same title.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.ui.DetailActivity;
import com.lanlenix.app.ui.HistoryActivity;
import com.lanlenix.app.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailAndHistoryTest extends AppTest {

    private static HistoryStore.Entry entry(String book, String title, int episode) {
        HistoryStore.Entry e = new HistoryStore.Entry();
        e.platform = "drama"; e.bookId = book; e.title = title; e.episode = episode; e.posMs = 30000; e.durMs = 120000;
        return e;
    }

    @Test
    public void detailShowsEpisodesAndRecommendationsAndResumesFromHistory() {
        // Saved before the activity starts, so the screen can offer episode 3 as the resume point
        // when it first binds.
        new HistoryStore(ctx()).save(entry("d1", "Cinta di Ujung Senja", 3));
        loginAs("demo", "demo123");
        Intent i = new Intent(ctx(), DetailActivity.class).putExtra("platform", "drama").putExtra("book_id", "d1");
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        waitFor(() -> count(d, R.id.recyclerEpisodes) == 6);
        assertEquals("Cinta di Ujung Senja", ((TextView) d.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(2, count(d, R.id.recyclerSimilar));   // the other drama titles
        assertEquals(3, count(d, R.id.recyclerRecs));      // reels and free titles
        // The label and the started intent both come from the saved episode 3.
        assertEquals("Lanjut Ep 3", ((TextView) d.findViewById(R.id.btnPlay)).getText().toString());

        d.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("episode", 0));
    }

    @Test
    public void historyListsEntriesOpensOneAndRemovesOne() {
        HistoryStore store = new HistoryStore(ctx());
        store.save(entry("d1", "Cinta di Ujung Senja", 3));
        store.save(entry("d2", "Pewaris Rahasia", 2));
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = h.findViewById(R.id.recyclerHistory);
        // Manual measure and layout so the rows get view holders in the test.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, count(h, R.id.recyclerHistory));
        // Position 0 is d2 because it was saved last, and the newest entry comes first.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(h).getNextStartedActivity();
        assertEquals("d2", play.getStringExtra("book_id"));
        assertEquals(2, play.getIntExtra("episode", 0));

        // Removing the first row deletes d2 from both the adapter and the store, which leaves d1.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnHistRemove).performClick();
        assertEquals(1, count(h, R.id.recyclerHistory));
        assertEquals("d1", store.list().get(0).bookId);
    }

    @Test
    public void historyKeepsOneEntryPerTitleNewestFirstUpToItsLimit() {
        HistoryStore store = new HistoryStore(ctx());
        // There are 51 saves (0 through 50) against a cap of 50, so b0, the oldest, is dropped and
        // b1 ends up at index 49.
        for (int n = 0; n <= 50; n++) store.save(entry("b" + n, "Judul " + n, 1));
        assertEquals(50, store.list().size());
        assertEquals("b50", store.list().get(0).bookId);
        assertEquals("b1", store.list().get(49).bookId);   // the oldest went

        // The list stays at 50, which shows that the same bookId is merged rather than added
        // again.
        store.save(entry("b1", "", 5));   // a progress-only update keeps the title and moves up
        assertEquals(50, store.list().size());
        assertEquals("Judul 1", store.list().get(0).title);
        assertEquals(5, store.list().get(0).episode);
    }
}
