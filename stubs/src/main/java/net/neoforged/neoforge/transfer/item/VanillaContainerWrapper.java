// Stand-in for NeoForge's VanillaContainerWrapper: only the members that the mod calls.
package net.neoforged.neoforge.transfer.item;

public class VanillaContainerWrapper {
}
