package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** Stand-in for what is drawn for one stack (see README): its sprite. */
public class ItemStackRenderState {
    TextureAtlasSprite sprite;

    public Material.Baked pickParticleMaterial(RandomSource random) {
        return sprite == null ? null : new Material.Baked(sprite);
    }
}
