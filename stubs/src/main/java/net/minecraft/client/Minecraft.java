package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import standin.Game;

/**
 * Stand-in for the game client (see README): the player, level, open screen and the parts the
 * mod reads. The stand-in game in {@link Game} fills it from its script.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** Closes the open screen, then opens the next one sized to the window. */
    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = null;
        if (previous != null) {
            previous.removed();
            Game.print("screen close " + previous.getTitle().getString());
        }
        screen = next;
        // A null next screen stays null in this stub, whereas the game puts its title screen there
        // when no level is loaded and a death screen when the player is dying.
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            next.added();
            Game.print("screen open " + next.getTitle().getString());
            for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
                listener.afterInit(this, next, next.width, next.height);
            }
        }
    }
}
