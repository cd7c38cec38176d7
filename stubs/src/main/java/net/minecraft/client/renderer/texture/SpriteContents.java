package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for a sprite's pixels (see README): the image as loaded. */
public final class SpriteContents {
    private final NativeImage originalImage;

    public SpriteContents(NativeImage originalImage) {
        this.originalImage = originalImage;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }
}
