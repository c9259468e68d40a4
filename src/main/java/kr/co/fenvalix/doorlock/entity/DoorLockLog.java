/*
 * Holds one log entry read from a lock, with its order, index, numeric type, time and text.
 */
package kr.co.fenvalix.doorlock.entity;

import android.support.annotation.NonNull;

import java.util.Date;

public class DoorLockLog implements Comparable<DoorLockLog> {

    private int Order;
    private int Index;
    private int Type;
    private Date EventTime;
    private String Content;

    public DoorLockLog(int order, int index, int type, Date date, String content) {
        Order = order;
        Index = index;
        Type = type;
        EventTime = date;
        // content must not be null, since trim is called on it; surrounding whitespace is dropped
        // here, but setContent stores text as given.
        Content = content.trim();
    }

    public int getOrder() {
        return Order;
    }

    public int getIndex() {
        return Index;
    }

    public boolean isLogType() {
        // Returns false for types 32 to 39 and 80 to 87 and true for every other type, such as 31
        // or 40.
        return !(Type >= 32 && Type <= 39) &&
                !(Type >= 80 && Type <= 87);
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public Date getEventTime() {
        return EventTime;
    }

    public void setEventTime(Date eventTime) {
        EventTime = eventTime;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    @Override
    public String toString() {
        return "DoorLockLog {Order = " + Order +
                ", Index = " + Index +
                ", Type = " + Type +
                ", Message = " + Content +
                ", EventTime = " + EventTime +
                " }";
    }

    @Override
    public int compareTo(@NonNull DoorLockLog o) {
        // Sorts by Order descending, so after Collections.sort the highest Order comes first, and
        // equal Orders compare as 0.
        if (o.Order < Order) {
            return -1;
        } else if (o.Order == Order) {
            return 0;
        }
        return 1;
    }
}
