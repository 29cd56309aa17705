/*
 * Every part stays null until ForumRepository fills it. The helpers read those nulls as signed out
 * or switched off, so callers need no null checks of their own.
 */
package com.wellaren.data.forum;

/**
 * What the app knows of one forum module: the server's config, the signed-in user and the last
 * statistics. The repository keeps one for each module for the app's life.
 */
public class AccountState {
    public final long moduleId;
    public Config config;
    public User user;
    public ForumStatistics statistics;

    public AccountState(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * False when no user is loaded, so a guest is never counted as restricted.
     */
    public boolean isRestricted() {
        return user != null && user.restricted;
    }

    /**
     * Only the exact string "1" turns a flag on; "0", any other text, a null flag or a null config
     * all read as off.
     */
    public boolean isGuestSearchEnabled() {
        return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean isMessageEnabled() {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return config != null && "1".equals(config.conversationEnabled);
    }

    /** The forum's config, its flags the server's strings "1" or "0". */
    public static class Config {
        public String peopleEnabled;
        public String signUpEnabled;
        public String guestSearchEnabled;
        public String messageEnabled;
        public String conversationEnabled;
    }

    public static class User {
        public long userId;
        public String userName;
        public String avatarUrl;
        public boolean restricted;
    }
}
