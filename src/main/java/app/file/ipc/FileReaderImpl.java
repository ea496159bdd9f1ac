/*
 * Reads a growing file in steps: each readNewBytes maps the bytes between the last read position
 * and the current size, then moves the position to that size. The size always comes from the
 * service, which answers through the writer for the same path, and the reading methods are
 * synchronized on the reader so position and channel change together.
 */
package app.file.ipc;

import android.os.IBinder;

import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class FileReaderImpl extends FileReader.FileReaderStub {

    String path;
    long length ;
    /**
     * Byte offset where the next read starts; open resets it to 0.
     */
    long position = 0 ;
    FileChannel channel;

    FileFeatureService service;


    ByteBuffer buffer;

    public FileReaderImpl(String filePath , FileFeatureService service) {
        path = filePath;
        this.service = service;
    }

    private synchronized void openChannel(File file) {
        try {
            channel = new RandomAccessFile(file, "r").getChannel();
        } catch (Exception e) {
            channel = null;
            Logger.logException(e);
        }
    }

    @Override
    public synchronized boolean hasMore() {
        return position < service.getFileLength(path) ;
    }

    @Override
    public synchronized long getPosition() {
        return position;
    }

    @Override
    public synchronized void open() {
        File file = new File(path);
        try {
            boolean isFileCreated = file.exists();
            if(!isFileCreated){
                isFileCreated = file.createNewFile();
            }
            // If the file neither exists nor could be created, no channel is opened and position
            // and length keep their previous values.
            if(isFileCreated) {
                openChannel(file);
                length = service.getFileLength(path);
                position = 0 ;
            }
        }catch (IOException ioException){
            Logger.logException(ioException);
        }

    }

    @Override
    public synchronized void close() {
        try {
            if(channel == null)
                return;
            channel.close();
            channel = null;
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    @Override
    public synchronized byte[] readNewBytes() {
        try {
            byte[] bytes = null ;
            length = service.getFileLength(path);
            if(length < position){
                // file shrank below the read position: restart from the beginning and read it whole
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, length);
                ((Buffer) buffer).position(0);
                bytes = new byte[buffer.capacity()];
                buffer.get(bytes);
                position = length ;
            }else if(length > position) {
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, (length - position)  );
                ((Buffer) buffer).position(0) ;
                bytes = new byte[buffer.capacity()];
                buffer.get(bytes);
                position = length ;
            }
            // When length equals position no branch runs and bytes stays null; without an open
            // channel the map call throws and null is returned as well.
            return bytes;
        }catch (Exception e){
            Logger.logException(e);

        }
        return null;
    }



    @Override
    public IBinder asBinder() {
        return this;
    }


}
