package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import standin.Draw;

/**
 * Stand-in for the older generation's drawing surface (see README): it prints each draw call in
 * screen coordinates instead of drawing.
 */
public final class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector3f a = pose.apply(x0, y0);
        Vector3f b = pose.apply(x1, y1);
        Draw.fill(a.x, a.y, b.x, b.y, color);
    }

    /**
     * Prints the text and returns nothing, whereas the game's drawString draws it, with a shadow
     * when asked, and returns an x position.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f at = pose.apply(x, y);
        Draw.text(at.x, at.y, pose.scaleX(), color, text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text.getString()) / 2, y, color, true);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        Vector3f at = pose.apply(x, y);
        Draw.item(at.x, at.y, pose.scaleX(), stack);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        Draw.tooltip(x, y, lines);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, ItemStack stack, int x, int y) {
        Draw.tooltip(x, y, lines);
    }
}
