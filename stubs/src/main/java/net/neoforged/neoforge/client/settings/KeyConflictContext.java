// Stand-in for NeoForge's KeyConflictContext: only the members that the mod calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Everywhere. */
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
        @Override public boolean conflicts(IKeyConflictContext other) { return true; }
    },
    /** Only while a screen is open. */
    GUI {
        @Override public boolean isActive() { return net.minecraft.client.Minecraft.getInstance().screen != null; }
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
    },
    /** Only in the game itself, with no screen open. */
    IN_GAME {
        @Override public boolean isActive() { return !GUI.isActive(); }
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
    }
}
