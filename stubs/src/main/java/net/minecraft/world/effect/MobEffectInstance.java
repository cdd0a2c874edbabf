// Stand-in for Minecraft's MobEffectInstance: only the members that the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    /** The effect by its registry id, with its duration, strength and how it shows. */
    public static final com.mojang.serialization.Codec<MobEffectInstance> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.resources.Identifier.CODEC.fieldOf("id").forGetter(
                            (MobEffectInstance e) -> net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value())),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("duration", 0).forGetter(MobEffectInstance::getDuration),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("amplifier", 0).forGetter(MobEffectInstance::getAmplifier),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("ambient", false).forGetter(MobEffectInstance::isAmbient),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_particles", true).forGetter(MobEffectInstance::isVisible),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_icon", true).forGetter((MobEffectInstance e) -> e.showIcon))
                    .apply(i, (id, duration, amplifier, ambient, visible, icon) -> new MobEffectInstance(
                            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.wrapAsHolder(
                                    net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getValue(id)),
                            duration, amplifier, ambient, visible, icon)));
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean endsWithin(int ticks) {
        // A duration of -1 counts as ending here, while in the game -1 is infinite and never ends.
        return duration <= ticks;
    }

    /** One tick: the duration counts down; false once it has run out. */
    public boolean tick() {
        // A duration of -1 ends at once here and applyEffectTick never runs, unlike the game,
        // where -1 lasts forever and tick runs the effect's own tick whenever
        // shouldApplyEffectTickThisTick allows.
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
