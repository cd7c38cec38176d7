package net.fabricmc.api;

/** Stand-in for Fabric's client entry point (see README). */
public interface ClientModInitializer {
    void onInitializeClient();
}
