// Stand-in for Minecraft's Monster: only the members that the mod calls.
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.PathfinderMob implements Enemy {
    public Monster(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMonsterAttributes() { return net.minecraft.world.entity.Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE); }
    /** The stand-in has no light levels: any spot is dark enough. */
    public static boolean checkAnyLightMonsterSpawnRules(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.entity.EntitySpawnReason reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        // Always true; the game also refuses peaceful difficulty and needs a spawnable block
        // below.
        return true;
    }
}
