package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import standin.Game;

/**
 * Stand-in for the local player (see README): profile, inventory, recipe book and connection.
 * Messages and sounds it is given are printed by the stand-in game.
 */
public class LocalPlayer {
    public ClientPacketListener connection;
    private GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    public LocalPlayer(GameProfile profile, ClientPacketListener connection) {
        this.profile = profile;
        this.connection = connection;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public void setGameProfile(GameProfile newProfile) {
        profile = newProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    /**
     * Prints the plain text with a prefix instead of showing it in chat or over the hotbar, so
     * styles are dropped.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        Game.print((overlay ? "overlay " : "message ") + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        Game.playSound(sound.location(), volume, pitch);
    }
}
