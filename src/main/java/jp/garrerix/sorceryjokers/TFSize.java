/*
 * Mutable float width and height; the no-argument form sets both to -1.
 */
package jp.garrerix.sorceryjokers;

class TFSize {
    float w;
    float h;

    TFSize() {
        w = h = -1;
    }

    TFSize(float w, float h) {
        this.w = w;
        this.h = h;
    }
}
