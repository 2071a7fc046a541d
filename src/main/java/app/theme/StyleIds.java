/*
 * Holds fixed integer constants under readable names, so code refers to them by name instead of by
 * number.
 */
package app.theme;

public final class StyleIds {
   public static final int Widget = 2131755392;
   public static final int Widget_Holo_TabControl = 2131755479;
   public static final int Widget_Holo_TabWidget = 2131755480;

   public static final int Widget_Holo = 2131755477;
   public static final int Widget_Holo_SegmentedControl = 2131755478;
}
