/**
 * Holds a pair of public static bounds, both mutable, currently 8 and 9.
 */
final class Limits {
    public static int maxValue = 9;
    public static int minValue = 8;
}
