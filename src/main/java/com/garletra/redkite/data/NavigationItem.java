/*
 * Describes one navigation entry, either a header or an item with a title, user, icon resource,
 * ActionType and an optional badge count.
 */
package com.garletra.redkite.data;

public class NavigationItem {
    public String title;
    public String user_id, user_name;
    public Boolean isHeader;
    public int imageViewResource;
    private String badge_count;
    public ActionType action;

    public NavigationItem(Boolean isHeader, String title, String user_id, String user_name, int imageViewResource, ActionType action) {
        this(isHeader, title, user_id, user_name, imageViewResource, action, "");
    }

    public NavigationItem(Boolean isHeader, String title, String user_id, String user_name, int imageViewResource, ActionType action, String badge_count) {
        this.isHeader = isHeader;
        this.title = title;
        this.action = action;
        this.user_id = user_id;
        this.user_name = user_name;
        this.imageViewResource = imageViewResource;
        this.badge_count = badge_count;
    }

    /**
     * Parses the stored badge text and returns it as a decimal string. Empty, null or non-numeric
     * text gives "0", so the "" set by the shorter constructor shows as "0", and "007" shows as
     * "7".
     */
    public String getBadgeCount() {
        int result = 0;
        try{
            result = Integer.valueOf(badge_count);
        }catch(NumberFormatException ex){
           result = 0;
        }
        return "" + result;
    }
}
