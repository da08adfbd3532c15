/**
 * Fixed numeric tables built once in the constructor, plus per-index and per-player work arrays
 * that other code fills. Three flat value lists are copied row-major into profiles, the two odds
 * tables and tripleTable, each with one running index. Arrays of 42 entries and arrays of 6
 * entries share those lengths, so entry i of each lines up. The state field is not set here.
 */
public class LookupTables
{

    public int[] turnCounts;

    public boolean[][] attacked;

    public int[][][] tripleTable;

    public int[] profile;

    public int[] owners;

    public int amount;

    /**
     * Built at declaration with the same 42 entries as owners, lists, order and placements.
     */
    public int[] sequence = new int[42];

    public int source;

    /**
     * Filled from the first six odds values; see the copy loops below.
     */
    public int[][] attackerOdds = new int[2][3];

    public boolean enabled;

    public int[] lists;

    public int attackCount;

    public int[] placements;

    /**
     * Twelve rows of five values each, filled from profileValues.
     */
    public int[][] profiles;

    public int placementsLeft;

    public int[][] defenderOdds = new int[2][3];

    public int target;

    /**
     * Left null here; whoever creates these tables must assign it before use.
     */
    public BoardState state;

    public int[] order;

    public int[] armyTotals;

    public int[] armies = new int[42];

    /**
     * Only lengths and fixed values are set up here; enabled starts false and every work array
     * starts zeroed.
     */
    public LookupTables()
    {
    	armyTotals = new int[6];
    	profile = new int[5];
    	tripleTable = new int[5][5][3];
    	turnCounts = new int[6];
    	profiles = new int[12][5];
    	owners = new int[42];
    	attacked = new boolean[42][10];
    	lists = new int[42];
    	order = new int[42];
    	placements = new int[42];
        enabled = false;
        int idx = 0;
        // 60 values are exactly 12 rows times 5, and the writes below must keep that count, or the
        // copy loop reads past them or leaves zeros.
        int[] profileValues = new int[60];

        profileValues[idx++] = 100;

        profileValues[idx++] = 45;

        profileValues[idx++] = 8;

        profileValues[idx++] = 9;

        profileValues[idx++] = 5;
        profileValues[idx++] = 71;
        profileValues[idx++] = 3;

        profileValues[idx++] = 3;

        profileValues[idx++] = 33;
        profileValues[idx++] = 77;
        profileValues[idx++] = 67;
        profileValues[idx++] = 85;
        profileValues[idx++] = 49;
        profileValues[idx++] = 86;
        profileValues[idx++] = 49;
        profileValues[idx++] = 68;
        profileValues[idx++] = 46;
        profileValues[idx++] = 63;
        profileValues[idx++] = 63;
        profileValues[idx++] = 76;
        profileValues[idx++] = 100;
        profileValues[idx++] = 27;
        profileValues[idx++] = 5;

        profileValues[idx++] = 77;

        profileValues[idx++] = 6;

        profileValues[idx++] = 7;

        profileValues[idx++] = 39;

        profileValues[idx++] = 77;

        profileValues[idx++] = 38;
        profileValues[idx++] = 100;
        profileValues[idx++] = 18;
        profileValues[idx++] = 83;
        profileValues[idx++] = 60;
        profileValues[idx++] = 36;
        profileValues[idx++] = 82;
        profileValues[idx++] = 17;
        profileValues[idx++] = 86;
        profileValues[idx++] = 19;
        profileValues[idx++] = 100;
        profileValues[idx++] = 3;

        profileValues[idx++] = 31;

        profileValues[idx++] = 3;
        profileValues[idx++] = 29;
        profileValues[idx++] = 62;
        profileValues[idx++] = 62;
        profileValues[idx++] = 13;
        profileValues[idx++] = 13;
        profileValues[idx++] = 44;
        profileValues[idx++] = 44;
        profileValues[idx++] = 100;
        profileValues[idx++] = 2;

        profileValues[idx++] = 57;

        profileValues[idx++] = 2;

        profileValues[idx++] = 2;

        profileValues[idx++] = 2;

        profileValues[idx++] = 90;

        profileValues[idx++] = 11;

        profileValues[idx++] = 61;

        profileValues[idx++] = 19;

        profileValues[idx++] = 13;
        // The index restarts so that profiles[x][y] = profileValues[x*5 + y]; for example,
        // profiles[1][0] takes entry 5, which is 71.
        idx = 0;
        for(int x = 0; x < 12; x++)
        {
            for(int y = 0; y < 5; y++)
            {
                profiles[x][y] = profileValues[idx++];
            }

        }

        idx = 0;
        // The twelve values cover two 2 by 3 tables: the first six go to attackerOdds and the last
        // six to defenderOdds.
        int[] odds = new int[12];
        odds[idx++] = 41;
        odds[idx++] = 57;
        odds[idx++] = 65;
        odds[idx++] = 25;
        odds[idx++] = 22;
        odds[idx++] = 37;
        odds[idx++] = 58;
        odds[idx++] = 42;
        odds[idx++] = 34;
        odds[idx++] = 74;
        odds[idx++] = 44;
        odds[idx++] = 29;
        // The index is reset only before the first loop, so the second loop carries on from 6. For
        // example, attackerOdds[1][2] = odds[5] = 37 and defenderOdds[0][0] = odds[6] = 58.
        idx = 0;
        for(int a = 0; a < 2; a++)
        {
            for(int b = 0; b < 3; b++)
            {
                attackerOdds[a][b] = odds[idx++];
            }

        }
        for(int a = 0; a < 2; a++)
        {
            for(int b = 0; b < 3; b++)
            {
                defenderOdds[a][b] = odds[idx++];
            }

        }

        idx = 0;
        // 75 values are exactly 5 by 5 by 3, the shape of tripleTable.
        int[] tableValues = new int[75];
        tableValues[idx++] = 2;
        tableValues[idx++] = 1;

        tableValues[idx++] = 0;
        tableValues[idx++] = 5;
        tableValues[idx++] = 6;

        tableValues[idx++] = 0;
        tableValues[idx++] = 10;

        tableValues[idx++] = 11;

        tableValues[idx++] = 0;
        tableValues[idx++] = 16;

        tableValues[idx++] = 0;
        tableValues[idx++] = 0;

        tableValues[idx++] = 18;

        tableValues[idx++] = 19;

        tableValues[idx++] = 0;
        tableValues[idx++] = 1;

        tableValues[idx++] = 3;

        tableValues[idx++] = 0;
        tableValues[idx++] = 6;

        tableValues[idx++] = 5;

        tableValues[idx++] = 0;
        tableValues[idx++] = 12;

        tableValues[idx++] = 13;

        tableValues[idx++] = 0;
        tableValues[idx++] = 16;

        tableValues[idx++] = 0;
        tableValues[idx++] = 0;

        tableValues[idx++] = 18;

        tableValues[idx++] = 19;

        tableValues[idx++] = 0;
        tableValues[idx++] = 3;

        tableValues[idx++] = 4;

        tableValues[idx++] = 0;
        tableValues[idx++] = 7;

        tableValues[idx++] = 9;

        tableValues[idx++] = 0;
        tableValues[idx++] = 11;

        tableValues[idx++] = 12;

        tableValues[idx++] = 0;
        tableValues[idx++] = 17;

        tableValues[idx++] = 0;
        tableValues[idx++] = 0;

        tableValues[idx++] = 19;

        tableValues[idx++] = 20;

        tableValues[idx++] = 0;
        tableValues[idx++] = 2;

        tableValues[idx++] = 4;

        tableValues[idx++] = 0;
        tableValues[idx++] = 5;

        tableValues[idx++] = 7;

        tableValues[idx++] = 0;
        tableValues[idx++] = 10;

        tableValues[idx++] = 12;

        tableValues[idx++] = 0;
        tableValues[idx++] = 17;

        tableValues[idx++] = 0;
        tableValues[idx++] = 0;

        tableValues[idx++] = 19;

        tableValues[idx++] = 20;

        tableValues[idx++] = 0;
        tableValues[idx++] = 4;

        tableValues[idx++] = 1;
        tableValues[idx++] = 0;
        tableValues[idx++] = 7;

        tableValues[idx++] = 8;

        tableValues[idx++] = 0;
        tableValues[idx++] = 15;

        tableValues[idx++] = 14;

        tableValues[idx++] = 0;
        tableValues[idx++] = 16;

        tableValues[idx++] = 17;

        tableValues[idx++] = 0;
        tableValues[idx++] = 19;

        tableValues[idx++] = 20;

        tableValues[idx++] = 0;
        // The index restarts so that tripleTable[a][b][c] = tableValues[a*15 + b*3 + c]; for
        // example, tripleTable[0][1][0] is entry 3, which is 5.
        idx = 0;
        for(int a = 0; a < 5; a++)
        {
            for(int b = 0; b < 5; b++)
            {
                for(int c = 0; c < 3; c++)
                {
                    tripleTable[a][b][c] = tableValues[idx++];
                }

            }

        }
    }
}
