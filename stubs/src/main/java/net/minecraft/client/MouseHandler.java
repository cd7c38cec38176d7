package net.minecraft.client;

/** Stand-in for the game's mouse (see README): the pointer in window pixels. */
public final class MouseHandler {
    private double x;
    private double y;

    public void moveTo(double newX, double newY) {
        x = newX;
        y = newY;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }
}
