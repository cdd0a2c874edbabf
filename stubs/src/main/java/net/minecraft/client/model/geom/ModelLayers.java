// Stand-in for Minecraft's ModelLayers: only the members that the mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
