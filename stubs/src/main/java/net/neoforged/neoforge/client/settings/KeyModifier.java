// Stand-in for NeoForge's KeyModifier: only the members that the mod calls.
package net.neoforged.neoforge.client.settings;

/** A modifier key that must be held with a key binding. */
public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE
}
