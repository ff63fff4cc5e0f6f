/*
 * Resolves the mod's version string from Fabric's loader and caches it. It tries two mod ids in
 * order, and if neither is installed it falls back to "0" and logs a warning. The lookup runs on
 * the first call only; later calls return the cached string under the class lock.
 */
package com.ralrarex.proxietalkie;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Version lookup for ProxyTalkie.
 *
 * Tries both mod ids this mod can be installed under, and logs a warning if neither
 * resolves, so a mismatched id is easy to spot and fix.
 */
public final class ModInfo {

    /** Fabric's mod id for this mod. */
    public static final String FABRIC_ID = "proxytalkie";

    private static String cachedVersion;

    private ModInfo() {}

    /** This build's version (from fabric.mod.json). ProxyTalkie's own version */
    public static synchronized String version() {
        if (cachedVersion == null) {
            cachedVersion = "0"; // fallback if nothing resolves
            // The first id that resolves wins, and the break stops a later id from overwriting it.
            for (String id : new String[]{FABRIC_ID, "proxvoice"}) {
                Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(id);
                if (container.isPresent()) {
                    cachedVersion = container.get().getMetadata().getVersion().getFriendlyString(); break;
                }
            }
            if ("0".equals(cachedVersion)) {
                ProxVoiceClient.LOG.warn("Couldn't find ProxyTalkie's version: does FABRIC_ID in ModInfo.java "
                        + "match the \"id\" in fabric.mod.json?");
            }
        }
        return cachedVersion;
    }
}
