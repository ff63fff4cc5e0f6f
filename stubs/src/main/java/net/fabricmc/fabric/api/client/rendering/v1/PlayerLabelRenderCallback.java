// Stand-in for the game's per-player name-label render step (reached in the game by a Fabric API
// render hook): holds its listeners and calls them once per other player when the host renders nametags.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

public interface PlayerLabelRenderCallback {
    Event<PlayerLabelRenderCallback> EVENT = new Event<>(ls -> (player, matrices, consumers, light)
            -> ls.forEach(l -> l.render(player, matrices, consumers, light)));

    void render(class_742 player, class_4587 matrices, class_4597 consumers, int light);
}
