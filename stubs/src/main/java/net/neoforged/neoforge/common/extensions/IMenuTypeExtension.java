// Stand-in for NeoForge's IMenuTypeExtension: only the members that the mod calls.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension {
}
