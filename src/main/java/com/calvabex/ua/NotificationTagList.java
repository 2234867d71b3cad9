/*
 * Holds a group name and a mutable list of NotificationTag pairs, each a display name and a tag
 * string. getTags returns the list itself, so add, sort and changes made through the returned list
 * all act on the same list.
 */
package com.calvabex.ua;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A named group of push notification tags (a settings sub-menu, or the top-level tags).
 */
public class NotificationTagList {

    private final String name;
    private final List<NotificationTag> tags = new ArrayList<NotificationTag>();

    public NotificationTagList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<NotificationTag> getTags() {
        return tags;
    }

    public void add(NotificationTag tag) {
        tags.add(tag);
    }

    // Orders the tags by their display name.
    public void sort() {
        Collections.sort(tags, new Comparator<NotificationTag>() {
            @Override
            public int compare(NotificationTag a, NotificationTag b) {
                // Compares display names ignoring case; Collections.sort is stable, so names equal
                // apart from case keep the order they were added in.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }

    /**
     * An inner, non-static class, so each tag is created through a list instance (list.new
     * NotificationTag(...)); creating one does not add it to that list.
     */
    public class NotificationTag {

        private final String name;
        private final String tag;

        public NotificationTag(String name, String tag) {
            this.name = name;
            this.tag = tag;
        }

        public String getName() {
            return name;
        }

        public String getTag() {
            return tag;
        }
    }
}
