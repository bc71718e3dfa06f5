/*
 * Checks the record file store: ids counted from 1, stored bytes surviving close and reopen, and
 * operations that break the store's rules raising RecordFileException. Each test starts the sample
 * MIDlet first, so the store is used inside a running app.
 */
package com.solravia.midp.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solravia.midp.SampleMidlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordFileTest {

    @Before
    public void startRuntime() throws Exception {
        SampleMidlet.start();
    }

    @Test
    public void recordsPersistAcrossCloseAndReopen() throws Exception {
        RecordFile store = RecordFile.open("KeyValue_test", true);
        assertEquals(1, store.getNextRecordID());
        assertEquals(1, store.addRecord("a".getBytes(), 0, 1));
        // Copies 2 bytes from offset 1 of "-bc-", so record 2 holds "bc", as read back after
        // reopening.
        assertEquals(2, store.addRecord("-bc-".getBytes(), 1, 2));
        // Replacing record 1 with a longer value does not move the next id, which still reads 3
        // after reopening.
        store.setRecord(1, "xyz".getBytes(), 0, 3);
        store.close();

        store = RecordFile.open("KeyValue_test", false);
        assertEquals(2, store.getRecordCount());
        assertArrayEquals("xyz".getBytes(), store.getRecord(1));
        assertEquals(2, store.getRecordSize(2));
        assertArrayEquals("bc".getBytes(), store.getRecord(2));
        assertEquals(3, store.getNextRecordID());
        store.close();
    }

    @Test
    public void idsOpensAndDeletesFollowTheRules() throws Exception {
        RecordFile store = RecordFile.open("rules", true);
        // A null record of length 0 still takes id 1 and reads back as null.
        assertEquals(1, store.addRecord(null, 0, 0));
        assertNull(store.getRecord(1));
        // Id 0 is never valid and id 2 does not exist yet, so both calls fail.
        fails(() -> store.getRecord(0));
        fails(() -> store.setRecord(2, new byte[1], 0, 1));
        // A second handle on the open store is opened and closed; the first handle still counts 1,
        // deleting fails while it is open, and once closed it fails on use.
        RecordFile again = RecordFile.open("rules", false);
        again.close();
        assertEquals(1, store.getRecordCount());
        fails(() -> RecordFile.delete("rules"));
        store.close();
        fails(store::getRecordCount);
        // With every handle closed, delete succeeds; then opening without create and deleting
        // again both fail.
        RecordFile.delete("rules");
        fails(() -> RecordFile.open("rules", false));
        fails(() -> RecordFile.delete("rules"));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws RecordFileException; any other exception propagates and
     * fails the test.
     */
    private static void fails(Call call) throws Exception {
        try {
            call.run();
        } catch (RecordFileException expected) {
            return;
        }
        throw new AssertionError("no RecordFileException");
    }
}
