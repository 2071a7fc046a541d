/*
 * Checks that ParcelVersionedParcel writes each field as a chunk headed by its total byte size and
 * its field id, starting at the given offset. It also checks that a reader bounded by that offset
 * and the data end finds fields by id while moving forward only. The leading int 99 makes offset 4
 * a real offset rather than 0.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelVersionedParcelTest {

    @Test
    public void fieldChunksAreFoundInForwardOrder() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(99);
        ParcelVersionedParcel out = new ParcelVersionedParcel(parcel, 4, 0, "t");
        out.writeInt(7, 1);
        out.startField(2);
        parcel.writeParcelable(new Point(3, 4), 0);
        out.writeInt(9, 5);
        out.finishWrite();
        int end = parcel.dataSize();

        parcel.setDataPosition(4);
        // The first chunk is 12 bytes: size, id 1 and the int 7. The last chunk, id 5, likewise
        // starts 12 bytes before the end.
        assertEquals(12, parcel.readInt());
        assertEquals(1, parcel.readInt());
        parcel.setDataPosition(end - 12);
        assertEquals(12, parcel.readInt());
        assertEquals(5, parcel.readInt());

        ParcelVersionedParcel in = new ParcelVersionedParcel(parcel, 4, end, "t");
        assertEquals(7, in.readInt(-1, 1));
        assertEquals(new Point(3, 4), in.readParcelable(null, 2));
        assertEquals(9, in.readInt(-1, 5));
        // Field 1 lies behind the reader once field 5 was read, so it gets the default. Fresh
        // readers get the default for the absent id 3 and still find id 5.
        assertEquals(-1, in.readInt(-1, 1));
        assertEquals(-1, new ParcelVersionedParcel(parcel, 4, end, "t").readInt(-1, 3));
        assertEquals(9, new ParcelVersionedParcel(parcel, 4, end, "t").readInt(-1, 5));
        parcel.recycle();
    }
}
