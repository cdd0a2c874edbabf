// Stand-in for NeoForge's ItemResource: only the members that the mod calls.
package net.neoforged.neoforge.transfer.item;

public class ItemResource {
}
