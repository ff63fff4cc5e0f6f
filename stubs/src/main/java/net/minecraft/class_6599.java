// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** The game's key-binds screen: one row per key binding, and Done back to the parent. */
public class class_6599 extends class_437 {
    private final class_437 parent;
    private final class_315 options;

    public class_6599(class_437 parent, class_315 options) {
        super(class_2561.method_43470("Key Binds"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void method_25426() {
        int y = 20;
        for (class_304 key : options.field_1839) {
            method_37063(new class_4185(20, y, 200, 20, class_2561.method_43470(key.getId() + ": " + key.getCode()), b -> {}));
            y += 22;
        }
        method_37063(new class_4185(20, y, 200, 20, class_2561.method_43470("Done"), b -> method_25419()));
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
