package model;

import com.alsaro.util.AppUtils;

import java.util.Date;
import java.util.Objects;

/**
 * One fax of the history, as the server's faxhistory reply describes it: pages, the date it was
 * received (null while it is still arriving), sender, the fax number it was sent to, and status.
 */
public class FaxEntry {
    public String id;
    public int pages;
    public Date date;
    public String sender = "";
    public String recipient = "";
    public String status = "";

    /** The fields tab-separated, as FaxRepository stores them; a missing date is empty. */
    public String serialize() {
        return id + "\t" + pages + "\t" + (date == null ? "" : date.getTime()) + "\t" + sender + "\t" + recipient + "\t" + status;
    }

    /** Reads what serialize wrote; null when there is no id. */
    public static FaxEntry parse(String literal) {
        String[] fields = literal.split("\t", -1);
        if (fields.length < 6 || AppUtils.isEmpty(fields[0])) return null;
        FaxEntry fax = new FaxEntry();
        fax.id = fields[0];
        fax.pages = AppUtils.toInt(fields[1]);
        fax.date = fields[2].isEmpty() ? null : new Date(AppUtils.toLong(fields[2]));
        fax.sender = fields[3];
        fax.recipient = fields[4];
        fax.status = fields[5];
        return fax;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FaxEntry && serialize().equals(((FaxEntry) other).serialize());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, pages, date, sender, recipient, status);
    }
}
