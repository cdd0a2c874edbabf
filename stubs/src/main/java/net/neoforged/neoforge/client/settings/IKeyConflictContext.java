// Stand-in for NeoForge's IKeyConflictContext: only the members that the mod calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
}
