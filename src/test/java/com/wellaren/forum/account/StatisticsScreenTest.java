/*
 * Tests the forum statistics screen against data served through ForumApp's serve. Each test sets
 * what is served, starts ForumStatisticsActivity for a module id and waits for loading to end. It
 * then checks the card's title, labels and values, the empty view, toasts and the refresh menu
 * icon. A later serve call changes what the next launch sees, so one test can check several data
 * sets in turn.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fixed.match.lnyhtj_ecq_fwvhpmpq.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class StatisticsScreenTest extends ForumApp {
    /**
     * The module id travels as ARG_MODULE_ID. The wait ends once either the statistics card or the
     * empty view is visible, covering success, no data and failure alike, so callers can assert as
     * soon as this returns.
     */
    private ForumStatisticsActivity launchStatistics(long moduleId) {
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", moduleId);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.card_statistics_stats).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Reads each row's value text in display order.
     */
    private static List<String> values(ForumStatisticsActivity activity) {
        ViewGroup card = (ViewGroup) activity.findViewById(R.id.card_statistics_stats);
        List<String> values = new ArrayList<>();
        // The index starts at 1 because the card's first child is its header: the card's bind adds
        // the header view before any row.
        for (int i = 1; i < card.getChildCount(); i++) {
            values.add(((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText().toString());
        }
        return values;
    }

    @Test
    public void statisticsShowInTheirOrderWithGroupedNumbers() throws Exception {
        serve();
        ForumStatisticsActivity activity = launchStatistics(1);
        assertEquals("Statistics", title(activity, R.id.card_statistics_stats));
        assertEquals(List.of("Threads", "Posts", "Members", "Active members", "Online", "Guests online"), labels(activity, R.id.card_statistics_stats));
        // Posts is the total over the served threads, grouped by thousands, so 12305 shows as
        // 12,305. Online counts two sessions, one of them a guest.
        assertEquals(List.of("3", "12,305", "3", "2", "2", "1"), values(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void missingStatisticsAreLeftOutAndNoneOrAFailureShowTheEmptyView() throws Exception {
        // Commenting out the session records leaves the server with no sessions, so active
        // members, online and guests online are dropped; only the thread and member rows remain.
        serve("session|=>#session");
        assertEquals(List.of("Threads", "Posts", "Members"), labels(launchStatistics(1), R.id.card_statistics_stats));

        // With sessions, threads and members all commented out, the statistics map is empty. That
        // must show the empty view and hide the card without a toast, unlike a failed load.
        serve("session|=>#session", "thread|=>#thread", "member|=>#member");
        ForumStatisticsActivity none = launchStatistics(1);
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.card_statistics_stats).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Module 9 does not match the served module, so the server answers 404 with this message;
        // the screen toasts it and shows the empty view.
        ForumStatisticsActivity failed = launchStatistics(9);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.empty).getVisibility());
        assertEquals("No forum module 9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowToastsItsFullValue() throws Exception {
        // Swapping one thread's 12290 posts leaves 12,305 − 12,290 = 15 from the others. The total
        // is 9223372036854000000 + 15, which still fits in a long. The row cuts it short with an
        // ellipsis.
        serve("yourself|12290=>yourself|9223372036854000000");
        ForumStatisticsActivity activity = launchStatistics(1);
        assertEquals("9,223,372,036,854,0...", values(activity).get(1));

        // The row is found by its label; its click handler toasts the full, uncut value.
        row(activity, R.id.card_statistics_stats, "Posts").performClick();
        assertEquals("9,223,372,036,854,000,015", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshIconFollowsTheActionBarAndLoadsDoNotStack() throws Exception {
        serve();
        ForumStatisticsActivity activity = launchStatistics(1);
        Menu menu = menu(activity);
        // Under the default theme's action bar the refresh icon is the white drawable.
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        // The fragment is looked up in android.R.id.content. The shared helper gets the loader's
        // name, statisticsLoader, along with the menu.
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertRefreshDoesNotStackLoads(menu, fragment, "statisticsLoader");

        // After a light yellow action bar colour is set on the shared theme, a newly launched
        // screen's refresh icon is the black drawable instead.
        app.themeManager.theme.ActionBarBgColor = "#FFEB3B";
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu(launchStatistics(1)).findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }
}
