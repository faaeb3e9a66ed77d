/*
 * Serializes values into an Android Parcel as tagged fields, each led by an int header whose low
 * 16 bits hold the caller's field id and whose high 16 bits hold the payload size in bytes.
 * Fixed-size values carry their size inside that single int. Variable-size values (bundles,
 * binders, arrays, strings, lists, nested parcelables) put 0xffff in the size bits, write a
 * placeholder length int, then the payload, and the real length is patched in afterwards by
 * seeking back. A caller opens an object with beginObjectHeader, writes its fields, then passes
 * the returned position to finishObjectHeader.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    /**
     * Opens the enclosing object record in the variable-length form with the fixed id 20293. The
     * returned payload start must later be passed to finishObjectHeader, or the length slot keeps
     * its placeholder 0.
     */
    public static int beginObjectHeader(Parcel dest) {
        return ParcelWriter.writeHeaderStart(dest, 20293);
    }

    /**
     * Must run after the last field is written, because the object's length is measured from pos
     * to the current data position.
     */
    public static void finishObjectHeader(Parcel dest, int pos) {
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static void writeBoolean(Parcel dest, int field, boolean value) {
        ParcelWriter.writeSizedHeader(dest, 4 /* bytes */, field);
        // Booleans take a full 4-byte int, 1 for true and 0 for false.
        dest.writeInt(value ? 1 : 0);
    }

    public static void writeBooleanObject(Parcel dest, int field, Boolean value, boolean nullable) {
        if (value == null) {
            // A null value writes a zero-size header only when nullable is true, so a reader finds
            // the field present but empty. Otherwise nothing is written and the field is simply
            // absent. The same rule applies to every nullable writer below.
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        ParcelWriter.writeSizedHeader(dest, 4 /* bytes */, field);
        dest.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel dest, int field, Bundle value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        // The payload size is unknown until dest.writeBundle returns, so a placeholder length goes
        // first and finishVariableHeader fills it in.
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        dest.writeBundle(value);
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static void writeDoubleObject(Parcel dest, int field, Double value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        // Doubles and longs declare 8 bytes in the header; ints, floats and booleans declare 4.
        ParcelWriter.writeSizedHeader(dest, 8 /* bytes */, field);
        dest.writeDouble(value);
    }

    public static void writeFloatObject(Parcel dest, int field, Float value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        ParcelWriter.writeSizedHeader(dest, 4 /* bytes */, field);
        dest.writeFloat(value);
    }

    public static void writeBinder(Parcel dest, int field, IBinder value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        dest.writeStrongBinder(value);
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static void writeInt(Parcel dest, int field, int value) {
        ParcelWriter.writeSizedHeader(dest, 4 /* bytes */, field);
        dest.writeInt(value);
    }

    public static void writeIntArray(Parcel dest, int field, int[] value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        dest.writeIntArray(value);
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static void writeLong(Parcel dest, int field, long value) {
        ParcelWriter.writeSizedHeader(dest, 8 /* bytes */, field);
        dest.writeLong(value);
    }

    public static void writeLongObject(Parcel dest, int field, Long value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        ParcelWriter.writeSizedHeader(dest, 8 /* bytes */, field);
        dest.writeLong(value);
    }

    public static void writeParcelable(Parcel dest, int field, Parcelable value, int parcelableFlags, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        value.writeToParcel(dest, parcelableFlags);
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static void writeString(Parcel dest, int field, String value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        dest.writeString(value);
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static void writeStringList(Parcel dest, int field, List<String> value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        dest.writeStringList(value);
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel dest, int field, T[] value, int parcelableFlags, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        int length = value.length;
        // The payload begins with the element count. Each element follows as either a 0 int for
        // null or a length-prefixed nested parcelable.
        dest.writeInt(length);
        Parcelable entry;
        for (int i = 0; i < length; i++) {
            entry = value[i];
            if (entry == null) dest.writeInt(0);
            else ParcelWriter.writeNestedParcelable(dest, parcelableFlags, entry);
        }
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel dest, int field, List<T> value, boolean nullable) {
        if (value == null) {
            if (nullable) ParcelWriter.writeSizedHeader(dest, 0 /* bytes */, field);
            return;
        }
        int pos = ParcelWriter.writeHeaderStart(dest, field);
        int length = value.size();
        dest.writeInt(length);
        Parcelable entry;
        for (int i = 0; i < length; i++) {
            entry = value.get(i);
            // Unlike writeParcelableArray, list elements are always written with flags 0.
            if (entry == null) dest.writeInt(0);
            else ParcelWriter.writeNestedParcelable(dest, 0 /* parcelableFlags */, entry);
        }
        ParcelWriter.finishVariableHeader(dest, pos);
    }

    // Writes a header with a placeholder length; returns the position where the payload starts.
    private static int writeHeaderStart(Parcel dest, int field) {
        // OR-ing in 0xffff0000 sets the size bits to 0xffff, which marks that the real length
        // follows in the next int. For field 3 this writes 0xffff0003 and then a 0 placeholder. If
        // the header starts at position 100, the returned payload start is 108.
        dest.writeInt(field | 0xffff0000);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    // Fills in the payload length left open by writeHeaderStart.
    private static void finishVariableHeader(Parcel dest, int pos) {
        int end = dest.dataPosition();
        // pos - 4 is the placeholder written by writeHeaderStart. Continuing that example, a
        // payload ending at 120 writes 12 at position 104. The position is then restored to 120 so
        // later writes append after the payload.
        dest.setDataPosition(pos - 4);
        dest.writeInt(end - pos);
        dest.setDataPosition(end);
    }

    private static void writeSizedHeader(Parcel dest, int bytes, int field) {
        // The size is shifted into the high 16 bits; field 5 with 8 bytes gives 0x00080005. Only
        // 0, 4 and 8 are passed here.
        dest.writeInt(field | (bytes << 16));
    }

    private static <T extends Parcelable> void writeNestedParcelable(Parcel dest, int parcelableFlags, T entry) {
        // Writes 1 as a placeholder, then overwrites it with the entry's byte count. The nested
        // data carries no field header of its own.
        int lengthPos = dest.dataPosition();
        dest.writeInt(1);
        int start = dest.dataPosition();
        entry.writeToParcel(dest, parcelableFlags);
        int end = dest.dataPosition();
        dest.setDataPosition(lengthPos);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

}
