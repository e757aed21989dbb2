/*
 * Mutable float coordinate; the no-argument form starts at (0, 0).
 */
package jp.garrerix.sorceryjokers;

class TFPoint {
    float x;
    float y;

    TFPoint() {
        y = 0;
        x = 0;
    }

    TFPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
