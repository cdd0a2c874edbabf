// Stand-in for NeoForge's ItemHandlerHelper: only the members that the mod calls.
package net.neoforged.neoforge.items;

public class ItemHandlerHelper {
}
