// Stand-in for Minecraft's Material: only the members that the mod calls.
package net.minecraft.client.resources.model.sprite;

public class Material {
}
