// Stand-in for Fabric Loader's ClientModInitializer, for running the mod outside the game. Not part of the mod.
package net.fabricmc.api;

/** A "client" entrypoint, run after every "main" entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
