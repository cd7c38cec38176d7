package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's system message event (see README). */
public class SystemMessageReceivedEvent extends Event {
    private final Component message;

    public SystemMessageReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }
}
