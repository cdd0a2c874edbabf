// Stand-in for Minecraft's LightningBolt: only the members that the mod calls.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
}
