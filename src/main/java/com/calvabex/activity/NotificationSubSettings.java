/*
 * Shows a checkbox list of the tags in one named sub-menu. onCreate reads the sub-menu name and
 * the enabled tags from the intent, writes that selection into this screen's own PushNotification
 * instance, and then builds one row per tag of the matching list. Toggling a checkbox changes that
 * instance. Leaving through the back key, the back view or the banner calls finishNotifications,
 * which returns the enabled tags and the sub-menu name with RESULT_OK for the caller to apply. The
 * adapter also records the first position of each leading letter to support fast scrolling.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ua.NotificationTagList;
import com.calvabex.ua.NotificationTagList.NotificationTag;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationSubSettings extends MFActivity implements View.OnClickListener {
    /**
     * Assigned by the MenuArrayAdapter constructor; getView and the section methods index it by
     * position.
     */
    private SettingsMenuItem[] tags;
    private List<NotificationTagList> tagLists = null;
    
    /**
     * A separate instance from the caller's; its starting state for this sub-menu comes from the
     * intent through setTags.
     */
    PushNotification notification;
    String subMenu;
    private Class<?> mCallerActivity;
    
    /**
     * Holds a tag's display name and key. toString returns the first character of the name, which
     * labels the fast-scroll sections; an empty name would make substring throw
     * StringIndexOutOfBoundsException.
     */
    private class SettingsMenuItem {
        private final String name;
        private final String tag;

        SettingsMenuItem(String theName, String theTag) {
            name = theName;
            tag = theTag;
        }
        public String getName() {
            return name;
        }
        public String getTag() {
            return tag;
        }
        @Override
        public String toString() {
            return name.substring(0, 1);
        }
    }

    private class MenuArrayAdapter extends ArrayAdapter<SettingsMenuItem> implements SectionIndexer{
        private final Context context;
        HashMap<String, Integer> alphaIndexer;
        
        public MenuArrayAdapter(Context context, int textViewResourceId, SettingsMenuItem[] passedTags) {
            super(context, textViewResourceId, passedTags);
            this.context = context;
            tags =  passedTags;
            
            // First position of each leading letter, for fast scrolling
            alphaIndexer = new HashMap<String, Integer>();
            // For example, the names "Alpha", "Apex" and "Beta" give {"A": 0, "B": 2}; later rows
            // with a letter already seen are skipped.
            for (int index = 0; index < passedTags.length; index++) {
                String alphaHeader = passedTags[index].getName().substring(0, 1);
                if (!alphaIndexer.containsKey(alphaHeader)) {
                    alphaIndexer.put(alphaHeader ,index);
                }
            }
            
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so the text, the checked state and the listener are all
            // rebound below on every call to match the current position.
            View newView = convertView;
            
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                newView = inflater.inflate(R.layout.notification_settings_tag, parent, false);
            }
            
            TextView textView = (TextView) newView.findViewById(R.id.notificationMenuItemCheckText);
            textView.setText(tags[position].getName());
            
            CheckBox checkBox = (CheckBox) newView.findViewById(R.id.notificationMenuItemCheck);
            checkBox.setChecked(notification.isTagEnabled(tags[position].getTag()));
            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Decides from the stored state rather than the box, then sets the box to
                    // match, so repeated clicks alternate cleanly.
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

            return newView;
        }

        @Override
        public Object[] getSections() {
            // Returns the rows themselves, so each section label is the leading letter produced by
            // SettingsMenuItem.toString.
            return tags;
        }
        
        @Override
        public int getPositionForSection(int section) {
            // Treats the section index as a row index, takes that row's first letter and returns
            // the first row with that letter; with the example above, section 1 ("Apex") maps to
            // 0.
            String alphaHeader = tags[section].getName().substring(0, 1);
            return alphaIndexer.get(alphaHeader);
        }
        
        @Override
        public int getSectionForPosition(int section) {
            return 0;
        }
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.notification_sub_settings);

        Intent intent = getIntent();
        mCallerActivity = (Class<?>) intent.getSerializableExtra("CallerActivity");
        subMenu = intent.getStringExtra("SubMenu");
        
        TextView passedSubMenuTextView = (TextView) findViewById(R.id.pushNotificationSubMenu);
        passedSubMenuTextView.setText(subMenu + " Notifications");
        
        // Must be created before setTags and setupUI, which both read it through tagLists and
        // isTagEnabled.
        notification = new PushNotification(this);
        tagLists = notification.getNotificationTags();
        // setTags needs this list to be non-null, because it calls contains on it.
        ArrayList<String> enabledTags = intent.getStringArrayListExtra("enabledTags");
        setTags(enabledTags);

        setupUI(subMenu);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Every tag of the lists named subMenu ends up enabled exactly when its key appears in
     * enabledTags; tags missing from the list are disabled.
     */
    private void setTags(ArrayList<String> enabledTags) {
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
    /**
     * Counts the tags across every list with this name, iterating the same way as createMenuArray
     * so that the array is filled exactly.
     */
    private int countMenuSize(String subMenu) {
        int count = 0;
        
        for (NotificationTagList notificationTagList : tagLists) {
            if (notificationTagList.getName().contentEquals(subMenu)) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    count++;
                }
            }
        }
        
        return count;
    } 
    
    private SettingsMenuItem[] createMenuArray(String subMenu) {
        int menuSize = countMenuSize(subMenu);
        SettingsMenuItem[] menuArray = new SettingsMenuItem[menuSize];
        int menuIndex = 0;
        
        for (NotificationTagList notificationTagList : tagLists) {
            if (notificationTagList.getName().contentEquals(subMenu)) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    menuArray[menuIndex] = new SettingsMenuItem(tag.getName(), tag.getTag());
                    menuIndex++;
                }
            }
        }
        return menuArray;
    }
    
    private void setupUI(String subMenu) {
        SettingsMenuItem[] menuArray = createMenuArray(subMenu);
        ListView listView = (ListView) findViewById(R.id.notificationMenu);
        
        MenuArrayAdapter arrayAdapter = new MenuArrayAdapter(this, R.layout.notification_settings_tag, menuArray);
        listView.setAdapter(arrayAdapter);
        // Fast scrolling relies on the adapter's SectionIndexer methods to place the thumb's
        // letters.
        listView.setFastScrollEnabled(true);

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
    
    /**
     * Collects the tags of the matching lists that are currently enabled and returns them under
     * "enabledTags" together with "subMenu", the keys the caller reads, then finishes with a
     * fade-out.
     */
    private void finishNotifications() {
        Intent intent = new Intent();
        
        ArrayList<String> enabledTags = new ArrayList<String>();
        for (NotificationTagList notificationTagList : tagLists) {
            if (notificationTagList.getName().contentEquals(subMenu)) {
                List<NotificationTag> tagList = notificationTagList.getTags();
                for (NotificationTag tag : tagList) {
                    if (notification.isTagEnabled(tag.getTag())) {
                        enabledTags.add(tag.getTag());
                    }
                }
            }
        }
        
        intent.putStringArrayListExtra("enabledTags", enabledTags);
        intent.putExtra("subMenu", subMenu);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back || id == R.id.bannerImage) {
            finishNotifications();
        }
    }
    
    @Override
    public void onBackPressed() {
        // The superclass is not called; finishNotifications sets the result and finishes itself,
        // so the reply is in place before the screen closes.
        finishNotifications();
    }

}
