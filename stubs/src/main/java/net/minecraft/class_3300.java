// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.Optional;

/** Resource manager: finds assets on the classpath. */
public class class_3300 {
    public Optional<java.net.URL> method_14486(class_2960 id) {
        return Optional.ofNullable(class_3300.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.path()));
    }
}
