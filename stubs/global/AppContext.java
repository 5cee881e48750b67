// Stand-in for the UI engine's global application context.
package global;

import android.content.Context;

public final class AppContext {
    public static Context context;
}
