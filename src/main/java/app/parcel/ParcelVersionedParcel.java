/*
 * Writes and reads numbered fields in a Parcel as chunks, each an int size, an int field number
 * and then the payload. startField reserves the header and finishWrite patches in the size, so a
 * field's bytes go between those calls. seekToField walks the chunks by their sizes from position
 * up to endOffset.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public class ParcelVersionedParcel extends VersionedParcel {
   public final int startOffset;
   public final int endOffset;
   public final String tag;
   public final SparseIntArray fieldPositions = new SparseIntArray();
   public final Parcel parcel;
   /**
    * Field whose size slot still holds 0 in the parcel; -1 means no field is open.
    */
   public int pendingField = -1;
   /**
    * The read cursor is kept across seeks, so fields must be read in the order they were written.
    */
   public int position = 0;

   public ParcelVersionedParcel(Parcel parcel, int startOffset, int endOffset, String tag) {
      this.parcel = parcel;
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      this.position = this.startOffset;
      this.tag = tag;
   }

   @Override
   public boolean seekToField(int field) {
      int nextChunk = -1;

      // seek through Parcel for given field
      while(this.position < this.endOffset) {
         this.parcel.setDataPosition(this.position);
         final int chunkSize = this.parcel.readInt();
         final int chunkField = this.parcel.readInt();
         this.position += chunkSize;
         if(chunkField == field) {
            nextChunk = this.parcel.dataPosition();
            break;
         }
      }

      if (nextChunk == -1) {
         return false;
      } else {
         this.parcel.setDataPosition(nextChunk);
         return true;
      }
   }

   @Override
   public void startField(int field) {
      // reserve place for the upcoming field
      this.finishWrite();
      this.pendingField = field;
      this.fieldPositions.put(field, this.parcel.dataPosition());
      this.parcel.writeInt(0);
      this.parcel.writeInt(field);
   }

   @Override
   public void finishWrite() {
      if (this.pendingField >= 0) {
         int key = this.pendingField;
         int position = this.parcel.dataPosition();
         int startPosition = this.fieldPositions.get(key);
         this.parcel.setDataPosition(startPosition);
         // The size includes the 8-byte header. A field started at 100 that holds one int ends at
         // 112, so 12 is written at 100 and a later seek leaves the data position at 108, on the
         // value.
         this.parcel.writeInt(position - startPosition);
         this.parcel.setDataPosition(position);
      }
   }
}
