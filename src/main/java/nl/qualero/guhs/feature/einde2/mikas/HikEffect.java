/*
 * A neutral mob effect that, at a fixed interval of its remaining duration, plays a hiccup sound
 * and pops a grounded entity upward. The static hik method also serves callers that want a hiccup
 * at once, outside the effect's schedule.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * De hik: elke dertig ticks klinkt een hik en springt het wezen, als het op de grond staat, een stukje omhoog.
 */
public class HikEffect extends MobEffect {

    public static final int TUSSEN = 30;
    public static final double HUP = 0.26;

    public HikEffect() {
        // The number is the effect's colour, as MobEffect expects.
        super(MobEffectCategory.NEUTRAL, 0xF6D860);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires when the remaining duration is one below a multiple of 30. For a 160-tick effect
        // the matching values are 149, 119, 89, 59 and 29, which gives five hiccups.
        return duration % TUSSEN == TUSSEN - 1;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        hik(level, entity);
        // Returning true keeps the effect active.
        return true;
    }

    public static void hik(ServerLevel level, LivingEntity entity) {
        // A null player sends the sound to everyone nearby. Pitch varies from 0.9 to 1.4.
        level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                E2MikasFeature.HIK_GELUID.get(), SoundSource.NEUTRAL, 0.7F, 0.9F + entity.getRandom().nextFloat() * 0.5F);
        if (entity.onGround() && !entity.isPassenger() && !entity.isSleeping()) {
            Vec3 v = entity.getDeltaMovement();
            entity.setDeltaMovement(v.x, HUP, v.z);
            // This flags the entity so the new velocity is sent to clients. Without it, a player's
            // jump would not show.
            entity.hurtMarked = true;
        }
    }
}
