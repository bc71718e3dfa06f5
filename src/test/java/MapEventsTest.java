import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hub's map events (checkEvents), walked up to as a player does: the action-key event (kind 2)
 * opens again and again; the passage (kind 4) stops the hero and the action key opens it only with
 * the item it asks for; the switch (kind 17) flips once a step; a find (kind 40, type 43) is looted;
 * Cao Cao (kind 1) says his line and the action key runs his bound quest; a weapon (kind 40, type 7)
 * is offered for purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class MapEventsTest {

    @Test
    public void eachKindOfEventShowsItsResult() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();

        // Kind 2 [2, stage 1]: Liu Bei's E02, while its task is not done.
        Game.player.updateAt(44, 200);
        play.hold(KEYCODE_DPAD_DOWN, 400);
        for (int i = 0; i < 2; i++) {
            play.press(KEYCODE_DPAD_CENTER);
            PlayDriver.waitFor(() -> "山贼还没有讨伐完吗？".equals(PlayDriver.dialogueText()), 5000);
            play.playThroughScene();
        }

        // Kind 4 [4, type 0]: without 大还丹 (type 0, level 1) the action key leaves it standing.
        GameSession player = Game.player;
        Unit hero = player.mainUnit;
        Unit passage = Unit.units[9];
        player.updateAt(84, 180);
        play.hold(KEYCODE_DPAD_DOWN, 1200);
        play.press(KEYCODE_DPAD_CENTER);
        play.hold(KEYCODE_DPAD_DOWN, 400);
        assertEquals(208, hero.y);
        assertEquals(4, passage.stats[0]);
        // One 大还丹 from the menu's shop: the action key spends it and the hero walks through.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_BACK, KEYCODE_BACK);
        assertEquals(1, player.countItems(0, 1));
        play.press(KEYCODE_DPAD_CENTER);
        assertEquals(0, player.countItems(0, 1));
        play.holdUntil(KEYCODE_DPAD_DOWN, () -> hero.y > 240, 3000);

        // Kind 17: action 1 on the first step, kept while the hero stays, 0 on the next step.
        Unit lever = Unit.units[10];
        player.updateAt(140, 200);
        play.holdUntil(KEYCODE_DPAD_DOWN, () -> lever.actionId == 1, 3000);
        play.hold(KEYCODE_DPAD_DOWN, 300);
        assertEquals(1, lever.actionId);
        play.hold(KEYCODE_DPAD_UP, 600);
        play.holdUntil(KEYCODE_DPAD_DOWN, () -> lever.actionId == 0, 3000);
        assertEquals(0, lever.actionId);

        // Kind 40, type 43: its find (shop entry 13, 4000) goes to the bag and the entry is spent.
        Unit find = Unit.units[11];
        player.updateAt(230, 40);
        play.holdUntil(KEYCODE_DPAD_RIGHT, () -> find.hidden, 3000);
        assertEquals(1, player.countItems(4, 0));
        assertEquals(-1, Item.shopIds[13]);
        play.press(KEYCODE_BACK);

        // Kind 1 [1, row 9]: Cao Cao's line, then with the action key his quest (Q01).
        Unit caoCao = Unit.units[7];
        player.updateAt(180, 40);
        play.holdUntil(KEYCODE_DPAD_LEFT, () -> Game.showDialog, 3000);
        assertEquals("曹操", GameSession.currentName());
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> "天下英雄，唯使君与操耳。".equals(PlayDriver.dialogueText()), 5000);
        assertSame(caoCao, player.secondaryUnit);
        play.playThroughScene();

        // Kind 40, type 7: its weapon (shop entry 0) opens the purchase screen.
        player.updateAt(344, 130);
        play.holdUntil(KEYCODE_DPAD_UP, () -> Game.purchasePending, 3000);
        assertSame(Unit.units[12], PurchaseFlow.pendingUnit);
    }
}
