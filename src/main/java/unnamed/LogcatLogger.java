/*
 * Forwards debug, warning and error messages with their tags to Android's Log, but only after
 * setLoggable(true); a new instance is silent.
 */
package unnamed;

import android.util.Log;

import com.zendesk.belvedere.BelvedereLogger;

public final class LogcatLogger implements BelvedereLogger {

    private boolean enabled = false;

    @Override
    public final void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    @Override
    public final void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    @Override
    public final void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    @Override
    public final void e(String tag, String msg, Throwable throwable) {
        if (enabled) {
            Log.e(tag, msg, throwable);
        }
    }

    /**
     * Can be switched back and forth at any time, and each later call checks the current value.
     */
    @Override
    public final void setLoggable(boolean loggable) {
        this.enabled = loggable;
    }

}
