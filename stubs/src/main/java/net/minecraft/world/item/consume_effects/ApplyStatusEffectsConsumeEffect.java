// Stand-in for Minecraft's ApplyStatusEffectsConsumeEffect: only the members that the mod calls.
package net.minecraft.world.item.consume_effects;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;


/** Gives these effects, with this chance, to whoever eats or drinks the item. */
public record ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects, float probability) {
    public ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects) {
        this(effects, 1.0F);
    }
}
