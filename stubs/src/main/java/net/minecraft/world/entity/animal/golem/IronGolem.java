// Stand-in for Minecraft's IronGolem: only the members that the mod calls.
package net.minecraft.world.entity.animal.golem;

public class IronGolem extends net.minecraft.world.entity.PathfinderMob {
    public IronGolem(net.minecraft.world.entity.EntityType<? extends IronGolem> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
