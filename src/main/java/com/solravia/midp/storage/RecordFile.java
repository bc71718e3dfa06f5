/*
 * Keeps each record store's records as an in-memory list of byte arrays, and rewrites the store's
 * whole file after each add or set. The static open and delete methods share the opened map under
 * the class lock. A store counts its opens; once close brings the count to 0, it leaves the map
 * and every instance method throws, so the next open reads the file into a new object.
 */
package com.solravia.midp.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.meteoroid.core.ApplicationManager;

/**
 * 记录存储（MIDP的RecordStore），保存在设备上：the Activity's files dir, folder "rms", one file per
 * store, written whole on every change. Record ids start at 1 and are never reused. Opening an
 * open store again gives the same store; it closes when every open has been closed.
 */
public class RecordFile {

    /** 打开的存储，按名称 */
    private static final HashMap<String, RecordFile> opened = new HashMap<String, RecordFile>();

    private final String name;

    /** 记录 id - 1 处的数据 */
    private final List<byte[]> records;

    /**
     * Starts at 1 for the open that creates the object; each further open adds one.
     */
    private int openCount = 1;

    private RecordFile(String name, List<byte[]> records) {
        this.name = name;
        this.records = records;
    }

    private static File file(String name) {
        // The folder is created on any call where it is missing, so later writes find it.
        File dir = new File(ApplicationManager.getActivity().getFilesDir(), "rms");
        dir.mkdirs();
        return new File(dir, name + ".rs");
    }

    /** 打开存储；不存在时按createIfNecessary创建，否则抛出异常 */
    public static synchronized RecordFile open(String name, boolean createIfNecessary) throws RecordFileException {
        // An already open store is shared, and createIfNecessary is ignored for it.
        RecordFile store = opened.get(name);
        if (store != null) {
            store.openCount++;
            return store;
        }
        File file = file(name);
        List<byte[]> records = new ArrayList<byte[]>();
        if (file.exists()) {
            // File layout, as save() writes it: a big-endian int record count, then for each
            // record an int length and that many bytes. A truncated or unreadable file fails the
            // open with RecordFileException.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                for (int count = in.readInt(); count > 0; count--) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    records.add(data);
                }
            } catch (IOException e) {
                throw new RecordFileException("cannot read " + name + ": " + e);
            }
        } else if (!createIfNecessary) {
            throw new RecordFileException("no record store " + name);
        }
        store = new RecordFile(name, records);
        // A newly created store is written at once, as a file holding count 0.
        if (!file.exists()) {
            store.save();
        }
        opened.put(name, store);
        return store;
    }

    /** 删除存储；打开中的存储不能删除 */
    public static synchronized void delete(String name) throws RecordFileException {
        // Only a store that no open call still holds can be deleted.
        if (opened.containsKey(name)) {
            throw new RecordFileException("record store open: " + name);
        }
        // A failed delete, such as one on a missing file, is reported as an absent store.
        if (!file(name).delete()) {
            throw new RecordFileException("no record store " + name);
        }
    }

    public synchronized void close() throws RecordFileException {
        checkOpen();
        if (--openCount == 0) {
            // The map is guarded by the class lock that open and delete hold, so this code takes
            // that lock too.
            synchronized (RecordFile.class) {
                opened.remove(name);
            }
        }
    }

    public synchronized int getRecordCount() throws RecordFileException {
        checkOpen();
        return records.size();
    }

    public synchronized int getNextRecordID() throws RecordFileException {
        checkOpen();
        // Records are never removed, so the next id is always the count plus one.
        return records.size() + 1;
    }

    public synchronized int getRecordSize(int recordId) throws RecordFileException {
        return record(recordId).length;
    }

    /** 记录数据的副本；空记录为 null */
    public synchronized byte[] getRecord(int recordId) throws RecordFileException {
        byte[] data = record(recordId);
        // A zero-length record reads as null; other records come back as copies the caller may
        // change.
        return data.length == 0 ? null : data.clone();
    }

    /** 添加记录，返回它的 id */
    public synchronized int addRecord(byte[] data, int offset, int numBytes) throws RecordFileException {
        checkOpen();
        // The data is copied, so later changes to the caller's array don't reach the store. After
        // the add, the list size equals the new record's id.
        records.add(copy(data, offset, numBytes));
        save();
        return records.size();
    }

    public synchronized void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordFileException {
        record(recordId);
        records.set(recordId - 1, copy(data, offset, numBytes));
        save();
    }

    private static byte[] copy(byte[] data, int offset, int numBytes) {
        // A null array stores an empty record, which reads back as null.
        return data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + numBytes);
    }

    private byte[] record(int recordId) throws RecordFileException {
        checkOpen();
        // Ids run from 1 to the record count.
        if (recordId < 1 || recordId > records.size()) {
            throw new RecordFileException("invalid record id " + recordId + " in " + name);
        }
        return records.get(recordId - 1);
    }

    private void checkOpen() throws RecordFileException {
        if (openCount == 0) {
            throw new RecordFileException("record store closed: " + name);
        }
    }

    private void save() throws RecordFileException {
        // Rewrites the whole file each time; a write failure becomes RecordFileException.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name)))) {
            out.writeInt(records.size());
            for (byte[] data : records) {
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            throw new RecordFileException("cannot write " + name + ": " + e);
        }
    }
}
