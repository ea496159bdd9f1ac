/*
 * Works in the background to get a session handle from enrollment, start the session and then
 * watch its state. doInBackground polls enrollAndGetHandle every 250 ms until a handle appears or
 * time runs out, then passes the handle to SessionStarter.startSession. After that it polls the
 * stored state every 300 ms, publishing each change through onStateProgress. The final state
 * reaches the listener's onStateReached on the UI thread.
 */
package app.session2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.EnumSet;

import app.config.ConnectConfig;
import app.identity.IdentifierException;
import logging.Logger;
import enrollment.EnrollmentManager;
import session.SessionLayerEvents;
import app.support.StringUtils;

public class StateWaitTask extends AsyncTask<Integer, SessionLayerEvents, SessionLayerEvents> {
    StateListener listener;
    Context context;
    ConnectConfig connectConfig = null;
    SessionStarter starter = null;

    public interface StateListener {
        void onStateReached(SessionLayerEvents state);
        void onStateProgress(SessionLayerEvents progress);
    }

    public StateWaitTask(Context context, StateListener stateListener) {
        this.context = context;
        this.listener = stateListener;
        this.starter = new SessionStarter(context);
    }

    public void execute(int timeout, Bundle connectConfig) {
        this.connectConfig = ConnectConfig.fromBundle(connectConfig,180);
        // Runs on the shared thread pool rather than the default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timeout);
    }

    @Override
    protected SessionLayerEvents doInBackground(Integer[] params) {
        String existingSession = null;
        // Default wait of 3 minutes in milliseconds, used when no timeout is passed.
        long cumulative = 3 * 60 * 1000;
        SessionLayerEvents currentState = SessionLayerEvents.IDLE;

        try {
            if (params != null && params.length > 0) {
                // Positive timeouts are in seconds, so 30 becomes 30000 ms. Zero and negative
                // values pass through unchanged: -1 waits with no limit, -2 tries once, and 0 also
                // ends after one try.
                if (params[0] > 0)
                    cumulative = params[0] * 1000L;
                else
                    cumulative = params[0];
            }

            long startTime = System.currentTimeMillis();
            long remaining;
            do {
                existingSession = EnrollmentManager.getInstance(context).enrollAndGetHandle(connectConfig);

                if (StringUtils.isNotEmpty(existingSession) || cumulative == -2)
                    break;

                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {
                }

                // Example: with 30000 ms allowed and 29900 ms elapsed, remaining is 100, so
                // polling goes on.
                remaining = cumulative - (System.currentTimeMillis() - startTime);
                Logger.logVerbose("Test", "Remaining time: " + remaining);
            } while (cumulative == -1 || remaining > 0);

            // If no handle arrived in time, the task returns IDLE without starting anything.
            if (StringUtils.isNotEmpty(existingSession)) {
                boolean started = starter.startSession(existingSession,connectConfig);

                try {
                    // A fixed 5-second pause after starting, before the state is first read.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }

                // This loop has no time limit. It ends only on OPEN, CLEANUP or SUSPEND, or after one
                // look at the state when startSession refused the handle.
                do {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {

                    }

                    // The stored state is used as an index into SessionLayerEvents, and only
                    // changes are published.
                    SessionLayerEvents newState = SessionLayerEvents.values()[starter.getToolState()];
                    if (currentState != newState) {
                        currentState = newState;
                        publishProgress(currentState);
                    }
                } while (started && !EnumSet.of(SessionLayerEvents.OPEN, SessionLayerEvents.CLEANUP, SessionLayerEvents.SUSPEND).contains(currentState));
            }
        } catch (IdentifierException e) {
            // An identifier failure during enrollment ends the task in IDLE.
            Logger.logException(e);
            currentState = SessionLayerEvents.IDLE;
        }

        return currentState;
    }

    @Override
    protected void onPostExecute(SessionLayerEvents sessionState) {
        super.onPostExecute(sessionState);
        if (listener != null)
            listener.onStateReached(sessionState);
    }

    @Override
    protected void onProgressUpdate(SessionLayerEvents[] params) {
        super.onProgressUpdate(params);
        // Only the first state of each update is passed on; doInBackground publishes one state per
        // call.
        if (listener != null)
            listener.onStateProgress(params[0]);
    }
}
