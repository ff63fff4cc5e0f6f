// Stand-in for a Fabric API class (not served): holds its listeners and calls them when the host fires it.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> client -> ls.forEach(l -> l.onEndTick(client)));

    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
