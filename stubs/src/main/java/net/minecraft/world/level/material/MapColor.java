package net.minecraft.world.level.material;

/**
 * Stand-in for the game's map palette (see README), with a palette of its own: a packed id is
 * base * 4 + shade. Base 0 is transparent, bases 1 to 7 are greys, and bases 8 to 63 step around
 * the colour wheel from red (base 8) through green (about base 27) and blue. The four shades scale
 * the base colour by 180, 220, 255 and 135 out of 255. Colours are returned as 0xAARRGGBB.
 */
public final class MapColor {
    private static final int[] SHADES = {180, 220, 255, 135};

    private MapColor() {
    }

    public static int getColorFromPackedId(int packedId) {
        int base = (packedId >> 2) & 63;
        if (base == 0) {
            return 0;
        }
        int rgb = base < 8 ? grey(base) : wheel(base);
        int shade = SHADES[packedId & 3];
        int r = ((rgb >> 16) & 255) * shade / 255;
        int g = ((rgb >> 8) & 255) * shade / 255;
        int b = (rgb & 255) * shade / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int grey(int base) {
        int v = base * 255 / 7;
        return v << 16 | v << 8 | v;
    }

    /** A saturated colour at hue (base - 8) / 56 of the wheel. */
    private static int wheel(int base) {
        double hue = (base - 8) * 6.0 / 56.0;
        int max = 217;
        int min = 54;
        double f = hue - Math.floor(hue);
        int up = (int) Math.round(min + (max - min) * f);
        int down = (int) Math.round(max - (max - min) * f);
        int[] rgb = switch ((int) Math.floor(hue)) {
            case 0 -> new int[]{max, up, min};
            case 1 -> new int[]{down, max, min};
            case 2 -> new int[]{min, max, up};
            case 3 -> new int[]{min, down, max};
            case 4 -> new int[]{up, min, max};
            default -> new int[]{max, min, down};
        };
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }
}
