package com.zalsano.joburg2c.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zalsano.joburg2c.model.Notice;
import com.zalsano.joburg2c.model.NoticeResponse;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Class to store global variables for preferences/persistent data storage.
 * 
 */
public class PreferencesHelper {
	
	/** FLURRY ID */
	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

	/** Preferences */
	private static final String PREFERENCES = "VER_4_J2C_PREFS";
	
	/** Last updated (VER_4). */
	private static final String LAST_UPDATED_KEY = "VER_4_LAST_UPDATED_KEY";
	
	/** User's location (VER_4). */
	private static final String LATITUDE_KEY = "VER_4_LATITUDE_KEY";
	private static final String LONGITUDE_KEY = "VER_4_LONGITUDE_KEY";
	
	/** Age after which the stored data needs updating. */
	private static final long MINUTES_15 = 1000 * 60 * 15;
	
	/** UUID key (VER_4). */
	private static final String UUID_KEY = "VER_4_UUID_KEY";
	
	/** Is Rider Registered key (VER_4). */
	private static final String RIDER_LOGGED_IN_KEY = "VER_4_RIDER_LOGGED_IN_KEY";
	
	/** Notices Key. */
	private static final String NOTICES_KEY = "VER_4_NOTICES_KEY";
	
	/** New Notice Key. */
	private static final String NEW_NOTICE_KEY = "VER_4_NEW_NOTICE_KEY";
	
	/** Photo Album URL. */
	private static final String PHOTO_ALBUM_KEY = "VER_4_PHOTO_ALBUM_KEY";
	/**
	 * Prefix only; the photo file name's String.hashCode() is appended. Entries are therefore
	 * keyed by hash, so two names with equal hashes share one entry.
	 */
	private static final String UPLOAD_PHOTO_KEY = "VER_4_UPLOAD_PHOTO_KEY_";
	private static final String UPLOADED_PHOTOS_KEY = "VER_4_UPLOADED_PHOTOS_KEY";
	
	/** Tracking Interval Key. */
	private static final String TRACKING_INTERVAL_KEY = "VER_4_TRACKING_INTERVAL_KEY";
	/**
	 * Interval values are kept as strings, and this one is returned when none was stored.
	 */
	public static final String TRACKING_INTERVAL_DEFAULT = "10";
	/**
	 * Shares the interval slot with the numeric values, so a stored interval cannot be assumed to
	 * parse as a number.
	 */
	public static final String TRACKING_INTERVAL_DISABLED = "Disabled";
	
	private static final String SUPPORTER_LOGGED_IN_KEY = "VER_4_SUPPORTER_LOGGED_IN_KEY";

	/**
	 * Store the notices JSON for caching.
	 * 
	 * @param context
	 * @param jsonString
	 * @param day
	 */
	public static void setNotices(Context context, String jsonString , int day) {
		// Notices are cached as the raw JSON string and only parsed on read in getNotices, so this
		// call does no validation.
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(NOTICES_KEY, jsonString);

		// commit() writes to storage synchronously on the calling thread before returning.
		editor.commit();
	}

	/**
	 * Get stored notices. Does NOT return the deleted notices.
	 * 
	 * @param context
	 * @param day
	 * @return
	 */
	public static NoticeResponse getNotices(Context context, int day) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		
		String jsonString = prefs.getString(NOTICES_KEY, null);
		
		Gson gson = new Gson();
		
		NoticeResponse noticeResponse = null;
		
		// With nothing cached, a fresh NoticeResponse takes the place of the parsed one.
		if (jsonString != null) {
			noticeResponse = gson.fromJson(jsonString, NoticeResponse.class);
		} else {
			noticeResponse = new NoticeResponse();
		}
		
		// Deleted notices are dropped through the iterator, because removing from the list inside
		// a for-each would throw ConcurrentModificationException. Only this parsed copy is
		// filtered, so the stored JSON still holds deleted notices and every read filters them
		// again.
		Iterator<Notice> iterator = noticeResponse.getNotices().iterator();
		
		while (iterator.hasNext()) {
			Notice notice = iterator.next();
			if (notice.isDeleted()) {
				iterator.remove();
			}
		}

		return noticeResponse;
	}
	
	/**
	 * Set any new notices
	 * 
	 * @param context
	 * @param oldNoticeResponse
	 * @param newNoticeResponse
	 * @param day
	 */
	public static void setNewNotices(Context context, NoticeResponse oldNoticeResponse, NoticeResponse newNoticeResponse, int day) {
		// Writes a flag for every notice in the new response. A notice stays "not new" only if the
		// old response has the same id and its stored flag is already false. Example: old has ids
		// 5 (flag false) and 6 (flag true), new has 5, 6 and 7. Then 5 becomes false, while 6 and
		// 7 become true. Flags for ids only in the old list are left untouched.
		List<Notice> oldNoticeBoard = oldNoticeResponse.getNotices();
		List<Notice> newNoticeBoard = newNoticeResponse.getNotices();
		
		for (int i=0; i < newNoticeBoard.size(); i++) {
			Notice newNotice = newNoticeBoard.get(i);
			
			boolean isNew = true;		
			for (int j=0; j < oldNoticeBoard.size(); j++) {
				Notice oldNotice = oldNoticeBoard.get(j);
				
				if (newNotice.getNoticeId() == oldNotice.getNoticeId()) {
					// A matching old notice still flagged as new does not stop the scan, so it
					// keeps isNew true.
					if (!isNewNotice(context, day, newNotice.getNoticeId())) {
						isNew = false;
						break;
					}
				}
			}
			
			setNewNotice(context, day, newNotice.getNoticeId(), isNew);	 
		}
	}
	
	/**
	 * Set each new notice.
	 * 
	 * @param context
	 * @param day
	 * @param isNew
	 */
	public static void setNewNotice(Context context, int day, long noticeId, boolean isNew) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// One boolean per notice, e.g. id 42 is stored under "VER_4_NEW_NOTICE_KEY_42".
		editor.putBoolean(NEW_NOTICE_KEY + "_" + noticeId, isNew);
		editor.commit();
	}
	
	/**
	 * Check if it's a new notice or not.
	 * 
	 * @param context
	 * @param day
	 * @return
	 */
	public static boolean isNewNotice(Context context, int day, long noticeId) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
				
		// An absent flag reads as false, so a notice never passed through setNewNotice counts as
		// already seen.
		return prefs.getBoolean(NEW_NOTICE_KEY + "_" + noticeId, false);
	}
			
	/**
	 * Get the count of new notices
	 * 
	 * @param context
	 * @return
	 */
	public static int getNewNoticesCount(Context context) {
		int newNoticesCount = 0;
		// getNotices has already removed deleted notices, so a deleted notice still flagged as new
		// is not counted.
		NoticeResponse noticeResponse = getNotices(context, 0);
		
		List<Notice> notices = noticeResponse.getNotices();
		for (Notice notice : notices) {
			if (isNewNotice(context, 0, notice.getNoticeId())) {
				newNoticesCount++;
			}
		}
		
		return newNoticesCount;
	}
	
	/**
	 * Store the latitude.
	 * 
	 * @param context
	 * @param latitude
	 */
	public static void setLatitude(Context context, double latitude) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// Stored as text so Double.toString and Double.parseDouble round-trip the value, e.g.
		// -26.5 is stored as "-26.5".
		editor.putString(LATITUDE_KEY, Double.toString(latitude));
		editor.commit();
	}
	
	/**
	 * Get the latitude
	 * 
	 * @param context
	 * @return
	 */
	public static double getLatitude(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		// A latitude that was never stored reads as 0.0, the same as a real reading of 0.0.
		return Double.parseDouble(prefs.getString(LATITUDE_KEY, "0"));
	}
	
	/**
	 * Store the longitude.
	 * 
	 * @param context
	 * @param longitude
	 */public static void setLongitude(Context context, double longitude) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(LONGITUDE_KEY, Double.toString(longitude));
		editor.commit();
	}
	
	/**
	 * Get the longitude
	 * 
	 * @param context
	 * @return
	 */
	public static double getLongitude(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		return Double.parseDouble(prefs.getString(LONGITUDE_KEY, "0"));
	}
	
	/**
	 * Store the photo upload URL for a certain photo
	 * 
	 * @param context
	 * @param photoFile
	 * @param photoUrl
	 */
	public static void setPhotoUploadUrl(Context context, String photoFile, String photoUrl) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// The same file name always maps to the same key, so storing again overwrites the earlier
		// URL.
		editor.putString(UPLOAD_PHOTO_KEY + photoFile.hashCode(), photoUrl);
		editor.commit();
	}
	
	/**
	 * Get the upload photo URL
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhotoUploadUrl(Context context, String photoFile) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		// Returns null when no URL was stored for this file.
		return prefs.getString(UPLOAD_PHOTO_KEY + photoFile.hashCode(), null);
	}
	
	/**
	 * Store a photo album URL for a ride.
	 * 
	 * @param context
	 * @param url
	 */
	public static void setPhotoAlbumUrl(Context context, String url) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PHOTO_ALBUM_KEY, url);
		editor.commit();
	}
	
	/**
	 * Get the photo album URL
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhotoAlbumUrl(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		return prefs.getString(PHOTO_ALBUM_KEY, null);
	}
	
	/**
	 * Sets the last updated time for the data.
	 * 
	 * @param context
	 *            - the activity context.
	 */
	public static void setLastUpdated(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		final Date date = new Date();

		// Stored as epoch milliseconds in string form; needToUpdate parses it back with
		// Long.parseLong.
		editor.putString(LAST_UPDATED_KEY, Long.toString(date.getTime()));
		editor.commit();
	}

	/**
	 * If the data is older than 15 minutes, we'll need to update it.
	 * 
	 * @param context
	 *            - the activity context.
	 * @return TRUE if the data needs to be updated, FALSE otherwise.
	 */
	public static boolean needToUpdate(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		// A missing timestamp reads as 0, so the first check after install always asks for an
		// update.
		final String time = prefs.getString(LAST_UPDATED_KEY, "0");
		final long lastUpdate = Long.parseLong(time);
		final Date date = new Date();

		// The comparison is strictly greater, with MINUTES_15 = 900000 ms. For a last update at T,
		// now = T + 900000 gives false and T + 900001 gives true. A stored time in the future
		// gives false until the clock passes it.
		if (date.getTime() - MINUTES_15 > lastUpdate) {
			return true;
		}

		return false;
	}
	
	/**
	 * Get us the user id.
	 * 
	 * @param context The context.
	 * @return UUID uuid
	 */
	public static String getUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		String uuid = prefs.getString(UUID_KEY, null);
		// The id is generated once and persisted, so later calls return the same value.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			setUuid(context, uuid);
		}
		return uuid;
	}
	
	/**
	 * Set the user id.
	 * 
	 * @param context
	 * @param uuid
	 */
	private static void setUuid(Context context, String uuid) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(UUID_KEY, uuid);
		editor.commit();
	}
	
	/**
	 * Get whether or not the rider is registered.
	 * 
	 * @param context The context.
	 * @return boolean Registered.
	 */
	public static boolean riderLoggedIn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		return prefs.getBoolean(RIDER_LOGGED_IN_KEY, false);
	}
	
	/**
	 * Set the logged in status for the rider.
	 * 
	 * @param context
	 * @param loggedIn
	 */
	public static void setRiderLoggedIn(Context context, boolean loggedIn) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(RIDER_LOGGED_IN_KEY, loggedIn);
		editor.commit();
	}
	
	/**
	 * Get whether or not the supporter is logged in.
	 * 
	 * @param context The context.
	 * @return boolean Logged in.
	 */
	public static boolean supporterLoggedIn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		return prefs.getBoolean(SUPPORTER_LOGGED_IN_KEY, false);
	}
	
	/**
	 * Set the logged in status for the supporter.
	 * 
	 * @param context
	 * @param loggedIn
	 */
	public static void setSupporterLoggedIn(Context context, boolean loggedIn) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(SUPPORTER_LOGGED_IN_KEY, loggedIn);
		editor.commit();
	}
	
	/**
	 * Get the tracking interval.
	 * 
	 * @param context The context.
	 * @return String interval
	 */
	public static String getTrackingInterval(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		return prefs.getString(TRACKING_INTERVAL_KEY, TRACKING_INTERVAL_DEFAULT);
	}
	
	/**
	 * Set the tracking interval.
	 * 
	 * @param context
	 * @param trackingInterval
	 */
	public static void setTrackingInterval(Context context, String trackingInterval) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(TRACKING_INTERVAL_KEY, trackingInterval);
		editor.commit();
	}
	
	/**
	 * Get the OAuth Token
	 * 
	 * @param context
	 * @return
	 */
	public static String getOAuthToken(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		// Unlike the other keys, this one has no VER_4 prefix. An absent token reads as an empty
		// string, not null.
		return prefs.getString("oauth_token", "");
	}

	/**
	 * Set the OAuth Token
	 * 
	 * @param context
	 * @param oAuthToken
	 */
	public static void setOAuthToken(Context context, String oAuthToken) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString("oauth_token", oAuthToken);
		editor.commit();
	}
	
	/**
	 * Get the OAuth Token Secret
	 * 
	 * @param context
	 * @return
	 */
	public static String getOAuthTokenSecret(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		// Also unprefixed; an absent secret reads as an empty string, not null.
		return prefs.getString("oauth_token_secret", "");
	}

	/**
	 * Set the OAuth Token Secret
	 * 
	 * @param context
	 * @param oAuthTokenSecret
	 */
	public static void setOAuthTokenSecret(Context context, String oAuthTokenSecret) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString("oauth_token_secret", oAuthTokenSecret);
		editor.commit();
	}
}
