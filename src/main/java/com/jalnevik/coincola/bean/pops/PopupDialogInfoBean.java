/*
 * Queued dialog info: a position, priority, int type, whether it was shown, and an arbitrary
 * payload. The bean is Parcelable, and the payload can be carried across only if it is itself
 * Parcelable.
 */
package com.jalnevik.coincola.bean.pops;

import android.os.Parcel;
import android.os.Parcelable;

public class PopupDialogInfoBean implements Parcelable {
    public static final Creator<PopupDialogInfoBean> CREATOR = new Creator<PopupDialogInfoBean>() {
        @Override
        public PopupDialogInfoBean createFromParcel(Parcel source) {
            return new PopupDialogInfoBean(source);
        }

        @Override
        public PopupDialogInfoBean[] newArray(int size) {
            return new PopupDialogInfoBean[size];
        }
    };

    public String position;
    public int priority;
    public int type;
    public boolean isShown;
    public Object obj;

    public PopupDialogInfoBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.position);
        dest.writeInt(this.priority);
        dest.writeInt(this.type);
        dest.writeByte(this.isShown ? (byte) 1 : (byte) 0);
        // A marker of 1 or 0 tells the reader whether a payload follows. The Parcel constructor
        // reads that same marker before reading the payload.
        if (this.obj != null) {
            try {
                // The cast runs before writeInt(1), so a non-Parcelable payload leaves no marker
                // and is turned into a RuntimeException. A bean holding such a payload cannot be
                // parceled.
                Parcelable parcelableObj = (Parcelable) obj;
                dest.writeInt(1);
                dest.writeParcelable(parcelableObj, flags);
            } catch (ClassCastException e) {
                throw new RuntimeException("Can't marshal non-Parcelable objects across processes.");
            }
        } else {
            dest.writeInt(0);
        }
    }

    protected PopupDialogInfoBean(Parcel in) {
        this.position = in.readString();
        this.priority = in.readInt();
        this.type = in.readInt();
        this.isShown = in.readByte() != 0;
        if (in.readInt() != 0) {
            // The payload class is loaded through this bean's class loader, which must be able to
            // see that class.
            ClassLoader cl = this.getClass().getClassLoader();
            this.obj = (Object)in.readParcelable(cl);
        }
    }
}
