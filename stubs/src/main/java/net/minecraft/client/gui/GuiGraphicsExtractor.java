package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import standin.Draw;

/**
 * Stand-in for the newer generation's drawing surface (see README): it prints each draw call in
 * screen coordinates instead of drawing. Its pose is JOML's 2D matrix stack.
 */
public final class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(new Vector2f(x, y));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector2f a = at(x0, y0);
        Vector2f b = at(x1, y1);
        Draw.fill(a.x, a.y, b.x, b.y, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f a = at(x, y);
        Draw.text(a.x, a.y, pose.m00(), color, text);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x - font.width(text.getString()) / 2, y, color, true);
    }

    public void item(ItemStack stack, int x, int y) {
        Vector2f a = at(x, y);
        Draw.item(a.x, a.y, pose.m00(), stack);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        Draw.tooltip(x, y, lines);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /**
     * The texture coordinates, region and texture size are dropped here, so only where and how
     * large the image lands is printed; the game samples that region of the texture.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        Vector2f a = at(x, y);
        Draw.blit(a.x, a.y, width * pose.m00(), height * pose.m11(), texture);
    }
}
