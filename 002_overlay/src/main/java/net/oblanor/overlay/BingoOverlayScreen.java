/*
 * A panel that shows a finished analysis as a 5×5 grid of tiles, each with the cell's resampled
 * map pixels drawn at twice their size and the guessed item's icon beside them. The tile under the
 * mouse gets a tooltip with the guessed name and a match percentage. While the screen is open the
 * menu background blur is set to zero, and the earlier value is restored when it is removed.
 */
package net.oblanor.overlay;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class BingoOverlayScreen extends Screen {
    private static final int GRID = 5;
    private static final int TILE = 44;
    private static final int ICON = 16;
    private static final int MAP_ICON_SCALE = 2;

    /**
     * Expected to hold a full 5×5 cells array; render reads every cell on each frame.
     */
    private final BingoOverlayAnalyzer.Analysis analysis;
    /**
     * -1 means no value is saved, so removed restores only what added stored, and does so at most
     * once.
     */
    private int previousMenuBlur = -1;

    protected BingoOverlayScreen(BingoOverlayAnalyzer.Analysis analysis) {
        super(Component.literal("Bingo Card Overlay"));
        this.analysis = analysis;
    }

    @Override
    public void added() {
        super.added();
        if (this.minecraft != null) {
            this.previousMenuBlur = this.minecraft.options.getMenuBackgroundBlurriness();
            this.minecraft.options.menuBackgroundBlurriness().set(0);
        }
    }

    @Override
    public void removed() {
        if (this.minecraft != null && this.previousMenuBlur >= 0) {
            this.minecraft.options.menuBackgroundBlurriness().set(this.previousMenuBlur);
            this.previousMenuBlur = -1;
        }
        super.removed();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key closes the screen as well as Escape.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, so it goes first and the panel lies over it.
        super.render(graphics, mouseX, mouseY, partialTick);

        // The panel is 240×260: 10 pixels of margin at each side and 24 at the top for the title
        // above the 220-pixel grid, centered on the screen.
        int panelWidth = GRID * TILE + 20;
        int panelHeight = GRID * TILE + 40;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;

        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xCC101010);
        graphics.drawCenteredString(this.font, this.title, left + panelWidth / 2, top + 8, 0xFFFFFF);

        int gridLeft = left + 10;
        int gridTop = top + 24;

        BingoOverlayAnalyzer.CellResult hovered = null;
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                int x = gridLeft + col * TILE;
                int y = gridTop + row * TILE;

                // Each tile covers 42×42 of its 44-pixel slot, leaving a two-pixel gap, and the
                // inner fill leaves a one-pixel border.
                graphics.fill(x, y, x + TILE - 2, y + TILE - 2, 0xCC202020);
                graphics.fill(x + 1, y + 1, x + TILE - 3, y + TILE - 3, 0xCC303030);

                BingoOverlayAnalyzer.CellResult cell = this.analysis.cells()[row][col];
                // The 32×32 map sample sits at the tile's top-left and the 16×16 item icon at
                // offset (22, 20), so the two do not overlap.
                this.drawMapIcon(graphics, cell.mapPixels(), x + 4, y + 4);

                ItemStack guessed = cell.guessedItem();
                if (!guessed.isEmpty()) {
                    graphics.renderItem(guessed, x + 22, y + 20);
                }

                // The hit test uses the same 42-pixel area as the tile, so the gaps between tiles
                // show no tooltip.
                if (mouseX >= x && mouseX < x + TILE - 2 && mouseY >= y && mouseY < y + TILE - 2) {
                    hovered = cell;
                    graphics.fill(x, y, x + TILE - 2, y + TILE - 2, 0x44FFFFFF);
                }
            }
        }

        if (hovered != null) {
            ItemStack guessed = hovered.guessedItem();
            String confidence = this.confidenceText(hovered.distance());

            if (!guessed.isEmpty()) {
                graphics.renderTooltip(this.font, List.of(Component.literal(hovered.guessedName()), Component.literal("match " + confidence)), Optional.empty(), guessed, mouseX, mouseY);
            } else {
                graphics.renderTooltip(this.font, List.of(Component.literal("Unknown"), Component.literal("match " + confidence)), Optional.empty(), ItemStack.EMPTY, mouseX, mouseY);
            }
        }
    }

    /**
     * Draws each of the 256 sampled colors as a 2×2 filled square, row by row, passing the color
     * value straight to fill.
     */
    private void drawMapIcon(GuiGraphics graphics, int[] pixels, int x, int y) {
        for (int py = 0; py < ICON; py++) {
            for (int px = 0; px < ICON; px++) {
                int color = pixels[py * ICON + px];
                int dx = x + px * MAP_ICON_SCALE;
                int dy = y + py * MAP_ICON_SCALE;
                graphics.fill(dx, dy, dx + MAP_ICON_SCALE, dy + MAP_ICON_SCALE, color);
            }
        }
    }

    /**
     * Maps the mean squared distance linearly onto a percentage: 0 gives 100%, 4500 gives 50%, and
     * 9000 or more, including Double.MAX_VALUE for no match, gives 0%.
     */
    private String confidenceText(double distance) {
        double normalized = Mth.clamp(1.0 - (distance / 9000.0), 0.0, 1.0);
        return String.format(Locale.ROOT, "%.0f%%", normalized * 100.0);
    }
}
