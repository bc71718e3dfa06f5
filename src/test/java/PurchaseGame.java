import java.lang.reflect.Field;

import javax.microedition.io.Connector;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;
import com.solravia.midp.storage.RecordFile;

/**
 * One game run for the purchase tests: the launcher is started and the logo passed, so the
 * tables and the player exist (Game.initTables) when a test opens an offer where its caller
 * would: the shop list (startMain, then beginStage as the list's fire does), a script
 * (startReward), the in-game menu's dialogs (start*), with the SMS stand-in unpaid unless the
 * test sets it.
 */
final class PurchaseGame {

    static LauncherActivity start() throws Exception {
        // javax.* lives outside Robolectric's sandbox: its statics outlast a test.
        Connector.paid = false;
        return MenuRun.toTitle("soft1");
    }

    /** The purchase screen's step: 0 detail, 1 sending, 2 failed, 3 done, 6 confirm. */
    static int step() throws Exception {
        Field state = SmsPurchaseScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(Game.getInstance().effectPlayer);
    }

    /** Lets the game run until the purchase screen shows the step, for at most ten seconds. */
    static void waitFor(int wanted) throws Exception {
        for (int waited = 0; step() != wanted && waited < 10000; waited += 100) {
            StartGame.run(100);
        }
    }

    /** The sent count that the purchase screen keeps for an offer in its record store. */
    static int sentCount(int offer) throws Exception {
        RecordFile store = RecordFile.open("zhenfreerms", false);
        try {
            return store.getRecord(offer + 1)[0];
        } finally {
            store.close();
        }
    }

    static int records(String name) throws Exception {
        RecordFile store = RecordFile.open(name, true);
        try {
            return store.getRecordCount();
        } finally {
            store.close();
        }
    }
}
