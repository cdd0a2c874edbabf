// Stand-in for Minecraft's ModelPart: only the members that the mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
