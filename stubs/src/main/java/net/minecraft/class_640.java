// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Player list entry. */
public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }

    public class_2960 method_2968() { return class_1068.method_4648(profile.getId()); }
}
