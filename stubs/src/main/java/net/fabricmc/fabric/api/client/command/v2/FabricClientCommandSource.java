// Stand-in for a Fabric API class (not served): holds its listeners and calls them when the host fires it.
package net.fabricmc.fabric.api.client.command.v2;

/** The source of a client command; the mod reads nothing from it. */
public interface FabricClientCommandSource {
}
