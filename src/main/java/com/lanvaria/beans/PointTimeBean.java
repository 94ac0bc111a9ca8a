/*
 * Stores a point together with a time and a distance value. The copy constructor copies the
 * coordinates into this object's own PointF, so the copy never shares its point with the source.
 */
package com.lanvaria.beans;

import android.graphics.PointF;

public class PointTimeBean {
    public PointF point = new PointF();
    public float time;
    public float distance;

    public PointTimeBean(float x, float y, float time, float distance) {
        point.set(x, y);
        this.time = time;
        this.distance = distance;
    }

    public PointTimeBean(PointTimeBean other) {
        point.set(other.point);
        time = other.time;
        distance = other.distance;
    }

    public void set(float x, float y, long time, float distance) {
        point.set(x, y);
        this.time = time;
        this.distance = distance;
    }

}
