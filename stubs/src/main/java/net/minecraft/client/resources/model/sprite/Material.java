package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for the game's texture material (see README). */
public final class Material {
    private Material() {
    }

    /** A material resolved to its sprite. */
    public record Baked(TextureAtlasSprite sprite) {
    }
}
