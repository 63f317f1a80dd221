/*
 * Represents one support ticket with its text, status, type, requester, dates and attachments, and
 * parcels it for passing between Android components. Dates are flattened to epoch milliseconds,
 * with -1 standing for null. Reads mirror writes field by field.
 */
package com.jalnevik.coincola.bean.zendesk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketBean implements Parcelable {


    /**
     * id : 7
     * type : GENERAL
     * subject : GENERAL
     * description : rewrw
     * status : OPEN
     * created_at : 2018-08-09T09:35:25Z
     * updated_at : 2018-08-09T09:35:27Z
     */

    public String id;
    public String subject;
    public Date created_at;
    public Date updated_at;
    @TicketStatus
    public String status;
    public String description;
    public String type;
    public String requester_id;
    /**
     * Starts as true for instances built with the no-arg constructor; parceling carries it as a
     * single byte, 1 for true.
     */
    public boolean can_be_solved_by_me = true;
    public List<Attachment> attachments;

    public TicketBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.subject);
        // A null date is encoded as -1, so a date at exactly -1 ms before the epoch would read
        // back as null.
        dest.writeLong(this.created_at != null ? this.created_at.getTime() : -1);
        dest.writeLong(this.updated_at != null ? this.updated_at.getTime() : -1);
        dest.writeString(this.status);
        dest.writeString(this.description);
        // The constructor reads the list back at this same position, using Attachment's class
        // loader.
        dest.writeList(this.attachments);
        dest.writeString(this.type);
        dest.writeString(this.requester_id);
        dest.writeByte(this.can_be_solved_by_me ? (byte) 1 : (byte) 0);
    }

    protected TicketBean(Parcel in) {
        this.id = in.readString();
        this.subject = in.readString();
        long tmpCreated_at = in.readLong();
        // Maps the -1 marker back to null; any other value becomes a Date of that many
        // milliseconds.
        this.created_at = tmpCreated_at == -1 ? null : new Date(tmpCreated_at);
        long tmpUpdated_at = in.readLong();
        this.updated_at = tmpUpdated_at == -1 ? null : new Date(tmpUpdated_at);
        //noinspection WrongConstant
        this.status = in.readString();
        this.description = in.readString();
        // A fresh list is created before reading, so after unparceling attachments is never null,
        // only possibly empty.
        this.attachments = new ArrayList<>();
        in.readList(this.attachments, Attachment.class.getClassLoader());
        this.type = in.readString();
        this.requester_id = in.readString();
        this.can_be_solved_by_me = in.readByte() != 0;
    }

    public static final Parcelable.Creator<TicketBean> CREATOR = new Parcelable.Creator<TicketBean>() {
        @Override
        public TicketBean createFromParcel(Parcel source) {
            return new TicketBean(source);
        }

        @Override
        public TicketBean[] newArray(int size) {
            return new TicketBean[size];
        }
    };

}
