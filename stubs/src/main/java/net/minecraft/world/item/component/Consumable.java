// Stand-in for Minecraft's Consumable: only the members that the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;


/** How an item is eaten or drunk: how long, with what animation and sound, and what it then does. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, Holder<SoundEvent> sound,
        boolean hasConsumeParticles, List<ApplyStatusEffectsConsumeEffect> onConsumeEffects) {
    /** How long eating or drinking takes, in ticks (20 a second). */
    public int consumeTicks() { return (int) (consumeSeconds * 20.0F); }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private Holder<SoundEvent> sound = SoundEvents.GENERIC_EAT;
        private boolean hasConsumeParticles = true;
        private final List<ApplyStatusEffectsConsumeEffect> onConsumeEffects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder sound(Holder<SoundEvent> sound) {
            this.sound = sound;
            return this;
        }

        public Builder hasConsumeParticles(boolean particles) {
            this.hasConsumeParticles = particles;
            return this;
        }

        /**
         * Takes only status-effect entries, where Minecraft's takes any consume effect.
         */
        public Builder onConsume(ApplyStatusEffectsConsumeEffect effect) {
            onConsumeEffects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, sound, hasConsumeParticles, List.copyOf(onConsumeEffects));
        }
    }
}
