/*
 * Wraps the weibo4j client behind static calls that share one access token and its owner's uid.
 * setToken must come before any lookup, since api() refuses to build a client without a token;
 * logout clears both. Each call builds a new Weibo from the token current at that moment, so a new
 * token takes effect on the next call. Lookups turn failures into null, follow changes turn them
 * into status codes, and isFollowing turns them into an unchecked exception.
 */
package com.melrerio.reader.weibo;

import com.melrerio.reader.util.Zlog;

import java.util.List;

import weibo4j.Weibo;
import weibo4j.model.Comment;
import weibo4j.model.Status;
import weibo4j.model.User;
import weibo4j.model.WeiboException;

/**
 * Static access to the Weibo API for the screens, on behalf of the logged-in user whose token
 * setToken() holds. Lookups return null on any failure (no token, network, API error), after
 * logging it.
 */
public class WeiboCrawler {
	/** uid of the token's owner, as last set or found by getCurrentUser(). */
	public static volatile String currentUid;
	/**
	 * volatile, so a token set on one thread is seen by the background threads that call the API.
	 */
	private static volatile String token;

	public static void setToken(String accessToken) {
		token = accessToken;
	}

	public static void setCurrentUid(String uid) {
		currentUid = uid;
	}

	/** Forgets the token and uid. */
	public static void logout() {
		token = null;
		currentUid = null;
	}

	private static Weibo api() throws WeiboException {
		// Read once into a local, so a logout on another thread between the check and the
		// constructor cannot hand Weibo a null.
		String t = token;
		// An empty token counts as no token; every caller catches the WeiboException thrown here
		// just like an API failure.
		if (t == null || t.isEmpty())
			throw new WeiboException("not logged in");
		return new Weibo(t);
	}

	/**
	 * Asks the API whose the token is, sets currentUid and returns that user. Null on any failure,
	 * so an unknown or expired token gives null.
	 */
	public static User getCurrentUser() {
		try {
			Weibo w = api();
			String uid = w.getUid();
			// Set before the profile lookup, so currentUid holds the uid even when showUserById
			// then fails.
			currentUid = uid;
			return w.showUserById(uid);
		} catch (WeiboException e) {
			Zlog.e("getCurrentUser failed", e);
			return null;
		}
	}

	/** The account with this screen name, or null. */
	public static User getUser(String screenName) {
		try {
			return api().showUserByScreenName(screenName);
		} catch (WeiboException e) {
			Zlog.e("getUser " + screenName + " failed", e);
			return null;
		}
	}

	/**
	 * The account's statuses, newest first: ids above sinceId and at most maxId, at most count of
	 * them. A value of -1 or 0 means "not given". Null on failure.
	 */
	public static List<Status> getWeiboByUser(String screenName, long sinceId, long maxId, int count) {
		try {
			// sinceId, maxId and count go to the API unchanged.
			return api().getUserTimelineByName(screenName, sinceId, maxId, count);
		} catch (WeiboException e) {
			Zlog.e("getWeiboByUser " + screenName + " failed", e);
			return null;
		}
	}

	/** The comments on a status, newest first, or null. */
	public static List<Comment> getCommentsById(long id) {
		try {
			return api().getCommentsById(id);
		} catch (WeiboException e) {
			Zlog.e("getCommentsById " + id + " failed", e);
			return null;
		}
	}

	/**
	 * Whether the token's owner follows uid. When that cannot be found out, throws an unchecked
	 * IllegalStateException, so that the caller can tell "unknown" from "not following".
	 */
	public static boolean isFollowing(String uid) {
		try {
			return api().isFollowing(uid);
		} catch (WeiboException e) {
			Zlog.e("isFollowing " + uid + " failed", e);
			// The IllegalStateException keeps the cause for callers that log it.
			throw new IllegalStateException("follow state of " + uid + " unknown", e);
		}
	}

	/** Follows uid: 0 on success, 403 when already following, another non-zero code otherwise. */
	public static int followUser(String uid) {
		try {
			api().createFriendship(uid);
			return 0;
		} catch (WeiboException e) {
			Zlog.e("followUser " + uid + " failed", e);
			// A failure with no HTTP status, such as no token or no network, gives -1.
			return failureCode(e);
		}
	}

	/** Unfollows uid: 0 on success, 403 when not following, another non-zero code otherwise. */
	public static int destroyFollowUser(String uid) {
		try {
			api().destroyFriendship(uid);
			return 0;
		} catch (WeiboException e) {
			Zlog.e("destroyFollowUser " + uid + " failed", e);
			return failureCode(e);
		}
	}

	/** The HTTP status of the failure, or -1 when there was no answer. Never 0. */
	private static int failureCode(WeiboException e) {
		// A code of 0 means the failure had no HTTP status; it becomes -1 so that 0 stays the
		// success value, while 403 stays 403.
		int code = e.getStatusCode();
		return code == 0 ? -1 : code;
	}
}
