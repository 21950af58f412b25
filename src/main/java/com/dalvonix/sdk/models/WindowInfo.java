/*
 * Immutable description of one desktop window: its id, its title, and its position and size as
 * plain ints.
 */
package com.dalvonix.sdk.models;

/**
 * A window on a sandbox's desktop, with its position and size in pixels.
 */
public class WindowInfo {
    private final String windowId;
    private final String title;
    /**
     * No range checks are made, so negative or off-screen coordinates and zero sizes pass through
     * unchanged.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public WindowInfo(String windowId, String title, int x, int y, int width, int height) {
        this.windowId = windowId;
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getWindowId() {
        return windowId;
    }

    public String getTitle() {
        return title;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "WindowInfo{" +
                "windowId='" + windowId + '\'' +
                ", title='" + title + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
