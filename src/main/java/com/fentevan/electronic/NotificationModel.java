/*
 * Plain data holder for one notification, filled by the database through its no-argument
 * constructor and setters.
 */
package com.fentevan.electronic;

import java.io.Serializable;

public class NotificationModel implements Serializable {
    private String notificationId;
    private String title;
    private String message;
    private String type; // LOW_STOCK, STOCK_OUT, MEMBERSHIP, UDHAAR
    /**
     * Epoch milliseconds; the adapter and repository sort and age notifications by it.
     */
    private long timestamp;
    /**
     * markAllAsRead sets this to true for every stored entry; the repository's unread count
     * tallies entries where it is false.
     */
    private boolean read;
    private String targetScreen; // STOCK, MEMBERSHIP, CUSTOMERS, etc.

    public NotificationModel() {
        // Firebase requires an empty constructor
    }

    public NotificationModel(String notificationId, String title, String message, String type, long timestamp, boolean read, String targetScreen) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.type = type;
        this.timestamp = timestamp;
        this.read = read;
        this.targetScreen = targetScreen;
    }

    // Getters and Setters
    public String getNotificationId() {
        return notificationId;
    }

    /**
     * The String setters take Object and store String.valueOf of it, so a non-string stored value
     * such as a number is kept as its text form; null stays null.
     */
    public void setNotificationId(Object notificationId) {
        this.notificationId = notificationId != null ? String.valueOf(notificationId) : null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(Object title) {
        this.title = title != null ? String.valueOf(title) : null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message != null ? String.valueOf(message) : null;
    }

    public String getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type != null ? String.valueOf(type) : null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTargetScreen() {
        return targetScreen;
    }

    public void setTargetScreen(Object targetScreen) {
        this.targetScreen = targetScreen != null ? String.valueOf(targetScreen) : null;
    }
}
