package net.minecraft.network.chat;

/** Stand-in for the game's text style (see README): a colour and strikethrough, each maybe unset. */
public record Style(TextColor color, Boolean strikethrough) {
    public static final Style EMPTY = new Style(null, null);

    public TextColor getColor() {
        return color;
    }

    public boolean isStrikethrough() {
        return Boolean.TRUE.equals(strikethrough);
    }

    public Style withColor(TextColor newColor) {
        return new Style(newColor, strikethrough);
    }

    public Style withStrikethrough(boolean on) {
        return new Style(color, on);
    }

    /** Fills what this style leaves unset from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, strikethrough != null ? strikethrough : parent.strikethrough);
    }
}
