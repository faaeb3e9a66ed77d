package app.parcel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParcelWriterTest {

    @Test
    public void fieldsReadBackFromTheirTaggedHeaders() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeInt(p, 1, 42);
        ParcelWriter.writeString(p, 2, "fax", false);
        ParcelWriter.writeLongObject(p, 3, null, true);
        ParcelWriter.writeLongObject(p, 4, null, false);
        ParcelWriter.writeStringList(p, 5, Arrays.asList("a", "b"), false);
        ParcelWriter.finishObjectHeader(p, start);
        int end = p.dataPosition();

        p.setDataPosition(0);
        // object header: id 20293 with a variable size, then the byte count of all fields
        assertEquals(0xffff4f45, p.readInt());
        assertEquals(end - 8, p.readInt());
        // fixed size: the size sits in the high 16 bits
        assertEquals(1 | 4 << 16, p.readInt());
        assertEquals(42, p.readInt());
        assertEquals(2 | 0xffff0000, p.readInt());
        int size = p.readInt();
        int at = p.dataPosition();
        assertEquals("fax", p.readString());
        assertEquals(at + size, p.dataPosition());
        // a nullable null is a zero-size field; a non-nullable null is left out
        assertEquals(3, p.readInt());
        assertEquals(5 | 0xffff0000, p.readInt());
        size = p.readInt();
        assertEquals(Arrays.asList("a", "b"), p.createStringArrayList());
        assertEquals(end, p.dataPosition());
        p.recycle();
    }
}
