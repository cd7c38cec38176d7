package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Fabric's received message events (see README). ALLOW_* may drop a message; the
 * plain events fire for messages that are shown. The stand-in server signs nothing, so the
 * signature, sender and chat type arguments are null.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>("ClientReceiveMessageEvents.ALLOW_CHAT");
    public static final Event<AllowGame> ALLOW_GAME = new Event<>("ClientReceiveMessageEvents.ALLOW_GAME");
    public static final Event<Chat> CHAT = new Event<>("ClientReceiveMessageEvents.CHAT");
    public static final Event<Game> GAME = new Event<>("ClientReceiveMessageEvents.GAME");

    private ClientReceiveMessageEvents() {
    }

    public interface AllowChat {
        boolean allowReceiveChatMessage(Component message, Object signedMessage, Object sender, Object params, Instant receivedAt);
    }

    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    public interface Chat {
        void onReceiveChatMessage(Component message, Object signedMessage, Object sender, Object params, Instant receivedAt);
    }

    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
