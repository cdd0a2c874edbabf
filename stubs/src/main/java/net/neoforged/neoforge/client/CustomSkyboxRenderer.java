// Stand-in for NeoForge's CustomSkyboxRenderer: only the members that the mod calls.
package net.neoforged.neoforge.client;

public interface CustomSkyboxRenderer {
}
