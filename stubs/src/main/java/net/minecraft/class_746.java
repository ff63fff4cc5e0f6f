// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.UUID;

/** The local player; chat messages sent to it land in the chat HUD and are printed. */
public class class_746 extends class_742 {
    public class_746(String name, UUID uuid) { super(name, uuid); }

    public void method_43496(class_2561 message) { class_310.method_1551().addChat(message); }
}
