// Stand-in for NeoForge's ResourceHandler: only the members that the mod calls.
package net.neoforged.neoforge.transfer;

public interface ResourceHandler<T> {
}
