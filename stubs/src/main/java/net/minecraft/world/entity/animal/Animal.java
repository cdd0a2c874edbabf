// Stand-in for Minecraft's Animal: only the members that the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.item.ItemStack;

/** A mob that can be fed and bred. */
public class Animal extends net.minecraft.world.entity.AgeableMob {
    private int inLove;

    public Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public boolean isFood(ItemStack stack) { return false; }
    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass() && isInLove() && other.isInLove(); }
    public boolean isInLove() { return inLove > 0; }
    /** Whether it can fall in love now: not already in love. */
    public boolean canFallInLove() { return inLove <= 0; }
    public void setInLove(net.minecraft.world.entity.player.Player player) { this.inLove = 600; }
    public void resetLove() { this.inLove = 0; }
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAnimalAttributes() { return net.minecraft.world.entity.Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE); }
}
