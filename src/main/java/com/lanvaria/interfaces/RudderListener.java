/*
 * Reports steering-wheel changes as an int action plus a Point position.
 */
package com.lanvaria.interfaces;

import android.graphics.Point;

public interface RudderListener {
    void onSteeringWheelChanged(int action, Point p);
}
