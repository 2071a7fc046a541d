package a.b.h.g;

/**
 * A small stand-in for an obfuscated support-library class (a.b.h.g.h1) that could not be matched
 * to a real support library 28.0.0 class. It holds only the one member app.text.StringHelper
 * calls: r() gives the object's text, which StringHelper.appendResult appends to its builder.
 */
public class h1 {

    public String r() {
        return toString();
    }
}
