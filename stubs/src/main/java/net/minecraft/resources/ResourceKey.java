package net.minecraft.resources;

/** Stand-in for the game's typed registry key (see README): a registry name and an entry id. */
public record ResourceKey<T>(Identifier registry, Identifier location) {
    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) {
        return new ResourceKey<>(registry, location);
    }
}
