/*
 * A mutable, serializable pair of float coordinates used for outline points.
 */
package com.obnorix.cropimage;

import java.io.Serializable;

public class Point implements Serializable {

    private static final long serialVersionUID = 1L;
    public float x, y;

    public Point(float pX, float pY) {
        x = pX;
        y = pY;
    }

}
