// Stand-in for Fabric Loader's ModInitializer, for running the mod outside the game. Not part of the mod.
package net.fabricmc.api;

/** A "main" entrypoint, run once at startup before any client entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
