/*
 * Base for screens that keep their own text labels and a target-to-tooltip map beside the regular
 * widgets. Subclasses register them through label() and tooltip() while building. method_25394
 * draws the background, then the widgets, then the visible labels, and at most one tooltip.
 * method_37067 clears labels and tips together with the widgets, so a rebuild doesn't draw
 * duplicates.
 */
package com.ralrarex.proxietalkie.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_4587;

/**
 * Shared screen machinery for the full-screen pages: text labels, hover tooltips and
 * small widget helpers, drawn by this base class.
 */
abstract class CompatScreen extends class_437 {
    /** A non-interactive text line. */
    static final class Label {
        final int x;
        final int y;
        final int width;
        class_2561 text;
        boolean visible = true;

        Label(int x, int y, int width, class_2561 text) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.text = text;
        }

        void setMessage(class_2561 text) {
            this.text = text;
        }

        boolean isOver(double mx, double my) {
            // The hover box is width pixels wide and a fixed 10 tall from y; a hidden label never
            // reports hover.
            return visible && mx >= x && my >= y && mx < x + width && my < y + 10;
        }
    }

    /** Checkbox that flips its own selected state, then tells its owner. */
    static final class ToggleBox extends class_4286 {
        private final Consumer<Boolean> onChange;

        ToggleBox(int x, int y, int width, class_2561 message, boolean selected, Consumer<Boolean> onChange) {
            super(x, y, width, 20, message, selected);
            this.onChange = onChange;
        }

        @Override
        public void method_25306() {
            // super flips the state first, so method_20372 hands the owner the new value.
            super.method_25306();
            onChange.accept(method_20372());
        }
    }

    /** Title + section and note lines. */
    private final List<Label> labels = new ArrayList<>();
    /** Hover tips, keyed by label or widget. */
    private final Map<Object, class_2561> tooltips = new LinkedHashMap<>();

    protected CompatScreen(class_2561 title) {
        super(title);
    }

    protected Label label(int x, int y, int width, class_2561 text) {
        Label label = new Label(x, y, width, text);
        labels.add(label);
        return label;
    }

    protected static class_4185 btn(class_2561 message, class_4185.class_4241 onPress, int x, int y, int w, int h) {
        return new class_4185(x, y, w, h, message, onPress);
    }

    protected ToggleBox checkbox(int x, int y, class_2561 message, boolean selected, Consumer<Boolean> onChange) {
        // Width is 24 plus the text width, so the message is part of the clickable area.
        return method_37063(new ToggleBox(x, y,
                24 + field_22793.method_27525(message), message, selected, onChange));
    }

    protected void tooltip(Object target, class_2561 text) {
        tooltips.put(target, text);
    }

    /** Shows the hint as a suggestion while the box is empty. */
    protected static void hint(class_342 box, String hint, Consumer<String> responder) {
        // Sets the suggestion once for the current text; the responder then keeps it in step with
        // edits. The outer responder may be null.
        box.method_1887(box.method_1882().isEmpty() ? hint : null);
        box.method_1863(s -> {
            box.method_1887(s.isEmpty() ? hint : null);
            if (responder != null) {
                responder.accept(s);
            }
        });
    }

    /** Also drops every label and tip when the widgets are cleared. */
    @Override
    protected void method_37067() {
        super.method_37067();
        labels.clear();
        tooltips.clear();
    }

    @Override
    public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
        method_25420(poseStack);
        super.method_25394(poseStack, mouseX, mouseY, partialTick);
        for (Label label : labels) {
            if (label.visible) {
                method_27535(poseStack, field_22793, label.text, label.x, label.y, 0xFFFFFF);
            }
        }
        // Iteration follows registration order and stops at the first hovered target, so an
        // earlier tip wins where targets overlap.
        for (Map.Entry<Object, class_2561> e : tooltips.entrySet()) {
            if (hovered(e.getKey(), mouseX, mouseY)) {
                // wrapped so a long tip stays readable
                method_25417(poseStack,
                        field_22793.method_1728(e.getValue(), 200), mouseX, mouseY);
                break;
            }
        }
    }

    private static boolean hovered(Object target, int mx, int my) {
        if (target instanceof Label label) {
            return label.isOver(mx, my);
        }
        if (target instanceof class_339 w) {
            // A widget counts only when field_22764 is true; the bounds include the left and top
            // edges but not the right and bottom ones.
            return w.field_22764 && mx >= w.field_22760 && my >= w.field_22761
                    && mx < w.field_22760 + w.method_25368() && my < w.field_22761 + w.method_25364();
        }
        // Targets that are neither labels nor widgets never show their tip.
        return false;
    }
}
