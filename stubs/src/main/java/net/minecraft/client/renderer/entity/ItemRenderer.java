package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Game;

/** Stand-in for the older generation's item renderer (see README): item models by stack. */
public class ItemRenderer {
    public BakedModel getModel(ItemStack stack, Level level, LocalPlayer player, int seed) {
        return new BakedModel(Game.sprite(stack.getItem()));
    }
}
