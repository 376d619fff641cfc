/*
 * Buffers analytics events and ships them to the server as JSON POST requests. Page, error and
 * custom events are tagged with the current session id and formatted start time and handed to an
 * EventCache, which can persist them to files in the app's files directory. A flush first takes a
 * snapshot of the in-memory events, then reads persisted files on the IoWorker thread, merges up
 * to five files' events per request, and deletes each file once it is read. The session id and
 * time must be set before recording, because both are read when an event is stored or a snapshot
 * is sent.
 */
package com.evrebex.myou.analyze;

import android.content.Context;
import android.text.TextUtils;

import utils.Encryptor;
import utils.ExceptionUtils;
import utils.Logger;

import com.evrebex.myou.IoWorker;

import event.AnalyzeEvent;
import event.CustomEvent;
import event.ErrorEvent;
import event.PageEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import volley.SharedRequestQueue;

public class AnalyzeCache {

    /**
     * Process-wide singleton, so only the Context passed to the first getInstance call decides
     * which files directory is used.
     */
    private static AnalyzeCache instance;
    private File cacheDir;
    /***
     * Events管理类
     */
    private EventCache store;
    /***
     * 请求队列
     */
    private final SharedRequestQueue requestQueue;
    /**
     * Both fields stay null until their setters run, and reset sets them back to null. sessionTime
     * holds the start time already formatted as yyyy-MM-dd HH:mm:ss.
     */
    private String sessionId = null;
    private String sessionTime = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private AnalyzeCache(Context context) {
        // A File built from the files directory and an empty child resolves to the files directory
        // itself, so persisted event files live directly in it and sendCachedFiles lists every
        // entry there.
        cacheDir = new File(context.getFilesDir(), "");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("Unable to create cache dir " + cacheDir.getAbsolutePath());
        }
        //EventCache 存储目录 缓存目录
        store = new EventCache(cacheDir);
        requestQueue = SharedRequestQueue.getInstance();
    }

    // 将第2、3个字符转为小写，第4个字符置为'1'
    private String formatName(String name) {
        // Each chosen char is shifted by the ASCII distance between 'A' and 'a', which lowercases
        // an uppercase letter; e.g. "XYZW" becomes "Xyz1". The name needs at least four
        // characters.
        StringBuilder stringBuilder = new StringBuilder(name);
        stringBuilder.setCharAt(1, (char) (stringBuilder.charAt(1) - 'A' + 'a'));
        stringBuilder.setCharAt(2, (char) (stringBuilder.charAt(2) - 'A' + 'a'));
        stringBuilder.setCharAt(3, '1');
        return stringBuilder.toString();
    }


    /**
     * Double-checked lazy creation; later calls return the existing instance and ignore their
     * Context.
     */
    static AnalyzeCache getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyzeCache.class) {
                if (instance == null) {
                    instance = new AnalyzeCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Concatenates the per-key lists of several files into one map and keeps list order; e.g.
     * [{page:[p1]}, {page:[p2], error:[e1]}] gives {page:[p1,p2], error:[e1]}. A null input yields
     * an empty map. The merged values are new ArrayLists, which AnalyzeRequest.buildBodyJson casts
     * to.
     */
    private Map<String, List<AnalyzeEvent>> mergeEvents(List<Map<String, List<AnalyzeEvent>>> listEvents) {

        if (listEvents == null) {
            return new HashMap<>();
        }
        Map<String, List<AnalyzeEvent>> map = new HashMap<>();
        for (Map<String, List<AnalyzeEvent>> item : listEvents) {
            for (Map.Entry<String, List<AnalyzeEvent>> entry : item.entrySet()) {
                if (map.get(entry.getKey()) == null) {
                    map.put(entry.getKey(), new ArrayList<AnalyzeEvent>());
                }
                map.get(entry.getKey()).addAll(item.get(entry.getKey()));
            }
        }
        return map;
    }

    /**
     * 发送事件给服务端
     */
    private void sendCachedFiles(final Context context) {
        // The listing is taken on the calling thread, so files written after this point wait for
        // the next flush.
        final File[] files = cacheDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        Runnable sendRun = new Runnable() {
            @Override
            public void run() {
                /**
                 * 单个文件超过51200字节直接删除，
                 * 每次最多只读取共102400字节的文件
                 */
                try {
                    // Holds one event map per usable file until five have gathered.
                    List<Map<String, List<AnalyzeEvent>>> listEvents = new ArrayList<Map<String, List<AnalyzeEvent>>>();
                    // Insertion order keeps each session id paired with its start time.
                    Set<StringBuilder> setSessionId = new LinkedHashSet<>();
                    // StringBuilder keeps identity equality, so two files with the same id or time
                    // both stay in these sets. The two sets therefore grow in step, with one entry
                    // per file.
                    Set<StringBuilder> setSessionTime = new LinkedHashSet<>();
                    // Running byte total of the files looked at in this pass, capped at 102400.
                    long totalSize = 0;
                    for (File file : files) {
                        if (file == null) {
                            continue;
                        }
                        // Files that cannot be read or that exceed 51200 bytes are deleted without
                        // being sent.
                        if (!file.canRead() || file.length() > 51200L) {
                            file.delete();
                            continue;
                        }
                        totalSize += file.length();
                        // The file that pushes the total past 102400 bytes stays on disk for a
                        // later flush, and so does every file after it. For example, files of
                        // 50000, 40000 and 20000 bytes send the first two and stop at 110000.
                        if (totalSize > 102400L) {
                            break;
                        }
                        long lastModifiedTime = file.lastModified();
                        long currentTime = System.currentTimeMillis();
                        // 172800000 ms is 48 hours since the last modification, and older files
                        // are deleted unsent. Their size has already been added to totalSize
                        // above.
                        if ((currentTime - lastModifiedTime) > 172800000L) {
                            Logger.debug("文件过期，自动删除:" + file.getAbsolutePath());
                            file.delete();
                            continue;
                        }
                        Map<String, List<AnalyzeEvent>> mapEvents = new HashMap<>();
                        StringBuilder stringBuilderSessionId = new StringBuilder();
                        StringBuilder stringBuilderSessionTime = new StringBuilder();
                        // loadFromFile fills the event map and the two builders with that file's
                        // events, session id and start time.
                        store.loadFromFile(file, mapEvents, stringBuilderSessionId, stringBuilderSessionTime);
                        // The file is deleted right after loading, whether or not it held usable
                        // data, so from here on its events exist only in this pass.
                        file.delete();
                        // A file that lacks events, an id or a time adds nothing to the batch.
                        if (mapEvents.size() == 0 || stringBuilderSessionId.length() == 0 || stringBuilderSessionTime.length() == 0) {
                            continue;
                        }
                        listEvents.add(mapEvents);
                        setSessionId.add(stringBuilderSessionId);
                        setSessionTime.add(stringBuilderSessionTime);
                        // Every fifth usable file triggers one request that carries the merged
                        // events of those five files and their five id/time pairs. The collections
                        // are then cleared and reused for the next batch.
                        if (listEvents.size() >= 5) {
                            requestQueue.add(AnalyzeRequest.createRequest(context, mergeEvents(listEvents), setSessionId, setSessionTime));
                            listEvents.clear();
                            setSessionId.clear();
                            setSessionTime.clear();
                        }
                    }
                    //由于包太小 少于5个也上传数据
                    if (listEvents.size() > 0) {
                        requestQueue.add(AnalyzeRequest.createRequest(context, mergeEvents(listEvents), setSessionId, setSessionTime));
                        listEvents.clear();
                        setSessionId.clear();
                    }
                } catch (Exception ex) {
                    // An exception ends the whole pass. Files deleted before it are not restored,
                    // and files not yet reached stay for the next flush.
                    Logger.error("sendEventsToServer读取缓存线程出错");
                    Logger.error(ExceptionUtils.getStackTraceString(ex));
                }
            }
        };
        // Posted to IoWorker, so the file reads and request building run off the calling thread.
        IoWorker.getInstance().post(sendRun);
    }

    /**
     * 将内存中放置队列中的数据发送到服务端
     */
    private void sendMemoryEvents(final Context context) {
        //缓存存储当前要发送到服务端的数据
        final Map<String, List<AnalyzeEvent>> cache = store.getCache();
        // Nothing is posted when EventCache has no cache map.
        if (cache == null) {
            return;
        }
        // The copy is taken on the calling thread before the shared map is emptied, so the worker
        // sends the entries present at this call.
        final Map<String, List<AnalyzeEvent>> cacheTo = new HashMap<>(cache);
        //置空
        cache.clear();
        Runnable sendRun = new Runnable() {
            @Override
            public void run() {
                try {
                    Set<StringBuilder> setSessionId = new HashSet<>();
                    Set<StringBuilder> setSessionTime = new HashSet<>();
                    // sessionId and sessionTime are read when the worker runs, not when flushCache
                    // was called. If either is null at that point, the StringBuilder constructor
                    // throws NullPointerException, the catch logs it, and the snapshot is not
                    // sent.
                    setSessionId.add(new StringBuilder(sessionId));
                    setSessionTime.add(new StringBuilder(sessionTime));
                    // The snapshot goes out as a single request with exactly one id/time pair.
                    requestQueue.add(AnalyzeRequest.createRequest(context, cacheTo, setSessionId, setSessionTime));
                } catch (Exception ex) {
                    Logger.error("sendEventsToServer读取内存线程出错");
                    Logger.error(ExceptionUtils.getStackTraceString(ex));
                }
            }
        };
        IoWorker.getInstance().post(sendRun);
    }

    /**
     * 记录页面Page浏览事件
     *
     * @param activityName 页面名称
     */
    void recordPage(final String activityName) {
        Date date = new Date();
        // The event time is taken now, in the same yyyy-MM-dd HH:mm:ss form as the session time.
        PageEvent pageEvent = new PageEvent(activityName, dateFormat.format(date));
        store.addEvent(pageEvent, sessionId, sessionTime);
    }

    /**
     * 记录错误事件
     *
     * @param error 错误信息
     */
    void recordError(final String error) {
        ErrorEvent errorEvent = new ErrorEvent(error, null, sessionId);
        store.addEvent(errorEvent, sessionId, sessionTime);
    }

    /**
     * 记录自定义事件
     *
     * @param id     事件ID
     * @param params 键值对参数
     */
    void recordCustomEvent(final String id, final HashMap<String, String> params) {
        // Custom events are dropped when no session id is set, such as before setSessionId or
        // after reset. Page and error events have no such check.
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        Date date = new Date();
        CustomEvent customEvent = new CustomEvent(dateFormat.format(date), id, params, sessionId);
        store.addEvent(customEvent, sessionId, sessionTime);
    }

    /**
     * 内存中的Events持久化到文件中
     */
    void saveEventsAsync() {
        // Persisting runs on IoWorker. Use saveEventsToDiskSync when the write must finish before
        // the method returns.
        IoWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    store.saveToFile(sessionId, sessionTime);
                } catch (Exception ex) {
                    Logger.error("调用saveEventsToDisk 接口出错");
                    Logger.error(ExceptionUtils.getStackTraceString(ex));
                }
            }
        });
    }

    /**
     * 将数据,内存，持久化文件数据，上传到服务端
     */
    void flushCache(Context context) {
        // The flush is skipped while the queue still reports pending requests, which leaves both
        // memory and files for a later call.
        if (requestQueue == null || requestQueue.pendingCount() > 0) {
            return;
        }
        // The encryption key is set before either send, because request bodies are encrypted when
        // they are built.
        Encryptor.setKey(formatName(""));
        // 将内存数据发送到服务器
        sendMemoryEvents(context);
        // 将所有持久化的文件发送到服务器
        sendCachedFiles(context);
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * SimpleDateFormat reads the Long as epoch milliseconds. The result is stored already
     * formatted, which is the form later sent as each session's datetime.
     */
    void setSessionTime(Long sessionTime) {
        this.sessionTime = dateFormat.format(sessionTime);
    }

    /**
     * After reset, custom events are ignored and a memory flush throws on the worker until both
     * setters run again.
     */
    void reset() {
        sessionId = null;
        sessionTime = null;
    }

    /**
     * Writes on the calling thread and logs any failure instead of throwing it.
     */
    void saveEventsToDiskSync() {
        try {
            store.saveToFile(sessionId, sessionTime);
        } catch (Exception ex) {
            Logger.error("调用syncSaveEntriesToDisk 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(ex));
        }
    }
}
