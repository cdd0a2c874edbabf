// Stand-in for NeoForge's NeoForgeRegistries: only the members that the mod calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {
    }
}
