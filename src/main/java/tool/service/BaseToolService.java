/*
 * Base Android bound service for tool clients, where each client registers a session id and its
 * Messenger through the binder returned by onBind. The binder keeps one ClientSession per id in a
 * static map and returns that session's own Messenger to the caller. Subclasses supply each new
 * session's listener through createMessageListener. Unregistering disposes the session, and the
 * service stops once no registered messengers remain. The class also posts toasts to the main
 * looper, but only under the enrollment check, and wraps receiver registration and start and stop
 * calls.
 */
package tool.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import app.messages.EventListener;
import bearer.BearerMessageProcessor;
import enrollment.EnrollmentManager;

public abstract class BaseToolService extends Service implements ServiceHost, ServiceToasts
{

    /**
     * Keyed by session id, holding the client Messenger last registered for that id. Being static,
     * it is shared by every instance of every subclass in the process, and its size decides when
     * unregisterMessenger stops the service.
     */
    private static SparseArray<Messenger> messengers = new SparseArray<>();

    private static final Object messengersLock = new Object();

    /**
     * One ClientSession per session id, also static; puts and removes happen under sessionsLock.
     */
    private static SparseArray<ClientSession> sessions = new SparseArray<>();

    private static final Object sessionsLock = new Object();

    protected short moduleId;

    /**
     * Created lazily on the first toast that passes the enrollment check, then reused.
     */
    private Handler handler = null;

    BearerMessageProcessor bearerProcessor;

    protected BaseToolService(short moduleId, BearerMessageProcessor processor)
    {
        this.moduleId = moduleId;
        bearerProcessor = processor;
    }

    /**
     * Must run on the main thread, which showToastOnMain arranges; the x and y offsets are always
     * zero.
     */
    private void showToast( String toast, int duration, int gravity )
    {
        Toast t = Toast.makeText( getApplicationContext(), toast, duration );
        t.setGravity( gravity, 0, 0 );

        t.show();
    }

    private void showToastOnMain( String toast, int duration, int gravity )
    {
        Context context = this.getContext();

        // A toast is shown only when isRestricted holds for the context and isUnrestricted does
        // not hold for the application context; otherwise it is dropped with no error.
        if ( EnrollmentManager.isRestricted( context ) )
        {
            if ( !EnrollmentManager.isUnrestricted( getApplicationContext() ) )
            {
                if ( handler == null )
                {
                    // Bound to the main looper so toasts requested from binder threads are still
                    // made on the main thread.
                    handler = new Handler( getMainLooper() );
                }

                handler.post( () -> showToast( toast, duration, gravity )  );
            }
        }
    }

    /** The listener for a new client session's bearer messages. */
    protected abstract EventListener createMessageListener(ClientSession session);

    @Override
    public BearerMessageProcessor getBearerMessageProcessor()
    {
        return bearerProcessor;
    }

    @Override
    public Context getContext()
    {
        return this.getApplicationContext();
    }

    @Override
    public short getModuleId()
    {
        return moduleId;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // Each bind gets a fresh binder, but all binders work on the same static maps.
        return new ServiceBinder();
    }

    public void registerRcvr( BroadcastReceiver rcv, IntentFilter filter )
    {
        registerReceiver( rcv, filter );
    }

    @Override
    public void showBottomLongToast( String toast )
    {
        showToastOnMain( toast, Toast.LENGTH_LONG, Gravity.BOTTOM );
    }

    public void showBottomShortToast( String toast )
    {
        showToastOnMain( toast, Toast.LENGTH_SHORT, Gravity.BOTTOM );
    }

    public void showTopLongToast( String toast )
    {
        showToastOnMain( toast, Toast.LENGTH_LONG, Gravity.TOP );
    }

    public void showTopShortToast( String toast )
    {
        showToastOnMain( toast, Toast.LENGTH_SHORT, Gravity.TOP );
    }

    public void startSvc( Intent intent )
    {
        startService( intent );
    }

    public void stop( int id )
    {
        stopSelf( id );
    }

    public void unregisterRcvr( BroadcastReceiver rcv )
    {
        unregisterReceiver( rcv );
    }

    private class ServiceBinder extends ToolService.ToolServiceStub
    {

        ServiceBinder()
        {
        }

        /**
         * The lookup happens outside sessionsLock. An existing session only gets the new client
         * messenger. The session's own Messenger is returned, not the client's.
         */
        private Messenger getOrCreateMessenger( int id, Messenger messenger )
        {
            ClientSession session = sessions.get( id );

            if ( session == null )
            {
                // The listener is set right after construction, so the session already has it by
                // the time it becomes visible in the map.
                session = new ClientSession( BaseToolService.this, messenger, BaseToolService.this );
                session.setListener( createMessageListener( session ) );
                synchronized ( sessionsLock )
                {
                    sessions.put( id, session );
                }
            }
            else
            {
                session.setMessenger( messenger);
            }

            return session.getMessenger();
        }

        private void stopService()
        {
            stopSelf();
        }

        private void removeSession( int id )
        {
            synchronized ( sessionsLock )
            {
                if ( sessions.get( id ) != null )
                {
                    ClientSession session = sessions.get( id );
                    session.dispose();
                    sessions.remove( id );
                }
            }
        }

        @Override
        public Messenger registerMessenger(int sessionId, Messenger messenger) {
            // Only callers running in this process may register.
            int callingUid = Binder.getCallingUid();
            // A caller with any other uid gets null, and nothing is stored or created for it.
            if (callingUid != android.os.Process.myUid()) {
                return null;
            } else {
                Messenger resultant = getOrCreateMessenger(sessionId, messenger );
                if (resultant != null) {
                    synchronized (messengersLock) {
                        // The client's Messenger is stored, not the returned one; registering the
                        // same id again replaces the entry.
                        messengers.put(sessionId, messenger);
                    }
                } else {
                    return null;
                }
                return resultant;
            }
        }

        @Override
        public void unregisterMessenger(int sessionId) {
            synchronized (messengersLock) {
                // Only a known id disposes its session, and the lock order here is messengersLock,
                // then sessionsLock inside removeSession.
                if (messengers.get(sessionId) != null) {
                    messengers.remove(sessionId);
                    removeSession(sessionId);
                }
                // Checked even when the id was unknown, so unregistering an unknown id while no
                // messengers are registered still stops the service.
                if (messengers.size() == 0) {
                    stopService();
                }
            }
        }
    }

}
