// Stand-in for Minecraft's SlimeModel: only the members that the mod calls.
package net.minecraft.client.model.monster.slime;

public class SlimeModel {
}
