/*
 * Buffers events in memory and persists them as encoded, comma-terminated entries in files under
 * the app's files directory. It then hands file contents to a ResultCallback for upload. accept
 * writes each ErrorEvent to a new crash file. Other Event instances go to a pending list, which is
 * flushed to the current cache file once it holds five entries. start flushes pending events, then
 * offers the oldest crash file, or if there is none the oldest cache file, to the callback. Every
 * file handed out is remembered and deleted by the next stop, so start and stop pair around an
 * upload.
 */
package tracker;

import android.content.Context;

import utils.AppLog;
import utils.Codec;
import utils.FileUtils;
import utils.IoUtil;
import event.ErrorEvent;
import event.Event;
import app.session.RecordSink;
import app.session.ResultCallback;
import app.session.SdkCore;
import app.session.Uploader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EventCache implements RecordSink, Uploader {

  private static final int BATCH_UPLOAD_EVENT_COUNT = 5;
  /**
   * Directory size (51,200 bytes) at which the callback is told the cache is full; the cache and
   * crash directories are checked separately.
   */
  private static final int UPLOAD_MAX_SIZE_BYTE = 50*1024;
  /**
   * When a directory exceeds 5,242,880 bytes, creating a new file there first deletes its oldest
   * file, one file per creation.
   */
  private static final int MAX_CACHE_SIZE_BYTE = 5*1024*1024;


  private File cacheDir;
  private File crashDir;
  private File currentCacheFile;
  private ResultCallback callback;
  private volatile long lastUploadTime = 0;
  private ArrayList<Event> pendingEvents;
  /**
   * Files handed out by start and deleted on the next stop; because this is a set, a file offered
   * twice is deleted once.
   */
  private HashSet<File> filesToDelete;


  public EventCache() {
    ensureDirs();
    pendingEvents = new ArrayList<>(BATCH_UPLOAD_EVENT_COUNT);
    filesToDelete = new HashSet<>();
  }


  private void ensureDirs() {
    if (cacheDir != null && cacheDir.exists()) {
      return;
    }

    Context context = SdkCore.getContext();
    if (context == null) {
      AppLog.warn("context = null");
      return;
    }

    File root = context.getFilesDir();
    cacheDir = new File(root, "friday_cache");
    if (!cacheDir.exists()) {
      ensureDir(cacheDir);
    }
    crashDir = new File(root, "friday_crash");
    if (!crashDir.exists()) {
      ensureDir(crashDir);
    }
  }


  private void checkCacheSize() {
    if (callback == null) {
      AppLog.warn("callBack = null");
      return;
    }

    long cacheSize = FileUtils.getDirSize(cacheDir);
    AppLog.debug("cache size = " + cacheSize / 1024 + "KB");
    // The cache directory is checked first, and the crash directory only when the cache is under
    // the limit, so onCacheFull fires at most once per call.
    if (cacheSize >= UPLOAD_MAX_SIZE_BYTE) {
      callback.onCacheFull();
      return;
    }

    cacheSize = FileUtils.getDirSize(crashDir);
    AppLog.debug("crash file size = " + cacheSize / 1024 + "KB");
    if (cacheSize >= UPLOAD_MAX_SIZE_BYTE) {
      callback.onCacheFull();
    }
  }

  private static void cleanOldCache(File dir) {
    if (dir == null) {
      return;
    }
    long sizeOfCacheDir = FileUtils.getDirSize(dir);
    AppLog.debug("dir = " + dir.getName()
            + "|cache size = " + sizeOfCacheDir / 1024 + "KB");

    // Deletes at most one file per call, so a directory far over the limit shrinks only gradually
    // as new files are created.
    if (sizeOfCacheDir > MAX_CACHE_SIZE_BYTE) {
      File file = FileUtils.oldestFile(dir, true);
      if (file == null) {
        return;
      }
      if (file.delete()){
        AppLog.debug("clean older cache file.name = " + file.getName());
      }
    }
  }

  private boolean ensureDir(File dir) {
    if (!dir.exists()) {
      boolean result = dir.mkdirs();
      AppLog.info("创建目录|" + dir.getName() + "|" + result);
      return result;
    } else {
      return true;
    }
  }

  public static List<String> readLines(File file) {
    List<String> data = new ArrayList<String>();
    FileReader fr = null;
    BufferedReader br = null;
    try {
      fr = new FileReader(file);
      br = new BufferedReader(fr);
      StringBuilder builder = new StringBuilder();
      int nextInt;
      // Entries are stored encoded and separated by commas
      while ((nextInt = br.read()) != -1) {
        char nextChar = (char) nextInt;
        if (',' != nextChar) {
          builder.append(nextChar);
        } else {
          // Each comma ends one entry, and text after the last comma is not returned. On a read
          // error, the entries decoded so far are still returned.
          data.add(Codec.decode(builder.toString().getBytes()));
          builder = new StringBuilder();
        }
      }
    } catch (Exception e) {
      AppLog.error("fileToStrs", e);
    } finally {
      IoUtil.close(fr);
      IoUtil.close(br);
    }
    return data;
  }

  private File newCrashFile() {
    cleanOldCache(crashDir);
    String filename = "crash-" + System.currentTimeMillis();
    File nFile = new File(crashDir, filename);
    createFile(nFile);
    return nFile;
  }

  private File newCacheFile() {
    cleanOldCache(cacheDir);
    String filename = "cache-" + System.currentTimeMillis();
    File nFile = new File(cacheDir, filename);
    createFile(nFile);
    return nFile;
  }

  private void createFile(File nFile) {
    if (!nFile.exists()) {
      try {
        ensureDirs();
        boolean created = nFile.createNewFile();
        AppLog.warn("genNewFile|" + nFile.getName() + "|" + created);
      } catch (IOException e) {
        AppLog.error("genNewFile", e);
      }
    }
  }

  private File getCurrentCacheFile() {
    // A new cache file is started when there is none, when the current one is 10,240 bytes or
    // larger, or when it was modified at or before the last file handed out for upload.
    if (isUsable(currentCacheFile)) {
      return currentCacheFile;
    }

    currentCacheFile = newCacheFile();
    return currentCacheFile;
  }

  private synchronized ArrayList<Event> drainPendingEvents() {
    ArrayList<Event> eventsCopy;
    synchronized (pendingEvents){
        // Copying and clearing under the list lock lets the file writes in flushEvents run without
        // holding it; events added meanwhile go to the next drain.
        eventsCopy = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
    }
    return eventsCopy;
  }


  private File findCrashFile(){
    return FileUtils.oldestFile(crashDir, true);
  }

  private File findCacheFile(){
    return FileUtils.oldestFile(cacheDir, true);
  }

  private boolean isExpired(File file){
    long lastModified = file.lastModified();
    return lastModified <= lastUploadTime;
  }

  private boolean isSmall(File file){
    return file.length() < 10*1024;
  }

  private void addEvent(Event event){
    synchronized (pendingEvents){
      pendingEvents.add(event);
    }
    // Once the threshold is reached, everything pending is written, not just this batch, and then
    // the directory sizes are checked.
    if (pendingEvents.size() >= BATCH_UPLOAD_EVENT_COUNT) {
      flushEvents();
      checkCacheSize();
    }
  }

  private void saveCrash(ErrorEvent crash){
    saveEventToFile(crash,newCrashFile());
    // Also flushes ordinary pending events so they reach disk alongside the crash.
    flushEvents();
  }

 private boolean requestCrash(ResultCallback callback) {
   File crashFile = findCrashFile();
   if (crashFile == null) {
     // 1002 is passed when there is no crash file, 1003 when the file yields no entries, and 1001
     // with the entries. Returning true for any found file, even an empty one, makes start skip
     // the cache that round.
     callback.onResult(1002, null);
     return false;
   } else {
     AppLog.info("requestCrash|filename|" + crashFile.getName());

     // The file is registered for deletion before it is read, so even an unreadable file is
     // removed by the next stop.
     filesToDelete.add(crashFile);
     List<String> strings = readLines(crashFile);
     if (strings.isEmpty()) {
       callback.onResult(1003, null);
     } else {
       callback.onResult(1001, strings);
     }
     return true;
   }
 }


  private void requestCache(ResultCallback callback) {
     File cacheFile = findCacheFile();
     if (cacheFile == null) {
       callback.onResult(1002, null);
       return;
     }
        // Recording this file's time marks it expired, so getCurrentCacheFile stops appending to a
        // file that is being uploaded.
        lastUploadTime = cacheFile.lastModified();
        filesToDelete.add(cacheFile);
        List<String> strings = readLines(cacheFile);
        if (strings.isEmpty()) {
           callback.onResult(1003, null);
        } else {
             callback.onResult(1001, strings);
        }
  }



  private void saveEventToFile(Event event, File file) {
    try {
      String jsonStr = event.toJson();
      AppLog.debug("saveToFile file=" + file.getName() + "|jsonStr=" + jsonStr);
      writeStrToFile(jsonStr, file);
    } catch (Exception e) {
      AppLog.exception("saveToFile", e);
    }
  }

  public static void writeStrToFile(String event, File file) {
    FileWriter fw = null;
    BufferedWriter bfw = null;
    try {
      // Opened in append mode; each entry is the encoded event followed by a comma, the separator
      // readLines splits on.
      fw = new FileWriter(file, true);
      bfw = new BufferedWriter(fw);
      bfw.write(new String(Codec.encode(event)));
      bfw.write(',');
      bfw.flush();
    } catch (Exception e) {
      AppLog.error("strToFile", e);
    } finally {
      IoUtil.close(bfw);
      IoUtil.close(fw);
    }
  }

  private boolean isUsable(File file){
      return file != null
              && !isExpired(file)
              && isSmall(file);
  }

  @Override
  public void setCallback(ResultCallback cb) {
      callback = cb;
  }

  @Override
  public void start() {
    flushEvents();
    if (callback == null) {
       AppLog.warn("callBack = null");
       return;
     }
    if (requestCrash(callback)){
      //crash优先于普通事件处理
        return;
    }
    requestCache(callback);
  }

  @Override
  public void accept(Object event) {
    if (event instanceof ErrorEvent){
      // Crash events go straight to their own file
      saveCrash((ErrorEvent) event);
    }else if (event instanceof Event) {
      addEvent((Event)event);
    }
  }

  @Override
  public void stop() {
    // Deletes every file handed out since the last stop whatever the upload's outcome; failed
    // deletions are only logged, and the set is cleared anyway.
    for (File f : filesToDelete) {
      boolean deleted = f.delete();
      AppLog.debug("cleanCache|" + f.getName() + "|deleted|" + deleted);
    }
    filesToDelete.clear();
  }

  public void flushEvents() {
    AppLog.debug("consumeCustomEvents cache all events|" + pendingEvents.size());
    List<Event> eventsCopy = drainPendingEvents();
    // getCurrentCacheFile is re-evaluated for each event, so one batch can span files once the
    // current file reaches 10,240 bytes.
    for (Event e : eventsCopy) saveEventToFile(e, getCurrentCacheFile());
  }
}
