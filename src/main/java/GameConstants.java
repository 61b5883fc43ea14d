/**
 * Holds static tables for a party of up to eight members and fixed lists of ids, names and
 * starting items. resetTables drops four of the tables, and initTables allocates any that are null
 * before filling them with default values. Because order is never dropped, its array survives a
 * reset while the others are rebuilt.
 */
public class  GameConstants {
	private GameCanvas game;
    /**
     * Eight rows of 51 columns, one row per member. initTables fills each row with its own column
     * numbers.
     */
    static int[][] attrTable;
    static int[] order;
    /**
     * One flag per member. initTables sets 1 for member 0 and 0 for the rest, so only member 0
     * starts out set.
     */
    static int[] active;
    static int[][] skillTable;
    static int[] skillCounts;
    static int memberCount;
    /** The number of members that fight (active value 2). */
    static int partySize;
    /** Starting item sets; the game hands out set 0, one of each. */
    static int[][] startItems = {{0, 3, 6, 8, 109, 125}};
    static int[] startItemCounts = {6};
    static int slotLimit = 3;
    static final int INDEX_ROLE_YAN_FEI = 0;
    static final int INDEX_ROLE_XIE_LINGSHAN = 1;
    static final int INDEX_ROLE_QINGFENG = 2;
    static final int INDEX_ROLE_GIANT_APE = 3;
    static final int INDEX_ROLE_EARTH_STONE = 4;
    static final int INDEX_ROLE_EYE_BAT = 5;
    static final int INDEX_ROLE_GHOST_FIRE = 6;
    static final int INDEX_0 = 0;
    static final int INDEX_1 = 1;
    static final int INDEX_20 = 20;
    static final int INDEX_2 = 2;
    static final int INDEX_3 = 3; 
    static final int INDEX_21 = 21;
    static final int INDEX_4 = 4;
    static final int INDEX_22 = 22;
    static final int INDEX_5 = 5;
    static final int INDEX_23 = 23;
    static final int INDEX_6 = 6;
    static final int INDEX_24 = 24;
    static final int INDEX_25 = 25;
    static final int INDEX_26 = 26;
    static final int INDEX_7 = 7;
    static final int INDEX_8 = 8;
    static final int INDEX_9 = 9;
    static final int INDEX_27 = 27;
    static final int INDEX_10 = 10;
    static final int INDEX_11 = 11;
    static final int INDEX_18 = 18;
    static final int INDEX_12 = 12;
    static final int INDEX_18_ALT = 18;
    static final int INDEX_13 = 13;
    static final int INDEX_14 = 14;
    static final int INDEX_15 = 15;
    static final int INDEX_16 = 16;
    static final int INDEX_17 = 17;
    static final int INDEX_28 = 28;
    static final int INDEX_29 = 29;
    static final int INDEX_30 = 30;
    static final int INDEX_31 = 31;
    static final int INDEX_32 = 32;
    static final int INDEX_33 = 33;
    static final int INDEX_34 = 34;
    static final int INDEX_35 = 35;
    static final int INDEX_36 = 36;
    static final int INDEX_37 = 37;
    static final int INDEX_38 = 38;
    static final int INDEX_39 = 39;
    static final int INDEX_40 = 40;
    static final int INDEX_41 = 41;
    static final int INDEX_42 = 42;
    static final int INDEX_43 = 43;
    static final int INDEX_44 = 44;
    static final int INDEX_45 = 45;
    static final int INDEX_46 = 46;
    static final int INDEX_47 = 47;
    static final int INDEX_48 = 48;
    static final int INDEX_49 = 49;
    static final int INDEX_50 = 50;
    static final int[] costTypes = new int[]{68, 69, 70, 72, 71, 73, 74};
    /**
     * Seven names whose positions match the INDEX_ROLE constants 0 through 6.
     */
    static final String[] petNames = { "燕飞", "谢灵珊", "清风道长", "巨猿灵兽", "地石灵兽", "眼蝠灵兽", "鬼火灵兽"};
    static final String[] petDescriptions = {"巨猿灵兽：体力与守备的成长值很高，属于血牛型,200灵石", "地石灵兽：力量的成长值很高，属于攻击型，200灵石", "眼蝠灵兽：速度的成长值极高，属于敏捷型,200灵石", "鬼火灵兽：法力与灵力的成长值很高，属于法术型，200灵石", "确定够买?新购买的灵兽为0级，将覆盖您以前同种类的灵兽"};
    static String[] missionTexts = new String[]{"", "", "", ""};
    static String[] missionTitles = new String[]{"", "", "", ""};
    static byte missionCount = 1;
    static final int[] petIds = new int[]{46, 47, 48, 49, 50, 54, 53, 15, 16, 18, 19, 17};
    /**
     * There are 51 ids, one for each column of attrTable and each constant from INDEX_0 to
     * INDEX_50.
     */
    static int[] skillIds = new int[]{24, 25, 26, 27, 7, 8, 9, 10, 11, 14, 15, 18, 16, 17, 19, 46, 47, 48, 49, 50, 54, 53, 20, 38, 82, 40, 42, 41, 43, 44, 45, 83, 84, 85, 86, 87, 88, 89, 90, 91, 91, 55, 56, 57, 58, 59, 60, 92, 93, 94, 96};

    /**
     * Leaves order and the mission arrays alone, so the next initTables allocates new zeroed
     * tables only for these four.
     */
    static void resetTables() {
        attrTable = null;
        active = null;
        skillTable = null;
        skillCounts = null;
    }

    static void initTables() {
        int row;
        // A table is allocated only when it is null, so calling this again reuses the existing
        // arrays and only overwrites their values.
        if(attrTable == null) {
        	attrTable = new int[8][51];
        }
        if(order == null) {
        	order = new int[8];
        }
        if(skillTable == null) {
        	skillTable = new int[8][15];
        }
        if(skillCounts == null) {
        	skillCounts = new int[8];
        }
        if(active == null) {
        	active = new int[8];
        }
        for(row = 0; row < 8; row++) {
            if(row == 0) {
            	active[row] = 1;
            }
            else {
            	active[row] = 0;
            }
        }
        // Sets just seven of the eight entries. order[7] stays 0 on a new array, or keeps its old
        // value when the array is reused.
        order[0] = 0;
        order[1] = 1;
        order[2] = 2;
        order[3] = 3;
        order[4] = 4;
        order[5] = 5;
        order[6] = 6;
        missionCount = 1;
        for(row = 0; row < 8; row++) {
            for(int col = 0; col < attrTable[0].length; col++) {
            	// After this loop every row reads 0, 1, 2 up to 50.
            	attrTable[row][col] = col;
            }
            // The mission arrays hold four entries, so only rows 0 to 3 clear them.
            if(row < 4) {
            	missionTexts[row] = "";
            	missionTitles[row] = "";
            }
        }
    }
}
