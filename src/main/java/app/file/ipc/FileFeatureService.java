/*
 * Serves file access over Binder by handing out one reader and one writer per path from static
 * maps, so all callers naming a path share the same objects. File size is answered through the
 * writer for that path, so getFileLength, and a reader's hasMore, open and cache a writer as a
 * side effect. Writes are paced only while a reader for the same path exists.
 */
package app.file.ipc;

import android.annotation.SuppressLint;
import android.os.IBinder;

import logging.Logger;

import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class FileFeatureService extends FileFeature.FileFeatureStub {

    private static final ConcurrentHashMap<String , FileReader> readers  = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String , FileWriter> writers  = new ConcurrentHashMap<>();


    private static final ConcurrentHashMap<String , FileFeatureService> instances = new ConcurrentHashMap<>();

    /**
     * Returns the one service stored under the key "default", creating it on the first call.
     */
    public static FileFeatureService getInstance() {
        Logger.log(" get Called ");

        if(!instances.containsKey("default")){
            instances.put("default" , new FileFeatureService());
            Logger.log(" new Instance ");

        }
        return instances.get("default");
    }

    @Override
    public long getReaderPosition(String path) {
        try {
            if (readers.containsKey(path)) {
                return readers.get(path).getPosition();
            }
        }catch (Exception e){
            Logger.logException(e);
        }
        return 0L;

    }

    /**
     * Reads the path and lastWriteTime fields straight from the writer as a FileWriterImpl.
     * Example: with a reader open, lastWriteTime 1000 and now 1600, 600 ≥ 500, so it stamps 1600
     * and returns 500; a call at 1800 sees 200 and returns 0.
     */
    @Override
    public synchronized long checkWriteThrottle(FileWriter writer) {

        if( readers.containsKey(((FileWriterImpl) writer).path) ){// if File reader is open

            if( System.currentTimeMillis() - ((FileWriterImpl)writer).lastWriteTime >= 500 ) {
                ((FileWriterImpl)writer).lastWriteTime  = System.currentTimeMillis();
                return 500L;
            }
        }
        return 0L;
    }

    @Override
    public long getFileLength(String path) {
        try {
            FileWriter fileWriter = (FileWriter) openWriter(path);
            return fileWriter.getSize();
        }catch (Exception e){
            Logger.logException(e);
        }
        return 0L;
    }

    @Override
    public IBinder openReader(String path) {
        if(readers.containsKey(path)){
            return (IBinder) readers.get(path);
        }
        // The reader is returned unopened; callers must invoke its open transaction before
        // readNewBytes, which needs the channel that open sets.
        FileReaderImpl f = new FileReaderImpl(path , this);
        readers.put(path , f);
        return f;
    }

    @Override
    public synchronized IBinder openWriter(String path) {
        if(writers.containsKey(path)){
            return (IBinder) writers.get(path);
        }
        FileWriterImpl fileWriter = new FileWriterImpl(path , this);
        // The writer is opened before it is cached, so every writer in the map has had open called
        // once.
        fileWriter.open();
        writers.put(path , fileWriter);
        return fileWriter;
    }

}
