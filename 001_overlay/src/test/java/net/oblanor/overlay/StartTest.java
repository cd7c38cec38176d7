/*
 * Checks the mod's Fabric start-up. One test joins a game and looks in the printed lines for the
 * entry-point call, the eight key mappings, the mixin, the event hooks and the HUD layer. The
 * other two inspect the client jar after the join: clientJarWith first writes a jar that holds a
 * single entry, and each test then checks whether the join added the crafting table recipe to it
 * or left it byte for byte unchanged.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Fabric starts the mod from fabric.mod.json. */
class StartTest {
    /**
     * Path under the game directory where the join looks for the client jar and copies the recipes
     * into it.
     */
    private static final String CLIENT_JAR = "libraries/net/minecraft/client/26.3/client-26.3.jar";
    private static final String RECIPE = "data/minecraft/recipe/crafting_table.json";

    /** Writes the game's client jar holding the one named entry. */
    private static Path clientJarWith(GameRun game, String entry) throws IOException {
        // game.write gives the jar's path; the zip stream below then replaces its content with a
        // one-entry archive.
        Path clientJar = game.write(CLIENT_JAR, "");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(clientJar))) {
            // The entry carries no data; only its name matters to the tests.
            zip.putNextEntry(new ZipEntry(entry));
        }
        return clientJar;
    }

    @Test
    void startRegistersTheModsPartsLoadsTheLayoutAndCopiesBundledRecipes() throws Exception {
        GameRun game = new GameRun("fabric");
        // The layout file sets hide_offhand_map=false before start, so the value it loads decides
        // what the first toggle press prints.
        game.write("bingooverlay-hud.properties", "hide_offhand_map=false\n");

        List<String> out = game.play("join", "key key.bingooverlay.toggle_offhand_map", "tick");

        assertTrue(out.contains("fabric calls net.oblanor.overlay.BingoOverlayMod.onInitializeClient"), String.join("\n", out));
        // Each of the eight keys must be registered under the key.bingooverlay. prefix.
        for (String key : List.of("toggle_hud", "toggle_offhand_map", "edit", "toggle_search_chat", "card_filter", "auto_roll_filter", "analyze", "fullscreen")) {
            assertTrue(out.contains("keymapping key.bingooverlay." + key), key);
        }
        assertTrue(out.containsAll(List.of(
                "mixin ItemInHandRendererMixin injects into net.minecraft.client.renderer.ItemInHandRenderer.renderArmWithItem",
                "hook ClientTickEvents.END_CLIENT_TICK",
                "hud-layer bingooverlay:hud after minecraft:chat",
                "hook ClientReceiveMessageEvents.ALLOW_CHAT",
                "hook ClientReceiveMessageEvents.ALLOW_GAME",
                "hook ClientReceiveMessageEvents.CHAT",
                "hook ClientReceiveMessageEvents.GAME",
                "hook ScreenEvents.AFTER_INIT",
                "hook ClientSendMessageEvents.COMMAND")));
        // The layout file said the off-hand map is shown, so the first press hides it.
        assertTrue(out.contains("overlay Offhand map hidden"));
        // This test wrote no jar, yet after the join the client jar must exist and hold the
        // crafting table recipe.
        try (ZipFile clientJar = new ZipFile(game.dir.resolve(CLIENT_JAR).toFile())) {
            assertTrue(clientJar.getEntry(RECIPE) != null);
        }
    }

    @Test
    void aClientJarWithoutRecipesKeepsItsOwnEntriesBesideTheCopiedOnes() throws Exception {
        GameRun game = new GameRun("fabric");
        Path clientJar = clientJarWith(game, "net/minecraft/client/Main.class");

        game.play("join");

        try (ZipFile zip = new ZipFile(clientJar.toFile())) {
            // Both the jar's own class entry and a copied recipe must be present, so the copy adds
            // to the archive and does not replace it.
            assertTrue(zip.getEntry("net/minecraft/client/Main.class") != null && zip.getEntry(RECIPE) != null);
        }
    }

    @Test
    void aClientJarThatHasRecipesIsLeftAlone() throws Exception {
        GameRun game = new GameRun("fabric");
        Path clientJar = clientJarWith(game, RECIPE);
        byte[] before = Files.readAllBytes(clientJar);

        game.play("join");

        // A jar that already holds the recipe path must come out of the join with identical bytes.
        assertArrayEquals(before, Files.readAllBytes(clientJar));
    }
}
