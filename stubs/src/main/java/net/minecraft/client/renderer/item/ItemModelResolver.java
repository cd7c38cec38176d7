package net.minecraft.client.renderer.item;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Game;

/** Stand-in for the newer generation's item model lookup (see README). */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, LocalPlayer player, int seed) {
        // Stores just a sprite; context, level, player, seed ignored.
        state.sprite = stack.isEmpty() ? null : Game.sprite(stack.getItem());
    }
}
