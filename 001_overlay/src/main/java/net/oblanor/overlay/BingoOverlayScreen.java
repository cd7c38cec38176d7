/*
 * Draws a 5 by 5 bingo card from an already computed analysis, with each tile showing a scaled-up
 * colour thumbnail and, if one was found, the guessed item over it. While the screen is open, the
 * menu background blur setting is forced to zero. The saved value is restored in removed, so added
 * and removed must run as a pair. Hovering a tile highlights it and queues a tooltip with the
 * guessed name (or "Unknown") and a match percentage taken from the cell's distance.
 */
package net.oblanor.overlay;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class BingoOverlayScreen extends Screen {
    private static final int GRID = 5;
    /**
     * Tiles are spaced 44 pixels apart but each draws only 42, leaving a 2-pixel gap. Starting 10
     * pixels in, the five columns end at 228 and fit inside the 240-wide panel.
     */
    private static final int TILE = 44;
    private static final int ICON = 16;
    /**
     * Each of the 16 by 16 icon pixels becomes a 2 by 2 square, so a thumbnail covers 32 by 32
     * pixels starting 4 pixels into its tile.
     */
    private static final int MAP_ICON_SCALE = 2;

    private final BingoOverlayAnalyzer.Analysis analysis;
    /**
     * A value of -1 means nothing is saved. removed restores only a value captured in added, then
     * sets this back to -1 so a second removal does nothing.
     */
    private int previousMenuBlur = -1;

    protected BingoOverlayScreen(BingoOverlayAnalyzer.Analysis analysis) {
        super(Component.literal("Bingo Card Overlay"));
        this.analysis = analysis;
    }

    @Override
    public void added() {
        super.added();
        if (minecraft != null) {
            // Save the player's own setting before overwriting it, so removed can put it back.
            previousMenuBlur = minecraft.options.getMenuBackgroundBlurriness();
            minecraft.options.menuBackgroundBlurriness().set(0);
        }
    }

    @Override
    public void removed() {
        if (minecraft != null && previousMenuBlur >= 0) {
            minecraft.options.menuBackgroundBlurriness().set(previousMenuBlur);
            previousMenuBlur = -1;
        }
        super.removed();
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes the overlay too, and the event is consumed instead of being
        // passed on.
        if (minecraft != null && minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        int panelWidth = 240;
        int panelHeight = 260;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xCC101010);
        graphics.centeredText(this.font, this.title, left + panelWidth / 2, top + 8, 0xFFFFFFFF);

        int gridLeft = left + 10;
        int gridTop = top + 24;
        BingoOverlayAnalyzer.CellResult selected = null;
        // analysis.cells() is indexed [row][column] and must be at least 5 by 5 here.
        for (int row = 0; row < GRID; row++) {
            for (int column = 0; column < GRID; column++) {
                int x = gridLeft + column * TILE;
                int y = gridTop + row * TILE;
                graphics.fill(x, y, x + TILE - 2, y + TILE - 2, 0xCC202020);
                graphics.fill(x + 1, y + 1, x + TILE - 3, y + TILE - 3, 0xCC303030);

                BingoOverlayAnalyzer.CellResult cell = analysis.cells()[row][column];
                drawMapIcon(graphics, cell.mapPixels(), x + 4, y + 4);
                ItemStack guess = cell.guessedItem();
                if (!guess.isEmpty()) {
                    // Drawn after the thumbnail, so the item sits over its lower-right corner.
                    graphics.item(guess, x + 22, y + 20);
                }

                // The hit test uses the same 42-pixel extent as the tile fill, so hovering a gap
                // selects nothing, and at most one tile matches.
                if (mouseX >= x && mouseX < x + TILE - 2 && mouseY >= y && mouseY < y + TILE - 2) {
                    selected = cell;
                    graphics.fill(x, y, x + TILE - 2, y + TILE - 2, 0x44FFFFFF);
                }
            }
        }

        if (selected != null) {
            ItemStack guess = selected.guessedItem();
            String confidence = confidenceText(selected.distance());
            if (!guess.isEmpty()) {
                graphics.setComponentTooltipForNextFrame(
                        this.font,
                        List.of(Component.literal(selected.guessedName()), Component.literal("match " + confidence)),
                        mouseX,
                        mouseY
                );
            } else {
                graphics.setComponentTooltipForNextFrame(
                        this.font,
                        List.of(Component.literal("Unknown"), Component.literal("match " + confidence)),
                        mouseX,
                        mouseY
                );
            }
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawMapIcon(GuiGraphicsExtractor graphics, int[] pixels, int x, int y) {
        for (int pixelY = 0; pixelY < ICON; pixelY++) {
            for (int pixelX = 0; pixelX < ICON; pixelX++) {
                // pixels is read as 256 colours in row-major order, each passed straight to fill,
                // so its alpha byte decides how opaque that square is.
                int color = pixels[pixelY * ICON + pixelX];
                int drawX = x + pixelX * MAP_ICON_SCALE;
                int drawY = y + pixelY * MAP_ICON_SCALE;
                graphics.fill(
                        drawX,
                        drawY,
                        drawX + MAP_ICON_SCALE,
                        drawY + MAP_ICON_SCALE,
                        color
                );
            }
        }
    }

    private String confidenceText(double distance) {
        // Worked values: distance 0 gives "100%", 4500 gives "50%", and 9000 or more gives "0%". A
        // negative distance is clamped to "100%".
        double normalized = Mth.clamp(1.0 - distance / 9000.0, 0.0, 1.0);
        return String.format(Locale.ROOT, "%.0f%%", normalized * 100.0);
    }
}
