// Stand-in for NeoForge's DeferredRegister: only the members that the mod calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
}
