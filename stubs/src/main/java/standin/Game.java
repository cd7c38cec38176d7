package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.SystemMessageReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The stand-in game (see README): it plays the loader, Fabric or Forge, and the game for one mod
 * jar. It loads the mod the way its loader does, then reads one host action per line from
 * standard input and prints, one line each, what the mod makes the game do. The working directory
 * is the game directory. It does the host's part only: the server is not rebuilt, the script says
 * what the server sends.
 *
 * <p>Usage: {@code java -jar standin-game.jar fabric|forge mod.jar < script}
 */
public final class Game {
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Map<String, KeyMapping> KEY_MAPPINGS = new LinkedHashMap<>();
    private static final List<HudElement> HUD_LAYERS = new ArrayList<>();
    private static final Map<Item, TextureAtlasSprite> SPRITES = new HashMap<>();
    private static final Map<Integer, MapItemSavedData> MAPS = new HashMap<>();
    private static final List<Injection> INJECTIONS = new ArrayList<>();
    private static final Scoreboard SCOREBOARD = new Scoreboard();
    private static final Objective SIDEBAR = new Objective(Component.literal(""));

    private static boolean fabric;
    private static URLClassLoader modLoader;
    private static LocalPlayer player;
    private static double lastMouseX;
    private static double lastMouseY;

    private Game() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("fabric") || args[0].equals("forge"))) {
            System.err.println("usage: java -jar standin-game.jar fabric|forge <mod.jar> < script");
            System.exit(2);
        }
        fabric = args[0].equals("fabric");
        Path jar = Path.of(args[1]).toAbsolutePath();
        int lineNumber = 0;
        String line = null;
        try (BufferedReader script = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            start(jar);
            while ((line = script.readLine()) != null) {
                lineNumber++;
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    act(line);
                }
            }
        } catch (Throwable failure) {
            print("crash at script line " + lineNumber + " (" + line + "): " + failure);
            failure.printStackTrace();
            System.exit(1);
        }
    }

    public static synchronized void print(String line) {
        OUT.println(line);
    }

    // ---- Loading the mod -------------------------------------------------------------------

    private static void start(Path jar) throws Exception {
        modLoader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Game.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(modLoader);
        player = new LocalPlayer(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"), null);
        player.connection = new ClientPacketListener(player.getRecipeBook());
        SCOREBOARD.setDisplayObjective(DisplaySlot.SIDEBAR, SIDEBAR);
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            if (fabric) {
                loadFabric(zip);
            } else {
                loadForge(zip);
            }
        }
    }

    /** Reads fabric.mod.json, applies its mixin configs and calls each client entry point. */
    private static void loadFabric(ZipFile zip) throws Exception {
        JsonObject mod = readJson(zip, "fabric.mod.json").getAsJsonObject();
        print("fabric loads " + mod.get("id").getAsString());
        if (mod.has("mixins")) {
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                readMixinConfig(zip, config.getAsString());
            }
        }
        // Only "client" entry points run; real Fabric Loader also calls the "main" entry points,
        // before the client ones.
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("client")) {
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                String className = entry.getAsString();
                ClientModInitializer initializer = (ClientModInitializer) modLoader.loadClass(className).getDeclaredConstructor().newInstance();
                print("fabric calls " + className + ".onInitializeClient");
                initializer.onInitializeClient();
            }
        }
    }

    /** Finds the @Mod class for each mod id in mods.toml, constructs it and registers key mappings. */
    private static void loadForge(ZipFile zip) throws Exception {
        String toml = new String(zip.getInputStream(requireEntry(zip, "META-INF/mods.toml")).readAllBytes(), StandardCharsets.UTF_8);
        List<String> modIds = new ArrayList<>();
        Matcher ids = MOD_ID.matcher(toml);
        while (ids.find()) {
            modIds.add(ids.group(1));
        }
        // Each class in the jar is loaded, without being initialised, to read its annotation,
        // whereas Forge reads annotations from a scan of the class files; names with a hyphen,
        // such as module-info, are skipped.
        for (ZipEntry entry : zip.stream().toList()) {
            String name = entry.getName();
            if (!name.endsWith(".class") || name.contains("-")) {
                continue;
            }
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modLoader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && modIds.contains(mod.value())) {
                print("forge constructs " + type.getName() + " for " + mod.value());
                type.getDeclaredConstructor().newInstance();
            }
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent());
    }

    private static ZipEntry requireEntry(ZipFile zip, String name) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IllegalStateException("mod jar has no " + name);
        }
        return entry;
    }

    private static JsonElement readJson(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(requireEntry(zip, name))) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** An @Inject handler of a mixin class: its target class and method, and the handler itself. */
    private record Injection(String targetClass, String targetMethod, Object mixin, Method handler, boolean cancellable) {
    }

    /**
     * Some mixin annotations are kept in the class file only, so the class is read with ASM to find
     * its targets and handlers; the handlers are then called through reflection.
     */
    private static void readMixinConfig(ZipFile zip, String configName) throws Exception {
        JsonObject config = readJson(zip, configName).getAsJsonObject();
        String pack = config.get("package").getAsString();
        // Only the config's "client" list is read; Mixin also applies the classes in its "mixins"
        // list on every side, and those are skipped here.
        for (JsonElement mixinName : config.getAsJsonArray("client")) {
            String className = pack + "." + mixinName.getAsString();
            ClassNode node = new ClassNode();
            try (InputStream in = zip.getInputStream(requireEntry(zip, className.replace('.', '/') + ".class"))) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            // @Mixin is kept in the class file only, @Inject for runtime.
            List<String> targets = new ArrayList<>();
            for (Object value : annotationValues(node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;", "value")) {
                targets.add(((Type) value).getClassName());
            }
            Class<?> mixinClass = modLoader.loadClass(className);
            var constructor = mixinClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            // The handler runs on this separate instance, whereas real Mixin merges the handler
            // into the target class, so there this refers to the target object.
            Object mixin = constructor.newInstance();
            // Only @Inject handlers are found; other mixin members, such as @Redirect, @Overwrite
            // or accessor methods, have no effect here.
            for (MethodNode method : node.methods) {
                List<AnnotationNode> annotations = method.visibleAnnotations;
                AnnotationNode inject = annotation(annotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
                if (inject == null) {
                    continue;
                }
                Method handler = findMethod(mixinClass, method.name, method.desc);
                handler.setAccessible(true);
                boolean cancellable = Boolean.TRUE.equals(annotationValue(inject, "cancellable"));
                for (Object target : annotationValues(annotations, "Lorg/spongepowered/asm/mixin/injection/Inject;", "method")) {
                    // The descriptor after the name is dropped, so the handler matches every
                    // overload of that name, where Mixin would match the full signature.
                    String methodName = ((String) target).split("[(]")[0];
                    for (String targetClass : targets) {
                        INJECTIONS.add(new Injection(targetClass, methodName, mixin, handler, cancellable));
                        print("mixin " + mixinClass.getSimpleName() + " injects into " + targetClass + "." + methodName);
                    }
                }
            }
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(descriptor)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object annotationValue(AnnotationNode annotation, String name) {
        if (annotation != null && annotation.values != null) {
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if (name.equals(annotation.values.get(i))) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    private static List<?> annotationValues(List<AnnotationNode> annotations, String descriptor, String name) {
        Object value = annotationValue(annotation(annotations, descriptor), name);
        return value instanceof List<?> list ? list : value == null ? List.of() : List.of(value);
    }

    private static Method findMethod(Class<?> type, String name, String descriptor) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor)) {
                return method;
            }
        }
        throw new IllegalStateException("no method " + name + descriptor + " in " + type.getName());
    }

    /** Calls the injected handlers for a target method; true when one of them cancelled it. */
    public static boolean mixinsCancel(Object target, String method, Object... args) {
        for (Injection injection : INJECTIONS) {
            if (!injection.targetClass().equals(target.getClass().getName()) || !injection.targetMethod().equals(method)) {
                continue;
            }
            CallbackInfo callback = new CallbackInfo(method, injection.cancellable());
            Object[] withCallback = java.util.Arrays.copyOf(args, args.length + 1);
            withCallback[args.length] = callback;
            try {
                injection.handler().invoke(injection.mixin(), withCallback);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure.getCause() != null ? failure.getCause() : failure);
            }
            if (callback.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    // ---- What the mod registers and calls back ------------------------------------------------

    public static void registerKeyMapping(KeyMapping mapping) {
        KEY_MAPPINGS.put(mapping.getName(), mapping);
        print("keymapping " + mapping.getName());
    }

    public static void addHudLayer(Identifier after, Identifier id, HudElement element) {
        HUD_LAYERS.add(element);
        print("hud-layer " + id + " after " + after);
    }

    /** The item's sprite from the script, or a blank (fully transparent) 16x16 placeholder. */
    public static TextureAtlasSprite sprite(Item item) {
        // A sprite the script did not give is fully transparent, whereas the game shows its
        // magenta and black missing texture.
        return SPRITES.computeIfAbsent(item, ignored -> new TextureAtlasSprite(new NativeImage(16, 16, new int[256])));
    }

    /** Prints a sound; a mod sound that its jar's assets/<namespace>/sounds.json lacks is missing. */
    public static void playSound(ResourceLocation id, float volume, float pitch) {
        if (!id.getNamespace().equals("minecraft") && !soundDeclared(id)) {
            print("sound " + id + " missing");
            return;
        }
        print("sound " + id + " " + volume + " " + pitch);
    }

    private static boolean soundDeclared(ResourceLocation id) {
        try (InputStream in = modLoader.getResourceAsStream("assets/" + id.getNamespace() + "/sounds.json")) {
            return in != null && JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().has(id.getPath());
        } catch (Exception unreadable) {
            return false;
        }
    }

    // ---- Script actions -------------------------------------------------------------------------

    private static void act(String line) throws Exception {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        Minecraft mc = Minecraft.getInstance();
        switch (words[0]) {
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "key" -> key(words[1]);
            case "chat" -> receive(text(rest), true);
            case "system" -> receive(text(rest), false);
            case "command" -> typedCommand(rest);
            case "join" -> join(words.length > 1 ? words[1] : "overworld");
            // No disconnect event reaches the mod on either loader, unlike the real client.
            case "leave" -> {
                mc.level = null;
                mc.player = null;
            }
            case "name" -> player.setGameProfile(new GameProfile(UUID.nameUUIDFromBytes(rest.getBytes(StandardCharsets.UTF_8)), rest));
            case "tab" -> tab(words[1], words.length > 2 ? text(line.split("\\s+", 3)[2]) : null);
            case "tab-clear" -> player.connection.getOnlinePlayers().clear();
            case "sidebar-title" -> SIDEBAR.setDisplayName(text(rest));
            case "sidebar" -> SCOREBOARD.addScore(SIDEBAR, rest, text(rest));
            case "sidebar-clear" -> SCOREBOARD.clearScores(SIDEBAR);
            case "hold" -> hold(words);
            case "inv" -> player.getInventory().setItem(Integer.parseInt(words[1]), stack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "item" -> Items.register(words[1]);
            case "sprite" -> SPRITES.put(Items.register(words[1]), new TextureAtlasSprite(readImage(Path.of(words[2]))));
            case "recipe-book" -> player.getRecipeBook().add(new RecipeDisplayEntry(recipeDisplay(Path.of(rest))));
            case "window" -> window(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 2);
            case "mouse" -> mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "hide-gui" -> mc.options.hideGui = Boolean.parseBoolean(words[1]);
            case "render" -> render();
            case "hands" -> hands();
            case "click", "drag", "release" -> mouseButton(words[0], Double.parseDouble(words[1]), Double.parseDouble(words[2]), Integer.parseInt(words[3]));
            case "scroll" -> scroll(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            default -> throw new IllegalArgumentException("unknown action: " + words[0]);
        }
    }

    private static void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (fabric) {
                // Only END_CLIENT_TICK listeners run on Fabric; the real client also fires
                // START_CLIENT_TICK at the start of each tick.
                for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                    listener.onEndTick(Minecraft.getInstance());
                }
            } else {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
        }
    }

    /**
     * A key named by a mapping's translation key ("key.inventory" included), "escape", or a key
     * code. An open screen receives the press; otherwise the mapping bound to it is clicked.
     */
    private static void key(String name) {
        Minecraft mc = Minecraft.getInstance();
        KeyMapping mapping = name.equals("key.inventory") ? mc.options.keyInventory : KEY_MAPPINGS.get(name);
        // With no screen open, escape only clicks a mapping bound to its code; the real game would
        // open the pause menu.
        int code = mapping != null ? mapping.getKey() : name.equals("escape") ? Screen.KEY_ESCAPE : Integer.parseInt(name);
        if (mc.screen != null) {
            if (fabric) {
                mc.screen.keyPressed(new KeyEvent(code, 0, 0));
            } else {
                mc.screen.keyPressed(code, 0, 0);
            }
            return;
        }
        for (KeyMapping bound : KEY_MAPPINGS.values()) {
            if (mapping != null ? bound == mapping : bound.getKey() == code) {
                bound.click();
            }
        }
    }

    /** A message from the server; it is kept in the chat history unless a hook dropped it. */
    private static void receive(Component message, boolean playerChat) {
        Minecraft mc = Minecraft.getInstance();
        boolean shown = true;
        // Fabric's MODIFY_GAME, CHAT_CANCELED and GAME_CANCELED hooks are not fired, the signed
        // message, sender and parameters are passed as null, and a game message is never an
        // overlay.
        if (fabric) {
            if (playerChat) {
                for (ClientReceiveMessageEvents.AllowChat hook : ClientReceiveMessageEvents.ALLOW_CHAT.listeners()) {
                    shown = shown && hook.allowReceiveChatMessage(message, null, null, null, java.time.Instant.now());
                }
            } else {
                for (ClientReceiveMessageEvents.AllowGame hook : ClientReceiveMessageEvents.ALLOW_GAME.listeners()) {
                    shown = shown && hook.allowReceiveGameMessage(message, false);
                }
            }
            if (shown) {
                mc.gui.getChat().addMessage(message.getString());
                if (playerChat) {
                    ClientReceiveMessageEvents.CHAT.listeners().forEach(hook -> hook.onReceiveChatMessage(message, null, null, null, java.time.Instant.now()));
                } else {
                    ClientReceiveMessageEvents.GAME.listeners().forEach(hook -> hook.onReceiveGameMessage(message, false));
                }
            }
        } else {
            shown = !MinecraftForge.EVENT_BUS.post(playerChat ? new ClientChatReceivedEvent(message) : new SystemMessageReceivedEvent(message));
            if (shown) {
                mc.gui.getChat().addMessage(message.getString());
            }
        }
        if (!shown) {
            print("chat-hidden " + message.getString());
        }
    }

    private static void typedCommand(String command) {
        String withoutSlash = command.startsWith("/") ? command.substring(1) : command;
        // Only COMMAND listeners run; Fabric's ALLOW_COMMAND and MODIFY_COMMAND are not fired, so
        // a hook cannot block or change a command.
        if (fabric) {
            for (ClientSendMessageEvents.Command hook : ClientSendMessageEvents.COMMAND.listeners()) {
                hook.onSendCommandMessage(withoutSlash);
            }
        }
    }

    /** Enters a world, or another one: a new level object in the given dimension. */
    private static void join(String dimension) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(ResourceKey.create(Identifier.parse("dimension"), Identifier.parse(dimension)), SCOREBOARD);
        MAPS.forEach(level::setMapData);
        // No join event reaches the mod on either loader, unlike the real client.
        mc.level = level;
        mc.player = player;
    }

    private static void tab(String name, Component shown) {
        player.connection.getOnlinePlayers().removeIf(info -> info.getProfile().name().equals(name));
        player.connection.getOnlinePlayers().add(new PlayerInfo(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name), shown));
    }

    /** hold main|off <item> [map id [file of 128x128 colour bytes]] */
    private static void hold(String[] words) throws Exception {
        ItemStack stack = stack(words[2], 1);
        if (words.length > 3) {
            int mapId = Integer.parseInt(words[3]);
            stack.set(DataComponents.MAP_ID, new MapId(mapId));
            if (words.length > 4) {
                byte[] colors = Files.readAllBytes(Path.of(words[4]));
                if (colors.length != 128 * 128) {
                    throw new IllegalArgumentException("a map file holds 16384 bytes, not " + colors.length);
                }
                MAPS.put(mapId, new MapItemSavedData(colors));
            } else {
                MAPS.putIfAbsent(mapId, new MapItemSavedData(new byte[128 * 128]));
            }
            if (Minecraft.getInstance().level != null) {
                Minecraft.getInstance().level.setMapData(mapId, MAPS.get(mapId));
            }
        }
        if (words[1].equals("off")) {
            player.getInventory().offhand.set(0, stack);
        } else {
            player.getInventory().items.set(player.getInventory().selected, stack);
        }
    }

    private static ItemStack stack(String id, int count) {
        Item item = Items.register(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    private static NativeImage readImage(Path file) throws Exception {
        BufferedImage image = ImageIO.read(file.toFile());
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return new NativeImage(image.getWidth(), image.getHeight(), pixels);
    }

    private static void window(int width, int height, int guiScale) {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        window.resize(width, height, guiScale);
        if (mc.screen != null) {
            mc.screen.init(mc, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Moves the pointer to a point in GUI units. */
    private static void mouse(double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.moveTo(x * scale, y * scale);
    }

    private static int mouseX() {
        Minecraft mc = Minecraft.getInstance();
        return (int) (mc.mouseHandler.xpos() / mc.getWindow().getGuiScale());
    }

    private static int mouseY() {
        Minecraft mc = Minecraft.getInstance();
        return (int) (mc.mouseHandler.ypos() / mc.getWindow().getGuiScale());
    }

    /** Draws one frame: the HUD layers, then the open screen. */
    private static void render() {
        Minecraft mc = Minecraft.getInstance();
        print("frame");
        Screen screen = mc.screen;
        if (fabric) {
            for (HudElement layer : HUD_LAYERS) {
                // Layers get null as the second argument, where the game passes its delta tracker.
                layer.extractRenderState(new GuiGraphicsExtractor(), null);
            }
            if (screen != null) {
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                // Fabric's ScreenEvents before- and after-render hooks are not fired around the
                // screen.
                screen.extractBackground(graphics, mouseX(), mouseY(), 0.0F);
                screen.extractRenderState(graphics, mouseX(), mouseY(), 0.0F);
            }
        } else {
            // Of Forge's overlay events only the Chat one is posted, and the screen gets no
            // Render.Pre event.
            MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.Chat(new GuiGraphics()));
            if (screen != null) {
                GuiGraphics graphics = new GuiGraphics();
                screen.render(graphics, mouseX(), mouseY(), 0.0F);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(graphics));
            }
        }
    }

    /** Draws the first-person hands, main hand first. */
    private static void hands() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? mc.player.getMainHandItem() : mc.player.getOffhandItem();
            if (fabric) {
                new ItemInHandRenderer().renderArmWithItem(mc.player, hand, stack);
            } else {
                printHand(hand, stack, MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, stack)));
            }
        }
    }

    public static void printHand(InteractionHand hand, ItemStack stack, boolean hidden) {
        print("hand " + hand.name().toLowerCase(Locale.ROOT) + (hidden ? " hidden" : " drawn " + stack.getItem()));
    }

    /** A mouse button pressed, dragged to, or released at a point in GUI units over the open screen. */
    private static void mouseButton(String action, double x, double y, int button) {
        Minecraft mc = Minecraft.getInstance();
        mouse(x, y);
        Screen screen = mc.screen;
        // The drag delta is the change since the last click, drag or release in GUI units; pointer
        // moves by mouse or scroll leave it alone, unlike the game, which measures from the last
        // pointer movement.
        double dragX = x - lastMouseX;
        double dragY = y - lastMouseY;
        lastMouseX = x;
        lastMouseY = y;
        if (screen == null) {
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        switch (action) {
            case "click" -> {
                if (!fabric) {
                    // On Forge the screen is called directly, without Forge's ScreenEvent mouse
                    // Pre and Post events.
                    screen.mouseClicked(x, y, button);
                    return;
                }
                for (ScreenMouseEvents.AllowMouseClick hook : ScreenMouseEvents.allowMouseClick(screen).listeners()) {
                    if (!hook.allowMouseClick(screen, event)) {
                        return;
                    }
                }
                // Fabric's before- and after-click hooks around the click are not run.
                screen.mouseClicked(event, false);
            }
            case "drag" -> {
                if (fabric) {
                    screen.mouseDragged(event, dragX, dragY);
                } else {
                    screen.mouseDragged(x, y, button, dragX, dragY);
                }
            }
            default -> {
                if (fabric) {
                    // No allow, before or after release hooks are fired around the release.
                    screen.mouseReleased(event);
                } else {
                    screen.mouseReleased(x, y, button);
                }
            }
        }
    }

    private static void scroll(double x, double y, double amount) {
        Minecraft mc = Minecraft.getInstance();
        mouse(x, y);
        if (mc.screen != null) {
            // Horizontal scroll is always 0, and no Fabric or Forge scroll event is posted.
            mc.screen.mouseScrolled(x, y, 0.0, amount);
        }
    }

    // ---- Script text --------------------------------------------------------------------------

    private static final int[] LEGACY_COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * Chat text as the server would style it: a section sign and a code set the style of what
     * follows, 0 to 9 and a to f a colour, m strikethrough, r a reset.
     */
    public static MutableComponent text(String raw) {
        MutableComponent root = Component.literal("");
        Style style = Style.EMPTY;
        StringBuilder piece = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\u00a7' && i + 1 < raw.length()) {
                if (piece.length() > 0) {
                    root.append(Component.literal(piece.toString()).withStyle(style));
                    piece.setLength(0);
                }
                char code = Character.toLowerCase(raw.charAt(++i));
                int color = Character.digit(code, 16);
                // Only colour codes, m and r take effect; the game also knows k, l, n and o, which
                // are ignored here and keep the style. As in the game, a colour code resets the
                // other formatting.
                style = code == 'm' ? style.withStrikethrough(true)
                        : code == 'r' ? Style.EMPTY
                        : color >= 0 ? Style.EMPTY.withColor(new TextColor(LEGACY_COLORS[color])) : style;
            } else {
                piece.append(c);
            }
        }
        if (piece.length() > 0) {
            root.append(Component.literal(piece.toString()).withStyle(style));
        }
        return root;
    }

    // ---- Recipes the server puts in the recipe book -----------------------------------------

    /** The display of a recipe file in the game's recipe JSON format. */
    private static RecipeDisplay recipeDisplay(Path file) throws Exception {
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String type = json.get("type").getAsString().replace("minecraft:", "");
        SlotDisplay result = slot(json.get("result"));
        return switch (type) {
            case "crafting_shaped" -> {
                JsonArray pattern = json.getAsJsonArray("pattern");
                JsonObject key = json.getAsJsonObject("key");
                int width = 0;
                for (JsonElement row : pattern) {
                    width = Math.max(width, row.getAsString().length());
                }
                List<SlotDisplay> ingredients = new ArrayList<>();
                for (JsonElement row : pattern) {
                    String text = row.getAsString();
                    for (int col = 0; col < width; col++) {
                        char symbol = col < text.length() ? text.charAt(col) : ' ';
                        ingredients.add(symbol == ' ' ? slot(null) : slot(key.get(String.valueOf(symbol))));
                    }
                }
                yield new ShapedCraftingRecipeDisplay(width, pattern.size(), ingredients, result);
            }
            case "crafting_shapeless" -> {
                List<SlotDisplay> ingredients = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(ingredient -> ingredients.add(slot(ingredient)));
                yield new ShapelessCraftingRecipeDisplay(ingredients, result);
            }
            case "smelting", "blasting", "smoking", "campfire_cooking" -> new FurnaceRecipeDisplay(slot(json.get("ingredient")), result);
            case "stonecutting" -> new StonecutterRecipeDisplay(slot(json.get("ingredient")), result);
            case "smithing_transform" -> new SmithingRecipeDisplay(slot(json.get("template")), slot(json.get("base")), slot(json.get("addition")), result);
            default -> throw new IllegalArgumentException("recipe type the recipe book does not show: " + type);
        };
    }

    /** An ingredient or result: an item id, a list of choices (the first is shown) or an object. */
    private static SlotDisplay slot(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return new SlotDisplay.ItemStackSlotDisplay(ItemStack.EMPTY);
        }
        if (json.isJsonArray()) {
            // A list shows only its first choice, where the game's recipe book cycles through
            // them.
            return slot(json.getAsJsonArray().isEmpty() ? null : json.getAsJsonArray().get(0));
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            String id = object.has("id") ? object.get("id").getAsString() : object.has("item") ? object.get("item").getAsString() : null;
            int count = object.has("count") ? object.get("count").getAsInt() : 1;
            return new SlotDisplay.ItemStackSlotDisplay(id == null ? ItemStack.EMPTY : stack(id, count));
        }
        String id = json.getAsString();
        // A tag ingredient shows as empty, where the game would show the tag's items.
        return new SlotDisplay.ItemStackSlotDisplay(id.startsWith("#") ? ItemStack.EMPTY : stack(id, 1));
    }
}
