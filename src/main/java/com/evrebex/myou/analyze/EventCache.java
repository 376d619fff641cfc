/*
 * Buffers analytics events in memory, grouped by event class name, and persists them as binary
 * cache files in one directory. addEvent appends under the object lock and, once the counter
 * reaches 20, posts a task to IoWorker that calls saveToFile, which writes a versioned file with
 * the session id, start time and all grouped events, then clears the buffer even if writing
 * failed. Events are serialized by reflection, field by field in getDeclaredFields order, and
 * loadFromFile rebuilds each through a public constructor taking those field types in the same
 * order. Integers are little-endian; strings are a long byte count followed by UTF-8 bytes.
 */
package com.evrebex.myou.analyze;

import utils.ExceptionUtils;
import utils.FileUtils;
import utils.Logger;

import com.evrebex.myou.IoWorker;

import event.AnalyzeEvent;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EventCache {
    /**
     * Maps an event class name to its buffered events in insertion order; addEvent, saveToFile and
     * getCache access it under this object's lock.
     */
    private Map<String, List<AnalyzeEvent>> cache = new HashMap<>();
    /**
     * Static, so the count toward the 20-event threshold is shared by every EventCache instance
     * and reset by any instance's clear.
     */
    private static int eventCount = 0;
    private File cacheDir;//录入数据目录
    /**
     * If the directory does not exist, cacheDir stays null and every later createCacheFile throws
     * FileNotFoundException, which makes saveToFile clear the batch without writing it.
     */
    public EventCache(File cacheFileDir) {
        if(!cacheFileDir.exists()){
            Logger.error("缓存目录不存在");
            return;
        }
        this.cacheDir = cacheFileDir;
    }

    /*
    * 文件命名规则：cache-时间戳-三位随机数
    * */
    private File createCacheFile() throws FileNotFoundException {
        Random random = new Random();
        // nextInt(899) yields 0..898, so the suffix is 100..998 and always three digits, for
        // example cache-<millis>-457; it makes name clashes less likely for files created in the
        // same millisecond.
        int randomSuffix=random.nextInt(899) + 100;// 生成3位随机数
        String fileName = "cache-"+System.currentTimeMillis()+"-"+randomSuffix;
        if(cacheDir == null || !cacheDir.exists()){
            throw new FileNotFoundException("目录不存在");
        }
        return new File(cacheDir,fileName);
    }

    private static int readByte(InputStream is) throws IOException {
        // InputStream.read returns -1 at end of stream; turning that into EOFException makes a
        // truncated file fail instead of reading -1 as data.
        int b = is.read();
        if (b == -1){
            throw new EOFException();
        }
        return b;
    }

    /**
     * Dispatches on a field's simple type name, using the same four names writeValue handles; any
     * other type aborts the load with IOException.
     */
    static Object readValue(InputStream in, String valueType) throws IOException {
        switch (valueType){
            case "int":
                return EventCache.readInt(in);
            case "long":
                return EventCache.readLong(in);
            case "String":
                return EventCache.readString(in);
            case "Map":
                return EventCache.readMap(in);
        }
        Logger.error("缓存读取"+valueType+"数据类型错误");
        throw new IOException("缓存读取"+valueType+"数据类型错误");

    }

    static AnalyzeEvent readEvent(InputStream is, String eventName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException {
        if(null == eventName || null == is){
            throw new IOException();
        }
        // eventName is the fully qualified class name stored in the file, so if that class cannot
        // be found, the ClassNotFoundException makes loadFromFile delete the file.
        Class<?> clazz = Class.forName(eventName);
        Field[] fields = clazz.getDeclaredFields();
        Class[] parameterTypes = new Class[fields.length];
        Object[] classInstanceArguments = new Object[fields.length];
        // Values are read in the same declared-field order writeEvent used, and the two arrays
        // serve as both the constructor signature and its arguments.
        for(int i = 0 ; i < fields.length ; i ++){
            parameterTypes[i] = fields[i].getType();
            classInstanceArguments[i] = EventCache.readValue(is,parameterTypes[i].getSimpleName());
        }

        // Requires a public constructor whose parameter types match every declared field, static
        // ones included, in declaration order; fields (String, long, Map) need a constructor
        // (String, long, Map), or NoSuchMethodException is thrown.
        Constructor constructor = clazz.getConstructor(parameterTypes);
        return (AnalyzeEvent) constructor.newInstance(classInstanceArguments);
    }

    static int readInt(InputStream in) throws IOException {
        int value = 0;
        // Little-endian, lowest byte first. readByte returns 0..255, so no mask is needed: bytes
        // 04 03 02 01 give 0x01020304.
        value |= EventCache.readByte(in) << 0;
        value |= EventCache.readByte(in) << 8;
        value |= EventCache.readByte(in) << 16;
        value |= EventCache.readByte(in) << 24;
        return value;
    }

    static long readLong(InputStream in) throws IOException {
        long value = 0L;
        // The 0xFFL mask widens each byte to long before shifting; an int operand would have its
        // shifts of 32 and above wrap around within 32 bits.
        value |= (EventCache.readByte(in) & 0xFFL) << 0;
        value |= (EventCache.readByte(in) & 0xFFL) << 8;
        value |= (EventCache.readByte(in) & 0xFFL) << 16;
        value |= (EventCache.readByte(in) & 0xFFL) << 24;
        value |= (EventCache.readByte(in) & 0xFFL) << 32;
        value |= (EventCache.readByte(in) & 0xFFL) << 40;
        value |= (EventCache.readByte(in) & 0xFFL) << 48;
        value |= (EventCache.readByte(in) & 0xFFL) << 56;
        return value;
    }

    static String readString(InputStream is) throws IOException {
        // writeString stores the length as a long; it is narrowed to int here, and readBytes
        // rejects negative results.
        int n = (int) EventCache.readLong(is);
        byte[] b = EventCache.readBytes(is, n);
        return new String(b, "UTF-8");
    }

    static Map<String, String> readMap(InputStream is) throws IOException {
        int size = EventCache.readInt(is);
        // Matches writeMap, which writes a count of 0 for both null and empty maps; the returned
        // empty map cannot be added to.
        if (size == 0){
            return Collections.emptyMap(); //emptyMap()是一个空的map，只读，只能查看，不能添加值
        }
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // Keys and values are interned, so equal strings across loaded events share one
            // instance.
            String key = EventCache.readString(is).intern();
            String value = EventCache.readString(is).intern();
            map.put(key, value);
        }
        return map;
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        //内存为0时，创建不出数组
        if(n < 0 || Runtime.getRuntime().freeMemory() - n <= 0 ){
            Logger.error("文件读取异常,Runtime.getRuntime().freeMemory()="+Runtime.getRuntime().freeMemory()+",length="+n);
            throw new IOException("文件读取异常");
        }
        byte[] buffer = new byte[n];
        int offset = 0;
        // read may return fewer bytes than requested, so this loops until n bytes arrive or the
        // stream ends; a short result becomes IOException below.
        while (offset < n) {
            int count = in.read(buffer, offset, n - offset);
            if (count == -1) {
                break;
            }
            offset += count;
        }
        if (offset != n) {
            throw new IOException("Expected " + n + " bytes, read " + offset + " bytes");
        }
        return buffer;
    }

    static void writeInt(OutputStream out, int value) throws IOException {
        // Writes the lowest byte first, the layout readInt expects: 0x01020304 is written as 04 03
        // 02 01.
        out.write((value >> 0) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    static void writeLong(OutputStream out, long value) throws IOException {
        // write(int) keeps only the low 8 bits, so each shift selects one byte, from lowest to
        // highest.
        out.write((byte) (value >>> 0));
        out.write((byte) (value >>> 8));
        out.write((byte) (value >>> 16));
        out.write((byte) (value >>> 24));
        out.write((byte) (value >>> 32));
        out.write((byte) (value >>> 40));
        out.write((byte) (value >>> 48));
        out.write((byte) (value >>> 56));
    }

    static void writeString(OutputStream os, String s) throws IOException {
        // null is stored as an empty string, so readString returns "" for it, not null.
        if (s == null){
            s = "";
        }
        byte[] b = s.getBytes("UTF-8");
        EventCache.writeLong(os, b.length);
        os.write(b, 0, b.length);
    }

    static void writeMap(OutputStream os, Map<String, String> map) throws IOException {
        // A null map is written as count 0 and comes back as an empty map.
        if (null != map){
            EventCache.writeInt(os, map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                EventCache.writeString(os, entry.getKey());
                EventCache.writeString(os, entry.getValue());
            }
        } else {
            EventCache.writeInt(os,0);
        }
    }

    /*
     *
     * 添加eventcache操作
     * */
    synchronized void addEvent(final AnalyzeEvent event,final String sessionId,final String sessionStartTime) {
        // Events that lack either session value are dropped silently.
        if (event == null || sessionId == null || sessionStartTime == null){
            return ;
        }

        if ( cache.get(event.getClass().getName()) == null ) {
            cache.put(event.getClass().getName(), new ArrayList<AnalyzeEvent>());
        }
        List<AnalyzeEvent> list = cache.get(event.getClass().getName());
        if (list == null) {
            Logger.error("事件类型不存在:"+event.getClass().getName());
            return;
        }
        list.add(event);
        //累计达到20条时交给IoWorker写入文件
        if (++eventCount >= 20) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the IoWorker thread with the session values from the add that
                        // posted this task, so everything buffered by then is filed under that
                        // session.
                        saveToFile(sessionId, sessionStartTime);
                        //saveToFile方法中包含了clear()方法，调用了clear方法
                    } catch (Exception e) {
                        Logger.error("调用addEvent线程接口出错");
                        Logger.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            };
            IoWorker.getInstance().post(r);
        }
    }

    /**
     * Also resets the static counter shared by all instances; saveToFile calls it while holding
     * the lock.
     */
    public void clear() {
        cache.clear();
        eventCount = 0;
    }

    synchronized void saveToFile(String sessionId, String sessionStartTime) {
        //将当前Map集合中的数据写入文件中去
        if (cache == null || cache.size() == 0) {
            return ;
        }

        if(sessionId == null|| sessionStartTime == null){
            return ;
        }
        //存储文件大于5M时删除所有数据
        if(FileUtils.getDirSize(cacheDir) >= 1024 * 1024 * 5){
            Logger.error("write fail:cache size more than 5242880:"+cacheDir.getAbsolutePath()+".Now, all data had been deleted.");
            FileUtils.deleteDir(cacheDir);
        }

        File cacheFile;
        try {
            cacheFile = createCacheFile();
        } catch (FileNotFoundException e) {
            Logger.error(ExceptionUtils.getStackTrace(e));
            // The batch is dropped here too, as after a failed write.
            clear();
            return;
        }

        FileOutputStream out = null;
        try {
            Logger.info("数据已保存到文件："+cacheFile.getPath());
            out = new FileOutputStream(cacheFile);
            Iterator<Map.Entry<String, List<AnalyzeEvent>>> iterator = cache.entrySet().iterator();
            // Always true here because of the empty check above, so each written file has a header
            // and at least one group.
            if (iterator.hasNext()) {
                // 第一个写入1.0表示文件版本
                writeString(out, "1.0");

                // 写入session信息
                writeString(out, sessionId);
                // Header so far: version, session id and start time, each a length-prefixed
                // string; event groups follow.
                writeString(out, sessionStartTime);

                // 遍历写入事件类名及事件列表
                while (iterator.hasNext()) {
                    Map.Entry<String, List<AnalyzeEvent>> entry = iterator.next();
                    String eventClassName = entry.getKey();
                    // Each group is the class name, an int count, then each event's fields; a null
                    // list is written as count 0 so the reader stays aligned.
                    if (eventClassName != null) {
                        // write event class name
                        writeString(out, eventClassName);

                        // write event size
                        List<AnalyzeEvent> eventList = entry.getValue();
                        if (eventList == null) {
                            eventList = new ArrayList<>();
                        }
                        writeInt(out, eventList.size());

                        // write event
                        for (AnalyzeEvent event : eventList) {
                            writeEvent(out, event);
                        }

                    }
                }
                // write end flag
                writeString(out, "-1");
            }
        } catch (IOException|IllegalAccessException e) {
            Logger.error("IO exception occurred when saving cache to disk.");
            Logger.error(ExceptionUtils.getStackTrace(e));
            // The partly written file is removed so that a truncated file is not left for
            // loadFromFile.
            cacheFile.delete();
        } finally {
            //写入成功与否都清空cache
            clear();
            // The buffer has already been cleared whether the write succeeded or not, so a failed
            // batch is lost, not retried.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("IO exception occurred.");
                }
            }
        }
    }

    /**
     * type is a field's simple type name, as in readValue; int and long values go through toString
     * and parsing, so boxed numbers work.
     */
    void writeValue(OutputStream os, String type, Object value) throws IOException {
        if(null == os || null == type){
            throw new IOException();
        }
        try{
            switch (type) {
                case "String":
                    writeString(os, (String) value);
                    break;
                case "Map":
                    writeMap(os, (HashMap<String, String>) value);
                    break;
                case "int":
                    writeInt(os, Integer.parseInt(value.toString()));
                    break;
                case "long":
                    writeLong(os, Long.parseLong(value.toString()));
                    break;
                default:
                    Logger.error("缓存写入"+type+"数据类型出错");
                    throw new IOException("缓存写入"+type+"数据类型出错");
            }
        }finally {
            // Flushes after every single value, including when an exception is thrown.
            os.flush();
        }
    }

    void writeEvent(OutputStream os, AnalyzeEvent event) throws IllegalAccessException, IOException {
        // Every declared field is written, in the order readEvent reads them; a field this class
        // may not access makes Field.get throw IllegalAccessException and aborts the save.
        Field[] fields = event.getClass().getDeclaredFields();
        for(int i = 0 ; i < fields.length ; i ++){
            writeValue(os, fields[i].getType().getSimpleName(), fields[i].get(event));
        }
    }

    /**
     * Fills the given map with event groups and appends the stored session id and start time to
     * the two builders.
     */
    void loadFromFile(File cacheFile, Map<String,List<AnalyzeEvent>> map, StringBuilder sessionId, StringBuilder sessionStartTime) {
        if(cacheFile == null || !cacheFile.exists() || !cacheFile.canRead()){
            Logger.error("缓存不存在");
            return;
        }
        if(map == null){
            map = new HashMap<String,List<AnalyzeEvent>>();
        }

        if (sessionId == null) {
            sessionId = new StringBuilder();
        }
        if (sessionStartTime == null){
            sessionStartTime = new StringBuilder();
        }

        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(cacheFile));
            // read file version;
            String fileVersion = readString(is);
            // A file with any other version is deleted without reading further.
            if (!"1.0".equals(fileVersion)) {
                cacheFile.delete();
                return;
            }

            String sId = readString(is);
            String sStartTime = readString(is);
            // set sessionId
            sessionId.append(sId);
            // Values are appended to whatever the builders already hold.
            sessionStartTime.append(sStartTime);
            // read event
            for(String eventName = readString(is);
                    !"-1".equals(eventName);
                    eventName = readString(is)) {
                // The loop ends at the "-1" marker that saveToFile writes last; a file cut off
                // before it throws EOFException and is deleted below.
                int eventSize = readInt(is);
                List<AnalyzeEvent> eventList = new ArrayList<>();
                for (int i = 0; i < eventSize; i++) {
                    AnalyzeEvent event = readEvent(is, eventName);
                    eventList.add(event);
                }
                // saveToFile writes each class name once because it iterates map keys; a repeated
                // name would replace the earlier list.
                map.put(eventName, eventList);
            }
        } catch (IOException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            Logger.error("exception when loading file to list");
            Logger.error(ExceptionUtils.getStackTrace(e));
            try {
                // Any read or reflection failure deletes the whole file, but groups already put
                // into map stay there.
                cacheFile.delete();
            } catch (Throwable deleteError) {
                Logger.error("文件"+cacheFile.getPath()+"删除失败");
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error("IO exception when closing io");
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy; the lock covers only this call, not the caller's later use
     * of the map.
     */
    synchronized Map<String, List<AnalyzeEvent>> getCache() {
        if (cache == null) {
            cache = new HashMap<String, List<AnalyzeEvent>>();
        }
        return cache;
    }

}
