// Stand-in for NeoForge's VanillaGuiLayers: only the members that the mod calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
