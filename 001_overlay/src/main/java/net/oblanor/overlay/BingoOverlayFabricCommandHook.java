/*
 * Forwards each command the client sends to BingoOverlayCore, with a leading slash added back;
 * register attaches one instance to Fabric's outgoing command event.
 */
package net.oblanor.overlay;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;

public final class BingoOverlayFabricCommandHook implements ClientSendMessageEvents.Command {
    private BingoOverlayFabricCommandHook() {
    }

    public static void register() {
        ClientSendMessageEvents.COMMAND.register(new BingoOverlayFabricCommandHook());
    }

    @Override
    public void onSendCommandMessage(String command) {
        if (command != null) {
            BingoOverlayCore.onOutgoingChatCommand(Minecraft.getInstance(), "/" + command);
        }
    }
}
