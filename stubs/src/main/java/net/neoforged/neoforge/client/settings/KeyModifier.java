// Stand-in for NeoForge's KeyModifier: only the members that the mod calls.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    ;
}
