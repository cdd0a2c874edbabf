// Stand-in for Minecraft's SpyglassItem: only the members that the mod calls.
package net.minecraft.world.item;

public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        return 1200;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPYGLASS;
    }

    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // No sound or stat here, unlike Minecraft's, which plays the spyglass sound and counts the
        // use.
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level,
            net.minecraft.world.entity.LivingEntity entity, int timeLeft) {
        return true;
    }
}
