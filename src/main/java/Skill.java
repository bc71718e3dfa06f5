/**
 * Holds per-skill cooldown state, plus static tables indexed by skill number for names, costs,
 * durations, descriptions and chances. valueAt derives a value for a skill type and level. The
 * clock comes from the times passed to updateCooldown. While the skill is ready, each call records
 * the time, so once ready is cleared the elapsed time counts from the last call before that.
 */
public final class Skill
{
    public int type;
    public int level;
    public boolean ready;
    private long lastTime;
    public long cooldownElapsed;
    public long cooldown;
    public static final String[] skillNames = { "两重暴击", "突击之刺", "三重暴击", "炎之觉醒", "四重暴击", "冰之觉醒", "强袭之斩", "无双之舞", "铁壁之佑", "御剑术", "能量之剑", "能量延伸", "天神祝福", "剑雨之怒", "先祖佑护", "天神指引" };
    public static final short[] skillCosts = { 1000, 1000, 1500, 2000, 2000, 2500, 1500, 2500, 2500, 1, 7, 7, 15, 24, 24, 24 };
    public static final byte[] skillTargets = { -1, -1, 0, 2, 2, 4, 1, 6, 4, 8, 9, -1, 9, 11, 12 };
    public static final int[] skillDurations = { 1000, 1000, 1000, 1000, 1000, 1000, 3000, 10000, 3000, 3000, 1000, 30000, 20000, 30000, 1000 };
    public static final String[] skillDescriptions = { "两连击暴击率提高`c10a904`%%`d", "以推进的火柱给敌人巨大的伤害，造成`c10a904`%%`d伤害", "三连击暴击率提高`c10a904`%%`d", "在第三击中加入火焰的力量，使敌人`c10a904`%%`d的几率受到持续伤害", "四连击暴击率提高`c10a904`%%`d", "在第四击中加入冰冻的力量，使敌人`c10a904`%%`d的几率行动迟缓", "跳跃而起，凌空一击，使敌人眩晕，造成`c10a904`%%`d伤害", "快速而强大的连续技，给敌人毁灭性打击，造成每下`c10a904`%%`d伤害", "受到铜墙铁壁般的保护，吸收`c10a904`%`d点伤害" };
    /**
     * Identity mapping except entries 13 and 14, which are swapped.
     */
    public static final byte[] skillIndexMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 13 };
    public static final byte[] skillChances = { 5, 15, 5, 0, 5, 0, 25, 50, 30, 10, 0, 20, 30, 30, 0 };

    public Skill() {
        super();
        // A new skill starts usable.
        this.ready = true;
    }
    
    public static final int valueAt(final int n, final int n2) {
        // Level 1 gives the base value and each further level adds the step, so type 9 at level 3
        // gives 2*250+500 = 1000. Types without a case, such as 0, give 0.
        final int n3 = n2 - 1;
        int n4 = 0;
        switch (n) {
            case 1: {
                n4 = n3 * 5 + 10;
                break;
            }
            case 2: {
                n4 = n3 * 5 + 155;
                break;
            }
            case 3: {
                n4 = n3 * 5 + 10;
                break;
            }
            case 4: {
                n4 = n3 * 5 + 10;
                break;
            }
            case 5: {
                n4 = n3 * 5 + 10;
                break;
            }
            case 6: {
                n4 = n3 * 5 + 10;
                break;
            }
            case 7: {
                n4 = n3 * 5 + 200;
                break;
            }
            case 8: {
                n4 = n3 * 5 + 100;
                break;
            }
            case 9: {
                n4 = n3 * 250 + 500;
                break;
            }
            case 10: {
                n4 = n3 * 5 + 110;
                break;
            }
            case 11: {
                n4 = n3 * 1 + 1;
                break;
            }
            case 12: {
                n4 = n3 * 5 + 5;
                break;
            }
            case 13: {
                n4 = n3 * 5 + 60;
                break;
            }
            case 14: {
                n4 = n3 * 5 + 155;
                break;
            }
            case 15: {
                n4 = n3 * 5 + 10;
                break;
            }
            case 25: {
                n4 = n3 * 4 + 16;
                break;
            }
        }
        return n4;
    }
    
    public static int discountedCost(final int n, final int n2) {
        // Scales the base cost by (11 - n2)/10 with integer division: n2 = 1 keeps the full cost
        // and each step takes off a tenth, so cost 1000 with n2 = 3 gives 800.
        return Skill.skillCosts[n] * (11 - n2) / 10;
    }
    
    public final void updateCooldown(final long n) {
        if (!this.ready) {
            this.cooldownElapsed = n - this.lastTime;
            // The test is strictly greater, so with cooldown 3000 the skill is ready again only
            // once 3001 has elapsed.
            if (this.cooldownElapsed > this.cooldown) {
                this.ready = true;
            }
        }
        else {
            this.lastTime = n;
        }
    }
}
