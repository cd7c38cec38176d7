package com.mojang.blaze3d.platform;

/** Stand-in for the game window (see README): its size in pixels and the GUI scale. */
public final class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    public void resize(int newWidth, int newHeight, int newGuiScale) {
        width = newWidth;
        height = newHeight;
        guiScale = Math.max(1, newGuiScale);
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
