package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game's in-game GUI (see README): the chat, the HUD and the open screen. */
public final class Gui {
    private final Minecraft minecraft;
    public final Hud hud;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public ChatComponent getChat() {
        return hud.getChat();
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }
}
