/**
 * Builds and maintains the party and unit rows of the static GameConstants tables. init empties
 * the skill lists and member flags, loads starting stats for rows 0 to 2 from canvas.statSource
 * and sets each of those rows' experience threshold, while setupUnit rolls a random level-1 unit
 * into row i + 3. During play, checkLevelUp compares collected experience (column 11) with the
 * threshold (column 18), and levelUp adds each growth column to its stat, lets
 * canvas.recomputeStats run, then sets a new threshold. resetState separately rewrites rows 2 to
 * 4, the skill list of row 2 and the item bag, overwriting whatever other code left there.
 */
public class BattleInit {

    /**
     * Supplies the pause flag, item bag, stat source and recomputeStats used here; it is the only
     * instance state besides statTable.
     */
    GameState canvas;
    /**
     * One row per unit type passed to setupUnit, so i must be 0 to 3; its 14 entries are seven
     * min/max pairs, in order, for growth columns 20, 21, 22, 23, 24, 26 and 27.
     */
    public int[][] statTable = {
        {18, 21, 5, 10, 20, 23, 5, 10, 5, 10, 2, 4, 10, 15},
        {15, 18, 2, 5, 13, 16, 20, 23, 5, 10, 1, 3, 5, 10},
        {16, 19, 5, 10, 20, 23, 5, 10, 5, 10, 10, 15, 10, 15},
        {15, 18, 5, 10, 20, 23, 5, 10, 30, 33, 10, 15, 10, 15}
    };

    public BattleInit(GameState canvas) {
        this.canvas = canvas;
    }

    /**
     * Order matters: initLevelData must write each row's level (column 10) before computeThreshold
     * reads it. Rows 3 and up get a threshold only through setupUnit.
     */
    public void init() {
        initDefaults();
        initTables();
        initLevelData();
        for (byte unit = 0; unit < 3; unit++) {
            computeThreshold(unit);
        }
    }

    /**
     * Puts three members in play, with rows 2, 3 and 4 at 900 in columns 0 to 3 and in columns 49
     * and 50; columns 49 and 50 are also what levelUp later copies into columns 0 and 2.
     */
    public void resetState() {
        canvas.paused = true;
        GameConstants.memberCount = 3;
        GameConstants.partySize = 3;
        GameConstants.active[0] = 1;
        GameConstants.active[2] = 2;
        GameConstants.active[3] = 2;
        GameConstants.active[4] = 2;
        GameConstants.skillCounts[2] = 3;
        GameConstants.skillTable[2][0] = 190;
        GameConstants.skillTable[2][1] = 191;
        GameConstants.skillTable[2][2] = 192;
        GameConstants.attrTable[4][49] = (GameConstants.attrTable[3][49] = (GameConstants.attrTable[2][49] =
                (GameConstants.attrTable[2][0] = (GameConstants.attrTable[2][1] = (GameConstants.attrTable[4][0] =
                (GameConstants.attrTable[4][1] = (GameConstants.attrTable[3][0] = (GameConstants.attrTable[3][1] = 900))))))));
        GameConstants.attrTable[4][50] = (GameConstants.attrTable[3][50] = (GameConstants.attrTable[2][50] =
                (GameConstants.attrTable[2][2] = (GameConstants.attrTable[2][3] = (GameConstants.attrTable[4][2] =
                (GameConstants.attrTable[4][3] = (GameConstants.attrTable[3][2] = (GameConstants.attrTable[3][3] = 900))))))));
        // Cleared first, so repeated resets don't pile items up; the loop then adds one each of
        // items 80 to 82 and 0 to 2.
        canvas.itemBag.clear();
        // This loop overwrites skillTable[2][0..2] with 185, 186 and 187, which replaces the 190-192
        // set just above. Row 2 ends up as 185 to 196.
        for (int i = 0; i < 12; i++) {
            GameConstants.skillTable[2][i] = 185 + i;
            if (i < 3) {
                canvas.itemBag.addItem(80 + i, 1);
                canvas.itemBag.addItem(i, 1);
            }
        }
    }

    /**
     * Starts from a single member: slot 0 is marked 2 and slots 1 to 6 are cleared to 0.
     */
    private void initDefaults() {
        GameConstants.memberCount = 1;
        GameConstants.partySize = 1;
        for (int i = 0; i < 7; i++) {
            if (i == 0) {
                GameConstants.active[i] = 2;
            } else {
                GameConstants.active[i] = 0;
            }
        }
    }

    /**
     * All 7 skill rows are emptied to a count of 0 and 15 slots of -1, so an unused slot reads -1;
     * row 1 then gets five skills, and skillCounts[1] matches the five entries written.
     */
    private void initTables() {
        for (int i = 0; i < 7; i++) {
            GameConstants.skillCounts[i] = 0;
            for (int j = 0; j < 15; j++) {
                GameConstants.skillTable[i][j] = -1;
            }
        }
        GameConstants.skillCounts[1] = 5;
        GameConstants.skillTable[1][0] = 185;
        GameConstants.skillTable[1][1] = 187;
        GameConstants.skillTable[1][2] = 190;
        GameConstants.skillTable[1][3] = 192;
        GameConstants.skillTable[1][4] = 194;
    }

    /**
     * Rows 0 to 2 take level and base stats from statSource rows 0 to 2, columns 0 to 7. Column 1
     * feeds both attr 0 and 1, and column 2 feeds both 2 and 3, so each pair starts equal, the
     * same pairing levelUp restores. Columns 13 to 17 start at zero and grow only through levelUp.
     */
    private void initLevelData() {
        for (int i = 0; i < 3; i++) {
            GameConstants.attrTable[i][10] = canvas.statSource.getInt(i, 0);
            GameConstants.attrTable[i][1] = canvas.statSource.getInt(i, 1);
            GameConstants.attrTable[i][0] = canvas.statSource.getInt(i, 1);
            GameConstants.attrTable[i][3] = canvas.statSource.getInt(i, 2);
            GameConstants.attrTable[i][2] = canvas.statSource.getInt(i, 2);
            GameConstants.attrTable[i][4] = canvas.statSource.getInt(i, 3);
            GameConstants.attrTable[i][5] = canvas.statSource.getInt(i, 4);
            GameConstants.attrTable[i][6] = canvas.statSource.getInt(i, 5);
            GameConstants.attrTable[i][25] = canvas.statSource.getInt(i, 6);
            GameConstants.attrTable[i][9] = canvas.statSource.getInt(i, 7);
            GameConstants.attrTable[i][13] = 0;
            GameConstants.attrTable[i][15] = 0;
            GameConstants.attrTable[i][14] = 0;
            GameConstants.attrTable[i][16] = 0;
            GameConstants.attrTable[i][17] = 0;
        }
        // Only rows 0 and 1 get growth values here: fixed increments for columns 20 to 27 and
        // random ones for 28 to 32, each drawn from 1 up to a limit read from statSource row i +
        // 8, columns 7 to 11.
        for (int i = 0; i < 2; i++) {
            GameConstants.attrTable[i][20] = 15;
            GameConstants.attrTable[i][21] = 7;
            GameConstants.attrTable[i][22] = 8;
            GameConstants.attrTable[i][23] = 3;
            GameConstants.attrTable[i][24] = 5;
            GameConstants.attrTable[i][26] = 6;
            GameConstants.attrTable[i][27] = 1;
            GameConstants.attrTable[i][28] = GameUtils.randomBetween(1, canvas.statSource.getInt(i + 8, 7));
            GameConstants.attrTable[i][30] = GameUtils.randomBetween(1, canvas.statSource.getInt(i + 8, 8));
            GameConstants.attrTable[i][29] = GameUtils.randomBetween(1, canvas.statSource.getInt(i + 8, 9));
            GameConstants.attrTable[i][31] = GameUtils.randomBetween(1, canvas.statSource.getInt(i + 8, 10));
            GameConstants.attrTable[i][32] = GameUtils.randomBetween(1, canvas.statSource.getInt(i + 8, 11));
        }
        // Columns 33 to 38 are cleared to -1 for all seven rows before rows 0 and 1 receive their
        // starting entries.
        for (int i = 0; i < 7; i++) {
            GameConstants.attrTable[i][33] = -1;
            GameConstants.attrTable[i][34] = -1;
            GameConstants.attrTable[i][35] = -1;
            GameConstants.attrTable[i][36] = -1;
            GameConstants.attrTable[i][37] = -1;
            GameConstants.attrTable[i][38] = -1;
        }
        GameConstants.attrTable[0][34] = 124;
        GameConstants.attrTable[0][35] = 134;
        GameConstants.attrTable[0][36] = 145;
        GameConstants.attrTable[1][33] = 119;
        GameConstants.attrTable[1][34] = 156;
        GameConstants.attrTable[1][35] = 161;
        GameConstants.attrTable[0][12] = 1;
    }

    /**
     * Fills row i + 3 as a fresh level-1 unit: columns 0 and 1 at 200, 2 and 3 at 100, other stats
     * and growths 28 to 32 rolled between 5 and 10, and growths 20 to 27 rolled within the bounds
     * in statTable[i]. Since the level is 1, computeThreshold sets the threshold to 780.
     * skillTable[6] gets the single skill 187 whatever i is.
     */
    public void setupUnit(int i) {
        GameConstants.attrTable[i + 3][10] = 1;
        GameConstants.attrTable[i + 3][0] = 200;
        GameConstants.attrTable[i + 3][2] = 100;
        GameConstants.attrTable[i + 3][1] = 200;
        GameConstants.attrTable[i + 3][3] = 100;
        GameConstants.attrTable[i + 3][4] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][5] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][6] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][25] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][9] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][13] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][15] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][14] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][16] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][17] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][20] = GameUtils.randomBetween(statTable[i][0], statTable[i][1]);
        GameConstants.attrTable[i + 3][21] = GameUtils.randomBetween(statTable[i][2], statTable[i][3]);
        GameConstants.attrTable[i + 3][22] = GameUtils.randomBetween(statTable[i][4], statTable[i][5]);
        GameConstants.attrTable[i + 3][23] = GameUtils.randomBetween(statTable[i][6], statTable[i][7]);
        GameConstants.attrTable[i + 3][24] = GameUtils.randomBetween(statTable[i][8], statTable[i][9]);
        GameConstants.attrTable[i + 3][26] = GameUtils.randomBetween(statTable[i][10], statTable[i][11]);
        GameConstants.attrTable[i + 3][27] = GameUtils.randomBetween(statTable[i][12], statTable[i][13]);
        GameConstants.attrTable[i + 3][28] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][30] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][29] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][31] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][32] = GameUtils.randomBetween(5, 10);
        GameConstants.attrTable[i + 3][11] = 0;
        // The cast applies to i alone before 3 is added, so the argument is the int row i + 3.
        computeThreshold((byte) i + 3);
        GameConstants.skillCounts[6] = 1;
        GameConstants.skillTable[6][0] = 187;
    }

    // experience needed for the next level, derived from the current level; resets the collected experience
    public void computeThreshold(int i) {
        // Integer arithmetic on L = level - 1: ((L^3 + 60) / 5) * (2L + 60) + 60. Level 1: 60 / 5
        // = 12, 12 * 60 = 720, plus 60 gives 780. Level 2: 61 / 5 = 12, 12 * 62 = 744, giving 804.
        // Level 3: 68 / 5 = 13, 13 * 64 = 832, giving 892.
        GameConstants.attrTable[i][18] = ((((((GameConstants.attrTable[i][10] - 1) * (GameConstants.attrTable[i][10] - 1) * (GameConstants.attrTable[i][10] - 1)) + 60) / 5) * ((GameConstants.attrTable[i][10] - 1) * 2 + 60)) + 60);
        GameConstants.attrTable[i][11] = 0;
    }

    /**
     * The test is strict, so experience equal to the threshold does not level up. One call raises
     * at most one level, and because levelUp resets experience to 0, any surplus is dropped.
     */
    public boolean checkLevelUp(int i) {
        if (GameConstants.attrTable[i][11] > GameConstants.attrTable[i][18]) {
            levelUp((byte) i);
            return true;
        }
        return false;
    }

    /**
     * Each stat gains its own growth column: 20 and 21 onto 1 and 3, 22 to 24 onto 4 to 6, 26 onto
     * 25, 27 onto 9, and 28 to 32 onto 13 to 17, matching how initLevelData and setupUnit filled
     * them.
     */
    public void levelUp(int i) {
        GameConstants.attrTable[i][10] = GameConstants.attrTable[i][10] + 1;
        GameConstants.attrTable[i][1] = GameConstants.attrTable[i][1] + GameConstants.attrTable[i][20];
        GameConstants.attrTable[i][3] = GameConstants.attrTable[i][3] + GameConstants.attrTable[i][21];
        GameConstants.attrTable[i][0] = GameConstants.attrTable[i][1];
        GameConstants.attrTable[i][2] = GameConstants.attrTable[i][3];
        GameConstants.attrTable[i][4] = GameConstants.attrTable[i][4] + GameConstants.attrTable[i][22];
        GameConstants.attrTable[i][5] = GameConstants.attrTable[i][5] + GameConstants.attrTable[i][23];
        GameConstants.attrTable[i][6] = GameConstants.attrTable[i][6] + GameConstants.attrTable[i][24];
        GameConstants.attrTable[i][25] = GameConstants.attrTable[i][25] + GameConstants.attrTable[i][26];
        GameConstants.attrTable[i][9] = GameConstants.attrTable[i][9] + GameConstants.attrTable[i][27];
        GameConstants.attrTable[i][13] = GameConstants.attrTable[i][13] + GameConstants.attrTable[i][28];
        GameConstants.attrTable[i][15] = GameConstants.attrTable[i][15] + GameConstants.attrTable[i][30];
        GameConstants.attrTable[i][14] = GameConstants.attrTable[i][14] + GameConstants.attrTable[i][29];
        GameConstants.attrTable[i][16] = GameConstants.attrTable[i][16] + GameConstants.attrTable[i][31];
        GameConstants.attrTable[i][17] = GameConstants.attrTable[i][17] + GameConstants.attrTable[i][32];
        canvas.recomputeStats(i);
        // These overwrite the copies made from columns 1 and 3 above, so once recomputeStats has
        // run, columns 49 and 50 decide the new values of 0 and 2.
        GameConstants.attrTable[i][0] = GameConstants.attrTable[i][49];
        GameConstants.attrTable[i][2] = GameConstants.attrTable[i][50];
        // Sets the threshold for the new level and drops collected experience to 0.
        computeThreshold((byte) i);
    }
}
