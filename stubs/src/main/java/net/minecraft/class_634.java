// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Play connection: the server player list. */
public class class_634 {
    public final Map<UUID, class_640> players = new ConcurrentHashMap<>();

    public class_640 method_2871(UUID id) { return players.get(id); }
}
