/*
 * An integer x, y pair, set in the constructor and read through getters.
 */
package app.text;

public final class Point2 {

    private int x;
    private int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

}
