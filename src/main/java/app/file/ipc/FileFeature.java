package app.file.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FileFeature extends IInterface{

    /**
     * Gets Current Read Position of the file
     * @param path PATH
     * @return current read Position
     */
    public long getReaderPosition(String path);


    /**
     * Checks whether a write should wait while a reader has the file open
     * @param writer writer whose file is checked for an open reader
     * @return waitTime
     */
    public long checkWriteThrottle(FileWriter writer);

    /**
     * Get Size of Given file
     * @param path
     * @return Size
     */
    public long getFileLength(String path) ;

    /**
     *
     * @param path path for file to opened in read mode
     * @return A BINDER
     */
    IBinder openReader(String path);

    /**
     *
     * @param path path for file to opened in write mode
     * @return A BINDER
     */
    IBinder openWriter(String path);

    abstract class FileFeatureStub extends Binder implements FileFeature{
        public FileFeatureStub() {
            this.attachInterface(this , "com.lannotia.core.utility.IFileFeature");
        }

        @Override
        public IBinder asBinder() {
            return  this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.lannotia.core.utility.IFileFeature");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.lannotia.core.utility.IFileFeature");
                    String _arg0 = data.readString();
                    IBinder _result = this.openReader(_arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.lannotia.core.utility.IFileFeature");
                    String _arg0 = data.readString();
                    IBinder _result = this.openWriter(_arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.lannotia.core.utility.IFileFeature");
                    FileWriter _arg0 = FileWriter.FileWriterStub.asInterface(data.readStrongBinder());
                    long _result = this.checkWriteThrottle(_arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.lannotia.core.utility.IFileFeature");
                    String _arg0 = data.readString();
                    long _result = this.getFileLength(_arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.lannotia.core.utility.IFileFeature");
                    String _arg0 = data.readString();
                    long _result = this.getReaderPosition(_arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }
    }
}
