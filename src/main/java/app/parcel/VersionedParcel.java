/*
 * Base for field-numbered parcel access: each read seeks its field and returns the given fallback
 * when it is absent, and each write opens a field chunk before the value. These helpers cast this
 * to ParcelVersionedParcel and use its parcel directly.
 */
package app.parcel;

import android.os.Parcelable;

public abstract class VersionedParcel {
   public abstract boolean seekToField(int field);

   public abstract void startField(int field);

   public abstract void finishWrite();

   public int readInt(int fallback, int field) {
      if (!this.seekToField(field)) {
         return fallback;
      }
      return ((ParcelVersionedParcel) this).parcel.readInt();
   }

   public <T extends Parcelable> T readParcelable(T fallback, int field) {
      if (!this.seekToField(field)) {
         return fallback;
      }
      return ((ParcelVersionedParcel) this).parcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
   }

   public void writeInt(int value, int field) {
      this.startField(field);
      ((ParcelVersionedParcel) this).parcel.writeInt(value);
   }

   public static Class getParcelizerClass(Class<? extends Parcelizable> clazz) throws ClassNotFoundException {
      // For a class app.x.Foo this loads app.x.FooParcelizer from Foo's loader without
      // initializing it.
      return Class.forName(String.format("%s.%sParcelizer", clazz.getPackage().getName(), clazz.getSimpleName()), false, clazz.getClassLoader());
   }
}
