/*
 * Runs the push notification settings screen. It builds a flat list of typed menu rows from the
 * tag lists held by one PushNotification instance, and an adapter inflates a different layout for
 * each row type. Checkbox rows change state on that shared instance directly, while action and
 * sub-menu rows are handled through the list's item click. A sub-menu row opens
 * NotificationSubSettings for a result, and onActivityResult writes the returned enabled tags back
 * into the instance. countMenuSize and createMenuArray must agree row for row, because the array
 * is sized by the first and filled by the second, and edits are saved only through
 * finishNotificationSettings.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ua.NotificationTagList;
import com.calvabex.ua.NotificationTagList.NotificationTag;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettings extends MFActivity implements View.OnClickListener {
    
    /**
     * Created in onCreate; every checkbox read and toggle goes through this one instance, so
     * enabled-tag state lives here until saveEnabledTags persists it.
     */
    private PushNotification notification;
    /**
     * Assigned by the MenuArrayAdapter constructor rather than by setupUI; getItemViewType,
     * getView and handleClick all index it by list position, so it must stay the same array the
     * adapter was built with.
     */
    private SettingsMenuItem[] tags;
    /**
     * Loaded once in onCreate and then iterated by the menu builders, the count helpers and
     * onActivityResult; it is null until onCreate fills it.
     */
    private List<NotificationTagList> tagLists = null;
    private MenuArrayAdapter arrayAdapter;
    /**
     * Read from the "CallerActivity" extra; when it is absent the banner image becomes clickable
     * as a way out of the screen.
     */
    private Class<?> mCallerActivity;
    
    /**
     * One row of the menu. The type picks both the layout in getView and the behaviour in
     * handleClick. The name is shown on LABEL, TAG, SUB_MENU and HEADING rows, and for SUB_MENU
     * rows it is also the key used to find the matching tag list. Only TAG rows carry a tag.
     */
    private class SettingsMenuItem {
        /**
         * Default type until setType is called.
         */
        public static final int INVALID = -1;
        public static final int LABEL = 0;
        public static final int TAG = 1;
        public static final int SUB_MENU = 2;
        public static final int UNDO = 3;
        public static final int REMOVE_ALL = 4;
        public static final int SET_DEFAULTS = 5;
        public static final int HEADING = 6;
        public static final int SOUND = 7;
        public static final int VIBRATION = 8;
        /**
         * The row types run from 0 to 9 without gaps, which is what the count of 10 in
         * getViewTypeCount depends on.
         */
        public static final int RECEIVE = 9;
        
        private int type = INVALID;
        private String name = null;
        private String tag = null;
        
        SettingsMenuItem() {
        }
        
        public void setType(int type) {
            this.type = type;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setTag(String tag) {
            this.tag = tag;
        }
        public int getType() {
            return type;
        }
        public String getName() {
            return name;
        }
        public String getTag() {
            return tag;
        }
    }
    
    private class MenuArrayAdapter extends ArrayAdapter<SettingsMenuItem> {
        private final Context context;
        
        public MenuArrayAdapter(Context context, int textViewResourceId, SettingsMenuItem[] passedTags) {
            super(context, textViewResourceId, passedTags);
            this.context = context;
            // Publishes the rows to the outer tags field, so the activity's click handling sees
            // the same positions as the adapter.
            tags =  passedTags;
        }

        @Override
        public int getViewTypeCount() {
            // Android expects getItemViewType to return a value from 0 to this count minus one; 10
            // covers LABEL (0) through RECEIVE (9), so adding a row type means raising this
            // number.
            return 10;
        }

        @Override
        public int getItemViewType(int position) {
            return tags[position].getType();
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused: a fresh view is inflated on every call, so a recycled
            // view of another row type can never be bound to the wrong position.
            View newView = null;
            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (getItemViewType(position)) {
                case (SettingsMenuItem.LABEL):
                    newView = inflater.inflate(R.layout.notification_settings_label, parent, false);
                    TextView view = (TextView) newView.findViewById(R.id.notificationMenuItemLabel);
                    view.setText(tags[position].getName());
                    break;
    
                case (SettingsMenuItem.TAG):
                    newView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
                    TextView textView = (TextView) newView.findViewById(R.id.notificationMenuItemCheckText);
                    
                    textView.setText(tags[position].getName());
                    
                    CheckBox checkBox = (CheckBox) newView.findViewById(R.id.notificationMenuItemCheck);
                    String tag = tags[position].getTag();
                    // The checked state is read from notification on each render, so
                    // notifyDataSetChanged after undo, defaults or remove-all redraws every box
                    // from the current state.
                    checkBox.setChecked(notification.isTagEnabled(tags[position].getTag()));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The toggle decides from the stored state rather than the checkbox's
                            // own state, then sets the box to match, so the box and notification
                            // end up agreeing after each click.
                            String tag = tags[position].getTag();
                            CheckBox cb = (CheckBox) v;
                            if (notification.isTagEnabled(tag)) {
                                notification.disableTag(tag);
                                cb.setChecked(false);
                            } else {
                                notification.enableTag(tag);
                                cb.setChecked(true);
                            }
                        }
                    });
                                        
                    break;
    
                case (SettingsMenuItem.SUB_MENU):
                    newView = inflater.inflate(R.layout.notification_settings_sub_menu, parent, false);
                    TextView menuTextView = (TextView) newView.findViewById(R.id.notificationMenuItemSubMenu);
                    menuTextView.setText(tags[position].getName());
                    TextView countTextView = (TextView) newView.findViewById(R.id.notificationMenuItemSubMenuCount);
                    // The count comes from the tag list whose name equals this row's name; for
                    // example, a list with 5 tags of which 2 are enabled shows "2".
                    String countText = Integer.toString(getEnabledTagCount(tags[position].getName()));
                    countTextView.setText(countText);
                    break;
    
                case (SettingsMenuItem.UNDO):
                    newView = inflater.inflate(R.layout.notification_settings_action, parent, false);
                    TextView undoTextView = (TextView) newView.findViewById(R.id.notificationMenuItemAction);
                    // The three action rows share one layout and set no listener of their own;
                    // their clicks reach handleClick through the list's item click listener.
                    undoTextView.setText("Undo Changes");
                    break;
    
                case (SettingsMenuItem.REMOVE_ALL):
                    newView = inflater.inflate(R.layout.notification_settings_action, parent, false);
                    TextView removeTextView = (TextView) newView.findViewById(R.id.notificationMenuItemAction);
                    removeTextView.setText("Remove All Notifications");
                    removeTextView.setTextColor(Color.RED);
                    break;
    
                case (SettingsMenuItem.SET_DEFAULTS):
                    newView = inflater.inflate(R.layout.notification_settings_action, parent, false);
                    TextView defaultsTextView = (TextView) newView.findViewById(R.id.notificationMenuItemAction);
                    defaultsTextView.setText("Use Default Notifications");
                    break;
    
                case (SettingsMenuItem.HEADING):
                    newView = inflater.inflate(R.layout.notification_settings_heading, parent, false);
                    TextView headingTextView = (TextView) newView.findViewById(R.id.notificationMenuItemHeading);
                    headingTextView.setText(tags[position].getName());
                    break;
    
                case (SettingsMenuItem.RECEIVE):
                    newView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
                    CheckBox receiveCheckBox = (CheckBox) newView.findViewById(R.id.notificationMenuItemCheck);
                    // This row reuses the tag checkbox layout but reflects the global push-enable
                    // flag instead of a tag.
                    receiveCheckBox.setChecked(notification.isPushEnable());
                    TextView receiveTextView = (TextView) newView.findViewById(R.id.notificationMenuItemCheckText);
                    receiveTextView.setText("Receive Notifications");
                    receiveCheckBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v;
                            // Inverts the stored flag, so stored true gives false, and writes the
                            // new value to both the box and notification.
                            boolean isChecked = notification.isPushEnable() ? false : true;
                            cb.setChecked(isChecked);
                            notification.setPushEnable(isChecked);
                        }
                    });
                    break;
                    
                case (SettingsMenuItem.SOUND):
                    newView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
                    CheckBox soundCheckBox = (CheckBox) newView.findViewById(R.id.notificationMenuItemCheck);
                    soundCheckBox.setChecked(notification.isSoundEnable());
                    TextView soundTextView = (TextView) newView.findViewById(R.id.notificationMenuItemCheckText);
                    soundTextView.setText("Notification Sound");
                    soundCheckBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v;
                            boolean isChecked = notification.isSoundEnable() ? false : true;
                            cb.setChecked(isChecked);
                            notification.setSoundEnable(isChecked);
                        }
                    });
                    break;
    
                case (SettingsMenuItem.VIBRATION):
                    newView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
                    CheckBox vibrationCheckBox = (CheckBox) newView.findViewById(R.id.notificationMenuItemCheck);
                    vibrationCheckBox.setChecked(notification.isVibrationEnable());
                    TextView vibrationTextView = (TextView) newView.findViewById(R.id.notificationMenuItemCheckText);
                    vibrationTextView.setText("Notification Vibration");
                    vibrationCheckBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v;
                            boolean isChecked = notification.isVibrationEnable() ? false : true;
                            cb.setChecked(isChecked);
                            notification.setVibrationEnable(isChecked);
                        }
                    });
                    break;
    
                default:
                    break;
            }
            
            return newView;
        }
        
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must exist before getNotificationTags and setupUI run, because both read from it.
        notification = new PushNotification(this);
        setContentView(R.layout.notification_settings);
        
        Intent intent = getIntent();
        mCallerActivity = (Class<?>) intent.getSerializableExtra("CallerActivity");
        
        // tagLists has to be loaded before setupUI, since createMenuArray and countMenuSize
        // iterate it.
        tagLists = notification.getNotificationTags();
        setupUI();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row, so counts and checkboxes are read again from notification when the
        // screen comes back into view.
        arrayAdapter.notifyDataSetChanged();
    }

    private void finishNotificationSettings() {
        // The only place this screen calls saveEnabledTags; it is reached from the back key and
        // from the back or banner click.
        notification.saveEnabledTags();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {    
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Saves first and then passes the key to the superclass, which carries out the normal
            // back handling.
            finishNotificationSettings();
        }
        
        return super.onKeyDown(keyCode, event);    
    }
    
    /**
     * Sums the enabled tags across every list whose name equals menu; if no list matches, the
     * result is 0, and if several lists share the name, all of their enabled tags are counted.
     */
    private int getEnabledTagCount(String menu) {
        int count = 0;
        for (NotificationTagList notificationTagList : tagLists) {
            if (notificationTagList.getName().contentEquals(menu)) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    if (notification.isTagEnabled(tag.getTag())) {
                        count++;
                    }
                    
                }
            }
        }
        return count;
    }
    
    /**
     * Worked example: a top-level list with 4 tags plus 2 other lists gives 4 + 2 rows, labels 1 +
     * 1 + 1 + 1 = 4 and actions 3 + 3 = 6, for 16 in total. With no lists at all, only the heading
     * and the three switch rows remain, giving 4.
     */
    private int countMenuSize() {
        int topLevelCount = 0;
        int subMenuCount = 0;
        int labelCount = 1; // Notification settings heading
        int actionCount = 3; // Receive, sound and vibration
        
        for (NotificationTagList notificationTagList : tagLists) {
            // Tags from the list with this reserved name are shown as individual rows, and every
            // other list counts as a single sub-menu row.
            if (notificationTagList.getName().contentEquals("  $$TOP$LEVEL$TAGS$")) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    topLevelCount += 1;
                }
            } else {
                subMenuCount += 1;
            }
        }
        
        if (topLevelCount > 0) {
            labelCount += 1; // Select notification type label
        }
        
        if (subMenuCount > 0) {
            labelCount += 1; // Additional notifications label
        }
        
        // Mirrors the hasTags condition in createMenuArray, which adds the Edit heading and three
        // action rows when either section is non-empty.
        if ((topLevelCount > 0) || (subMenuCount > 0)) {
            labelCount += 1;  // Edit notifications label
            actionCount += 3;  // Undo changes, use defaults, remove all
        }
        
        return topLevelCount + subMenuCount + labelCount + actionCount;
    }
    
    /**
     * Fills rows in a fixed order: the heading and the receive, sound and vibration switches; then
     * the top-level tag section; then the sub-menu section; then the edit section. Each extra row
     * here must also be counted in countMenuSize, or the array index will overrun.
     */
    private SettingsMenuItem[] createMenuArray() {
        int menuSize = countMenuSize();
        SettingsMenuItem[] menuArray = new SettingsMenuItem[menuSize];
        Boolean isFirstTag = true;
        Boolean hasTags = false;
        int menuIndex = 0;
        
        menuArray[menuIndex] = new SettingsMenuItem();
        menuArray[menuIndex].setType(SettingsMenuItem.HEADING);
        menuArray[menuIndex].setName("Notification settings");
        menuIndex++;
        
        menuArray[menuIndex] = new SettingsMenuItem();
        menuArray[menuIndex].setType(SettingsMenuItem.RECEIVE);
        menuIndex++;
        
        menuArray[menuIndex] = new SettingsMenuItem();
        menuArray[menuIndex].setType(SettingsMenuItem.SOUND);
        menuIndex++;
        
        menuArray[menuIndex] = new SettingsMenuItem();
        menuArray[menuIndex].setType(SettingsMenuItem.VIBRATION);
        menuIndex++;
        
        for (NotificationTagList notificationTagList : tagLists) {
            if (notificationTagList.getName().contentEquals("  $$TOP$LEVEL$TAGS$")) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    // isFirstTag is not reset between lists, so all top-level lists share a single
                    // heading, matching the single label countMenuSize adds for them.
                    if (isFirstTag) {
                        isFirstTag = false;
                        hasTags = true;
                        
                        menuArray[menuIndex] = new SettingsMenuItem();
                        menuArray[menuIndex].setType(SettingsMenuItem.HEADING);
                        menuArray[menuIndex].setName("Select Notifications You Want to Receive");
                        menuIndex++;
                    }
                    
                    menuArray[menuIndex] = new SettingsMenuItem();
                    menuArray[menuIndex].setType(SettingsMenuItem.TAG);
                    menuArray[menuIndex].setName(tag.getName());
                    menuArray[menuIndex].setTag(tag.getTag());
                    menuIndex++;
                }
            }
        }
        
        // Reset so the sub-menu section gets its own heading, independent of whether top-level
        // tags were found.
        isFirstTag = true;
        for (NotificationTagList notificationTagList : tagLists) {
            if (!notificationTagList.getName().contentEquals("  $$TOP$LEVEL$TAGS$")) {
                
                if (isFirstTag) {
                    isFirstTag = false;
                    hasTags = true;
                    menuArray[menuIndex] = new SettingsMenuItem();
                    menuArray[menuIndex].setType(SettingsMenuItem.HEADING);
                    menuArray[menuIndex].setName("Additional Notifications");
                    menuIndex++;
                }
                menuArray[menuIndex] = new SettingsMenuItem();
                menuArray[menuIndex].setType(SettingsMenuItem.SUB_MENU);
                menuArray[menuIndex].setName(notificationTagList.getName());
                menuIndex++;
            }
        }
        
        // hasTags is true when at least one top-level tag or one sub-menu row was written.
        if (hasTags) {
            menuArray[menuIndex] = new SettingsMenuItem();
            menuArray[menuIndex].setType(SettingsMenuItem.HEADING);
            menuArray[menuIndex].setName("Edit Notifications");
            menuIndex++;
            
            menuArray[menuIndex] = new SettingsMenuItem();
            menuArray[menuIndex].setType(SettingsMenuItem.UNDO);
            menuIndex++;
            
            menuArray[menuIndex] = new SettingsMenuItem();
            menuArray[menuIndex].setType(SettingsMenuItem.SET_DEFAULTS);
            menuIndex++;
            
            menuArray[menuIndex] = new SettingsMenuItem();
            menuArray[menuIndex].setType(SettingsMenuItem.REMOVE_ALL);
            menuIndex++;
        }
        return menuArray;
    }
    
    /**
     * Builds the intent for the sub-screen. It carries the sub-menu name under "SubMenu" and the
     * tags of that list that are currently enabled under "enabledTags", which the sub-screen
     * applies to its own PushNotification instance.
     */
    private Intent getIntentEnabledTags(String subMenu) {
        Intent intent = new Intent(this, NotificationSubSettings.class);
        
        ArrayList<String> tagsEnabled = new ArrayList<String>();
        
        for (NotificationTagList notificationTagList : tagLists) {
            if (notificationTagList.getName().contentEquals(subMenu)) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    if (notification.isTagEnabled(tag.getTag())) {
                        tagsEnabled.add(tag.getTag());
                    }
                    
                }
            }
        }
        intent.putExtra("SubMenu", subMenu);
        intent.putStringArrayListExtra("enabledTags", tagsEnabled);

        return intent;
    }

    /**
     * Only SUB_MENU and the three action types respond here; checkbox rows act through their own
     * checkbox listeners, and headings ignore the click.
     */
    private void handleClick(AdapterView<?> a, View v, int position, long id) {
        SettingsMenuItem theTag = tags[position];
        switch (theTag.getType()) {
            case (SettingsMenuItem.SUB_MENU):
                Intent intent = getIntentEnabledTags(theTag.getName());
                // The request code lets onActivityResult recognise the sub-screen's reply.
                startActivityForResult(intent, NotificationSettings.SUB_SETTINGS_NOTIFICATION);
                break;
            
            case (SettingsMenuItem.UNDO):
                undoChanges();
                // The undo, remove-all and defaults branches each redraw the list after changing
                // notification, so the checkboxes and counts show the new state.
                arrayAdapter.notifyDataSetChanged();
                break;
                
            case (SettingsMenuItem.REMOVE_ALL):
                removeAllTags();
                arrayAdapter.notifyDataSetChanged();
                break;
                
            case (SettingsMenuItem.SET_DEFAULTS):
                setDefaults();
                arrayAdapter.notifyDataSetChanged();
                break;
                
            default:
                break;
        }
    }
    
    private static final int SUB_SETTINGS_NOTIFICATION = 0x001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (SUB_SETTINGS_NOTIFICATION):
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> enabledTags = data.getStringArrayListExtra("enabledTags");
                    String subMenu = data.getStringExtra("subMenu");
                    for (NotificationTagList notificationTagList : tagLists) {
                        
                        if (notificationTagList.getName().contentEquals(subMenu)) {
                            List<NotificationTag> tagList = notificationTagList.getTags();
                            for (NotificationTag tag : tagList) {
                                if (enabledTags.contains(tag.getTag())) {
                                    notification.enableTag(tag.getTag());
                                } else {
                                    notification.disableTag(tag.getTag());
                                }         
                            }
                        }
                    }
                } 
                break;
            default:
                break;
        }
        
        arrayAdapter.notifyDataSetChanged();
    }
    
    private void setDefaults() {
        notification.setDefaults();
    }
    
    private void undoChanges() {
        notification.undoTagEdits();
    }
    
    private void removeAllTags() {
        notification.clearAllTags();
    }
    
    /**
     * The adapter constructor is what sets tags, so the click listener installed here depends on
     * the adapter being created first.
     */
    private void setupUI() {
        SettingsMenuItem[] menuArray = createMenuArray();
        ListView listView = (ListView) findViewById(R.id.notificationMenu);
        
        arrayAdapter = new MenuArrayAdapter(this, R.layout.notification_settings_tag, menuArray);

        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                handleClick(a, v, position, id);
            }
        });
        
        // Banner painting is wrapped so that a failure there is only logged and does not stop the
        // menu from working.
        try {
            View headerView = findViewById(R.id.header);
            ImageView bannerImage = (ImageView)findViewById(R.id.bannerImage);
            UIUtils.paintBanner(bannerImage, headerView);
            
            if (mCallerActivity == null) {
                bannerImage.setOnClickListener(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back view and the banner both save the edits, close the screen and play a fade-out
        // transition.
        if (id == R.id.back || id == R.id.bannerImage) {
            finishNotificationSettings();
            finish();
            overridePendingTransition(0, R.anim.fade_out);
        }
    }
    
}
