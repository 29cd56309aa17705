/*
 * Puts one forum fragment in the activity's content area and paints the action bar from the theme.
 * onCreate and reloadProfile each build a new account fragment for the module id that the
 * application read from the settings. showForumFragment, which other screens share, hands that id
 * to the fragment as its ARG_MODULE_ID argument.
 */
package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: the account screen of the forum module that the settings name.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the manifest names ApplicationContext as the
        // application class.
        ApplicationContext context = (ApplicationContext) getApplicationContext();
        showForumFragment(this, new ForumAccountFragment(), context.forumModuleId, savedInstanceState);
    }

    /**
     * Rebuilds the account screen from the account as it now stands.
     */
    public void reloadProfile() {
        // A null saved state forces the replace, so a new fragment takes the old one's place and
        // loads the account afresh.
        showForumFragment(this, new ForumAccountFragment(), ((ApplicationContext) getApplicationContext()).forumModuleId, null);
    }

    /**
     * Paints the action bar in the theme's ActionBarBgColor and shows the fragment for the module,
     * unless the activity is restored with its fragment.
     */
    public static void showForumFragment(AppCompatActivity activity, Fragment fragment, long moduleId, Bundle savedInstanceState) {
        ApplicationContext context = (ApplicationContext) activity.getApplicationContext();
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(context.themeManager.theme.ActionBarBgColor)));
        // On restore the fragment manager brings back the saved fragment, so the one passed in
        // goes unused; the action bar is painted either way.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("ARG_MODULE_ID", moduleId);
            fragment.setArguments(arguments);
            activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
