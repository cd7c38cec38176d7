package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for an item's sprite (see README); it has one animation frame. */
public final class TextureAtlasSprite {
    private final SpriteContents contents;
    private final NativeImage image;

    public TextureAtlasSprite(NativeImage image) {
        this.image = image;
        this.contents = new SpriteContents(image);
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getPixelRGBA(int frame, int x, int y) {
        return image.getPixel(x, y);
    }
}
