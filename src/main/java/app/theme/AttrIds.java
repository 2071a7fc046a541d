/*
 * Holds fixed integer constants under readable names, so other code can refer to these values by
 * name.
 */
package app.theme;

public final class AttrIds {
   public static final int lineColor = 2130968917;
   public static final int lineHeightSelected = 2130968919;
   public static final int lineHeightUnselected = 2130968920;
   public static final int tabControlButtonStyle = 2130969025;
   public static final int segmentedControlButtonStyle = 2130968983;
   public static final int textAllCaps2 = 2130969051;
}
