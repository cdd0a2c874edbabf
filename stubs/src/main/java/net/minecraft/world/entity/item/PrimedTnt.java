// Stand-in for Minecraft's PrimedTnt: only the members that the mod calls.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
    public PrimedTnt(net.minecraft.world.entity.EntityType<? extends PrimedTnt> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
