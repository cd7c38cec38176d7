package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.world.level.material.MapColor;

/** Test helper: map colour bytes and sprite images for scripts, in the stand-in's palette. */
public final class MapArt {
    /** Packed ids of the stand-in palette at full shade. */
    public static final int GREY = 2 * 4 + 2;
    public static final int DARK = 4 + 2;
    public static final int RED = 8 * 4 + 2;
    public static final int GREEN = 27 * 4 + 2;
    public static final int BLUE = 45 * 4 + 2;

    private MapArt() {
    }

    /** A 128x128 map of one colour. */
    public static byte[] filled(int packedId) {
        byte[] map = new byte[128 * 128];
        Arrays.fill(map, (byte) packedId);
        return map;
    }

    /** A card map for a 2x2 card: a dark frame from 10 to 117 with lines between the cells. */
    public static byte[] board() {
        byte[] map = filled(GREY);
        for (int i = 10; i <= 117; i++) {
            for (int line : new int[]{10, 63, 117}) {
                map[i * 128 + line] = (byte) DARK;
                map[line * 128 + i] = (byte) DARK;
            }
        }
        return map;
    }

    /** Fills the inside of a cell of the 2x2 board. */
    public static void boardCell(byte[] map, int row, int col, int packedId) {
        square(map, 66 - 54 * (1 - col), 66 - 54 * (1 - row), 50, packedId);
    }

    /** Paints a square of one colour into a map. */
    public static void square(byte[] map, int x, int y, int size, int packedId) {
        for (int row = y; row < y + size; row++) {
            Arrays.fill(map, row * 128 + x, row * 128 + x + size, (byte) packedId);
        }
    }

    /** An item icon's shape: a diamond filling a 16x16 box. */
    private static boolean inIcon(int x, int y) {
        return Math.abs(2 * x - 15) + Math.abs(2 * y - 15) <= 16;
    }

    /** The icon in a cell of a 5x5 card at the given row and column: 16 pixels wide, 20 apart, from 14. */
    public static void cardCell(byte[] map, int row, int col, int packedId) {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (inIcon(x, y)) {
                    map[(14 + row * 20 + y) * 128 + 14 + col * 20 + x] = (byte) packedId;
                }
            }
        }
    }

    /**
     * Writes a 5x5 card map whose first cell shows a red icon and the others a blue one, and the
     * sprites of minecraft:red_wool and minecraft:blue_wool; returns the script that holds the map.
     */
    public static List<String> analysisCard(GameRun game) throws IOException {
        byte[] map = filled(GREY);
        for (int cell = 0; cell < 25; cell++) {
            cardCell(map, cell / 5, cell % 5, cell == 0 ? RED : BLUE);
        }
        game.write("card.map", map);
        game.write("red.png", spritePng(RED));
        game.write("blue.png", spritePng(BLUE));
        return List.of("join", "sprite minecraft:red_wool red.png", "sprite minecraft:blue_wool blue.png",
                "hold main minecraft:filled_map 5 card.map");
    }

    /** A 16x16 icon PNG of one palette colour, transparent around the icon's shape. */
    public static byte[] spritePng(int packedId) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, inIcon(x, y) ? MapColor.getColorFromPackedId(packedId) : 0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
