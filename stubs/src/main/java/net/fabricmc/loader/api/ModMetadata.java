// Stand-in for a Fabric Loader class (not served): reads the mods really present on the class path.
package net.fabricmc.loader.api;

/** A mod's version. */
public record ModMetadata(Version getVersion) {
}
