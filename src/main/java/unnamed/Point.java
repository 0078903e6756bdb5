/*
 * A mutable coordinate pair; copy gives an independent Point, and sameAs compares coordinates,
 * with null counting as unequal.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final Point copy() {
        return new Point(x, y);
    }

    public final boolean sameAs(Point other) {
        return other != null && other.x == x && other.y == y;
    }
}
