package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Stand-in for the Play Games sign-in helper (the games sample's GameHelper), which cannot be had
 * here; GameServicesManager names its members by obfuscated names. Sign-in always succeeds as the
 * one local player: setup a(listener) makes the client, d() (start the flow) connects it and
 * tells the listener. The fields are those the caller reads or sets:
 * a connecting, c user cancelled, e the context, f the client once setup made it (the real
 * helper's client builder), g the games options, i the client, j the requested clients
 * (1 games, 2 plus, 8 saved games), k connection requested, l user-initiated, m a connection
 * result waiting to be resolved (never set here, as sign-in cannot fail), o set by the caller
 * and not read here.
 */
public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    static final String TAG = "GameHelper";

    public boolean a;
    public boolean c;
    public final Context e;
    public GoogleApiClient f;
    public Games.GamesOptions g;
    public GoogleApiClient i;
    public final int j;
    public boolean k;
    public boolean l;
    public Object m;
    public boolean o;
    private boolean connectOnStart = true;
    private GameHelperListener listener;

    public GameHelper(Activity activity, int clientsToUse) {
        this.e = activity;
        this.j = clientsToUse;
    }

    /** Whether the sign-in starts by itself; the stand-in is started only by d(). */
    public void a(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    /** Setup: makes the client and keeps the listener. */
    public void a(GameHelperListener listener) {
        if (f != null)
            throw new IllegalStateException("GameHelper: you cannot call GameHelper.setup() more than once!");
        this.listener = listener;
        f = new GoogleApiClient(e);
        i = f;
    }

    public GoogleApiClient a() {
        if (i == null)
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        return i;
    }

    public GoogleApiClient getApiClient() {
        return a();
    }

    /** Whether the player is signed in. */
    public boolean b() {
        return i != null && i.isConnected();
    }

    /** Starts the sign-in flow: connects as the local player and tells the listener. */
    public void d() {
        a("Connecting client.");
        i.connect();
        a = false;
        k = false;
        b(true);
    }

    /** Resolves the waiting connection result; none can wait here, so it connects as d() does. */
    public void e() {
        m = null;
        d();
    }

    /** Tells the listener how sign-in ended. */
    public void b(boolean success) {
        a("Notifying LISTENER of sign-in " + (success ? "SUCCESS" : "FAILURE"));
        if (listener != null) {
            if (success)
                listener.onSignInSucceeded();
            else
                listener.onSignInFailed();
        }
    }

    public void a(String message) {
        Log.d(TAG, "GameHelper: " + message);
    }

    public static void b(String message) {
        Log.w(TAG, "!!! GameHelper WARNING: " + message);
    }

    public static void c(String message) {
        Log.e(TAG, "*** GameHelper ERROR: " + message);
    }
}
