package jp.garrerix.sorceryjokers;

/**
 * A mutable int point; the no-argument form starts at the origin.
 */
class TPoint {
    /**
     * Mutable: TKey hands out these objects themselves.
     */
    int x;
    int y;

    TPoint() {
    }

    TPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
