/*
 * Each token lives under a key built from the module id and the token's name, so modules never
 * share tokens. A read gives null when nothing is stored.
 */
package com.wellaren.manager;

import android.content.SharedPreferences;

import com.wellaren.data.forum.AccountState;

/**
 * Keeps each forum module's tokens in the app's preferences, so that they outlive the process.
 * A null value removes the token.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getAccessToken(AccountState account) {
        return preferences.getString(key(account, "access_token"), null);
    }

    public String getTokenSecret(AccountState account) {
        return preferences.getString(key(account, "token_secret"), null);
    }

    public void setAccessToken(AccountState account, String value) {
        // apply changes the in-memory preferences at once and writes to disk later, so a read
        // right after sees the new value.
        preferences.edit().putString(key(account, "access_token"), value).apply();
    }

    public void setTokenSecret(AccountState account, String value) {
        preferences.edit().putString(key(account, "token_secret"), value).apply();
    }

    /**
     * Module 1 and "access_token" give "forum_1_access_token".
     */
    private static String key(AccountState account, String name) {
        return "forum_" + account.moduleId + "_" + name;
    }
}
