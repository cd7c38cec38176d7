package net.minecraft.client.renderer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import standin.Game;

/**
 * Stand-in for the first-person hand renderer (see README). The stand-in game cannot run the
 * mixin runtime; instead, before drawing a hand's item it calls the injected handlers that the
 * loaded mods declare for this method, and skips a draw that one of them cancelled.
 */
public class ItemInHandRenderer {
    public void renderArmWithItem(LocalPlayer player, InteractionHand hand, ItemStack stack) {
        Game.printHand(hand, stack, Game.mixinsCancel(this, "renderArmWithItem", player, hand, stack));
    }
}
