/*
 * Implements the file-writer binder stub over one path, appending through a stream opened on
 * demand. write asks the owning service for a pause, sleeps, then opens if needed and writes under
 * the object lock, which open and close share, so a close cannot interleave with a write.
 */
package app.file.ipc;

import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.Logger;

/** Appends to one file for the file feature; while a reader has the file open, writes are paced. */
class FileWriterImpl extends FileWriter.FileWriterStub {

    String path;
    long lastWriteTime = 0;
    private final FileFeatureService service;
    private FileOutputStream out;

    FileWriterImpl(String path, FileFeatureService service) {
        this.path = path;
        this.service = service;
    }

    @Override
    public synchronized void open() {
        try {
            if (out == null) {
                // Append mode keeps earlier contents; a failed open is only logged and leaves the
                // stream null.
                out = new FileOutputStream(new File(path), true);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    public long getSize() {
        // Reads the length from the file system, so it counts bytes from any writer and gives 0
        // for a missing file.
        return new File(path).length();
    }

    /** Appends the bytes after the pause the service asks for; false when the file can't be written. */
    @Override
    public boolean write(byte[] bytes) {
        long pause = service.checkWriteThrottle(this);
        try {
            if (pause > 0) {
                // The sleep runs outside the lock, so a paced writer does not hold up close.
                Thread.sleep(pause);
            }
            synchronized (this) {
                open();
                // open only logs its failure, so a null stream here is how write learns it cannot
                // write.
                if (out == null) {
                    return false;
                }
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException | InterruptedException e) {
            Logger.logException(e);
            return false;
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
