package cn.fenretor.ifans.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class TT {

    public static void show(Context ctx, String text) {
        // Fragments pass getActivity(), which is null once they are detached.
        if (ctx == null) {
            return;
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
}
