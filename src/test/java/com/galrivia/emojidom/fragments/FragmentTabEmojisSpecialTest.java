/*
 * Drives the special-emojis tab end to end under Robolectric. Tapped emojis fill the recently used
 * list, and a long press on a recent adds it to favourites. A favourite can then be tapped into
 * the message or removed with a long press. Each step is checked twice: once through the stored
 * structures that stored() reads and ids() formats, and once through what the tab's grids show.
 * The stored lists are compared through TestData.await, which polls the condition until it holds.
 */
package com.galrivia.emojidom.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabEmojisSpecialTest {

    /**
     * Formats both id lists as "[recent ids] [favourite ids]". For example, recents 1 then 2 with
     * no favourites give "[1, 2] []". A null array counts as empty, so a store with no favourites
     * yet compares the same as one whose list was emptied.
     */
    private static String ids(RecentlyUsedMediaStruct[] recents, FavoriteMediaStruct[] favourites) {
        List<Integer> recent = new ArrayList<>();
        for (RecentlyUsedMediaStruct media : recents == null ? new RecentlyUsedMediaStruct[0] : recents) {
            recent.add(media.mID);
        }
        List<Integer> favourite = new ArrayList<>();
        for (FavoriteMediaStruct media : favourites == null ? new FavoriteMediaStruct[0] : favourites) {
            favourite.add(media.mID);
        }
        return recent + " " + favourite;
    }

    /**
     * Reads the store afresh on each call, so the result can be polled inside TestData.await.
     */
    private static String stored() {
        return ids(TestData.stored().getRecentlyUsedMediaStructs(), TestData.stored().getFavoriteMediaStructs());
    }

    /** A finger held on the view at (x, y) past the long-press timeout, then lifted: a long press opens its dialog without a tap. */
    private static void longPress(View view, float x, float y) {
        TestData.touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The wait is the sum of both timeouts, so the hold outlasts the long-press timeout even
        // when the press itself is only registered after the tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        TestData.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void recentlyUsedListsTappedEmojisOnceNewestFirstAndFavouritesAreAddedUsedAndRemoved() throws Exception {
        MainActivityMainFlow main = TestData.startMainScreen().get();
        View emojis = TestData.expandCategory(main, 0);
        // e1, e2, then e1 twice: the second time it is already the newest (MainActivityBase.addToRecents, index 0)
        for (int emoji : new int[] {R.id.smileysLayout1, R.id.smileysLayout2, R.id.smileysLayout1, R.id.smileysLayout1}) {
            emojis.findViewById(emoji).performClick();
        }
        // After the four taps the repeated e1 appears once and ahead of e2, giving [1, 2] with no
        // favourites.
        TestData.await(() -> stored().equals("[1, 2] []"));

        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivityBase.TAB_TAG_EMOJIS_SPECIAL);
        // Switching tabs only schedules the fragment work. Idling the main looper lets it run, so
        // the fragment and its view exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentByTag(MainActivityBase.TAB_TAG_EMOJIS_SPECIAL).getView();
        AdapterView<?> recents = tab.findViewById(R.id.gridSmilesUnscrollable);
        // The recents grid shows the same two entries, with the newest (server id 1) at position
        // 0.
        assertEquals(2, recents.getCount());
        assertEquals(1, ((MediaUserOwns) recents.getItemAtPosition(0)).getServerID());

        // e2 into favourites from the recents
        longPress(recents, recents.getChildAt(1).getLeft() + 1, recents.getChildAt(1).getTop() + 1);
        // Confirms the dialog that the long press opened. The store then holds e2 as its only
        // favourite.
        TestData.confirmDialog(-1);
        TestData.await(() -> stored().equals("[1, 2] [2]"));

        tab.findViewById(R.id.tab_favourites).performClick();
        // pageInView returns the pager page now shown. The first cell of its grid holds the only
        // favourite, e2.
        View favourites = TestData.pageInView((ViewGroup) tab.findViewById(R.id.ViewPager));
        View favourite = ((ViewGroup) favourites.findViewById(R.id.gridSmilesUnscrollable)).getChildAt(0)
                .findViewById(R.id.smileysLayout1);
        // a favourite tapped goes into the message and in front of the recents
        favourite.performClick();
        // The tapped favourite's text is appended to the message field and compared as the exact
        // expected string.
        assertEquals("&&&&&", ((EditText) main.findViewById(R.id.editMessage)).getText().toString());
        // Using a favourite also counts as a use: e2 moves ahead of e1 in recents. The recents
        // grid, already bound, reflects this at position 0.
        TestData.await(() -> stored().equals("[2, 1] [2]"));
        assertEquals(2, ((MediaUserOwns) recents.getItemAtPosition(0)).getServerID());

        // A confirmed long press on the favourite removes it from favourites but leaves recents
        // and the message untouched. The emptied page then shows its empty-state view.
        longPress(favourite, 1, 1);
        TestData.confirmDialog(-1);
        TestData.await(() -> stored().equals("[2, 1] []"));
        assertEquals("&&&&&", ((EditText) main.findViewById(R.id.editMessage)).getText().toString());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.textEmpty).getVisibility());
    }
}
