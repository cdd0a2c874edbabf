// Stand-in for NeoForge's DeferredHolder: only the members that the mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
