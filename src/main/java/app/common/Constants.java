/*
 * Holds the default foam-tip setting that HearingTest copies into its static USING_FOAM flag.
 */
package app.common;

public final class Constants {

    public static final Boolean foamDefault = false;

}
