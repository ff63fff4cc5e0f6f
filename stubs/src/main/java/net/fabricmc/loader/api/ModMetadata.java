// Stand-in for a Fabric Loader class (not served): reads the mods really present on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

/** A mod's id and version, and its fabric.mod.json. */
public record ModMetadata(String getId, Version getVersion, JsonObject json) {
}
