/*
 * Checks whether a host answers, on a background task, and hands the boolean result to registered
 * listeners. A single static ReachabilityManager holds weakly referenced listeners and the current
 * task. startTest cancels any running task, replaces the listeners with the given one and runs a
 * new ReachabilityTask that reports back to the manager itself. The task needs an active network,
 * resolves the host and tries a TCP connect to port 80 within 2000 ms, and any failed step yields
 * false. The manager passes the result to each live listener and then empties the list, so
 * listeners must register again for every test.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * You should unregister listeners at the appropriate time, to avoid
 * any memory leaks.
 *
 * Tests reachability by opening a TCP connection to port 80
 * of a given host. If such connections are blocked
 * via firewall, this method won't work.
 */
public final class Connectivity {

    /**
     * Serves as the task's listener: it passes each result on to the registered listeners and
     * lends the task a context taken from the first live one.
     */
    static final class ReachabilityManager implements ReachabilityListener {
        private boolean running;

        /**
         * Weak references keep this static list from holding listeners alive, and cleared entries
         * are pruned before each use.
         */
        final List<WeakReference<ReachabilityListener>> listeners;

        ReachabilityTask task = null;

        @Override
        public final void onReachabilityTestResult(boolean result) {
            running = result;
            AndroidUtils.removeClearedRefs(listeners);

            for(int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).get().onReachabilityTestResult(result);
            }

            // Listeners are one-shot: after a result is delivered the list is emptied.
            listeners.clear();
        }
        
        public final void addListener(ReachabilityListener listener) {
            boolean found;
            int i;

            AndroidUtils.removeClearedRefs(listeners);

            if(listener == null) {
                return; }

            // Duplicates are detected by identity, so adding the same listener twice keeps one
            // entry; a null listener is ignored after pruning.
            for(found = false, i = 0; i < listeners.size(); i++) {
                if(listener == listeners.get(i).get()) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                listeners.add(new WeakReference(listener));
            }
        }
        
        @Override
        public final Context getContext() {
            AndroidUtils.removeClearedRefs(listeners);

            // Gives the context of the first live listener, or null when none remain.
            return (listeners.size() > 0 ? listeners.get(0).get().getContext() : null);
        }

        public ReachabilityManager() {
            running = false;
            listeners = new ArrayList<WeakReference<ReachabilityListener>>();
        }
    }

    private static final ReachabilityManager manager;

    static {
        manager = new ReachabilityManager();
    }

    /** Resolves a host name to its first address, or null on failure. */
    public static InetAddress resolveHost(String address) {
        // Any failure, including an unknown host, yields null instead of an exception.
        try { return InetAddress.getAllByName(address)[0]; } catch (Exception e) { return null; }
    }

// Listener governor
//////////////////////////////////////////

    public interface ReachabilityListener {
        void onReachabilityTestResult(boolean isReachable);
        Context getContext();
    }

    /**
     * Starts a new reachability test of the given host, cancelling any running one.
     * The previous listeners are dropped; the given listener gets the result.
     */
    public static void startTest(ReachabilityListener listener, String host) { 
        if((manager.task != null)) {
            // Errors from cancel are swallowed so that a new test still starts.
            try { manager.task.cancel(); } catch(Exception e) {}
        }

        manager.listeners.clear();
        
        manager.addListener(listener);
        
        // The task reports to the manager rather than to the caller, so the result reaches every
        // listener registered before it arrives.
        manager.task = new ReachabilityTask(manager);
        
        manager.task.execute(new String[]{host});
    }
    
    static final class ReachabilityTask extends BackgroundTask {
        final WeakReference<ReachabilityListener> listenerRef;

        public ReachabilityTask(ReachabilityListener listener)
        {
            // Held weakly, so a result is dropped when the listener has been collected.
            listenerRef = new WeakReference<ReachabilityListener>(listener);
        }

        @Override
        public final void onFailed(Exception ex) {
            super.onFailed(ex);

            // A failure inside the task is reported as unreachable.
            if(listenerRef.get() != null)
            listenerRef.get().onReachabilityTestResult(false);
        }

        @Override
        public final void onResult(Object values) {
            super.onResult(values);

            if(listenerRef.get() != null)
            listenerRef.get().onReachabilityTestResult((Boolean)values);
        }

        @Override
        public final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[])values);
        }

        @Override
        public final Object doInBackground(Object[] arg) {
            // Expects a one-element String array holding the host, as startTest passes it.
            String host = ((String[]) arg)[0];

            boolean result = false;

            // Back reference is not around any more
            if(listenerRef.get() == null) {
                return result;
            }

            if(!isNetworkConnected(listenerRef.get().getContext())) return result;

            InetAddress addr = resolveHost(host);

            if(addr == null) return result;

            result = isReachable(addr);

            return result;
        }
        
    }

    /** Tries a TCP connection to port 80 of the address */
    public static boolean isReachable(InetAddress addr) {
        Socket ws = new Socket();
        InetSocketAddress sadr = new InetSocketAddress(addr, 80);

        try {
            // A host that neither accepts nor refuses within 2000 ms throws here and counts as
            // unreachable.
            ws.connect( sadr, 2000 );

        } catch (IOException e) {
            return false;
        } finally {
            // The socket is closed only after a successful connect; a timeout or a refusal returns
            // false from the catch.
            if(ws.isConnected()) {
                try {
                    ws.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo(); 

        // True only when an active network exists and reports itself connected; with no network
        // this gives false.
        return ((activeInfo != null) && activeInfo.isConnected());
    }
    
    public static void addListener(ReachabilityListener listener) {
        manager.addListener(listener);
    }
    
    /** Will do nothing if listener not in set */
    public static void removeListener(ReachabilityListener listener) {
        
        // Housekeeping by the way
        AndroidUtils.removeClearedRefs(manager.listeners);
        
        for(int i = 0; i < manager.listeners.size(); i++) {
            WeakReference<ReachabilityListener> ref = manager.listeners.get(i);
            
            if((listener == ref.get())) {
                // Removes every entry that refers to the listener; i steps back after each removal
                // so the element shifted into slot i is not skipped.
                manager.listeners.remove(i);
                
                i--;
            }
        }
        
    }

}
