public class LookupTables
{

    public int[] turnCounts;

    public boolean[][] attacked;

    public int[][][] tripleTable;

    public int[] profile;

    public int[] owners;

    public int amount;

    public int[] sequence = new int[42];

    public int source;

    public int[][] attackerOdds = new int[2][3];

    public boolean enabled;

    public int[] lists;

    public int attackCount;

    public int[] placements;

    public int[][] profiles;

    public int placementsLeft;

    public int[][] defenderOdds = new int[2][3];

    public int target;

    public BoardState state;

    public int[] order;

    public int[] armyTotals;

    public int[] armies = new int[42];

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
        int[] lookupgrid = new int[60];

        lookupgrid[idx++] = 100;

        lookupgrid[idx++] = 45;

        lookupgrid[idx++] = 8;

        lookupgrid[idx++] = 9;

        lookupgrid[idx++] = 5;
        lookupgrid[idx++] = 71;
        lookupgrid[idx++] = 3;

        lookupgrid[idx++] = 3;

        lookupgrid[idx++] = 33;
        lookupgrid[idx++] = 77;
        lookupgrid[idx++] = 67;
        lookupgrid[idx++] = 85;
        lookupgrid[idx++] = 49;
        lookupgrid[idx++] = 86;
        lookupgrid[idx++] = 49;
        lookupgrid[idx++] = 68;
        lookupgrid[idx++] = 46;
        lookupgrid[idx++] = 63;
        lookupgrid[idx++] = 63;
        lookupgrid[idx++] = 76;
        lookupgrid[idx++] = 100;
        lookupgrid[idx++] = 27;
        lookupgrid[idx++] = 5;

        lookupgrid[idx++] = 77;

        lookupgrid[idx++] = 6;

        lookupgrid[idx++] = 7;

        lookupgrid[idx++] = 39;

        lookupgrid[idx++] = 77;

        lookupgrid[idx++] = 38;
        lookupgrid[idx++] = 100;
        lookupgrid[idx++] = 18;
        lookupgrid[idx++] = 83;
        lookupgrid[idx++] = 60;
        lookupgrid[idx++] = 36;
        lookupgrid[idx++] = 82;
        lookupgrid[idx++] = 17;
        lookupgrid[idx++] = 86;
        lookupgrid[idx++] = 19;
        lookupgrid[idx++] = 100;
        lookupgrid[idx++] = 3;

        lookupgrid[idx++] = 31;

        lookupgrid[idx++] = 3;
        lookupgrid[idx++] = 29;
        lookupgrid[idx++] = 62;
        lookupgrid[idx++] = 62;
        lookupgrid[idx++] = 13;
        lookupgrid[idx++] = 13;
        lookupgrid[idx++] = 44;
        lookupgrid[idx++] = 44;
        lookupgrid[idx++] = 100;
        lookupgrid[idx++] = 2;

        lookupgrid[idx++] = 57;

        lookupgrid[idx++] = 2;

        lookupgrid[idx++] = 2;

        lookupgrid[idx++] = 2;

        lookupgrid[idx++] = 90;

        lookupgrid[idx++] = 11;

        lookupgrid[idx++] = 61;

        lookupgrid[idx++] = 19;

        lookupgrid[idx++] = 13;
        idx = 0;
        for(int x = 0; x < 12; x++)
        {
            for(int y = 0; y < 5; y++)
            {
                profiles[x][y] = lookupgrid[idx++];
            }

        }

        idx = 0;
        int[] m = new int[12];
        m[idx++] = 41;
        m[idx++] = 57;
        m[idx++] = 65;
        m[idx++] = 25;
        m[idx++] = 22;
        m[idx++] = 37;
        m[idx++] = 58;
        m[idx++] = 42;
        m[idx++] = 34;
        m[idx++] = 74;
        m[idx++] = 44;
        m[idx++] = 29;
        idx = 0;
        for(int a = 0; a < 2; a++)
        {
            for(int b = 0; b < 3; b++)
            {
                attackerOdds[a][b] = m[idx++];
            }

        }
        for(int a = 0; a < 2; a++)
        {
            for(int b = 0; b < 3; b++)
            {
                defenderOdds[a][b] = m[idx++];
            }

        }

        idx = 0;
        int[] animations = new int[75];
        animations[idx++] = 2;
        animations[idx++] = 1;

        animations[idx++] = 0;
        animations[idx++] = 5;
        animations[idx++] = 6;

        animations[idx++] = 0;
        animations[idx++] = 10;

        animations[idx++] = 11;

        animations[idx++] = 0;
        animations[idx++] = 16;

        animations[idx++] = 0;
        animations[idx++] = 0;

        animations[idx++] = 18;

        animations[idx++] = 19;

        animations[idx++] = 0;
        animations[idx++] = 1;

        animations[idx++] = 3;

        animations[idx++] = 0;
        animations[idx++] = 6;

        animations[idx++] = 5;

        animations[idx++] = 0;
        animations[idx++] = 12;

        animations[idx++] = 13;

        animations[idx++] = 0;
        animations[idx++] = 16;

        animations[idx++] = 0;
        animations[idx++] = 0;

        animations[idx++] = 18;

        animations[idx++] = 19;

        animations[idx++] = 0;
        animations[idx++] = 3;

        animations[idx++] = 4;

        animations[idx++] = 0;
        animations[idx++] = 7;

        animations[idx++] = 9;

        animations[idx++] = 0;
        animations[idx++] = 11;

        animations[idx++] = 12;

        animations[idx++] = 0;
        animations[idx++] = 17;

        animations[idx++] = 0;
        animations[idx++] = 0;

        animations[idx++] = 19;

        animations[idx++] = 20;

        animations[idx++] = 0;
        animations[idx++] = 2;

        animations[idx++] = 4;

        animations[idx++] = 0;
        animations[idx++] = 5;

        animations[idx++] = 7;

        animations[idx++] = 0;
        animations[idx++] = 10;

        animations[idx++] = 12;

        animations[idx++] = 0;
        animations[idx++] = 17;

        animations[idx++] = 0;
        animations[idx++] = 0;

        animations[idx++] = 19;

        animations[idx++] = 20;

        animations[idx++] = 0;
        animations[idx++] = 4;

        animations[idx++] = 1;
        animations[idx++] = 0;
        animations[idx++] = 7;

        animations[idx++] = 8;

        animations[idx++] = 0;
        animations[idx++] = 15;

        animations[idx++] = 14;

        animations[idx++] = 0;
        animations[idx++] = 16;

        animations[idx++] = 17;

        animations[idx++] = 0;
        animations[idx++] = 19;

        animations[idx++] = 20;

        animations[idx++] = 0;
        idx = 0;
        for(int a = 0; a < 5; a++)
        {
            for(int b = 0; b < 5; b++)
            {
                for(int c = 0; c < 3; c++)
                {
                    tripleTable[a][b][c] = animations[idx++];
                }

            }

        }
    }
}
