// Stands in for Play services' TelemetryData (com.google.android.gms.common.internal): a telemetry record,
// parcelled in the safe-parcel layout that app.parcel.ParcelWriter writes.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.parcel.ParcelWriter;

public class TelemetryData implements Parcelable {
    public final int version;
    /**
     * Plain strings, where Play services' TelemetryData holds MethodInvocation records, written as
     * a typed list.
     */
    public final List<String> invocations;

    public TelemetryData(int version, List<String> invocations) {
        this.version = version;
        this.invocations = invocations;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeStringList(dest, 2, invocations, false);
        ParcelWriter.finishObjectHeader(dest, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Reads the object header, then each tagged field, skipping fields it doesn't know.
    public static final Creator<TelemetryData> CREATOR = new Creator<TelemetryData>() {
        @Override
        public TelemetryData createFromParcel(Parcel in) {
            int header = in.readInt();
            if ((header & 0xffff) != 20293) throw new IllegalArgumentException("not a safe parcel");
            int end = size(in, header) + in.dataPosition();
            int version = 0;
            List<String> invocations = null;
            while (in.dataPosition() < end) {
                int field = in.readInt();
                int next = size(in, field) + in.dataPosition();
                if ((field & 0xffff) == 1) version = in.readInt();
                else if ((field & 0xffff) == 2) invocations = in.createStringArrayList();
                in.setDataPosition(next);
            }
            return new TelemetryData(version, invocations);
        }

        @Override
        public TelemetryData[] newArray(int size) {
            return new TelemetryData[size];
        }
    };

    private static int size(Parcel in, int header) {
        return (header >>> 16) == 0xffff ? in.readInt() : header >>> 16;
    }
}
