package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Stand-in for the game's registry (see README): entries in registration order, looked up by id,
 * with a default entry for unknown ids. The stand-in server sends no tags, so every tag is empty.
 */
public final class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceLocation defaultId) {
        this.defaultId = defaultId;
    }

    public <V extends T> V register(Identifier id, V value) {
        byId.putIfAbsent(id, value);
        keys.putIfAbsent(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }

    public T getValue(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return List.of();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }
}
