// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.function.Consumer;

/** Text field: holds its text up to a maximum length and tells its listener of changes. */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private String suggestion;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_1887(String suggestion) { this.suggestion = suggestion; }

    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    public String method_1882() { return text; }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (listener != null) listener.accept(this.text);
    }

    public void method_1865() {}

    @Override
    public String value() { return text.isEmpty() && suggestion != null ? "(" + suggestion + ")" : "\"" + text + "\""; }
}
