// Stand-in for a Fabric API class (not served): holds its listeners and calls them when the host fires it.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_310;

/** Adds key bindings to the game options, where the host presses them and the key-binds screen lists them. */
public final class KeyBindingHelper {
    public static class_304 registerKeyBinding(class_304 key) {
        class_310.method_1551().field_1690.field_1839.add(key);
        return key;
    }
}
