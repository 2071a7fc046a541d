/*
 * Static helpers that build strings with + or a StringBuilder. appendResult and appendPosition
 * append to the caller's builder, changing it, and return its whole text.
 */
package app.text;

import android.support.v4.app.Fragment;
import a.b.h.g.h1;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static String appendResult(h1 co, StringBuilder sb) {
        sb.append(co.r());
        return sb.toString();
    }

    public static String concatInt(String a, int i, String b) {
        // The int is written in decimal, so ("x", 3, "y") gives "x3y".
        return a + i + b;
    }

    public static String concatObject(String a, Fragment f2, String b) {
        // String concatenation turns a null fragment into "null".
        return a + f2 + b;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String name) {
        builder.append(parser.getPositionDescription());
        builder.append(name);
        return builder.toString();
    }
}
