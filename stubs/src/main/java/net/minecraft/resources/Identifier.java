package net.minecraft.resources;

/**
 * Stand-in for the game's namespaced id, "namespace:path" (see README). A text without a colon
 * takes the "minecraft" namespace; the namespace allows a-z 0-9 _ . - and the path also '/'.
 */
public final class Identifier extends ResourceLocation {
    private Identifier(String namespace, String path) {
        super(namespace, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String namespace = colon >= 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        return valid(namespace, false) && valid(path, true) ? new Identifier(namespace, path) : null;
    }

    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Invalid id: " + text);
        }
        return id;
    }

    private static boolean valid(String part, boolean path) {
        // Empty parts are rejected here, while the game reads an empty namespace, as in ":stone",
        // as minecraft and accepts an empty path.
        if (part.isEmpty()) {
            return false;
        }
        for (char c : part.toCharArray()) {
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' || (path && c == '/');
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
