package com.fentevan.electronic;

/**
 * One row of the dashboard's recent activity: a sale or a purchase, with the invoice number as the
 * title and the party as the subtitle.
 */
public class RecentTransaction {
    private final String id;
    private final String title;
    private final String subtitle;
    private final double amount;
    private final String dateString;
    private final String statusText;
    private final String statusColorHex;
    private final String type;
    private final long timestamp;

    public RecentTransaction(String id, String title, String subtitle, double amount, String dateString,
                             String statusText, String statusColorHex, String type, long timestamp) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.amount = amount;
        this.dateString = dateString;
        this.statusText = statusText;
        this.statusColorHex = statusColorHex;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getDateString() { return dateString; }
    public String getStatusText() { return statusText; }
    public String getStatusColorHex() { return statusColorHex; }
    public long getTimestamp() { return timestamp; }

    public String getFormattedAmount() {
        return IndianCurrencyUtils.formatRupee(amount);
    }
}
