// Stand-in for Minecraft's Cod: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

public class Cod extends AbstractSchoolingFish {
    public Cod(net.minecraft.world.entity.EntityType<? extends Cod> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 3.0);
    }
}
