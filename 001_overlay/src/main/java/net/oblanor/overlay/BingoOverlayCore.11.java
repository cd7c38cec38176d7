package net.oblanor.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BingoOverlayCore {
    private static final CardState STATE = new CardState();

    // Drag mode flags: either a whole move, or a combination of the edges being resized.
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_LEFT = 2;
    private static final int DRAG_RIGHT = 4;
    private static final int DRAG_TOP = 8;
    private static final int DRAG_BOTTOM = 16;
    private static final int TARGET_SCOREBOARD = 2;
    private static final int TARGET_SLIDERS = 3;
    /**
     * This array is indexed in parallel with COLOR_NAMES by manualTeamColor. Both must keep the
     * same length, and the colour slider spans 0..length-1.
     */
    private static final int[] TEAM_COLORS = {
            0x222222, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF, 0xFF91C8
    };
    private static final String[] COLOR_NAMES = {
            "Black", "Blue", "Green", "Cyan", "Red", "Purple", "Gold", "Grey",
            "Dark grey", "Light blue", "Lime", "Aqua", "Bright red", "Magenta", "Yellow", "White", "Pink"
    };

    /**
     * This screen does not pause the game. The scroll position lasts only as long as this screen
     * instance.
     */
    private static class BlacklistScreen extends Screen {
        private static final int PANEL_W = 280;
        private static final int PANEL_H = 230;
        private static final int ROW_H = 20;
        private int scrollOffset = 0;

        protected BlacklistScreen() {
            super(Component.literal("Card Filter Blacklist"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Keep the game view visible behind the panel.
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            if (minecraft == null) {
                return;
            }
            int guiW = minecraft.getWindow().getGuiScaledWidth();
            int guiH = minecraft.getWindow().getGuiScaledHeight();
            int x = (guiW - PANEL_W) / 2;
            int y = (guiH - PANEL_H) / 2;
            graphics.fill(x, y, x + PANEL_W, y + PANEL_H, 0xD0101010);
            graphics.fill(x + 1, y + 1, x + PANEL_W - 1, y + PANEL_H - 1, 0x80202020);
            graphics.text(minecraft.font, "Blacklisted Items (right-click to remove)", x + 8, y + 8, 0xFFFFFFFF, true);

            int rowStartY = y + 26;
            // (230 - 34) / 20 gives 9 visible rows.
            int maxRows = Math.max(1, (PANEL_H - 34) / ROW_H);
            // A copy is used so rows keep a fixed order for this frame. mouseClicked rebuilds the
            // list the same way, so row indices match what was drawn.
            List<String> ids = new ArrayList<>(STATE.blacklistedItemIds);
            int maxOffset = Math.max(0, ids.size() - maxRows);
            // Re-clamped every frame because removals can shrink the list below the current
            // offset.
            scrollOffset = Mth.clamp(scrollOffset, 0, maxOffset);
            // The range label is 1-based. For example, 12 items at offset 3 show "4-12/12"; an
            // empty list shows "0-0/0".
            graphics.text(minecraft.font,
                    (ids.isEmpty() ? "0" : Integer.toString(Math.min(ids.size(), scrollOffset + 1)))
                            + "-" + Math.min(ids.size(), scrollOffset + maxRows) + "/" + ids.size(),
                    x + PANEL_W - 86, y + 8, 0xFFCCCCCC, false);

            if (ids.isEmpty()) {
                graphics.text(minecraft.font, "Empty blacklist. Hover card item + P to add.", x + 8, rowStartY + 4, 0xFFB0B0B0, false);
                return;
            }
            for (int i = 0; i < maxRows; i++) {
                int idx = scrollOffset + i;
                if (idx >= ids.size()) {
                    break;
                }
                int rowY = rowStartY + i * ROW_H;
                String id = ids.get(idx);
                // This row rectangle must stay identical to the one tested in mouseClicked.
                boolean hover = mouseX >= x + 6 && mouseX <= x + PANEL_W - 6 && mouseY >= rowY && mouseY <= rowY + ROW_H - 2;
                graphics.fill(x + 6, rowY, x + PANEL_W - 6, rowY + ROW_H - 2, hover ? 0x50FFFFFF : 0x30303030);

                // Ids with no matching item fall back to showing the raw id text.
                Item item = itemById(id);
                if (item != null) {
                    ItemStack stack = item.getDefaultInstance();
                    graphics.item(stack, x + 10, rowY + 2);
                    graphics.text(minecraft.font, stack.getHoverName().getString(), x + 32, rowY + 6, 0xFFEAEAEA, false);
                } else {
                    graphics.text(minecraft.font, id, x + 10, rowY + 6, 0xFFEAEAEA, false);
                }
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = event.button();
            // Button 1 is the right button. The layout is recomputed exactly as in
            // extractRenderState so a click lands on the row drawn under it.
            if (button == 1 && minecraft != null) {
                // Right-click removes item from blacklist.
                int guiW = minecraft.getWindow().getGuiScaledWidth();
                int guiH = minecraft.getWindow().getGuiScaledHeight();
                int x = (guiW - PANEL_W) / 2;
                int y = (guiH - PANEL_H) / 2;
                int rowStartY = y + 26;
                int maxRows = Math.max(1, (PANEL_H - 34) / ROW_H);
                int mx = (int) mouseX;
                int my = (int) mouseY;
                List<String> ids = new ArrayList<>(STATE.blacklistedItemIds);
                for (int i = 0; i < maxRows; i++) {
                    int idx = scrollOffset + i;
                    if (idx >= ids.size()) {
                        break;
                    }
                    int rowY = rowStartY + i * ROW_H;
                    if (mx >= x + 6 && mx <= x + PANEL_W - 6 && my >= rowY && my <= rowY + ROW_H - 2) {
                        // Removes by id from the live set, then saves; returning true consumes the
                        // click.
                        STATE.blacklistedItemIds.remove(ids.get(idx));
                        saveLayout();
                        return true;
                    }
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (minecraft == null) {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            int maxRows = Math.max(1, (PANEL_H - 34) / ROW_H);
            // For example, 15 entries with 9 visible rows allow offsets 0..6.
            int maxOffset = Math.max(0, STATE.blacklistedItemIds.size() - maxRows);
            if (scrollY > 0.0D) {
                // Wheel up scrolls toward the start of the list.
                scrollOffset = Mth.clamp(scrollOffset - 1, 0, maxOffset);
                return true;
            }
            if (scrollY < 0.0D) {
                // Wheel down scrolls toward the end of the list.
                scrollOffset = Mth.clamp(scrollOffset + 1, 0, maxOffset);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
    }

    /**
     * Both ends are inclusive: start 2, end 5 give a length of 4.
     */
    private record Band(int start, int end) {
        int length() {
            return end - start + 1;
        }
    }

    private record BlockedCandidate(int slot, int score) {
    }

    /**
     * An edge counts as hit within 6px, so a corner sets two flags. A move is reported only when
     * no edge is near and the point is inside. Width and height use the larger of the set and last
     * drawn size, with at least 18 height.
     */
    private static int hitTestScoreboard(int mouseX, int mouseY) {
        int x = STATE.scoreboardX;
        int y = STATE.scoreboardY;
        int w = Math.max(STATE.scoreboardW, STATE.scoreboardLastW);
        int h = Math.max(18, Math.max(STATE.scoreboardLastH, STATE.scoreboardH));
        boolean nearLeft = Math.abs(mouseX - x) <= 6;
        boolean nearRight = Math.abs(mouseX - (x + w)) <= 6;
        boolean nearTop = Math.abs(mouseY - y) <= 6;
        boolean nearBottom = Math.abs(mouseY - (y + h)) <= 6;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int mode = 0;
        if (nearLeft) mode |= DRAG_LEFT;
        if (nearRight) mode |= DRAG_RIGHT;
        if (nearTop) mode |= DRAG_TOP;
        if (nearBottom) mode |= DRAG_BOTTOM;
        if (mode == 0 && inside) mode = DRAG_MOVE;
        return mode;
    }

    private static int hitTestSliderPanel(int mouseX, int mouseY, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX;
        int y = STATE.sliderPanelY;
        int w = STATE.sliderPanelW;
        int h = STATE.sliderPanelH;
        boolean nearLeft = Math.abs(mouseX - x) <= 6;
        boolean nearRight = Math.abs(mouseX - (x + w)) <= 6;
        boolean nearTop = Math.abs(mouseY - y) <= 6;
        boolean nearBottom = Math.abs(mouseY - (y + h)) <= 6;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int mode = 0;
        if (nearLeft) mode |= DRAG_LEFT;
        if (nearRight) mode |= DRAG_RIGHT;
        if (nearTop) mode |= DRAG_TOP;
        if (nearBottom) mode |= DRAG_BOTTOM;
        if (mode == 0 && inside) mode = DRAG_MOVE;
        return mode;
    }

    /**
     * Works from the snapshot taken at drag start rather than adding up per-event deltas, so
     * clamping never builds up drift. Size is clamped before position so the box stays inside an
     * 8px screen margin.
     */
    private static void applyDrag(Minecraft mc, int mouseX, int mouseY) {
        int dx = mouseX - STATE.dragStartMouseX;
        int dy = mouseY - STATE.dragStartMouseY;
        if (STATE.dragTarget == TARGET_SCOREBOARD) {
            int x = STATE.dragStartScoreboardX;
            int y = STATE.dragStartScoreboardY;
            int w = STATE.dragStartScoreboardW;
            int h = STATE.dragStartScoreboardH;
            // Exact equality is intended here: a move is only DRAG_MOVE alone, and any edge
            // combination (for example a corner, LEFT|TOP) resizes.
            if (STATE.dragMode == DRAG_MOVE) {
                x += dx;
                y += dy;
            } else {
                if ((STATE.dragMode & DRAG_LEFT) != 0) {
                    x += dx;
                    w -= dx;
                }
                if ((STATE.dragMode & DRAG_RIGHT) != 0) {
                    w += dx;
                }
                if ((STATE.dragMode & DRAG_TOP) != 0) {
                    y += dy;
                    h -= dy;
                }
                if ((STATE.dragMode & DRAG_BOTTOM) != 0) {
                    h += dy;
                }
            }

            int guiW = mc.getWindow().getGuiScaledWidth();
            int guiH = mc.getWindow().getGuiScaledHeight();
            // The scoreboard keeps at least 48x18. Math.max keeps the upper bound at or above the
            // minimum in very small windows, so the clamp stays valid.
            w = Mth.clamp(w, 48, Math.max(48, guiW - 16));
            h = Mth.clamp(h, 18, Math.max(18, guiH - 16));
            // Position is clamped after size, using the clamped width. For example, guiW 320 and w
            // 100 allow x in 8..212.
            x = Mth.clamp(x, 8, Math.max(8, guiW - w - 8));
            y = Mth.clamp(y, 8, Math.max(8, guiH - h - 8));
            STATE.scoreboardX = x;
            STATE.scoreboardY = y;
            STATE.scoreboardW = w;
            STATE.scoreboardH = h;
            return;
        }
        if (STATE.dragTarget == TARGET_SLIDERS) {
            int x = STATE.dragStartSliderX;
            int y = STATE.dragStartSliderY;
            int w = STATE.dragStartSliderW;
            int h = STATE.dragStartSliderH;
            if (STATE.dragMode == DRAG_MOVE) {
                x += dx;
                y += dy;
            } else {
                if ((STATE.dragMode & DRAG_LEFT) != 0) {
                    x += dx;
                    w -= dx;
                }
                if ((STATE.dragMode & DRAG_RIGHT) != 0) {
                    w += dx;
                }
                if ((STATE.dragMode & DRAG_TOP) != 0) {
                    y += dy;
                    h -= dy;
                }
                if ((STATE.dragMode & DRAG_BOTTOM) != 0) {
                    h += dy;
                }
            }
            int guiW = mc.getWindow().getGuiScaledWidth();
            int guiH = mc.getWindow().getGuiScaledHeight();
            // The slider panel may shrink to 80 wide during a drag. ensureSliderPanelBounds then
            // raises it back to at least 160.
            w = Mth.clamp(w, 80, Math.max(80, guiW - 16));
            h = Mth.clamp(h, 18, Math.max(18, guiH - 16));
            x = Mth.clamp(x, 8, Math.max(8, guiW - w - 8));
            y = Mth.clamp(y, 8, Math.max(8, guiH - h - 8));
            STATE.sliderPanelX = x;
            STATE.sliderPanelY = y;
            STATE.sliderPanelW = w;
            STATE.sliderPanelH = h;
            return;
        }
        // Any target other than the scoreboard or sliders drags the card panel, which keeps at
        // least 40x40.
        int x = STATE.dragStartX;
        int y = STATE.dragStartY;
        int w = STATE.dragStartW;
        int h = STATE.dragStartH;
        if (STATE.dragMode == DRAG_MOVE) {
            x += dx;
            y += dy;
        } else {
            if ((STATE.dragMode & DRAG_LEFT) != 0) {
                x += dx;
                w -= dx;
            }
            if ((STATE.dragMode & DRAG_RIGHT) != 0) {
                w += dx;
            }
            if ((STATE.dragMode & DRAG_TOP) != 0) {
                y += dy;
                h -= dy;
            }
            if ((STATE.dragMode & DRAG_BOTTOM) != 0) {
                h += dy;
            }
        }

        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        w = Mth.clamp(w, 40, Math.max(40, guiW - 16));
        h = Mth.clamp(h, 40, Math.max(40, guiH - 16));
        x = Mth.clamp(x, 8, Math.max(8, guiW - w - 8));
        y = Mth.clamp(y, 8, Math.max(8, guiH - h - 8));
        STATE.panelX = x;
        STATE.panelY = y;
        STATE.panelW = w;
        STATE.panelH = h;
    }

    /**
     * Uses the grid geometry stored by the last card render. Each cell excludes its last 2px on
     * the right and bottom, so the gaps hit nothing. For example, side 5 and index 7 give row 1,
     * col 2.
     */
    private static int slotIndexAt(int mouseX, int mouseY) {
        // Nothing drawn yet, so nothing can be hit.
        if (STATE.lastCellCount <= 0) {
            return -1;
        }
        for (int i = 0; i < STATE.lastCellCount; i++) {
            int row = i / STATE.lastSide;
            int col = i % STATE.lastSide;
            int sx = STATE.lastGridX + col * STATE.lastCellW;
            int sy = STATE.lastGridY + row * STATE.lastCellH;
            int ex = sx + STATE.lastCellW - 2;
            int ey = sy + STATE.lastCellH - 2;
            if (mouseX >= sx && mouseX < ex && mouseY >= sy && mouseY < ey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A negative left edge means the button was not laid out, so nothing hits.
     */
    private static boolean isRescanButtonHit(int mouseX, int mouseY) {
        return STATE.rescanButtonX0 >= 0 && mouseX >= STATE.rescanButtonX0 && mouseX <= STATE.rescanButtonX1
                && mouseY >= STATE.rescanButtonY0 && mouseY <= STATE.rescanButtonY1;
    }

    private static void renderSliders(GuiGraphicsExtractor g, Minecraft mc, int mouseX, int mouseY) {
        ensureSliderPanelBounds(mc);
        int panelX = STATE.sliderPanelX;
        int panelY = STATE.sliderPanelY;
        int panelW = STATE.sliderPanelW;
        int panelH = STATE.sliderPanelH;
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xD0101010);
        g.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0x80202020);
        int frame = 0xFFE0E0E0;
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, frame);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, frame);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, frame);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, frame);
        int cornerGrip = 0xFFF0F0F0;
        int gripSize = 6;
        g.fill(panelX - 2, panelY - gripSize / 3, panelX + gripSize - gripSize / 3, panelY + gripSize - gripSize / 3, cornerGrip);
        g.fill(panelX + panelW - gripSize + gripSize / 3, panelY - gripSize / 3, panelX + panelW + gripSize / 3, panelY + gripSize - gripSize / 3, cornerGrip);
        g.fill(panelX - gripSize / 3, panelY + panelH - gripSize + gripSize / 3, panelX + gripSize - gripSize / 3, panelY + panelH + gripSize / 3, cornerGrip);
        g.fill(panelX + panelW - gripSize + gripSize / 3, panelY + panelH - gripSize + gripSize / 3, panelX + panelW + gripSize / 3, panelY + panelH + gripSize / 3, cornerGrip);

        int sx = panelX + 4;
        int sy = panelY + 8;
        // The slider contents are drawn at half scale, so local width is the panel width doubled.
        // For example, panelW 160 gives (160-8)/0.5 = 304 local units. The mouse is mapped into
        // the same local space below.
        int localW = Math.max(40, Math.round((panelW - 8) / 0.5F));
        float tempScale = 0.5F;
        int localMx = Math.round((mouseX - sx) / tempScale);
        int localMy = Math.round((mouseY - sy) / tempScale);
        // Every push here must be matched by the popMatrix at the end, or later drawing inherits
        // the half scale.
        g.pose().pushMatrix();
        g.pose().translate((float) sx, (float) sy);
        g.pose().scale(tempScale, tempScale);

        String scoreCountLabel = STATE.scoreCountLimit <= 0 ? "Scores hidden" : "Scores top " + STATE.scoreCountLimit;
        g.text(mc.font, scoreCountLabel, 0, -6, 0xFFFFFFFF, false);
        drawSlider(g, 0, 4, localW, STATE.scoreCountLimit, 0, 20, localMx, localMy);

        g.text(mc.font, "Card text " + STATE.textScalePercent + "%", 0, 10, 0xFFFFFFFF, false);
        drawSlider(g, 0, 20, localW, STATE.textScalePercent, 0, 150, localMx, localMy);
        g.text(mc.font, "Icon " + STATE.iconScalePercent + "%", 0, 26, 0xFFFFFFFF, false);
        drawSlider(g, 0, 36, localW, STATE.iconScalePercent, 0, 220, localMx, localMy);
        g.text(mc.font, "Frame thickness " + STATE.cardFramePercent + "%", 0, 42, 0xFFFFFFFF, false);
        drawSlider(g, 0, 52, localW, STATE.cardFramePercent, 0, 100, localMx, localMy);
        g.text(mc.font, "Background transparency " + STATE.cardTransparencyPercent + "%", 0, 58, 0xFFFFFFFF, false);
        drawSlider(g, 0, 68, localW, STATE.cardTransparencyPercent, 0, 100, localMx, localMy);
        // The label shows Auto when the local team has a known colour. manualTeamColor must stay
        // within 0..16 to index COLOR_NAMES.
        g.text(mc.font, "Team colour: " + (STATE.teamColors.containsKey(STATE.localTeamName.toLowerCase(Locale.ROOT)) ? "Auto (team)" : COLOR_NAMES[STATE.manualTeamColor]), 0, 74, 0xFF000000 | cardAccent(), false);
        drawSlider(g, 0, 84, localW, STATE.manualTeamColor, 0, TEAM_COLORS.length - 1, localMx, localMy);
        g.text(mc.font, "Score frame thickness " + STATE.scoreFramePercent + "%", 0, 90, 0xFFFFFFFF, false);
        drawSlider(g, 0, 100, localW, STATE.scoreFramePercent, 0, 100, localMx, localMy);
        g.text(mc.font, "Score background transparency " + STATE.scoreTransparencyPercent + "%", 0, 106, 0xFFFFFFFF, false);
        drawSlider(g, 0, 116, localW, STATE.scoreTransparencyPercent, 0, 100, localMx, localMy);

        int toggleY = 128;
        // The toggle reacts across the full panel width, from 2 units above the box to 2 below,
        // matching playerHeadsToggleHit (126..140).
        boolean hovered = localMx >= 0 && localMx <= localW && localMy >= toggleY - 2 && localMy <= toggleY + 12;
        g.fill(0, toggleY, 0 + 10, toggleY + 10, hovered ? 0xFF555555 : 0xFF333333);
        g.fill(1, toggleY + 1, 9, toggleY + 9, STATE.playerHeadsMode == 0 ? 0xFF222222 : 0xFF4E7A4E);
        if (STATE.playerHeadsMode != 0) {
            g.text(mc.font, "x", 2, toggleY + 1, 0xFFFFFFFF, false);
        }
        g.text(mc.font, "Heads " + playerHeadsModeLabel(), 14, toggleY + 1, 0xFFFFFFFF, false);
        g.pose().popMatrix();
    }

    private static void drawSlider(GuiGraphicsExtractor g, int x, int y, int w, int value, int min, int max, int mouseX, int mouseY) {
        g.fill(x, y, x + w, y + 4, 0xFF444444);
        // A zero or inverted range gives t 0 instead of dividing by zero. Out-of-range values are
        // pinned to the bar ends.
        float t = max <= min ? 0.0F : Mth.clamp((float) (value - min) / (float) (max - min), 0.0F, 1.0F);
        int knob = x + Math.round(t * w);
        g.fill(x, y, knob, y + 4, 0xFF8AC6FF);
        int kx0 = knob - 2;
        int kx1 = knob + 2;
        g.fill(kx0, y - 2, kx1, y + 6, (mouseX >= x && mouseX <= x + w && mouseY >= y-4 && mouseY <= y + 8) ? 0xFFFFFFFF : 0xFFE0E0E0);
    }

    /**
     * Each return code is a slider id that setSliderFromMouse understands, and 0 means no slider.
     * Each band spans 5 local units either side of its bar's y in renderSliders, so the top slider
     * at y=4 covers -1..9. Keep these bands in step with the drawSlider positions.
     */
    private static int sliderHit(int mouseX, int mouseY, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX + 4;
        int y = STATE.sliderPanelY + 8;
        int localW = Math.max(40, Math.round((STATE.sliderPanelW - 8) / 0.5F));
        int localX = Math.round((mouseX - x) / 0.5F);
        int localY = Math.round((mouseY - y) / 0.5F);
        if (localX >= 0 && localX <= localW && localY >= -1 && localY <= 9) return 4;
        if (localX >= 0 && localX <= localW && localY >= 15 && localY <= 25) return 1;
        if (localX >= 0 && localX <= localW) {
            if (localY >= 31 && localY <= 41) return 2;
            if (localY >= 47 && localY <= 57) return 5;
            if (localY >= 63 && localY <= 73) return 6;
            if (localY >= 79 && localY <= 89) return 7;
            if (localY >= 95 && localY <= 105) return 8;
            if (localY >= 111 && localY <= 121) return 9;
        }
        return 0;
    }

    private static boolean playerHeadsToggleHit(int mouseX, int mouseY, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX + 4;
        int y = STATE.sliderPanelY + 8;
        int localW = Math.max(40, Math.round((STATE.sliderPanelW - 8) / 0.5F));
        int localX = Math.round((mouseX - x) / 0.5F);
        int localY = Math.round((mouseY - y) / 0.5F);
        return localX >= 0 && localX <= localW && localY >= 126 && localY <= 140;
    }

    /**
     * Only the mouse x matters here; it is mapped to local units and clamped to 0..w. For example,
     * w 304 and t 152 set text scale to 75%. An unknown slider id changes nothing.
     */
    private static void setSliderFromMouse(int slider, int mouseX, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX + 4;
        int w = Math.max(40, Math.round((STATE.sliderPanelW - 8) / 0.5F));
        int t = Mth.clamp(Math.round((mouseX - x) / 0.5F), 0, w);
        if (slider == 1) {
            STATE.textScalePercent = Math.round((t / (float) w) * 150.0F);
        } else if (slider == 2) {
            STATE.iconScalePercent = 0 + Math.round((t / (float) w) * 220.0F);
        } else if (slider == 4) {
            STATE.scoreCountLimit = Math.round((t / (float) w) * 20.0F);
        } else if (slider == 5) {
            STATE.cardFramePercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 6) {
            STATE.cardTransparencyPercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 8) {
            STATE.scoreFramePercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 9) {
            STATE.scoreTransparencyPercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 7) {
            // The result is rounded to the nearest palette index, 0..16.
            STATE.manualTeamColor = Math.round((t / (float) w) * (TEAM_COLORS.length - 1));
        }
    }

    /**
     * A negative sliderPanelY marks a panel never placed; it then starts near the bottom left.
     * This runs before every use of the panel, so a resized window pulls it back on screen. It
     * also enforces a 160x84 minimum.
     */
    private static void ensureSliderPanelBounds(Minecraft mc) {
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        if (STATE.sliderPanelY < 0) {
            STATE.sliderPanelX = 10;
            STATE.sliderPanelY = Math.max(8, guiH - 50);
        }
        STATE.sliderPanelW = Mth.clamp(STATE.sliderPanelW, 160, Math.max(160, guiW - 16));
        STATE.sliderPanelH = Mth.clamp(STATE.sliderPanelH, 84, Math.max(84, guiH - 16));
        STATE.sliderPanelX = Mth.clamp(STATE.sliderPanelX, 8, Math.max(8, guiW - STATE.sliderPanelW - 8));
        STATE.sliderPanelY = Mth.clamp(STATE.sliderPanelY, 8, Math.max(8, guiH - STATE.sliderPanelH - 8));
    }

}
