/*
 * Client entry point that hooks the overlay into Fabric: key mappings, the client tick, a HUD
 * layer after chat, chat filters and receivers, and a right-click handler on the HUD editor.
 * Before any of that, it copies recipe JSON entries from this mod's own jar into the client
 * library jar in the working directory when that jar has none. The click handler reads the grid
 * geometry the core last drew from its STATE object, finds the cell under the cursor and opens a
 * wiki page for the item in it.
 */
package net.oblanor.overlay;

import com.mojang.blaze3d.Blaze3D;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BingoOverlayMod implements ClientModInitializer {
    @Override public void onInitializeClient() {
        // Runs first, before any key, event or core setup.
        ensureBundledRecipeJar();
        for (KeyMapping key : BingoOverlayCore.keyMappings()) KeyMappingHelper.registerKeyMapping(key);
        KeyMappingHelper.registerKeyMapping((KeyMapping) BingoOverlayFullscreenSupport.fullscreenKeyMapping());
        ClientTickEvents.END_CLIENT_TICK.register(client -> BingoOverlayCore.onClientTick(client));
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("bingooverlay", "hud"), (graphics, tickCounter) -> BingoOverlayCore.onRenderHud(graphics));
        // The ALLOW handlers decide whether a message is shown; chat messages pass false as the
        // overlay flag, and game messages pass their own.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receivedAt) -> allowChat(message, false));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> allowChat(message, overlay));
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receivedAt) -> BingoOverlayCore.onChat(message));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> BingoOverlayCore.onSystemChat(message));
        // The click listener is registered on each initialisation of an editor screen, because
        // Fabric's mouse events belong to a single screen instance.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (isHudEditorScreen(screen)) ScreenMouseEvents.allowMouseClick(screen).register(BingoOverlayMod::allowOverlayMouseClick);
        });
        BingoOverlayCore.init();
        BingoOverlayFabricCommandHook.register();
    }

    /**
     * A null message is let through; a message the core wants suppressed is hidden by returning
     * false.
     */
    private static boolean allowChat(Component message, boolean overlay) {
        if (message == null) return true;
        if (BingoOverlayCore.shouldSuppressSearchChat(message, overlay)) {
            // Suppressed messages are still passed to the overlay.
            BingoOverlayCore.onSystemChat(message);
            return false;
        }
        return true;
    }

    /** Copies the bundled recipe JSON files into the local client library jar when it has none. */
    private static void ensureBundledRecipeJar() {
        try {
            // The target is resolved against the current working directory.
            Path target = Paths.get("").toAbsolutePath().normalize().resolve("libraries")
                    .resolve("net").resolve("minecraft").resolve("client").resolve("26.3").resolve("client-26.3.jar");
            if (zipContainsRecipes(target)) return;
            Path own = ownJarPath();
            // The source must be a regular jar file that holds recipes, so a run from class
            // directories copies nothing.
            if (own == null || !zipContainsRecipes(own)) return;
            Files.createDirectories(target.getParent());
            // The recipes are added beside the entries the target already holds, which stay.
            try (ZipFile zin = new ZipFile(own.toFile());
                 FileSystem zout = FileSystems.newFileSystem(target, Map.of("create", "true"))) {
                HashSet<String> seen = new HashSet<>();
                for (var entries = zin.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // seen skips repeated names, which the copy rejects with an exception that
                    // would abort it.
                    if (!name.startsWith("data/minecraft/recipe/") || !name.endsWith(".json") || !seen.add(name)) continue;
                    Path copy = zout.getPath(name);
                    Files.createDirectories(copy.getParent());
                    Files.copy(zin.getInputStream(entry), copy);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null when the code source is missing or is not a regular file, such as a directory.
     */
    private static Path ownJarPath() {
        try {
            var source = BingoOverlayMod.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) return null;
            Path path = Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
            return Files.isRegularFile(path) ? path : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Checks one known entry first, then scans every entry; a missing or unreadable file counts as
     * having none.
     */
    private static boolean zipContainsRecipes(Path path) {
        if (path == null || !Files.isRegularFile(path)) return false;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            return zip.getEntry("data/minecraft/recipe/crafting_table.json") != null
                    || zip.stream().anyMatch(entry -> entry.getName().startsWith("data/minecraft/recipe/") && entry.getName().endsWith(".json"));
        } catch (Throwable ignored) { return false; }
    }


    /**
     * Returning true lets the click through. Only a right click (button 1) in full-screen mode
     * that lands on a cell whose page opens is consumed.
     */
    private static boolean allowOverlayMouseClick(Screen screen, MouseButtonEvent event) {
        if (event.button() != 1 || !BingoOverlayFullscreenSupport.isActive()) return true;
        int index = slotAt((int) event.x(), (int) event.y());
        if (index < 0) return true;
        return !openWikiForSlot(index);
    }

    private static boolean isHudEditorScreen(Screen screen) {
        return screen != null && "net.oblanor.overlay.BingoOverlayCore$HudEditorScreen".equals(screen.getClass().getName());
    }

    /**
     * Cells run row-major with side cells per row, and each hit area leaves out its last 2 px on
     * the right and bottom. Example: side 5, i 7 gives row 1, col 2; with gridX 10 and cellW 20, x
     * runs 50 to 68. Returns -1 when the geometry is unset or nothing is hit.
     */
    private static int slotAt(int mouseX, int mouseY) {
        try {
            Object state = coreState();
            int cellCount = getInt(state, "lastCellCount");
            int side = getInt(state, "lastSide");
            int gridX = getInt(state, "lastGridX");
            int gridY = getInt(state, "lastGridY");
            int cellW = getInt(state, "lastCellW");
            int cellH = getInt(state, "lastCellH");
            if (cellCount <= 0 || side <= 0 || cellW <= 0 || cellH <= 0) return -1;
            for (int i = 0; i < cellCount; i++) {
                int row = i / side;
                int col = i % side;
                int left = gridX + col * cellW;
                int top = gridY + row * cellH;
                int right = left + cellW - 2;
                int bottom = top + cellH - 2;
                if (mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom) return i;
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Returns false for an index out of range, a value that is not an Item, or air.
     */
    private static boolean openWikiForSlot(int index) {
        try {
            Object state = coreState();
            Object itemsValue = getField(state.getClass(), "items").get(state);
            if (!(itemsValue instanceof List<?> items) || index < 0 || index >= items.size()) return false;
            Object itemValue = items.get(index);
            if (!(itemValue instanceof Item item) || item == Items.AIR) return false;
            // A blank hover name falls back to the item's toString. Spaces become underscores
            // before encoding, and any "+" becomes %20, so "Oak Log" gives "Oak_Log".
            String name = new ItemStack(item).getHoverName().getString().trim();
            if (name.isBlank()) name = item.toString();
            String uri = "https://minecraft.wiki/w/" + URLEncoder.encode(name.replace(' ', '_'), StandardCharsets.UTF_8).replace("+", "%20");
            Blaze3D.openUri(URI.create(uri));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * STATE is read again on each call.
     */
    private static Object coreState() throws ReflectiveOperationException {
        Field stateField = getField(BingoOverlayCore.class, "STATE");
        return stateField.get(null);
    }

    private static int getInt(Object instance, String name) throws ReflectiveOperationException {
        Field field = getField(instance.getClass(), name);
        return field.getInt(instance);
    }

    /**
     * Walks up the superclass chain so inherited fields are found, and throws NoSuchFieldException
     * with the name if none matches.
     */
    private static Field getField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static boolean shouldHideOffhandMapInHand(InteractionHand hand, ItemStack stack) {
        return BingoOverlayCore.shouldHideOffhandMapInHand(hand, stack);
    }
}
