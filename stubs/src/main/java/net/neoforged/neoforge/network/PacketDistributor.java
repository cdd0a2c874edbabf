// Stand-in for NeoForge's PacketDistributor: only the members that the mod calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
