/*
 * Holds one executed trade built by TradeDeserializer. equals and hashCode both use all four
 * fields, so trades with equal values match in hash-based collections.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = TradeDeserializer.class)
public class TradeBean {
    public long timestamp;
    public String side;
    public String price;
    public String volume;

    /**
     * Equality compares timestamp, side, price and volume.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // A null side, price or volume on this object throws NullPointerException. A null field on
        // the other object only makes the comparison false.
        if (!(obj instanceof TradeBean)) return false;
        TradeBean other = (TradeBean) obj;
        return timestamp == other.timestamp && side.equals(other.side)
                && price.equals(other.price) && volume.equals(other.volume);
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of timestamp; equal trades still hash alike.
        int result = (int) timestamp;
        result = 31 * result + side.hashCode();
        result = 31 * result + price.hashCode();
        result = 31 * result + volume.hashCode();
        return result;
    }
}
