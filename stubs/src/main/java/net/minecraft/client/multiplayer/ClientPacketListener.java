package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.ClientRecipeBook;
import standin.Game;

/**
 * Stand-in for the connection to the server (see README). The server is not rebuilt: the
 * commands the mod sends are printed, and the tab list comes from the script.
 */
public class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();
    private final SessionSearchTrees searchTrees;

    public ClientPacketListener(ClientRecipeBook recipeBook) {
        searchTrees = new SessionSearchTrees(recipeBook);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    public void sendCommand(String command) {
        Game.print("command " + command);
    }

    public SessionSearchTrees searchTrees() {
        return searchTrees;
    }
}
