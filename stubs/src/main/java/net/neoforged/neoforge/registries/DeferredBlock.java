// Stand-in for NeoForge's DeferredBlock: only the members that the mod calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
