// Stand-in for Minecraft's Fallable: only the members that the mod calls.
package net.minecraft.world.level.block;

/** A block that can fall as a falling block entity. */
public interface Fallable {
    /** The falling block could not land and broke. */
    default void onBrokenAfterFall(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.item.FallingBlockEntity entity) { }

    /** The damage that the falling block deals to what it lands on. */
    default net.minecraft.world.damagesource.DamageSource getFallDamageSource(net.minecraft.world.entity.Entity entity) {
        // The game's default gives fallingBlock here; this stub gives fallingStalactite for every
        // block.
        return entity.damageSources().fallingStalactite(entity);
    }
}
