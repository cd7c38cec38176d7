package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

/** Stand-in for the game's heads-up display (see README): the chat and whether the GUI is hidden. */
public final class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();

    Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public boolean isHidden() {
        return minecraft.options.hideGui;
    }
}
