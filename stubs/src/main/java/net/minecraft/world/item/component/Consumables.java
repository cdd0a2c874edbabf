// Stand-in for Minecraft's Consumables: only the members that the mod calls.
package net.minecraft.world.item.component;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemUseAnimation;


public class Consumables {
    public static Consumable.Builder defaultFood() {
        return Consumable.builder().consumeSeconds(1.6F).animation(ItemUseAnimation.EAT).sound(SoundEvents.GENERIC_EAT)
                .hasConsumeParticles(true);
    }

    public static Consumable.Builder defaultDrink() {
        return Consumable.builder().consumeSeconds(1.6F).animation(ItemUseAnimation.DRINK).sound(SoundEvents.GENERIC_DRINK)
                .hasConsumeParticles(false);
    }
}
