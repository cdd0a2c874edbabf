// Stand-in for NeoForge's MobEffectEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

/** An event about an effect on a living entity. */
public abstract class MobEffectEvent extends LivingEvent {
    private final net.minecraft.world.effect.MobEffectInstance effectInstance;

    protected MobEffectEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.effect.MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public net.minecraft.world.effect.MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Asked before an effect is added: whether it may be applied. */
    public static class Applicable extends MobEffectEvent {
        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }

        private Result result = Result.DEFAULT;

        public Applicable(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.effect.MobEffectInstance effectInstance) {
            super(entity, effectInstance);
        }

        public Result getResult() { return result; }

        /**
         * In getApplicationResult below, DEFAULT counts as applied without asking the entity,
         * unlike NeoForge, where DEFAULT applies the effect only if LivingEntity.canBeAffected
         * allows it.
         */
        public void setResult(Result result) { this.result = result; }

        /** Whether the effect goes on: by the result, or by default when nothing was said. */
        public boolean getApplicationResult() { return result != Result.DO_NOT_APPLY; }
    }
}
