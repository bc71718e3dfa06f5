import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fight rules, called directly: a strike lands when the roll is within the attacker's accuracy
 * less the target's dodge, does attack less defence times 80-100% (a crit times the attacker's
 * resistance, at least 1), an effect 14 is its percentage of the hit, a reset hides the skills'
 * effect units but leaves the hero on its own, and experience past expRequired levels up with 4
 * stat points a level.
 */
@RunWith(RobolectricTestRunner.class)
public class FightRulesTest {

    private GameSession attacker;
    private GameSession target;

    /** Every roll of Game.randomInt(0, 100) is 50, and randomInt(80, 100) is 88. */
    @Before
    public void fixRolls() throws Exception {
        Field random = Game.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random() {
            @Override
            public int nextInt() {
                return 50;
            }
        });
        Game.player = new GameSession();
        attacker = new GameSession();
        attacker.baseAttack = 200;
        target = new GameSession();
        target.baseDefense = 50;
        target.baseStrength = 1; // defence (strength - 1) * 15 + 50
        target.baseMaxHp = 1000;
        target.hp = 1000;
    }

    @Test
    public void aStrikeMissesWhenTheRollIsAboveAccuracyLessDodge() {
        attacker.levelBonus = -30; // accuracy 50
        target.skillBonus = 1; // dodge 11: chance 39 < 50
        target.attack(null, attacker);
        assertEquals(1000, target.hp);

        target.skillBonus = 0; // chance 40
        attacker.levelBonus = 20; // accuracy 100: chance 90
        target.attack(null, attacker);
        assertTrue(target.hp < 1000);
    }

    @Test
    public void damageIsAttackLessDefenceCritsScaleItAndAHitDoesAtLeastOne() {
        target.attack(null, attacker);
        assertEquals("(200 - 50) * 88%", 1000 - 132, target.hp);

        attacker.critBonus = 60; // the roll 50 is under the crit chance
        attacker.baseArmor = 150;
        target.attack(null, attacker);
        assertEquals("a crit: 132 * 150%", 1000 - 132 - 198, target.hp);

        attacker.critBonus = 0;
        attacker.baseAttack = 10;
        target.attack(null, attacker);
        assertEquals(1000 - 132 - 198 - 1, target.hp);
    }

    @Test
    public void aHitShareEffectIsItsPercentageOfTheHit() {
        target.applyEffectWithRoll(null, attacker, 14, 100, 1);
        assertEquals("effect 14 at level 1: 155% of 100", 155, target.damageValues[target.slotIndex]);
    }

    @Test
    public void resettingTheSessionHidesEffectUnitsAndKeepsTheHerosUnit() {
        Unit body = new Unit();
        GameSession hero = new GameSession(body);
        Unit effect = new Unit();
        GameSession.pendingUnits().addElement(effect);
        hero.resetAll();
        assertTrue(effect.hidden);
        assertSame(body, hero.getPosition());
    }

    @Test
    public void experiencePastTheMarkLevelsUpWithPoints() {
        GameSession hero = Game.player;
        hero.initNewGame();
        assertEquals(1, hero.level);
        assertEquals(35, hero.expRequired(2));
        hero.grantExp(24);
        assertEquals(1, hero.level);
        assertFalse(hero.hasLevelUps());

        hero.grantExp(1 + 105); // past level 3's mark (140)
        assertEquals(3, hero.level);
        assertTrue(hero.hasLevelUps());
        hero.addAdvance();
        assertEquals("4 stat points a level", 1 + 8, hero.growthA);
        assertEquals("a skill point a level", 1 + 2, hero.growthB);
    }
}
