/*
 * A named profile holding its toggle settings in insertion order.
 */
package app.nordenix;

import java.util.LinkedList;
import java.util.List;

public class ProfileSettings {
    public String name;
    public List<ToggleSetting> settings = new LinkedList<>();
}
