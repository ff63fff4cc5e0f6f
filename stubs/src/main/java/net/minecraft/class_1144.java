// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Sound manager: records what was played. */
public class class_1144 {
    public final List<class_1109> played = new ArrayList<>();

    public void method_4873(class_1109 sound) {
        played.add(sound);
        System.out.println("[sound] " + sound.sound().id() + " pitch " + sound.pitch());
    }
}
