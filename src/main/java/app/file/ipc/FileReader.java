/*
 * Declares the reader side of the Binder file channel, with a stub that unpacks incoming
 * transactions and calls the local implementation. Codes map as 1 open, 2 readNewBytes, 3
 * getPosition, 4 hasMore and 5 close, and a client must send the same numbers and descriptor
 * token. The stub leaves asBinder to the concrete reader.
 */
package app.file.ipc;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FileReader extends IInterface{


    /**
     * Open the file for reading
     */
    void open();

    /**
     * return true if the file has data past the read position
     * @return hasMore
     */
    boolean hasMore();

    /**
     * close the reader channel
     */
    void  close();

    /**
     *
     * @return position index
     */
    long getPosition();

    /**
     * read all the data from last read position to current write index
     * @return bytes
     */
    byte[] readNewBytes ();

    abstract class FileReaderStub extends Binder implements FileReader{
        public FileReaderStub() {
            this.attachInterface(this , "com.lannotia.core.utility.IFileReader");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.lannotia.core.utility.IFileReader");
                    return true;
                }

                case 4: {
                    data.enforceInterface("com.lannotia.core.utility.IFileReader");
                    boolean result = this.hasMore();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, so the caller
                    // must read an int rather than a boolean.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case 3: {
                    data.enforceInterface("com.lannotia.core.utility.IFileReader");
                    long result = this.getPosition();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }

                case 1: {
                    data.enforceInterface("com.lannotia.core.utility.IFileReader");
                    this.open();
                    reply.writeNoException();
                    return true;
                }

                case 5: {
                    data.enforceInterface("com.lannotia.core.utility.IFileReader");
                    this.close();
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.lannotia.core.utility.IFileReader");
                    byte[] result = this.readNewBytes();
                    reply.writeNoException();
                    // A null result from readNewBytes is written as a null array, which the caller
                    // reads back as null.
                    reply.writeByteArray(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

}
