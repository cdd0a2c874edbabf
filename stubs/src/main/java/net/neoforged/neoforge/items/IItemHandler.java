// Stand-in for NeoForge's IItemHandler: only the members that the mod calls.
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
