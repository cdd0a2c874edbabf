// Stand-in for Minecraft's MobEffects: only the members that the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = effect("absorption", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = effect("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DARKNESS = effect("darkness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DOLPHINS_GRACE = effect("dolphins_grace", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> HUNGER = effect("hunger", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> INVISIBILITY = effect("invisibility", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> JUMP_BOOST = effect("jump_boost", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> LEVITATION = effect("levitation", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NIGHT_VISION = effect("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> REGENERATION = effect("regeneration", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SATURATION = effect("saturation", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SLOWNESS = effect("slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> SLOW_FALLING = effect("slow_falling", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SPEED = effect("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> STRENGTH = effect("strength", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WATER_BREATHING = effect("water_breathing", MobEffectCategory.BENEFICIAL);

    /**
     * Every effect here has color 0, no attribute modifiers and no tick behavior, unlike the
     * game's effects, which have their own colors, and some of which act on the mob: speed changes
     * movement speed and regeneration heals.
     */
    private static Holder<MobEffect> effect(String name, MobEffectCategory category) {
        // registered under the game's name, so that a saved effect finds its way back
        return net.minecraft.core.Registry.registerForHolder(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT,
                ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name)), new MobEffect(category, 0));
    }
}
