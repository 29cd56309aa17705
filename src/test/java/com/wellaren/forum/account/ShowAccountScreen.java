/*
 * Launches the main screen through ForumApp's helpers, after signing in only when a member name is
 * passed as a system property. It then prints the account and forum cards' titles and row labels
 * and whether the search menu item is visible, and asserts nothing, so it passes whatever the
 * screen shows.
 */
package com.wellaren.forum.account;

import com.fixed.match.lnyhtj_ecq_fwvhpmpq.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

/**
 * Starts the app as its users do, MainActivity against the forum server that the settings name,
 * and prints what the account screen shows. Surefire runs it only when asked:
 * mvn -q test -Dtest=ShowAccountScreen [-Dforum.member=alice]
 */
public class ShowAccountScreen extends ForumApp {
    @Test
    public void show() {
        String member = System.getProperty("forum.member");
        // Sign-in comes before launchMain, so the activity starts with that member already signed
        // in; without the property it starts signed out.
        if (member != null) {
            signIn(member);
        }
        MainActivity activity = launchMain();
        System.out.println("Account card: " + title(activity, R.id.card_account) + " " + labels(activity, R.id.card_account));
        System.out.println("Forum card: " + title(activity, R.id.card_forum) + " " + labels(activity, R.id.card_forum));
        System.out.println("Search shown: " + menu(activity).findItem(R.id.menu_search).isVisible());
    }
}
