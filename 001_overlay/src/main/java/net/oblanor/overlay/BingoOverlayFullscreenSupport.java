/*
 * Switches the bingo overlay's HUD editor into a full-screen mode and back by reading and writing
 * fields of the core's shared STATE object through reflection. A key mapping is built reflectively
 * and polled in tick; each press flips the active flag and either opens the editor screen or
 * closes the current one. While the mode is active, prepare saves the panel's layout fields once
 * and then, on every call, rewrites them to a centred square that fills the screen. restore writes
 * the saved values back and starts a closing transition. drawBounds eases the drawn rectangle
 * between the saved and target bounds for 0.46 seconds in both directions, and most reflective
 * failures are swallowed.
 */
package net.oblanor.overlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class BingoOverlayFullscreenSupport {
    /**
     * Cached key mapping, which stays null until construction succeeds, so a failed build is tried
     * again on the next call.
     */
    private static Object fullscreenKey;
    private static boolean active;
    /**
     * Set once prepare has saved the layout for the current activation, and cleared by restore and
     * by a failed open, so the next prepare saves a fresh copy.
     */
    private static boolean captured;
    /**
     * Cached reference to the core's STATE object, looked up once by state().
     */
    private static Object state;

    /**
     * Values saved from STATE by prepare and written back by restore; drawBounds also uses them as
     * the start of the opening animation.
     */
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    private static int scoreCountLimit;
    private static int activeSlider;
    private static int dragMode;
    private static int dragTarget;
    private static boolean dragging;
    private static int iconScalePercent;
    private static int textScalePercent;
    /**
     * True from restore until drawBounds sees the closing transition finish.
     */
    private static boolean closing;
    private static double transitionStart;
    /**
     * Bounds on screen at the moment restore ran, used as the start point of the closing
     * animation.
     */
    private static int[] closeFrom;

    private BingoOverlayFullscreenSupport() {}

    /**
     * The constructor is found by exact parameter types, with the category's runtime class as the
     * third, and the result is cached; any failure returns null.
     */
    public static Object fullscreenKeyMapping() {
        if (fullscreenKey != null) return fullscreenKey;
        try {
            Class<?> core = Class.forName("net.oblanor.overlay.BingoOverlayCore");
            Field category = core.getDeclaredField("KEY_CATEGORY");
            category.setAccessible(true);
            Object categoryValue = category.get(null);
            Class<?> keyMapping = Class.forName("net.minecraft.client.KeyMapping");
            Constructor<?> ctor = keyMapping.getConstructor(String.class, int.class, categoryValue.getClass());
            fullscreenKey = ctor.newInstance("key.bingooverlay.fullscreen", 5, categoryValue);
        } catch (Throwable ignored) {
            fullscreenKey = null;
        }
        return fullscreenKey;
    }

    public static boolean isActive() {
        return active;
    }

    /** Editor chrome is only shown outside full-screen mode. */
    public static boolean editorChrome(boolean chrome) {
        // For example, chrome true while full-screen is active gives false.
        return chrome && !active;
    }

    /**
     * Always returns an empty list, whatever is passed in.
     */
    public static List compactTooltip(List tooltip) {
        return List.of();
    }

    /** True when not in full-screen mode and both icon and text scales are zero. */
    public static boolean shouldHideCard() {
        try {
            // If STATE cannot be read, the card stays shown.
            return !active && getInt("iconScalePercent") <= 0 && getInt("textScalePercent") <= 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void drawTooltipAboveRecipe(Object g, Object minecraft, Object hovered, int mouseX, int mouseY, int top) {
        try {
            String name = itemName(hovered);
            if (name.isEmpty()) return;
            // The name is placed 4 px right of the cursor and 17 px above it.
            drawNameTooltip(g, minecraft, name, mouseX + 4, mouseY - 17);
        } catch (Throwable ignored) {}
    }

    /** Compact name tip kept clear of the cursor. */
    public static void drawTooltipNearMouse(Object g, Object minecraft, Object item, int mouseX, int mouseY) {
        try {
            String name = itemName(item);
            if (name.isEmpty()) return;
            drawNameTooltip(g, minecraft, name, mouseX + 12, mouseY - 16);
        } catch (Throwable ignored) {}
    }

    /**
     * The box is the text width plus 8. If its right edge would pass 4 px short of the screen
     * edge, it is shifted left, but never past x = 4. Example: screen 320, text 100 gives w 108;
     * at x 250, 358 > 316, so left = max(4, 208) = 208. The top is clamped to at least 4. A
     * background fill and four one-pixel border strips are drawn before the shadowed text, which
     * is inset 4 px.
     */
    private static void drawNameTooltip(Object g, Object minecraft, String name, int x, int y) throws ReflectiveOperationException {
        Object font = minecraft.getClass().getField("font").get(minecraft);
        int textWidth = (Integer) font.getClass().getMethod("width", String.class).invoke(font, name);
        int w = textWidth + 8;
        int left = x;
        int screenW = screenWidth(minecraft);
        if (left + w > screenW - 4) left = Math.max(4, screenW - w - 4);
        int top = Math.max(4, y);
        Method rect = g.getClass().getMethod("fill", int.class, int.class, int.class, int.class, int.class);
        rect.invoke(g, left - 2, top - 2, left + w + 2, top + 13, 0xF0100010);
        rect.invoke(g, left - 2, top - 3, left + w + 2, top - 2, 0xFF2A005A);
        rect.invoke(g, left - 2, top + 13, left + w + 2, top + 14, 0xFF2A005A);
        rect.invoke(g, left - 3, top - 2, left - 2, top + 13, 0xFF2A005A);
        rect.invoke(g, left + w + 2, top - 2, left + w + 3, top + 13, 0xFF2A005A);
        g.getClass().getMethod("text", font.getClass(), String.class, int.class, int.class, int.class, boolean.class)
                .invoke(g, font, name, left + 4, top + 2, 0xFFFFFFFF, true);
    }

    /**
     * Chains getDefaultInstance, getHoverName and getString; any failure, including a null item,
     * gives "", which callers treat as nothing to draw.
     */
    private static String itemName(Object item) {
        try {
            Object stack = item.getClass().getMethod("getDefaultInstance").invoke(item);
            Object name = stack.getClass().getMethod("getHoverName").invoke(stack);
            return String.valueOf(name.getClass().getMethod("getString").invoke(name));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Keeps the tooltip within the screen bounds. */
    public static int adjustedTooltipX(int mouseX, int mouseY, Object minecraft) {
        int screenW = screenWidth(minecraft);
        int width = 190;
        int left = mouseX + 12;
        if (left + width > screenW - 6) left = mouseX - width - 8;
        return Math.max(6, left + 2);
    }

    /**
     * Assumes a height of 130, pulls the top up to end 6 px above the bottom, clamps it to 6 and
     * then moves it 22 down, so the result is never below 28. Example: screen 240, mouseY 150
     * gives 162 + 130 > 234, so top = 104 and 126 is returned.
     */
    public static int adjustedTooltipY(int mouseX, int mouseY, Object minecraft) {
        int screenH = screenHeight(minecraft);
        int height = 130;
        int top = mouseY + 12;
        if (top + height > screenH - 6) top = screenH - height - 6;
        top = Math.max(6, top);
        return Math.max(6, top + 22);
    }

    /**
     * Matches only while full-screen is active, by calling the key mapping's own matches method
     * with the event.
     */
    public static boolean closeKeyPressed(Object event) {
        if (!active || event == null) return false;
        try {
            Object key = fullscreenKeyMapping();
            if (key == null) return false;
            Method matches = key.getClass().getMethod("matches", event.getClass());
            return (Boolean) matches.invoke(key, event);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void tick(Object minecraft) {
        Object key = fullscreenKeyMapping();
        if (key == null) return;
        try {
            Method consumeClick = key.getClass().getMethod("consumeClick");
            // Drains every queued press in one tick, and each press toggles the mode, so two
            // presses open and then close again.
            while (Boolean.TRUE.equals(consumeClick.invoke(key))) {
                if (active) closeScreen(minecraft);
                else { active = true; captured = false; openEditorScreen(minecraft); }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Callers must invoke this each frame while the mode is active. The first call of an
     * activation saves the fields, starts the opening transition and plays a sound. Every call
     * then sets a centred square with side min(w, h) - 24, never below 1; a 320x240 screen gives
     * side 216 at (52, 12). Slider and drag fields are cleared, and zero scales are raised to 100
     * so the card shows.
     */
    public static void prepare(Object minecraft) {
        if (!active) return;
        try {
            if (!captured) {
                panelX = getInt("panelX"); panelY = getInt("panelY"); panelW = getInt("panelW"); panelH = getInt("panelH");
                scoreCountLimit = getInt("scoreCountLimit"); activeSlider = getInt("activeSlider");
                dragMode = getInt("dragMode"); dragTarget = getInt("dragTarget"); dragging = getBoolean("dragging");
                iconScalePercent = getInt("iconScalePercent"); textScalePercent = getInt("textScalePercent");
                captured = true;
                transitionStart = OverlayPresentation.now(); closing = false;
                OverlayPresentation.sound("minecraft:item.book.page_turn", 1.15f);
            }
            int screenW = screenWidth(minecraft), screenH = screenHeight(minecraft);
            int side = Math.max(1, Math.min(screenW, screenH) - 24);
            setInt("panelX", Math.max(0, (screenW - side) / 2));
            setInt("panelY", Math.max(0, (screenH - side) / 2));
            setInt("panelW", side); setInt("panelH", side); setInt("scoreCountLimit", 0);
            setInt("activeSlider", 0); setInt("dragMode", 0); setInt("dragTarget", 0); setBoolean("dragging", false);
            if (getInt("iconScalePercent") <= 0 && getInt("textScalePercent") <= 0) {
                setInt("iconScalePercent", 100); setInt("textScalePercent", 100);
            }
        } catch (Throwable ignored) {}
    }

    public static void restore() {
        // With nothing saved, there is nothing to write back, and only the flag is cleared.
        if (!captured) { active = false; return; }
        try {
            // active is still true here, so drawBounds returns the rectangle actually on screen,
            // even in the middle of opening, and closing starts from there.
            closeFrom = drawBounds(getInt("panelX"), getInt("panelY"), getInt("panelW"), getInt("panelH"));
            closing = true; transitionStart = OverlayPresentation.now();
            OverlayPresentation.sound("minecraft:item.book.page_turn", 0.8f);
            setInt("panelX", panelX); setInt("panelY", panelY); setInt("panelW", panelW); setInt("panelH", panelH);
            setInt("scoreCountLimit", scoreCountLimit); setInt("activeSlider", activeSlider);
            setInt("dragMode", dragMode); setInt("dragTarget", dragTarget); setBoolean("dragging", dragging);
            setInt("iconScalePercent", iconScalePercent); setInt("textScalePercent", textScalePercent);
        } catch (Throwable ignored) {}
        // Both flags are cleared even if the reflective writes failed.
        active = false; captured = false;
    }

    /** Interpolates the panel bounds during the open and close transitions. */
    public static int[] drawBounds(int x, int y, int width, int height) {
        // t comes from the elapsed time divided by 0.46 and passed through ease. When active, the
        // animation starts from the saved layout; when closing, it starts from closeFrom. Example:
        // from x 10 to target 52 at t 0.5 gives 31. Once t reaches 1, closing ends and the inputs
        // are returned unchanged.
        double t = OverlayPresentation.ease((OverlayPresentation.now() - transitionStart) / 0.46);
        int[] bounds = new int[]{ x, y, width, height };
        int[] from = active ? new int[]{ panelX, panelY, panelW, panelH } : closeFrom;
        if ((active || closing) && from != null) for (int i = 0; i < 4; i++)
            bounds[i] = (int) Math.round(from[i] + (bounds[i] - from[i]) * t);
        if (closing && t >= 1.0) closing = false;
        return bounds;
    }

    /**
     * Falls back to 320 wide and 240 high when the window cannot be read.
     */
    private static int screenWidth(Object minecraft) { try {
        Object window = minecraft.getClass().getMethod("getWindow").invoke(minecraft);
        return (Integer) window.getClass().getMethod("getGuiScaledWidth").invoke(window);
    } catch (Throwable ignored) { return 320; } }

    private static int screenHeight(Object minecraft) { try {
        Object window = minecraft.getClass().getMethod("getWindow").invoke(minecraft);
        return (Integer) window.getClass().getMethod("getGuiScaledHeight").invoke(window);
    } catch (Throwable ignored) { return 240; } }
    private static Object getScreen(Object minecraft) { try { return ((Minecraft) minecraft).gui.screen(); } catch (Throwable ignored) { return null; } }

    /**
     * Closing goes through the screen's onClose when one is open; otherwise, or on failure,
     * restore runs directly so the mode cannot stay stuck on.
     */
    private static void closeScreen(Object minecraft) { try {
        Object current = getScreen(minecraft);
        if (current != null) current.getClass().getMethod("onClose").invoke(current);
        else restore();
    } catch (Throwable ignored) { restore(); } }

    /**
     * Instantiates the core's nested editor screen with its no-arg constructor; on failure both
     * flags are rolled back.
     */
    private static void openEditorScreen(Object minecraft) { try {
        Class<?> screenType = Class.forName("net.oblanor.overlay.BingoOverlayCore$HudEditorScreen");
        Object screen = screenType.getDeclaredConstructor().newInstance();
        ((Minecraft) minecraft).gui.setScreen((Screen) screen);
    } catch (Throwable ignored) { active = false; captured = false; } }

    private static Object state() throws ReflectiveOperationException { if (state != null) return state;
        Class<?> core = Class.forName("net.oblanor.overlay.BingoOverlayCore");
        Field field = core.getDeclaredField("STATE"); field.setAccessible(true); state = field.get(null); return state; }

    /**
     * Looks up the field by name on STATE's runtime class on every call; only fields declared
     * there are found.
     */
    private static Field field(String name) throws ReflectiveOperationException { Field f = state().getClass().getDeclaredField(name); f.setAccessible(true); return f; }

    private static int getInt(String name) throws ReflectiveOperationException { return field(name).getInt(state()); }

    private static void setInt(String name, int value) throws ReflectiveOperationException { field(name).setInt(state(), value); }

    private static boolean getBoolean(String name) throws ReflectiveOperationException { return field(name).getBoolean(state()); }

    private static void setBoolean(String name, boolean value) throws ReflectiveOperationException { field(name).setBoolean(state(), value); }
}
