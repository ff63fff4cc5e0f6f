// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package com.mojang.authlib;

import java.util.UUID;

/** A player's profile: UUID and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }
}
