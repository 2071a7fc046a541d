package app.parcel;

/**
 * Marks a class that is written to and read from a VersionedParcel by its Parcelizer.
 */
public interface Parcelizable {
}
