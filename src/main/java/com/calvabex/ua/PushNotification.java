package com.calvabex.ua;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for notification tags. Changes go into editedEnabledTags and only become enabledTags,
 * preferences and push service tags when saveEnabledTags runs.
 */
public class PushNotification {

    /**
     * Name of the list parseInfo builds for tags that are not inside a group. That list is always
     * the first entry of tagLists.
     */
    public static final String TOP_LEVEL_TAGS = "  $$TOP$LEVEL$TAGS$";

    // Set once all notification data is ready
    private static boolean pushReady = false;

    // These are the tags that have been enabled by the user
    private Set<String> editedEnabledTags = null;

    // This is a list of tags that are currently enabled
    private Set<String> enabledTags = null;

    // This is a list of tags that are shown as active from the server
    // by default
    private Set<String> defaultTags = null;

    // This is a list of all the tags that can be enabled by the server
    private Set<String> allTags = null;

    // This is a list of tag lists information
    private List<NotificationTagList> tagLists = null;

    private ConfigPrefs.UserPrefs mUserPrefs = null;
    private ConfigPrefs.AppPrefs mAppPrefs = null;

    /*
     * This is the ctor. It sets up all the necessary data elements and
     * reads the notification information from configuration persistence.
     */
    public PushNotification(Context context) {
        Utils.log(getClass().getSimpleName(), "PushNotification");
        appContext = context;
        mUserPrefs = new ConfigPrefs.UserPrefs(appContext);
        mAppPrefs = new ConfigPrefs.AppPrefs(appContext);

        // Initialize our private data
        editedEnabledTags = new HashSet<String>();
        enabledTags = new HashSet<String>();
        defaultTags = new HashSet<String>();
        allTags = new HashSet<String>();
        tagLists = new ArrayList<NotificationTagList>();

        // Next fetch  the notification data.
        try {
            readNotificationInfo(appContext);
            // saveEnabledTags throws a RuntimeException unless ready() is true, so this object
            // must only be built after PushNotification.setReady. If the read throws first, saving
            // is skipped and the sets keep whatever was parsed before the error.
            saveEnabledTags(); // Make sure we store the values read in.
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void startUp(Application application) {
        Utils.log(PushNotification.class.getSimpleName(), "startUp");
        PushNotificationData.startUp(application);
    }

    /**
     * Returns true if notification info is ready
     *
     * @return Ready status
     */
    public static boolean ready() {
        Utils.log(PushNotification.class.getSimpleName(), "ready");
        return pushReady;
    }

    /**
     * Context given to the constructor, used for the preference stores.
     */
    private final Context appContext;

    /**
     * Reset the state of the selected tags so they can be edited again
     */
    public void undoTagEdits() {
        // Discards unsaved edits by copying back the last saved selection.
        editedEnabledTags.clear();
        editedEnabledTags.addAll(enabledTags);
    }

    /**
     * Reset the state of the selected tags to default values
     */
    public void setDefaults() {
        // Only the edit set changes; defaults are not stored until saveEnabledTags.
        editedEnabledTags.clear();
        editedEnabledTags.addAll(defaultTags);
    }

    // Expects to tell the system all notification data is ready.
    //
    public static void setReady() {
        // This flag is separate from PushNotificationData's own readiness. It is set from
        // InitializeTask once stored tags have been handed to the push service.
        Utils.log(PushNotification.class.getSimpleName(), "setReady");
        pushReady = true;
    }


    /**
     * Forwards to PushNotificationData.initialize, which acts only on its first call.
     */
    public static void initialize(Context context, boolean useDefaults, boolean enablePush) {
        Utils.log(PushNotification.class.getSimpleName(), "initialize");
        PushNotificationData.initialize(context, useDefaults, enablePush);
    }

    /**
     * Returns a list of all topic lists, each containing a list of topic
     * name/tag pairs.
     *
     * @return List of topic lists (lists of topic pairs)
     */
    final public List<NotificationTagList> getNotificationTags() {
        if (!ready()) {

            throw new RuntimeException("Called before initialized");
        }
        // Returns the internal list itself, so changes made by callers change this object's state.
        return tagLists;
    }

    /**
     * Enables a tag for push notifications
     *
     * @param tag the tag to enable
     */
    public void enableTag(String tag) {
        if (!ready()) {
            throw new RuntimeException("Called before initialized");
        }
        // If the tag exists and is disabled, enable it
        if ((allTags.contains(tag)) && (!editedEnabledTags.contains(tag))) {
            editedEnabledTags.add(tag);
        }
    }

    /**
     * Enables a list of tags for a list of tags
     *
     * @param tags the tag to enable
     */
    public void enableTag(List<String> tags) {
        if (!ready()) {
            throw new RuntimeException("Called before initialized");
        }
        for (String tag : tags) {
            if ((allTags.contains(tag)) && (!editedEnabledTags.contains(tag))) {
                editedEnabledTags.add(tag);
            }
        }
    }

    /**
     * Disables a tag for push notifications
     *
     * @param tag the tag to disable
     */
    public void disableTag(String tag) {
        if (!ready()) {
            throw new RuntimeException("Called before initialized");
        }
        // Remove the tag if it exists and is enabled
        if (editedEnabledTags.contains(tag)) {
            editedEnabledTags.remove(tag);
        }
    }

    /**
     * Disables a list of tags for push notifications
     *
     * @param tags the tag to disable
     */
    public void disableTag(List<String> tags) {
        if (!ready()) {
            throw new RuntimeException("Called before initialized");
        }
        for (String tag : tags) {
            // Remove the tag if it exists and is enabled
            if (editedEnabledTags.contains(tag)) {
                editedEnabledTags.remove(tag);
            }
        }
    }

    /**
     * This clears all enabled tags.
     */
    public void clearAllTags() {
        if (!ready()) {

            throw new RuntimeException("Called before initialized");
        }
        editedEnabledTags.clear();
    }

    /**
     * This returns true if the tag is currently enabled
     *
     * @param tag
     */
    public boolean isTagEnabled(String tag) {
        if (!ready()) {
            throw new RuntimeException("Called before initialized");
        }
        return editedEnabledTags.contains(tag);
    }

    /**
     * This persists the enabled tags for future use
     */
    public void saveEnabledTags() {
        if (!ready()) {
            throw new RuntimeException(
                    "Called before initialized");
        }
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();

        // enabledTags is rebuilt from the edits. Edits {"a","b"} are stored as
        // {"enabled":["a","b"]}; the array order follows HashSet iteration and is not fixed.
        enabledTags.clear();
        for (String tag : editedEnabledTags) {
            enabledTags.add(tag);
            jArray.put(tag);
        }

        try {
            jObject.put("enabled", jArray);
            mUserPrefs.setEnabledNotificationTags(jObject.toString());

            // Also hand the same tags to the push service
            PushNotificationData.setTags(editedEnabledTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Process the default tags and record them for later and determine which
    // ones are active
    //
    private void parseDefaults(JSONArray defaultsArray) throws JSONException {
        // Runs after parseInfo, because only tags already in allTags are kept. Called earlier,
        // every default would be dropped.
        for (int i = 0; i < defaultsArray.length(); i++) {
            String tag = defaultsArray.getString(i);
            if (allTags.contains(tag)) {
                // This tag will be used as a default for a clean install
                defaultTags.add(tag);
            }
        }
        // Stored as {"default":[...]} in app preferences and overwritten on each read.
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        for (String tag : defaultTags) {
            jArray.put(tag);
        }
        try {
            jObject.put("default", jArray);
            mAppPrefs.setDefaultNotificationTags(jObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Process a list of tags. A tag list has a name and an array of name/value
    // pairs
    //
    private NotificationTagList parseTags(String name, JSONArray tagsArray) throws JSONException {
        // Tags must be unique across all lists. The first occurrence in array order is kept and
        // later ones are logged and dropped.
        NotificationTagList tagList = new NotificationTagList(name);
        for (int i = 0; i < tagsArray.length(); i++) {
            JSONObject jTag = tagsArray.getJSONObject(i);
            String tagName = jTag.getString("name");
            String tag = jTag.getString("tag");
            if (!allTags.contains(tag)) {
                // Push notification tags shall be unique
                allTags.add(tag);
                tagList.add(tagList.new NotificationTag(tagName, tag));
            } else {
                Log.e("NOTIFICATION",
                        "Skipping duplicate tag '" + tagName + "' '" + tag + "'");
            }
        }

        tagList.sort();
        return tagList;
    }

    // One or more lists make up the notification tag information. This method
    // generates one topic entry when it finds a list notation. Tags that appear
    // at the same level of a group (list) are treated as top level entries and
    // are merged into a list that is always named by the constant
    // "  $$TOP$LEVEL$TAGS$".
    //
    private void parseInfo(JSONArray tagsArray) throws JSONException {
        // The top-level list is added first, even when empty, so it is always index 0; groups
        // follow in array order.
        NotificationTagList top = new NotificationTagList(TOP_LEVEL_TAGS);
        int length = tagsArray.length();
        tagLists.add(top);

        for (int i = 0; i < length; i++) {
            JSONObject jTag = tagsArray.getJSONObject(i);
            String name = jTag.getString("name");
            // Since JSONObject.getString() will return the string "null" for
            // null entries, this is the
            // only way to test whether we get one of the nulls we expect
            if (!jTag.isNull("tag")) {
                String tag = jTag.getString("tag");
                if (!allTags.contains(tag)) {
                    // Push notification tags shall be unique
                    allTags.add(tag);
                    top.add(top.new NotificationTag(name, tag));
                } else {
                    Log.e("NOTIFICATION",
                            "Skipping duplicate tag '" + tag + "' '" + name + "'");
                }
            } else if (!jTag.isNull("list")) {
                tagLists.add(parseTags(name, jTag.getJSONArray("list")));
            } else {
                // Each entry needs a non-null "tag" or "list", and "tag" wins if both are present.
                // This exception aborts the whole read, and lists already added stay in tagLists.
                throw new JSONException("Unknown tag type for " + name);
            }
        }
        top.sort();
    }

    // Process the enabled tags and record them for later use
    //
    private void parseEditedEnabledTags(JSONArray enabledArray) throws JSONException {
        // Stored tags that the server data no longer offers are dropped here and disappear on the
        // next save.
        for (int i = 0; i < enabledArray.length(); i++) {
            String tag = enabledArray.getString(i);
            if (allTags.contains(tag)) {
                // This tag is enabled
                editedEnabledTags.add(tag);
            }
        }
    }

    // Reads in the stored information for notification tags/topics. What
    // we get is a blob of JSON text.
    //
    private void readNotificationInfo(Context context) throws JSONException {
        String notificationJSON = mAppPrefs.getNotificationJSON();
        // When no value is stored, PushNotificationData.readNotificationInfo writes the defaults
        // here before readiness is signalled.
        String editedEnabledTagsJSON = mUserPrefs.getEnabledNotificationTags();

        // Null or empty data throws, which the constructor catches, leaving all sets empty.
        if ((notificationJSON == null) || (notificationJSON.contentEquals(""))) {
            throw new JSONException("Missing notification data");
        }

        // 1st we take the whole mess and turn it into an Object. An invalid
        // JSON string throws here.
        JSONObject iosNotifications = new JSONObject(notificationJSON);
        // The tag info may come from a separate url; its content was stored earlier
        if (!iosNotifications.isNull("url")) {
            // When "url" is present, "info" is ignored and tags come from the text
            // PushNotificationData fetched and stored. If nothing was stored, no tags are known,
            // so all defaults and user selections are filtered out.
            String notification = mAppPrefs.getNotificationJSONUrl();
            if (notification != null) {
                JSONArray jArray = new JSONArray(notification);
                parseInfo(jArray);
            }
        } else if (!iosNotifications.isNull("info")) {
            //  If we got tags here, so parse them
            parseInfo(iosNotifications.getJSONArray("info"));
        }

        // We always read in the defaults. Its a simple way to prime the system
        // with a starting value in the event that there is no persisted
        // information.
        parseDefaults(iosNotifications.getJSONArray("default"));

        // Now we read in what the user has selected.
        parseEditedEnabledTags(new JSONObject(editedEnabledTagsJSON).getJSONArray("enabled"));
    }

    public boolean isPushEnable() {
        return PushNotificationData.isPushEnabled();
    }

    public void setPushEnable(boolean enable) {
        if (!ready()) {
            throw new RuntimeException("Called before initialized");
        }
        // The Airship path also throws if that library has not finished starting.
        PushNotificationData.setPushEnabled(enable);
    }

    /**
     * No readiness check here. On the Airship path the sound and vibration calls throw a
     * RuntimeException until the library is ready.
     */
    public boolean isSoundEnable() {
        return PushNotificationData.isSoundEnabled();
    }

    public boolean isVibrationEnable() {
        return PushNotificationData.isVibrationEnabled();
    }

    public void setSoundEnable(boolean flag) {
        PushNotificationData.setSoundEnabled(flag);
    }

    public void setVibrationEnable(boolean flag) {
        PushNotificationData.setVibrationEnabled(flag);
    }


}
