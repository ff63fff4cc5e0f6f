// Stand-in for a Fabric API class (not served): holds its listeners and calls them when the host fires it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_4587;

public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (matrices, delta) -> ls.forEach(l -> l.onHudRender(matrices, delta)));

    void onHudRender(class_4587 matrices, float tickDelta);
}
