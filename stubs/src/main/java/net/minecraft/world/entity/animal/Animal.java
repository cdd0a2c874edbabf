// Stand-in for Minecraft's Animal: only the members that the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.item.ItemStack;

/** A mob that can be fed and bred. */
public class Animal extends net.minecraft.world.entity.AgeableMob {
    private int inLove;

    public Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /**
     * Always false here, so feeding does nothing unless a subclass overrides it. In Minecraft each
     * animal names its own food.
     */
    public boolean isFood(ItemStack stack) { return false; }
    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass() && isInLove() && other.isInLove(); }
    public boolean isInLove() { return inLove > 0; }
    /** Whether it can fall in love now: not already in love. */
    public boolean canFallInLove() { return inLove <= 0; }
    /**
     * The player is ignored here. Minecraft remembers them as the cause of the love.
     */
    public void setInLove(net.minecraft.world.entity.player.Player player) { this.inLove = 600; }
    public void resetLove() { this.inLove = 0; }

    /**
     * Feeding: food that {@link #isFood} takes is used up; a grown animal that may falls in love, a baby grows
     * a tenth of the time it has left to grow up.
     */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isFood(stack) && !level().isClientSide()) {
            if (getAge() == 0 && canFallInLove()) {
                stack.consume(1, player);
                setInLove(player);
                return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
            }
            if (isBaby()) {
                stack.consume(1, player);
                ageUp((int) (-getAge() / 20 * 0.1F));
                return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
            }
        }
        return super.mobInteract(player, hand);
    }

    /** Love lasts its time and ends when the animal is not grown up and ready. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }

    /** Breeds with the partner: the offspring of {@link #getBreedOffspring}, a baby where this one stands; both parents wait to breed again. */
    public void spawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner) {
        net.minecraft.world.entity.AgeableMob child = getBreedOffspring(level, partner);
        if (child == null) return;
        child.setBaby(true);
        child.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        level.broadcastEntityEvent(this, (byte) 18);
        // No experience orbs are dropped here. Minecraft drops a few when mob loot is on.
        level.addFreshEntityWithPassengers(child);
    }
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAnimalAttributes() { return net.minecraft.world.entity.Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE); }
}
