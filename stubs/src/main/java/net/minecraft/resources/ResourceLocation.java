package net.minecraft.resources;

import java.util.Objects;

/**
 * Stand-in for the game's older namespaced id (see README). The newer generation calls it
 * Identifier; Identifier extends this class, so callers of either generation share one registry.
 */
public class ResourceLocation {
    private final String namespace;
    private final String path;

    protected ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation tryParse(String text) {
        return Identifier.tryParse(text);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
