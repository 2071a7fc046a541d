/*
 * Three Boolean flags chained from defaultEnabled, so all are Boolean.FALSE.
 */
package app.bluetooth.scan;

public final class Defaults {
    public static final Boolean defaultEnabled = Boolean.FALSE;
    public static final Boolean useAddressOnly = defaultEnabled;
    public static final Boolean verbose = useAddressOnly;
}
