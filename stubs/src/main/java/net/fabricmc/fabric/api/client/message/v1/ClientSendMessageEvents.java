package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric's sent message events (see README): commands the player types. */
public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = new Event<>("ClientSendMessageEvents.COMMAND");

    private ClientSendMessageEvents() {
    }

    public interface Command {
        /** The command as typed, without its leading slash. */
        void onSendCommandMessage(String command);
    }
}
