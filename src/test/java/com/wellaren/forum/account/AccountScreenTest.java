/*
 * Drives the account screen end to end under Robolectric. Each test starts a local forum server
 * with serve, may store tokens with signIn, then launches the screen and reads its two cards,
 * rows, dialogs and menu through ForumApp's helpers. A click is checked by the intent it starts,
 * the module id that intent carries and, for sign-in and sign-up, the request code. Tests that
 * must catch the screen mid-load block the shared task thread with holdTasks and release it later.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fixed.match.lnyhtj_ecq_fwvhpmpq.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.AccountState;
import com.wellaren.manager.ForumRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AccountScreenTest extends ForumApp {
    /**
     * A card's first child is its header, and the id is looked up inside that header only.
     */
    private View header(MainActivity activity, int id) {
        return ((android.view.ViewGroup) activity.findViewById(R.id.card_account)).getChildAt(0).findViewById(id);
    }

    /** The account header shows the image that request fetched. */
    private void shows(MainActivity activity, ImageRequest request) throws Exception {
        SimpleDraweeView avatar = (SimpleDraweeView) header(activity, R.id.card_header_ico);
        // Waits for the drawee to hold any image, then checks the bitmap cache for this exact
        // request, which shows the image came from that source.
        waitUntil(() -> avatar.getHierarchy().hasImage());
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(request));
    }

    /** The next activity started from the app, with the module id it was given. */
    private Intent started(Class<?> screen) {
        // Each call consumes the oldest recorded start, so checks must follow clicks one for one;
        // every started screen must carry module id 1.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private void startedForResult(MainActivity activity, Class<?> screen, int requestCode) {
        // Read from the activity's own record, so the start must be a startActivityForResult made
        // by the activity with this request code.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(1L, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void signedOutAccountScreenShowsBothCardsInTheLightLayout() throws Exception {
        serve();
        // The hold is queued before launch, so the screen's load waits behind it and the first
        // frame shows the progress view with the account card gone.
        CountDownLatch hold = holdTasks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_account).getVisibility());

        // Releasing the latch lets the load run; the forum card turning visible marks its end.
        hold.countDown();
        waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_account).getVisibility());
        assertEquals("Account", title(activity, R.id.card_account));
        // When signed out, the header shows the built-in light avatar, fetched by resource id.
        shows(activity, ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build());
        assertEquals("Forum", title(activity, R.id.card_forum));
        // The card's parent holds the page background, expected in the light colour for the theme
        // that the settings give.
        assertEquals(app.getResources().getColor(R.color.theme_light_bg), ((ColorDrawable) ((View) activity.findViewById(R.id.card_account).getParent()).getBackground()).getColor());
    }

    @Test
    public void signedInAccountScreenShowsTheUserInTheDarkLayout() throws Exception {
        serve();
        signIn("alice");
        app.themeManager.theme.PrimaryBgColor = "DARK";
        MainActivity activity = launchMain();

        assertEquals("alice", title(activity, R.id.card_account));
        assertEquals(app.getResources().getColor(R.color.theme_dark_title), ((TextView) header(activity, R.id.card_header_title)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.theme_dark_bg), ((ColorDrawable) ((View) activity.findViewById(R.id.card_account).getParent()).getBackground()).getColor());
        // The avatar is expected from the avatars path under the current baseUrl.
        shows(activity, ImageRequest.fromUri(app.forumRepository.baseUrl + "avatars/alice.png"));
    }

    @Test
    public void signedOutRowsStartSignInAndSignUp() throws Exception {
        serve();
        MainActivity activity = launchMain();
        assertEquals(List.of("Sign in", "Sign up"), labels(activity, R.id.card_account));

        row(activity, R.id.card_account, "Sign in").performClick();
        // Sign in and sign up are started for a result, with request codes 3 and 7.
        startedForResult(activity, ForumSignInActivity.class, 3);
        row(activity, R.id.card_account, "Sign up").performClick();
        startedForResult(activity, ForumSignUpActivity.class, 7);
    }

    @Test
    public void signedInRowsStartTheirScreens() throws Exception {
        serve();
        // Switched on before launch, so every row click below is held to the new-task rule that
        // this helper describes.
        refuseStartsOutsideActivities();
        signIn("alice");
        MainActivity activity = launchMain();
        assertEquals(List.of("Messages", "Conversations", "Profile", "Sign out"), labels(activity, R.id.card_account));

        row(activity, R.id.card_account, "Messages").performClick();
        started(ForumMessageActivity.class);
        row(activity, R.id.card_account, "Conversations").performClick();
        started(ForumConversationActivity.class);
        row(activity, R.id.card_account, "Profile").performClick();
        Intent profile = started(ForumProfileActivity.class);
        // The profile screen is told whose profile to show: the served account's name and id 1.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
    }

    @Test
    public void rowsFollowTheConfigAndTheAccount() throws Exception {
        // Each edit flips a flag in the served data from "1" to "0": sign-up, messages,
        // conversations and people.
        serve("signUpEnabled|1=>signUpEnabled|0", "messageEnabled|1=>messageEnabled|0",
                "conversationEnabled|1=>conversationEnabled|0", "peopleEnabled|1=>peopleEnabled|0");
        MainActivity guest = launchMain();
        // With sign-up off, the guest sees only Sign in; with people off, the forum card loses
        // People.
        assertEquals(List.of("Sign in"), labels(guest, R.id.card_account));
        assertEquals(List.of("Statistics"), labels(guest, R.id.card_forum));

        signIn("alice");
        MainActivity member = launchMain();
        // The same flags hide Messages and Conversations from the member, yet the member still
        // sees People, so peopleEnabled is expected to limit guests only.
        assertEquals(List.of("Profile", "Sign out"), labels(member, R.id.card_account));
        assertEquals(List.of("People", "Statistics"), labels(member, R.id.card_forum));
    }

    @Test
    public void peopleHiddenForRestrictedAccountsAndWithoutConfig() throws Exception {
        serve();
        // Tokens are stored under module 9, which the served data is expected to have no config or
        // account for. The screen must stay signed out and show only Sign in and Statistics.
        app.forumModuleId = 9;
        signIn("bob");
        MainActivity unknownModule = launchMain();
        assertEquals(List.of("Sign in"), labels(unknownModule, R.id.card_account));
        assertEquals(List.of("Statistics"), labels(unknownModule, R.id.card_forum));

        app.forumModuleId = 1;
        // Signing in again is needed because tokens are keyed by module, and bob's first pair went
        // under module 9.
        signIn("bob");
        MainActivity restricted = launchMain();
        assertEquals("bob", title(restricted, R.id.card_account));
        // bob is expected to be a restricted member: he is signed in, yet People is hidden.
        assertEquals(List.of("Statistics"), labels(restricted, R.id.card_forum));
    }

    @Test
    public void signOutAsksFirstThenRevokesTheToken() throws Exception {
        serve();
        signIn("alice");
        MainActivity activity = launchMain();
        AccountState account = app.forumRepository.getAccountState(1);

        row(activity, R.id.card_account, "Sign out").performClick();
        // Declining the confirmation must leave the token stored and the Sign out row in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition is always true, so this only idles the main looper once, letting anything
        // the click posted run before the checks.
        waitUntil(() -> true);
        assertEquals("alice-token", app.credentialStore.getAccessToken(account));
        assertEquals("Sign out", labels(activity, R.id.card_account).get(3));

        row(activity, R.id.card_account, "Sign out").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out of this forum?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> labels(activity, R.id.card_account).equals(List.of("Sign in", "Sign up")));
        assertEquals("Account", title(activity, R.id.card_account));
        // Both tokens must be gone from the preferences and the repository's cached account
        // cleared, or a relaunch would still show alice.
        assertNull(app.credentialStore.getAccessToken(account));
        assertNull(app.credentialStore.getTokenSecret(account));
        assertNull(app.forumRepository.cachedAccount);

        // A fresh repository holding alice's old tokens finds no user, which shows the server
        // revoked them rather than the app merely forgetting them.
        ForumRepository again = new ForumRepository(app.forumRepository.baseUrl);
        again.setCredentials("alice-token", "alice-secret");
        again.loadAccount(1);
        assertNull(again.getAccountState(1).user);

        // A new server and new tokens repeat the sign-out with the screen hosted outside
        // MainActivity.
        serve();
        signIn("alice");
        AppCompatActivity other = launchElsewhere();
        assertEquals("alice", title(other, R.id.card_account));
        row(other, R.id.card_account, "Sign out").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> labels(other, R.id.card_account).equals(List.of("Sign in", "Sign up")));
    }

    @Test
    public void forumRowsStartPeopleAndStatistics() throws Exception {
        serve();
        refuseStartsOutsideActivities();
        MainActivity activity = launchMain();
        assertEquals(List.of("People", "Statistics"), labels(activity, R.id.card_forum));

        row(activity, R.id.card_forum, "People").performClick();
        started(ForumPeopleActivity.class);
        row(activity, R.id.card_forum, "Statistics").performClick();
        started(ForumStatisticsActivity.class);
    }

    @Test
    public void searchSubmitsTheQueryAndCollapses() throws Exception {
        serve();
        refuseStartsOutsideActivities();
        MenuItem search = menu(launchMain()).findItem(R.id.menu_search);
        assertTrue(search.isVisible());

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("welcome", true);
        assertEquals("welcome", started(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void searchShownInMainActivityToMembersOrToGuestsWhenAllowed() throws Exception {
        serve("guestSearchEnabled|1=>guestSearchEnabled|0");
        // With guest search off, a guest gets the search item hidden.
        assertFalse(menu(launchMain()).findItem(R.id.menu_search).isVisible());

        // The menu is built at the first frame, before the account has loaded.
        signIn("alice");
        CountDownLatch hold = holdTasks();
        MainActivity member = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor lets the first frame and its menu be created while the load is still blocked.
        // The check below therefore needs the screen to update the menu once the account has
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hold.countDown();
        waitUntil(() -> member.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        assertTrue(menu(member).findItem(R.id.menu_search).isVisible());

        // When the screen is hosted outside MainActivity, the search item is expected hidden.
        assertFalse(menu(launchElsewhere()).findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void refreshIconsFollowTheActionBarAndLoadsDoNotStack() throws Exception {
        serve();
        MainActivity activity = launchMain();
        Menu menu = menu(activity);
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());

        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Uses the fragment's private loadTask field to check that refresh never starts a second
        // load while one runs.
        assertRefreshDoesNotStackLoads(menu, fragment, "loadTask");

        // For "#FFEB3B": (0.299·255 + 0.587·235 + 0.114·59)/255 ≈ 0.87, which is at least 0.5, so
        // the contrast colour is BLACK and the icons must be black.
        app.themeManager.theme.ActionBarBgColor = "#FFEB3B";
        menu = menu(launchMain());
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
    }
}
