/*
 * Rectangle made of an origin point and a size, each created fresh by every constructor so
 * rectangles never share them. The default sits at (0, 0) with width and height -1, and the copy
 * constructor copies all four values.
 */
package jp.garrerix.sorceryjokers;

class TFRect {
    final TFPoint origin;
    final TFSize size;

    TFRect() {
        origin = new TFPoint();
        size = new TFSize();
        origin.x = origin.y = 0;
        size.w = size.h = -1;
    }

    TFRect(float x, float y, float w, float h) {
        origin = new TFPoint();
        size = new TFSize();
        origin.x = x;
        origin.y = y;
        size.w = w;
        size.h = h;
    }
    
    TFRect(TFRect src) {
        origin = new TFPoint();
        size = new TFSize();
        origin.x = src.origin.x;
        origin.y = src.origin.y;
        size.w = src.size.w;
        size.h = src.size.h;
    }
};
