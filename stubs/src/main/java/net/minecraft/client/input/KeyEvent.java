package net.minecraft.client.input;

/** Stand-in for the game's key press (see README): key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
