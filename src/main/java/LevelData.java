/**
 * Each row is {grenades, sniper rounds}; row 2 starts with 3 grenades and 5 rounds.
 */
interface LevelData {
    /** Grenades and sniper rounds a level starts with when it is entered from the chapter list. */
    static short[][] startingAmmo = {{2, 0}, {3, 0}, {3, 5}, {3, 5}, {4, 5}, {4, 5}, {4, 10}, {5, 10}, {5, 10}, {5, 10}};
}
