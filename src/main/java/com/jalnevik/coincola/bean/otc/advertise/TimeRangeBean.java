/*
 * Holds a begin and end int pair and moves it between Android components as a Parcelable; no order
 * between begin and end is enforced.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeRangeBean implements Parcelable {
    public int begin;
    public int end;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Begin is written before end; the Parcel constructor must read in that same order or the
        // two values swap.
        dest.writeInt(this.begin);
        dest.writeInt(this.end);
    }

    public TimeRangeBean() {
    }

    protected TimeRangeBean(Parcel in) {
        this.begin = in.readInt();
        this.end = in.readInt();
    }

    public static final Creator<TimeRangeBean> CREATOR = new Creator<TimeRangeBean>() {
        @Override
        public TimeRangeBean createFromParcel(Parcel source) {
            return new TimeRangeBean(source);
        }

        @Override
        public TimeRangeBean[] newArray(int size) {
            return new TimeRangeBean[size];
        }
    };
}
