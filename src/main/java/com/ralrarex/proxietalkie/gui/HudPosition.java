/*
 * Where the voice HUD is drawn: one of the four screen corners, or OFF. next() cycles them in
 * declaration order, wrapping from the last to the first.
 */
package com.ralrarex.proxietalkie.gui;

public enum HudPosition {
    TOP_LEFT("Top Left"),
    TOP_RIGHT("Top Right"),
    BOTTOM_LEFT("Bottom Left"),
    BOTTOM_RIGHT("Bottom Right"),
    OFF("Off");

    public final String label;

    HudPosition(String label) {
        this.label = label;
    }

    public HudPosition next() {
        HudPosition[] all = values();
        return all[(ordinal() + 1) % all.length];
    }

    public boolean isRight() {
        return this == TOP_RIGHT || this == BOTTOM_RIGHT;
    }

    public boolean isBottom() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }
}
