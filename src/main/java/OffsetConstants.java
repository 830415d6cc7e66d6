/**
 * Fixes hudTop once, on first access, at thirty above getScreenBottom's value.
 */
interface OffsetConstants {
    static int hudTop = MathUtil.getScreenBottom() - 30;
}
