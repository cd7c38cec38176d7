package net.minecraft.client.input;

/** Stand-in for the game's mouse button event (see README): position in GUI units and button. */
public record MouseButtonEvent(double x, double y, int button) {
}
