// Stand-in for NeoForge's IPayloadContext: only the members that the mod calls.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
