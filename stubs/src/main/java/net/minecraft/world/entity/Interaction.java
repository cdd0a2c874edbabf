// Stand-in for Minecraft's Interaction: only the members that the mod calls.
package net.minecraft.world.entity;

public class Interaction extends net.minecraft.world.entity.Entity {
    public Interaction(net.minecraft.world.entity.EntityType<? extends Interaction> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
