/*
 * Carries one summary row (type, label, description, count, a flag and a position) through an
 * Android Parcel. writeToParcel and the Parcel constructor must use the same order: type, count,
 * label, description, the flag as an int, and then position. Count comes second, not in the order
 * the fields are declared, so adding a field means changing both methods in step. CREATOR lets the
 * framework rebuild instances from a parcel.
 */
package com.renrovel.mobterminal;

import android.os.Parcel;
import android.os.Parcelable;

public final class SummaryParcel implements Parcelable {

    public int type;
    public String label;
    public String description;
    public int count;
    public boolean flagged;
    public int position;

    /**
     * Parameter names differ from the fields: measureUnit goes into description, hidden into
     * flagged, rideTypePosition into position.
     */
    public SummaryParcel(int rideType, String rideTypeLabel,
    String measureUnit, int rideCount, boolean hidden, int rideTypePosition) {
        
        type = rideType;
        label = rideTypeLabel;
        description = measureUnit;
        count = rideCount;
        flagged = hidden;
        position = rideTypePosition;
    }

    public SummaryParcel(Parcel parcel) {
        type = parcel.readInt();
        count = parcel.readInt();
        label = parcel.readString();
        description = parcel.readString();
        // Any nonzero int reads as true, and the writer only ever emits 1 or 0.
        flagged = parcel.readInt() != 0 ? true : false;
        position = parcel.readInt();
    }

    @Override
    public final int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeInt(type);
        parcel.writeInt(count);
        parcel.writeString(label);
        parcel.writeString(description);
        parcel.writeInt(flagged ? 1 : 0);
        parcel.writeInt(position);
    }

    public static final Parcelable.Creator<SummaryParcel> CREATOR = new Parcelable.Creator<SummaryParcel>() {

        @Override
        public final SummaryParcel createFromParcel(Parcel parcel) {
            return new SummaryParcel(parcel);
        }

        @Override
        public final SummaryParcel[] newArray(int size) {
            return new SummaryParcel[size];
        }
    };
}
