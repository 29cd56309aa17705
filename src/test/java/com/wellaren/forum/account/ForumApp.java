/*
 * Base for the screen tests. Before each test it takes the Robolectric application, and after each
 * it stops the server. In between, its helpers serve data, store tokens, launch screens and read
 * them back. Order matters: serve comes before launch so baseUrl points at the running server, and
 * signIn comes before launch so the load sees tokens. Every holdTasks latch must be counted down,
 * since the task thread is shared by the whole process.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fixed.match.lnyhtj_ecq_fwvhpmpq.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.AccountState;
import com.wellaren.task.BackgroundTask;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Shared set-up: the stand-in forum server, the app pointed at it, launches and what they show. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumApp {
    /**
     * Its onCreate has already read the settings, so its fields hold the shipped values until a
     * test changes them.
     */
    protected ApplicationContext app;
    private ForumServer server;

    @Before
    public void setUpApp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves the shipped data with each "old=>new" edit made, and points the app at the server. */
    protected void serve(String... edits) throws IOException {
        // Resolved against the working directory; with no edits the shipped file is served as is.
        Path data = Path.of("stubs/server/forum-data.txt");
        if (edits.length > 0) {
            String text = Files.readString(data);
            for (String edit : edits) {
                // Each edit replaces every occurrence of the text before "=>" with the text after
                // it. The -1 limit keeps an empty replacement, so "x=>" deletes x; an edit without
                // "=>" throws ArrayIndexOutOfBoundsException.
                text = text.replace(edit.split("=>")[0], edit.split("=>", -1)[1]);
            }
            // The edited copy goes to a new temporary file under target, a directory that must
            // already exist.
            data = Files.writeString(Files.createTempFile(Path.of("target"), "forum-data", ".txt"), text);
        }
        if (server != null) {
            server.stop();
        }
        server = new ForumServer(0, data);
        // Only baseUrl changes; the repository's cached config and account stay as they were.
        app.forumRepository.baseUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    /** Stores a member's tokens, as signing in does. */
    protected void signIn(String name) {
        AccountState account = app.forumRepository.getAccountState(app.forumModuleId);
        app.credentialStore.setAccessToken(account, name + "-token");
        app.credentialStore.setTokenSecret(account, name + "-secret");
    }

    protected MainActivity launchMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forum card turning visible is taken as the sign that the load has finished.
        waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The account screen hosted by an activity other than MainActivity. */
    protected static AppCompatActivity launchElsewhere() {
        AppCompatActivity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Always module 1 and no saved state, so the fragment is always added.
        MainActivity.showForumFragment(other, new ForumAccountFragment(), 1, null);
        // The card is null until the fragment has built its views, so that is checked first.
        waitUntil(() -> other.findViewById(R.id.card_forum) != null && other.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return other;
    }

    /** Android before 7.0 refuses an activity started from outside an activity without a new task, as targets from 9.0 on do here. */
    protected void refuseStartsOutsideActivities() {
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 s, idling the main looper each round so results posted
        // from the task thread get handled. The task thread runs in real time, hence the sleep.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Holds the tasks' thread until the latch opens, so a load started meanwhile stays running. */
    protected static CountDownLatch holdTasks() {
        // BackgroundTask runs every task on one static thread, so this blocked task holds back
        // every task started after it. A latch never counted down would stall later tests in the
        // same process too.
        final CountDownLatch latch = new CountDownLatch(1);
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground() {
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute();
        return latch;
    }

    /** Refresh starts a load only once the last one finished; request code 111 starts one at once. */
    protected static void assertRefreshDoesNotStackLoads(Menu menu, Fragment fragment, String loadField) throws ReflectiveOperationException {
        Object finished = field(fragment, loadField);
        CountDownLatch hold = holdTasks();
        // The held latch keeps this new load running, so the second refresh meets a running load.
        // The latch is released at the end so later tasks can run.
        menu.performIdentifierAction(R.id.menu_refresh, 0);
        Object running = field(fragment, loadField);
        assertNotSame(finished, running);
        menu.performIdentifierAction(R.id.menu_refresh, 0);
        assertSame(running, field(fragment, loadField));
        fragment.onActivityResult(111, 0, null);
        assertNotSame(running, field(fragment, loadField));
        hold.countDown();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the fragment's own class, not its superclasses, and
        // setAccessible lets the private field be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The header title of a card view. */
    protected static String title(Activity activity, int cardId) {
        return ((TextView) ((ViewGroup) activity.findViewById(cardId)).getChildAt(0).findViewById(R.id.card_header_title)).getText().toString();
    }

    /** The row labels of a card view, in order. */
    protected static List<String> labels(Activity activity, int cardId) {
        ViewGroup card = activity.findViewById(cardId);
        List<String> labels = new ArrayList<>();
        // Starts at 1 to skip the header; each later child must hold a row_label text view.
        for (int i = 1; i < card.getChildCount(); i++) {
            labels.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    /** The row of a card view that has this label. */
    protected static View row(Activity activity, int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        // A missing label gives indexOf -1, so this returns child 0, the header, instead of
        // failing.
        return card.getChildAt(labels(activity, cardId).indexOf(label) + 1);
    }

    /** The options menu that the action bar shows. */
    protected static Menu menu(Activity activity) {
        // Idles first, so any pending menu rebuild is done before the search.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        // A breadth-first walk from the decor view, with the list growing as children are
        // appended; the first ActionMenuView found is the action bar's.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ActionMenuView) {
                return ((ActionMenuView) views.get(i)).getMenu();
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        throw new AssertionError("No action menu");
    }
}
