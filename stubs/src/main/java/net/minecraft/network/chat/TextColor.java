package net.minecraft.network.chat;

/** Stand-in for the game's text colour (see README): an RGB value. */
public record TextColor(int value) {
    public int getValue() {
        return value;
    }
}
