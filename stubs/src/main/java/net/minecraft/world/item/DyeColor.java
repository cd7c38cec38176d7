package net.minecraft.world.item;

/** Stand-in for the game's sixteen dye colours (see README), each with a name and an RGB colour. */
public enum DyeColor {
    /**
     * These RGB values differ from the game's dye colours, so tints made from them will not match
     * it.
     */
    WHITE("white", 0xF0F0F0), ORANGE("orange", 0xF08020), MAGENTA("magenta", 0xC040C0), LIGHT_BLUE("light_blue", 0x60A0E0),
    YELLOW("yellow", 0xF0E020), LIME("lime", 0x80D020), PINK("pink", 0xF090B0), GRAY("gray", 0x404040),
    LIGHT_GRAY("light_gray", 0xA0A0A0), CYAN("cyan", 0x208090), PURPLE("purple", 0x8030B0), BLUE("blue", 0x3040A0),
    BROWN("brown", 0x805030), GREEN("green", 0x507020), RED("red", 0xB03030), BLACK("black", 0x181818);

    private final String name;
    private final int rgb;

    DyeColor(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    public String getName() {
        return name;
    }

    public int getTextureDiffuseColor() {
        return rgb;
    }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.name.equals(name)) {
                return color;
            }
        }
        return fallback;
    }
}
