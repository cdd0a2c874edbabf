// Stand-in for Minecraft's Cod: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

public class Cod extends AbstractSchoolingFish {
    public Cod(net.minecraft.world.entity.EntityType<? extends Cod> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getFlopSound() {
        return net.minecraft.sounds.SoundEvents.COD_FLOP;
    }

    @Override
    public net.minecraft.world.item.ItemStack getBucketItemStack() {
        return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COD_BUCKET);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 3.0);
    }
}
