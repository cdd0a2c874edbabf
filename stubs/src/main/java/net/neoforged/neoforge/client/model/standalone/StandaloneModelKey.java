// Stand-in for NeoForge's StandaloneModelKey: only the members that the mod calls.
package net.neoforged.neoforge.client.model.standalone;

public class StandaloneModelKey<T> {
}
