// Stand-in for a Fabric Loader class (not served): reads the mods really present on the class path.
package net.fabricmc.api;

/** A client entrypoint named in fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
