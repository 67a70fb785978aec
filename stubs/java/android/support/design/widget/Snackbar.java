// Stand-in for the Android design library's Snackbar: show() puts the text on screen as a Toast.
package android.support.design.widget;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class Snackbar {
    /**
     * The library's values are -1 and 0; here they are Toast's, so show() can pass them straight
     * on.
     */
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private final Context context;
    private final CharSequence text;
    private final int duration;

    private Snackbar(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view.getContext(), text, duration);
    }

    public void show() {
        Toast.makeText(context, text, duration).show();
    }
}
