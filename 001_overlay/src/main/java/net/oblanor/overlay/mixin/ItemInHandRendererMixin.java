package net.oblanor.overlay.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.oblanor.overlay.BingoOverlayMod;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the first-person drawing of a hand's item when BingoOverlayMod says to hide it, which is
 * an off-hand filled map while the offhand map is toggled hidden.
 */
@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void bingooverlay$hideOffhandMap(LocalPlayer player, InteractionHand hand, ItemStack stack, CallbackInfo callback) {
        if (BingoOverlayMod.shouldHideOffhandMapInHand(hand, stack)) {
            callback.cancel();
        }
    }
}
