import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravia.midp.StartGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A hero at 0 HP falls and gets the revive offer (screen 7); declined (unpaid), it is back in the
 * hub with its HP restored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class HeroDeathTest {

    @Test
    public void deathOffersAReviveAndADeclineGoesBackToTheHub() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        play.enterFight();
        // The bag's potions would be drunk below 40% HP: that supply is off (threshold 0).
        GameSession.autoSupplyThreshold = 0;
        Game.player.hp = 1;
        PlayDriver.waitFor(() -> Game.gameMode == 7, 20000);
        assertTrue(PurchaseFlow.loadPromptInitial);

        StartGame.press(play.activity, "soft2");
        PlayDriver.waitFor(() -> Game.loadedLevel == 49, 10000);
        play.waitForPlay();
        assertFalse(GameSession.fightMode);
        assertEquals(Game.player.getMaxHp(), Game.player.hp);
    }
}
