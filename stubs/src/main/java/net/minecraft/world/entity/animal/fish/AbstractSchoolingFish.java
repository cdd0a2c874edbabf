// Stand-in for Minecraft's AbstractSchoolingFish: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

/**
 * Nothing of schooling is kept here, unlike the game's class, which tracks a leader and school
 * size.
 */
public abstract class AbstractSchoolingFish extends net.minecraft.world.entity.animal.fish.AbstractFish {
    public AbstractSchoolingFish(net.minecraft.world.entity.EntityType<? extends AbstractSchoolingFish> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
