// Stand-in for NeoForge's DeferredItem: only the members that the mod calls.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
