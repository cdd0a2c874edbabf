// Stand-in for Minecraft's ExperienceOrb: only the members that the mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends net.minecraft.world.entity.Entity {
    public ExperienceOrb(net.minecraft.world.entity.EntityType<? extends ExperienceOrb> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
