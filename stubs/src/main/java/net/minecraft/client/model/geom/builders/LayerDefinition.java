// Stand-in for Minecraft's LayerDefinition: only the members that the mod calls.
package net.minecraft.client.model.geom.builders;

/** The parts and cubes of one model layer, before it is baked. */
public class LayerDefinition {
}
