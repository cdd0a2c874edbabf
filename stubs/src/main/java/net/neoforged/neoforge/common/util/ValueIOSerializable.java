// Stand-in for NeoForge's ValueIOSerializable: only the members that the mod calls.
package net.neoforged.neoforge.common.util;

public interface ValueIOSerializable {
}
