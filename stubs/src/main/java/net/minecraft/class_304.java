// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Key binding: knows whether its key is held and counts presses. */
public class class_304 {
    private final String id;
    private final String category;
    private int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, String category) {
        this.id = id;
        this.code = code;
        this.category = category;
    }

    public String getId() { return id; }

    public String getCategory() { return category; }

    public int getCode() { return code; }

    /** Called by the host when the key goes down or up. */
    public void setPressed(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }

    public boolean method_1434() { return pressed; }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
