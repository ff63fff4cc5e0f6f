// Stand-in for a Fabric Loader class (not served): reads the mods really present on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The loader: every fabric.mod.json on the class path is a loaded mod, plus the game itself as
 * "minecraft" (version from the property minecraft.version, default 1.19.4). The config
 * directory comes from the property fabric.configDir (default ./run/config).
 */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    add(json.get("id").getAsString(), json.get("version").getAsString());
                }
            }
            add("minecraft", System.getProperty("minecraft.version", "1.19.4"));
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the mods", e);
        }
    }

    private void add(String id, String version) throws VersionParsingException {
        ModMetadata metadata = new ModMetadata(Version.parse(version));
        mods.put(id, () -> metadata);
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public Path getConfigDir() { return Path.of(System.getProperty("fabric.configDir", "run/config")); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public boolean isModLoaded(String id) { return mods.containsKey(id); }
}
