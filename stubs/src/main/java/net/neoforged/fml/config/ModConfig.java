// Stand-in for NeoForge's ModConfig: only the members that the mod calls.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type<T> {
    }
}
