package net.minecraft.client.gui.components;

import net.minecraft.util.ArrayListDeque;

/** Stand-in for the game's chat box (see README): the text of the last 100 messages shown. */
public final class ChatComponent {
    private final ArrayListDeque<String> recentChat = new ArrayListDeque<>();

    public ArrayListDeque<String> getRecentChat() {
        return recentChat;
    }

    public void addMessage(String text) {
        recentChat.addLast(text);
        while (recentChat.size() > 100) {
            recentChat.removeFirst();
        }
    }
}
