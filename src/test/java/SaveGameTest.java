import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.solravia.midp.storage.RecordFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The system menu's 保存游戏 writes slot 1's seven records, the slot's level and the purchase
 * record; read back as the loaders read them, they hold the worn and carried items with their
 * enhance levels and counts, the skill levels, the task, the hero's level, experience, silver and
 * position. (The continue test loads a copy of these stores.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class SaveGameTest {

    @Test
    public void saveWritesTheSlotsRecords() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        // 布甲 bought and put on, enhanced to +1 with a 大强化石 bought on the spot; 两重暴击.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_BACK, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT,
                KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> Game.gameMode == 4, 3000);
        play.press(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_BACK, KEYCODE_BACK, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER,
                KEYCODE_BACK, KEYCODE_BACK);
        assertEquals(1, hero.equipAt(1).timer);
        assertEquals(1, hero.skillLevels[0]);
        assertEquals(2000 - 70 - 800 - 1000, hero.gold);

        // The system menu: 保存游戏, 是.
        play.press(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals("Zhaoyun_1_hytx", Game.saveSlotName);

        RecordFile slot = RecordFile.open("Zhaoyun_1_hytx", false);
        assertEquals(7, slot.getRecordCount());
        DataInputStream items = record(slot, 1);
        assertEquals(5 * 5, items.readInt());
        short[] read = new short[25];
        for (int i = 0; i < read.length; i++) {
            read[i] = items.readShort();
        }
        // Slot, type * 1000 + index, enhance level, count, shortcut row.
        assertArrayEquals(new short[] {0, 1000, 10, 1, -1, 1, 2001, 1, 1, -1, 2, 3000, 0, 1, -1,
                3, 0, 0, 20, -1, 4, 2000, 0, 1, -1}, read);
        assertEquals(1, record(slot, 2).readShort());
        DataInputStream task = record(slot, 4);
        // The first level's task, as its script gave it.
        assertEquals(1, task.readInt());
        assertEquals(hero.quests[0].index, task.readInt());
        assertEquals(hero.quests[0].kind, task.readInt());
        assertEquals(hero.quests[0].name, task.readUTF());
        DataInputStream progress = record(slot, 5);
        progress.skipBytes(13);
        assertEquals(hero.mainUnit.x, progress.readInt());
        assertEquals(hero.mainUnit.y, progress.readInt());
        assertEquals(1, progress.readInt());
        progress.skipBytes(5 * 4);
        assertEquals(hero.hp, progress.readInt());
        progress.skipBytes(3 * 4);
        assertEquals(hero.totalExp, progress.readInt());
        assertEquals(130, progress.readInt());
        assertEquals(49, progress.readInt());
        slot.close();

        RecordFile loader = RecordFile.open("Loader_hytx", false);
        DataInputStream levels = record(loader, 1);
        assertEquals(1, levels.readInt());
        assertEquals(-1, levels.readInt());
        loader.close();
        RecordFile purchases = RecordFile.open("SMS_HYTX_ZHAOYUN", false);
        assertEquals(6, record(purchases, 1).readInt());
        purchases.close();
    }

    private static DataInputStream record(RecordFile store, int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
    }
}
