// Stand-in for NeoForge's IKeyConflictContext: only the members that the mod calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    /** Whether keys of this context work now. */
    boolean isActive();

    /** Whether a key of this context and one of {@code other} clash. */
    boolean conflicts(IKeyConflictContext other);
}
