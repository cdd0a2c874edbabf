/*
 * Adds to Z8Guh a kind string and a hitbox taken from Z8Figuren, silences ambient sound, and
 * drives GeckoLib animations through two controllers. The looping "main" controller picks an
 * animation on each pass. The "action" controller plays a one-shot "happy" only when triggered.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** Een zone-8-NPC van een bepaalde soort, met de maat uit `Z8Figuren`. */
public class Z8Figuur extends Z8Guh {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ZIT = RawAnimation.begin().thenLoop("zit");
    private static final RawAnimation BLIJ = RawAnimation.begin().thenLoop("blij");
    /**
     * Uses the same "blij" animation as BLIJ, but played once instead of looped, for the triggered
     * action.
     */
    private static final RawAnimation EVEN_BLIJ = RawAnimation.begin().thenPlay("blij");

    /** De soort van deze figuur. */
    private final String soort;

    public Z8Figuur(EntityType<? extends TamableAnimal> type, Level level, String soort) {
        super(type, level);
        this.soort = soort;
    }

    public String soort() { return soort; }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The size is looked up by entity type, not by soort, and both come from the same id in
        // Z8Figuren.soort. An eye height of 0.8 × height matches the builder there; for example,
        // 2.0 tall gives 1.6.
        Z8Figuren.Maat maat = Z8Figuren.maat(getType());
        return EntityDimensions.scalable(maat.breed(), maat.hoog())
                .withEyeHeight(maat.hoog() * 0.8f);
    }

    /** Een figuur maakt geen omgevingsgeluid. */
    @Override
    @Nullable
    protected SoundEvent getAmbientSound() { return null; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The order decides the animation: an active emote wins, then sitting, then moving, else
        // idle. The 4 is the transition length in ticks.
        controllers.add(new AnimationController<>("main", 4, state -> {
            // Een lopende emote gaat voor zitten en lopen.
            if (this.emotes.animation() != null) return state.setAndContinue(BLIJ);
            return state.setAndContinue(this.isInSittingPose()
                    ? ZIT : state.isMoving() ? WALK : IDLE);
        }));
        // The handler always returns STOP, so this controller stays idle until the "happy" trigger
        // plays EVEN_BLIJ. The 0 means no blending.
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("happy", EVEN_BLIJ));
    }
}
