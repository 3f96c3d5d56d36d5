// Stand-in for ContextWrapperUtil (no library with this package is known): wraps nothing and returns the context.
package app.context.base.wrapper;

import android.content.Context;

public class ContextWrapperUtil {

    public static Context wrap(Context context) {
        return context;
    }
}
