// Stand-in for Minecraft's Bee: only the members that the mod calls.
package net.minecraft.world.entity.animal.bee;

public class Bee extends net.minecraft.world.entity.animal.Animal {
    public Bee(net.minecraft.world.entity.EntityType<? extends Bee> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() { return net.minecraft.world.entity.Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 10.0).add(net.minecraft.world.entity.ai.attributes.Attributes.FLYING_SPEED, 0.6).add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.3).add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 2.0); }

    private int remainingPersistentAngerTime;
    private int stayOutOfHiveCountdown;

    /**
     * Unlike Minecraft, the last attacker is not cleared, so HurtByTargetGoal can target it again.
     */
    public void stopBeingAngry() {
        remainingPersistentAngerTime = 0;
        setTarget(null);
    }

    /** Ticks the bee keeps out of its hive. */
    public void setStayOutOfHiveCountdown(int ticks) { this.stayOutOfHiveCountdown = ticks; }
}
