package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's player chat event (see README). */
public class ClientChatReceivedEvent extends Event {
    private final Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    /**
     * Forge's event can also replace the message; this one cannot.
     */
    public Component getMessage() {
        return message;
    }
}
