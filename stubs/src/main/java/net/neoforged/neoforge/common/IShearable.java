// Stand-in for NeoForge's IShearable: only the members that the mod calls.
package net.neoforged.neoforge.common;

public interface IShearable {
}
