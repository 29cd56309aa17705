/*
 * Boxed Long fields keep an absent figure, null, apart from a real zero.
 */
package com.wellaren.data.forum;

/**
 * A forum's statistics as the server computes them; each is null when the server leaves it out.
 */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
