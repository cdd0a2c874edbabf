// Stand-in for NeoForge's ItemStacksResourceHandler: only the members that the mod calls.
package net.neoforged.neoforge.transfer.item;

public class ItemStacksResourceHandler {
}
