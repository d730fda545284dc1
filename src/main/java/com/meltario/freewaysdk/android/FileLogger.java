/*
 * Sends log messages to logcat and, when the registered instance is enabled and external storage
 * is mounted, queues timestamped copies for a file named logs.txt in a logs folder on external
 * storage. The static log methods check the static logLevel for logcat output, then post a
 * TimedValue to the singleton's writerHandler, which runs on its own HandlerThread. writeEntry
 * opens the file streams lazily in append mode and flushes after every entry. init() must run
 * first: it registers the instance and, if enabled, creates the file and the writer thread, and
 * until then isReady drops every queued message.
 */
package com.meltario.freewaysdk.android;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger implements Initializable {
    /**
     * Singleton set by init(); every static log method reaches the writer handler and the file
     * through it.
     */
    private static FileLogger instance = null;

    private File logFile;
    private FileOutputStream fileStream;
    private OutputStreamWriter writer;

    /**
     * Static, so one level governs every instance; Logger.setLevel maps its own level onto this
     * field.
     */
    private static FileLogLevel logLevel = FileLogLevel.VERBOSE;
    /**
     * Year, abbreviated month name, day and 24-hour time down to milliseconds, with month names in
     * the device locale.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS", Locale.getDefault());

    private boolean enabled;
    
	Handler writerHandler;
    /**
     * Written after writerHandler is assigned, so a thread that reads ready as true through this
     * volatile field also sees the handler.
     */
    volatile boolean ready;
    private HandlerThread writerThread;

    private String formatTime(long time) {
        return dateFormat.format(new Date(time));
    }

    void writeEntry(TimedValue e) {
        // With no log file (storage not mounted or file creation failed) the entry is dropped
        // without error.
        if (logFile == null) return;

        final String ts = formatTime(e.timestamp);
        final String finalMessage = "TimeStamp: " + ts + " : " + e.value + '\n';
        try {
            // Streams are kept open and reused across entries; append mode keeps earlier content
            // of the file.
            if (fileStream == null) {
                fileStream = new FileOutputStream(logFile, true);
            }
            if (writer == null) {
                writer = new OutputStreamWriter(fileStream);
            }
            writer.append(finalMessage);
            // Flushing every entry puts each line in the file right away instead of leaving it
            // buffered in the writer.
            writer.flush();
        } catch (Exception ex) {
            // Nulling the streams makes the next entry reopen the file; the error text is queued
            // again through logThrowable.
            closeStreams();
            logThrowable(ex);
        }
    }

    public static void setLevel(FileLogLevel level) {
        logLevel = level;
    }

    private static void enqueueMessage(String message, long timestamp) {
    	// Messages sent before init(), while disabled, or without a log file are discarded rather
    	// than held back.
    	if (isReady()) {
    		instance.writerHandler.obtainMessage(100,
    	                new TimedValue(message, timestamp)).sendToTarget();
        }
    }

    public static void logVerbose(String tag, String message) {
    	// Enum comparison uses FileLogLevel declaration order; the logcat check does not stop the
    	// file copy queued below.
    	if (logLevel.compareTo(FileLogLevel.VERBOSE) >= 0) {
    		StringBuilder builder = new StringBuilder();
    		builder.append(callerPrefix()).append(':').append(message);
    		Log.i(tag, builder.toString());
    	}
    	enqueueMessage(tag + " : " + message, System.currentTimeMillis());
    }

    public static void logThrowable(Throwable throwable) {
    	if (logLevel.compareTo(FileLogLevel.DEFAULT) >= 0 && null != throwable) {
    		throwable.printStackTrace();
    		enqueueMessage(throwable.getMessage(), System.currentTimeMillis());
		}
    }

    public static void logDefault(String tag, String message) {
    	if (logLevel.compareTo(FileLogLevel.DEFAULT) >= 0) {
    		StringBuilder builder = new StringBuilder();
            builder.append(callerPrefix()).append(':').append(message);
            Log.e(tag, builder.toString());
    	}
    	enqueueMessage(tag + " : " + message, System.currentTimeMillis());
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount state is treated as not mounted.
     */
    private boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setupLogFile() {
        // Without storage neither the file nor the writer thread is set up, so isReady stays
        // false.
        if (!isMounted()) {
            logFile = null;
            return;
        }
        
        File root = Environment.getExternalStorageDirectory();
        File logDir = new File(root.getAbsolutePath() + "/logs");
        // The result of mkdirs is ignored; an existing directory is fine.
        logDir.mkdirs();
        
        File newLogFile = new File(logDir, "logs.txt");
        try {
            // createNewFile leaves an existing file untouched, so earlier logs survive; on
            // IOException logFile keeps its old value, yet the writer thread still starts.
            newLogFile.createNewFile();
            logFile = newLogFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        startWriterThread();
        // Asking the media scanner to index the folder and file lets them show up in media
        // listings without a rescan.
        MediaScannerConnection.scanFile(AppContext.getAppContext(), 
                new String[] { logDir.getAbsolutePath(), newLogFile.getAbsolutePath() }, 
                null, 
                null);
    }

    private void startWriterThread() {
        writerThread = 
                new HandlerThread("log-file-writer-thread");
        writerThread.start();

        // The handler is bound to the writer thread's looper, so callbacks run there and not on
        // the threads that log.
        writerHandler = new Handler(writerThread.getLooper(), new LogHandlerCallback(this));
        ready = true;
    }

    /**
     * Synchronized on the instance; the writer is closed before the stream under it, and both
     * references are cleared either way.
     */
    final synchronized void closeStreams() {
        if (writer != null) {
            HashUtils.closeQuietly(writer);
        }
        writer = null;

        if (fileStream != null) {
            HashUtils.closeQuietly(fileStream);
        }
        fileStream = null;
    }

    private static boolean isReady() {
    	return instance != null
    			&& instance.enabled
    			&& instance.logFile != null;
    }

    private static StringBuilder callerPrefix() {
        StringBuilder builder = new StringBuilder();
        // Only VERBOSE builds a caller prefix; at other levels the prefix is empty and the line
        // reads ":message".
        if (logLevel != FileLogLevel.VERBOSE) {
            return builder;
        }

        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 4 assumes a fixed call depth from the caller through logVerbose or logDefault into
        // this method; an extra wrapper layer would report the wrong frame.
        final StackTraceElement frame = elements[4];
        if (frame != null) {
            String classname = frame.getFileName();
            if (!TextUtils.isEmpty(classname) && classname.contains(".java")) {
                // split takes a regular expression in which '.' matches any character; for
                // "FileLogger.java" it still gives "FileLogger".
                String[] split = classname.split(".java");
                if (split != null && split.length > 0) {
                    classname = split[0];
                }
            }
            String methodName = frame.getMethodName();
            int lineNumber = frame.getLineNumber();
            // Produces a prefix such as "FileLogger:42:init".
            builder.append(classname);
            builder.append(':');
            builder.append(lineNumber);
            builder.append(':');
            builder.append(methodName);
        }
        return builder;
    }

    public void scheduleFlush() {
    	if (instance != null && instance.ready) {
    		// Posts message 101 with a delay of 5 × 60 × 1000 = 300000 ms, five minutes.
    		instance.writerHandler.sendEmptyMessageDelayed(101, 5 * 60 * 1000);
    	}
    }

    @Override
    public void init() {
        // A different instance replacing the singleton first calls scheduleFlush, which reads the
        // static instance and so acts on the old one before it is overwritten.
        if (instance != null && instance != this) {
        	instance.scheduleFlush();
        }
        instance = this;

        // With enabled false, init only registers the instance; no file or thread is created.
        if (enabled) {
            setupLogFile();
        }
    }
}
