/*
 * Shows a forum module's account screen as two cards: one with sign-in, sign-up, messaging,
 * profile and sign-out rows, and one with people and statistics links. It also adds refresh and
 * search items to the options menu. onActivityCreated reads the module id, fetches that module's
 * AccountState and starts a LoadTask. The task asks the repository to load the extension and
 * account while config or user are still null, then rebuilds both cards from the shared account
 * object and has the activity rebuild the menu. Each card picks its rows in initChildren from the
 * sign-in state and config flags, and each row opens an activity chosen by its action string.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.AccountState;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fixed.match.lnyhtj_ecq_fwvhpmpq.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own search query and close listener; onCreateOptionsMenu registers it only
 * when the search item is shown.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Read from the ARG_MODULE_ID argument; it keys the account lookup and is passed as
     * ARG_MODULE_ID to every activity opened from this screen.
     */
    protected long moduleId;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit uses it to collapse the search
     * view after starting a search.
     */
    protected MenuItem searchItem = null;

    /**
     * The application object, cast in onCreate; it supplies the theme, the forum repository and
     * the credential store used throughout.
     */
    protected ApplicationContext context;
    /**
     * Latest load task; the refresh handler checks its status so a tap during a load does not
     * start a second one.
     */
    private LoadTask loadTask;
    /**
     * Looked up in the host activity and kept GONE until the first load binds a card into it.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;

    /**
     * One shared object for this module: both cards, the menu and the sign-out handler read it,
     * and sign-out changes it in place.
     */
    private AccountState account;

    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);

        // The cast throws ClassCastException unless the application class is ApplicationContext.
        this.context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme test is an exact, case-sensitive match on "DARK"; any other value picks the
        // light layout. The card headers and rows use the same rule.
        if (this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument silently looks up
        // module 0.
        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        // Fetched once here; later loads reuse this reference instead of fetching it again.
        this.account = this.context.forumRepository.getAccountState(moduleId);

        // Bind card
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards start hidden so no empty card shows before onPostExecute fills it.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // Find the menu items
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // && binds tighter than ||, so search is hidden when the account neither allows guest
            // search nor is signed in, or when the host is not MainActivity. For example, a
            // signed-in user inside another activity gets no search item.
            if (!this.account.isGuestSearchEnabled() && !this.account.isSignedIn() || !(this.getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);

                // The action view must be the support SearchView; if the cast fails, the outer
                // catch logs the exception and the icon tinting below is skipped.
                searchView = (SearchView) searchItem.getActionView();

                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(this.getString(R.string.search_hint));
                    // The searchable configuration comes from the host activity's component; if
                    // the search service is unavailable, the view keeps no searchable info but
                    // still gets its listeners.
                    SearchManager searchManager = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                // Picks icons that contrast with the action bar colour: when the contrast colour
                // of a dark bar comes back WHITE, the white icons are used, otherwise the black
                // ones.
                if (ColorUtils.getContrastColor(Color.parseColor(this.context.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when no task exists yet or the last one reports FINISHED;
                // a refresh tapped during a load is ignored.
                if (this.loadTask == null || this.loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 always reloads the account, whatever the result code.
        if (requestCode == 111) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public boolean onClose() {
        // Returning false keeps SearchView's default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the search screen with the module id and the typed query.
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.getActivity().startActivity(intent);

        // Collapses the search field so it is closed when the user returns.
        searchItem.collapseActionView();

        // Returning true marks the submit as handled, so SearchView does not run its own search
        // action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false lets SearchView handle text changes itself.
        return false;
    }

    /**
     * Loads account data and then rebuilds both cards: onPreExecute shows the progress bar,
     * doInBackground refreshes, and onPostExecute binds the cards and fades the bar out.
     */
    private class LoadTask extends BackgroundTask {
        @Override
        protected void onPreExecute() {
            try {
                // getView() is null once the view is gone; the resulting exception is caught and
                // logged.
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Stops when the fragment has been detached while the task ran, since getString and
            // getActivity below need an attached fragment.
            if (!isAdded()) {
                return;
            }

            // Bind Account HEADER and ITEMS
            AccountCard accountCardContent = new AccountCard(context);
            // A new card is built on every load, so its header and rows reflect the account state
            // at this moment.
            accountCardContent.init();

            // Set card in the cardView
            if (accountCard.getCard() == null)
                accountCard.setCard(accountCardContent);
            else {
                // Later loads swap the content of the existing card view instead of setting a card
                // again.
                accountCard.replaceCard(accountCardContent);
            }
            accountCard.setVisibility(View.VISIBLE);

            // Bind Forum HEADER and ITEMS
            ForumLinksCard forumLinksCard = new ForumLinksCard(context);
            forumLinksCard.init();

            // Set card in the cardView
            if (forumCard.getCard() == null)
                forumCard.setCard(forumLinksCard);
            else {
                forumCard.replaceCard(forumLinksCard);
            }
            forumCard.setVisibility(View.VISIBLE);

            // The menu shows search by the account, so it is built again from the one just loaded.
            getActivity().supportInvalidateOptionsMenu();

            try {
                // The view may be gone by now; the bar is then left alone.
                if (getView() != null) {
                    // Find progress bar
                    final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                    // Hide progress bar:
                    // load fade out animation
                    final Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // set the animation listener to update visibility after animation finished
                    fadeOutAnim.setAnimationListener(new ProgressHideListener(progressBar));

                    // run animation
                    progressBar.startAnimation(fadeOutAnim);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            // The Boolean result is not used by onPostExecute, which binds the cards whether the
            // refresh worked or not.
            return refreshAccount();
        }

        private Boolean refreshAccount() {
            try {
                // The extension is loaded only while config is still null, so later refreshes skip
                // it.
                if (account.config == null) {
                    context.forumRepository.loadExtension(moduleId);
                }

                if (account.user == null) {
                    // Tokens are copied from the credential store into the repository only when it
                    // holds no credentials yet; after sign-out both stored tokens were set to
                    // null.
                    if (!context.forumRepository.hasCredentials()) {
                        String accessToken = context.credentialStore.getAccessToken(account);
                        String tokenSecret = context.credentialStore.getTokenSecret(account);
                        context.forumRepository.setCredentials(accessToken, tokenSecret);
                    }
                    context.forumRepository.loadAccount(moduleId);
                }
            } catch (Exception ex) {
                // Any failure returns false and skips the later steps; if loadExtension throws,
                // loadAccount is not attempted.
                ErrorLogger.log(ex);
                return false;
            }

            // Also true when config and user were already present and nothing was loaded.
            return true;
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Hides the progress bar once its fade-out animation ends.
     */
    final class ProgressHideListener implements Animation.AnimationListener{
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar){
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animation does not change visibility; without this the bar would show again
            // after the fade.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    // ACCOUNT CARD
    public class AccountCard extends CardWithList {
        /**
         * Rows built by initChildren; each call replaces the list.
         */
        private List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            // The header reuses the shared header layout; imageUrl stays null unless a signed-in
            // user name is found.
            AccountHeader header = new AccountHeader(this.mContext);
            // A signed-in user with an empty name gets the generic title and no avatar URL, so the
            // default avatar is shown.
            if (ForumAccountFragment.this.account.isSignedIn() && !TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
                header.mTitle = ForumAccountFragment.this.account.user.userName;

                //set image
                header.imageUrl = account.user.avatarUrl;
            } else {
                header.mTitle = ForumAccountFragment.this.getString(R.string.account);
            }
            return header;
        }

        public final class AccountHeader extends CardHeader {
            /**
             * Avatar address; null or empty selects the default avatar for the theme.
             */
            public String imageUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Binds the header icon and title; without an image url a default avatar is shown.
             * @param view the header view
             */
            @Override
            public void setupInnerViewElements(View view){
                if (view != null){
                    SimpleDraweeView thumb = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (thumb != null) {
                        try {
                            // The bundled default avatar is chosen by the same "DARK" theme test.
                            if (TextUtils.isEmpty(imageUrl)) {
                                if (ForumAccountFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                                    // Reusing the old controller lets Fresco replace the image in
                                    // this view; tap-to-retry is off, so a failed load stays as it
                                    // is.
                                    thumb.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                            .build()).setTapToRetryEnabled(false).setOldController(thumb.getController()).build());
                                } else {
                                    thumb.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                            .build()).setTapToRetryEnabled(false).setOldController(thumb.getController()).build());
                                }
                            } else {
                                thumb.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setTapToRetryEnabled(false)
                                        .setOldController(thumb.getController()).build());
                            }
                        } catch (Exception ex) {
                            // A failure while building the request is logged, and the title is
                            // still bound below.
                            ErrorLogger.log(ex);
                        }
                    }
                    TextView mTitleHeader = (TextView) view.findViewById(R.id.card_header_title);
                    if (mTitleHeader != null) {
                        // mTitle was set in initCardHeader, either the user name or the generic
                        // account label.
                        mTitleHeader.setText(mTitle);

                        if (ForumAccountFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                            mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
        
        @Override
        protected void initCard() {
            this.a(false);
        }

        @Override
        protected List<CardWithList.ListObject> initChildren() {
            // A fresh list on each call, filled in display order.
            this.items = new ArrayList<CardWithList.ListObject>();

            // Signed-out users always get the sign-in row first.
            if (!ForumAccountFragment.this.account.isSignedIn()) {
                AccountRow item = new AccountRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            // Sign-up needs loaded config with signUpEnabled exactly "1"; while config is null,
            // for example before the extension loads, the row is hidden.
            if (!ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.config != null && ForumAccountFragment.this.account.config.signUpEnabled != null && ForumAccountFragment.this.account.config.signUpEnabled.equals("1")) {
                AccountRow item = new AccountRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            // Messages
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isMessageEnabled()) {
                AccountRow item = new AccountRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            // Conversations
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isConversationEnabled()) {
                AccountRow item = new AccountRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            // profile
            if (ForumAccountFragment.this.account.isSignedIn()) {
                AccountRow item = new AccountRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            if (ForumAccountFragment.this.account.isSignedIn()) {
                AccountRow item = new AccountRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            // A signed-in user with messages on and conversations off gets Messages, Profile and
            // Sign out; a guest with sign-up enabled gets Sign in and Sign up.
            return items;
        }

        @Override
        public View setupChildView(CardWithList.ListObject object, View view) {
            TextView title = (TextView) view.findViewById(R.id.row_label);
            TextView subtitle = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            
            // The cast assumes every row came from initChildren as an AccountRow.
            AccountRow item = (AccountRow) object;

            title.setText(item.title);
            // No row built here sets a subtitle, so the value text is set from null and shows as
            // empty.
            subtitle.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            // Every icon gets the same tint, a colour at alpha 200 of 255.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the same "DARK" test as the fragment layout.
            if (ForumAccountFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * One list row: action selects what a tap does, title and subtitle fill the two labels,
         * iconRes the icon.
         */
        public class AccountRow extends CardWithList.DefaultListObject {
            public String action;
            public String title;
            public String subtitle;
            public int iconRes;

            /**
             * Each row registers its own click listener; the listener is handed the clicked row
             * and dispatches on its action string.
             */
            public AccountRow(Card card) {
                super(card);

                CardWithList.OnItemClickListener listener = new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject object) {
                        AccountRow item = (AccountRow)object;

                        // An action that matches no branch does nothing.
                        if (item.action.equals("MESSAGE")) {
                            final Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            final Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            final Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            final Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Checked again because a row built before sign-out can still be
                            // tapped; the profile needs account.user.
                            if (!account.isSignedIn()) {
                                return;
                            }

                            final Intent intent = new Intent(context, ForumProfileActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // The profile screen gets both the user name and the user id of the
                            // signed-in account.
                            intent.putExtra("ARG_USER_NAME", account.user.userName);
                            intent.putExtra("ARG_USER_ID", account.user.userId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("SIGNIN")) {
                            final Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started from the host activity, so the result with code 3 or 7 goes
                            // to that activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            final Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Signing out asks for confirmation; the "no" button has a null
                            // listener, so it only closes the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Remove account
                                            account.user = null;
                                            context.credentialStore.setAccessToken(account, null);
                                            context.credentialStore.setTokenSecret(account, null);
                                            // The sign-out task runs in the background while the
                                            // screen reloads at once.
                                            new SignOutTask().execute();

                                            //reload profile, in place where another activity hosts the screen
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).reloadProfile();
                                            } else {
                                                // Outside MainActivity this fragment reloads itself
                                                // with a fresh LoadTask.
                                                loadTask = new LoadTask();
                                                loadTask.execute();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                };
                this.setOnItemClickListener(listener);
            }
        }

        /**
         * Signs the module out in the background and then clears the repository's cached extension
         * and account.
         */
        private final class SignOutTask extends BackgroundTask {
            private boolean success;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Object result) {
                try {
                    ForumAccountFragment.this.isAdded();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            @Override
            protected Object doInBackground() {
                // The caches are cleared whatever signOut returns.
                this.success = ForumAccountFragment.this.context.forumRepository.signOut(ForumAccountFragment.this.moduleId);

                // Clear cached state
                ForumAccountFragment.this.context.forumRepository.cachedExtension = null;
                ForumAccountFragment.this.context.forumRepository.cachedAccount = null;

                // onPostExecute gets null as its result.
                return null;
            }

            @Override
            protected void onCancelled() {
            }
        }
    }

    // FORUM CARD
    public class ForumLinksCard extends CardWithList {
        /**
         * Rows built by initChildren; each call replaces the list.
         */
        private List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            // No imageUrl is set here, so this header's icon is hidden.
            ForumLinksHeader header = new ForumLinksHeader(this.mContext);
            header.mTitle = ForumAccountFragment.this.getString(R.string.forum);

            return header;
        }

        public final class ForumLinksHeader extends CardHeader {
            public String imageUrl;

            public ForumLinksHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Binds the header icon and title.
             * @param view the header view
             */
            @Override
            public void setupInnerViewElements(View view){
                if (view != null){
                    SimpleDraweeView thumb = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (thumb != null) {

                        // With no image URL, the icon view is hidden instead of showing a default
                        // picture.
                        if(TextUtils.isEmpty(imageUrl))
                            thumb.setVisibility(View.GONE);
                        else {
                            try {
                                thumb.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setTapToRetryEnabled(false)
                                        .setOldController(thumb.getController()).build());
                            } catch (Exception ex) {
                                // A failure while building the image request is logged, and the
                                // title is still bound below.
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView mTitleHeader = (TextView) view.findViewById(R.id.card_header_title);
                    if (mTitleHeader != null) {
                        mTitleHeader.setText(mTitle);

                        if (ForumAccountFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                            mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        @Override
        protected void initCard() {
            this.a(false);
        }

        @Override
        protected List<CardWithList.ListObject> initChildren() {
            // A fresh list on each call, filled in display order.
            this.items = new ArrayList<CardWithList.ListObject>();

            //People
            AccountState state = ForumAccountFragment.this.account;
            // People needs loaded config and no restriction, plus either peopleEnabled exactly "1"
            // or a signed-in user. A guest with peopleEnabled "0" gets no People row, and neither
            // does a restricted signed-in user.
            if (state.config != null && !state.isRestricted() && (state.config.peopleEnabled != null && state.config.peopleEnabled.equals("1") || state.isSignedIn())) {
                ForumLinkRow item = new ForumLinkRow(this);
                item.title = ForumAccountFragment.this.getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            //Statistics
            ForumLinkRow item2 = new ForumLinkRow(this);
            // Statistics is always added last, so this card always has one or two rows.
            item2.title = ForumAccountFragment.this.getString(R.string.statistics);
            item2.action = "STATISTICS";
            item2.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item2);

            return items;
        }

        @Override
        public View setupChildView(CardWithList.ListObject object, View view) {
            TextView title = (TextView) view.findViewById(R.id.row_label);
            TextView subtitle = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // The cast assumes every row came from initChildren as a ForumLinkRow.
            ForumLinkRow item = (ForumLinkRow) object;

            title.setText(item.title);
            subtitle.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            // Uses the same icon tint as the account card rows.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public int getChildLayoutId() {
            if (ForumAccountFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        public class ForumLinkRow extends CardWithList.DefaultListObject {
            public String action;
            public String title;
            public String subtitle;
            public int iconRes;

            /**
             * Like AccountRow, each row registers its own listener, which dispatches on the action
             * of the clicked row.
             */
            public ForumLinkRow(Card card) {
                super(card);

                CardWithList.OnItemClickListener listener = new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject object) {
                        ForumLinkRow item = (ForumLinkRow)object;

                        // Matches the actions set in initChildren(). Any other action does nothing.
                        if (item.action.equals("STATISTICS")) {
                            final Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            final Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                };
                this.setOnItemClickListener(listener);
            }
        }
    }
}
