/*
 * Callback that reports which side's drawable, top, bottom, left or right, was clicked.
 */
package com.dorvedex.keepitsafe.callback;

public interface IDrawableClickListener {
    public enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT};
    public void onClick(DrawablePosition target);
}
