package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Stand-in for the Play Games sign-in helper (the games sample's GameHelper), which cannot be had
 * here; its members carry the sample's names. Sign-in always succeeds as the one local player:
 * setup(listener) makes the client, connect() (start the flow) connects it and tells the listener
 * through notifyListener. The fields are those the caller reads or sets:
 * mConnecting connecting, mSignInCancelled user cancelled, mAppContext the context,
 * mGoogleApiClientBuilder the client once setup made it (the real helper's client builder),
 * mGamesApiOptions the games options, mGoogleApiClient the client, mRequestedClients the requested
 * clients (1 games, 2 plus, 8 saved games), mConnectOnStart connection requested (also what
 * setConnectOnStart sets; the stand-in is started only by connect()), mUserInitiatedSignIn
 * user-initiated, mConnectionResult a connection result waiting to be resolved (never set here, as
 * sign-in cannot fail), mShowErrorDialogs set by the caller and not read here.
 */
public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    static final String TAG = "GameHelper";

    public boolean mConnecting;
    public boolean mSignInCancelled;
    public final Context mAppContext;
    public GoogleApiClient mGoogleApiClientBuilder;
    public Games.GamesOptions mGamesApiOptions;
    public GoogleApiClient mGoogleApiClient;
    public final int mRequestedClients;
    public boolean mConnectOnStart;
    public boolean mUserInitiatedSignIn;
    public Object mConnectionResult;
    public boolean mShowErrorDialogs;
    private GameHelperListener mListener;

    public GameHelper(Activity activity, int clientsToUse) {
        this.mAppContext = activity;
        this.mRequestedClients = clientsToUse;
    }

    /** Whether the sign-in starts by itself; the stand-in is started only by connect(). */
    public void setConnectOnStart(boolean connectOnStart) {
        this.mConnectOnStart = connectOnStart;
    }

    /** Setup: makes the client and keeps the listener. */
    public void setup(GameHelperListener listener) {
        if (mGoogleApiClientBuilder != null)
            throw new IllegalStateException("GameHelper: you cannot call GameHelper.setup() more than once!");
        this.mListener = listener;
        mGoogleApiClientBuilder = new GoogleApiClient(mAppContext);
        mGoogleApiClient = mGoogleApiClientBuilder;
    }

    public GoogleApiClient getApiClient() {
        if (mGoogleApiClient == null)
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        return mGoogleApiClient;
    }

    /** Whether the player is signed in. */
    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /** Starts the sign-in flow: connects as the local player and tells the listener. */
    public void connect() {
        debugLog("Connecting client.");
        mGoogleApiClient.connect();
        mConnecting = false;
        mConnectOnStart = false;
        notifyListener(true);
    }

    /** Resolves the waiting connection result; none can wait here, so it connects as connect() does. */
    public void resolveConnectionResult() {
        mConnectionResult = null;
        connect();
    }

    /** Tells the listener how sign-in ended. */
    public void notifyListener(boolean success) {
        debugLog("Notifying LISTENER of sign-in " + (success ? "SUCCESS" : "FAILURE"));
        if (mListener != null) {
            if (success)
                mListener.onSignInSucceeded();
            else
                mListener.onSignInFailed();
        }
    }

    public void debugLog(String message) {
        Log.d(TAG, "GameHelper: " + message);
    }

    public static void logWarn(String message) {
        Log.w(TAG, "!!! GameHelper WARNING: " + message);
    }

    public static void logError(String message) {
        Log.e(TAG, "*** GameHelper ERROR: " + message);
    }
}
