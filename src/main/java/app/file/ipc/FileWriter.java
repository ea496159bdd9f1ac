/*
 * Declares the writer side of the Binder file channel, with a stub for the serving process and a
 * proxy for callers. asInterface hands back the local object when the binder lives in the same
 * process and wraps it in a proxy otherwise, so callers use one interface either way. Proxy and
 * stub must agree on the codes 1 open, 2 write, 3 getSize and 4 close and on the descriptor token.
 */
package app.file.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FileWriter extends IInterface{

    public void open() throws RemoteException;

    public void close() throws RemoteException ;

    /**
     * Return Length of File
     * @return length
     */
    long getSize() throws RemoteException;

    /**
     * write the given bytes to the file
     */
    public boolean write(byte[] bytes) throws RemoteException ;



    abstract class FileWriterStub extends Binder implements FileWriter{
        public FileWriterStub() {
            this.attachInterface(this , "com.lannotia.core.utility.IFileWriter");
        }

        /**
         * queryLocalInterface finds the object registered by attachInterface in the constructor
         * only for a binder in this process; a binder from another process yields null and is
         * wrapped in a Proxy, and a null binder gives null.
         */
        public static FileWriter asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.lannotia.core.utility.IFileWriter");
            if (((iin != null) && (iin instanceof FileWriter))) {
                return ((FileWriter)iin);
            }
            return new FileWriterStub.Proxy(obj);
        }
        /**
         * Returns the fallback that each proxy method uses when transact reports the code as
         * unhandled; it is null unless defaultImpl has been assigned.
         */
        public static FileWriter getDefaultImpl(){
            return Proxy.defaultImpl;
        }
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.lannotia.core.utility.IFileWriter");
                    return true;
                }

                case 1: {
                    data.enforceInterface("com.lannotia.core.utility.IFileWriter");
                    this.open();
                    reply.writeNoException();
                    return true;
                }

                case 4: {
                    data.enforceInterface("com.lannotia.core.utility.IFileWriter");
                    this.close();
                    reply.writeNoException();
                    return true;
                }

                case 3: {
                    data.enforceInterface("com.lannotia.core.utility.IFileWriter");

                    long result = this.getSize();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }

                // createByteArray reads the length-prefixed array written by the proxy's
                // writeByteArray, so the read order here must match the proxy's write order.
                case 2: {
                    data.enforceInterface("com.lannotia.core.utility.IFileWriter");
                    byte[] _arg0 = data.createByteArray();
                    boolean result = this.write(_arg0);
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0, and the proxy treats any non-zero int as
                    // true.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Runs in the calling process and turns each method into a synchronous transact on the
         * remote binder, where flags 0 means the call waits for the reply.
         */
        private static class Proxy implements FileWriter{

            public static FileWriter defaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void open() throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they go
                // back to the pool even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannotia.core.utility.IFileWriter");
                    boolean _status = remote.transact(1, _data, _reply, 0);
                    // transact returns false when the remote side does not handle the code; the
                    // call is then handed to defaultImpl if one is set, otherwise the reply is
                    // read as usual.
                    if (!_status && getDefaultImpl() != null) {
                            getDefaultImpl().open();
                            return;
                    }
                    // readException rethrows on this side any exception the stub reported in place
                    // of writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannotia.core.utility.IFileWriter");
                    boolean _status = remote.transact(4, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().close();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannotia.core.utility.IFileWriter");
                    boolean _status = remote.transact(3, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                            return getDefaultImpl().getSize();
                    }
                    _reply.readException();
                    // The long is read only after readException, matching the stub's order of
                    // writeNoException then writeLong.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean write(byte[] bytes) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannotia.core.utility.IFileWriter");
                    _data.writeByteArray(bytes);
                    boolean _status = remote.transact(2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                            return getDefaultImpl().write(bytes);
                    }
                    _reply.readException();
                    result = _reply.readInt() != 0;

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so passing this writer into
                // another call, such as the service's checkWriteThrottle, sends the original
                // binder.
                return this.remote;
            }

        }

    }

}
