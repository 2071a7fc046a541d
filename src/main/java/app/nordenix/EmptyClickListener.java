/*
 * Shared no-op button listener with a single instance and a private constructor, so pressing the
 * button only closes the dialog.
 */
package app.nordenix;

import android.content.DialogInterface;

/* Dialog button listener that does nothing. */
public final class EmptyClickListener implements DialogInterface.OnClickListener {
    public static final EmptyClickListener instance = new EmptyClickListener();

    private EmptyClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }

}
