package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.piep.PiepFeature;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * A living NPC of this area (see {@link PpNpcs}); {@link #blub} makes it use the
 * {@link nl.qualero.guhs.feature.blub.BlubGeluid} ambient sound instead of the piep.
 */
public class PpNpc extends RijkGuh {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ZIT = RawAnimation.begin().thenLoop("zit");
    // BLIJ loops on the main layer while an emote runs; EVEN_BLIJ plays once when "happy" is triggered.
    private static final RawAnimation BLIJ = RawAnimation.begin().thenLoop("blij");
    /**
     * thenPlay rather than thenLoop makes the triggered animation run once.
     */
    private static final RawAnimation EVEN_BLIJ = RawAnimation.begin().thenPlay("blij");

    /**
     * Fixed at construction, so the ambient sound choice never changes for this entity.
     */
    private final boolean blub;

    public PpNpc(EntityType<? extends TamableAnimal> type, Level level, boolean blub) {
        super(type, level);
        this.blub = blub;
    }

    /** True when this NPC uses the Blub sound instead of the piep. */
    public boolean blub() { return blub; }

    @Override
    protected SoundEvent getAmbientSound() {
        // Chosen on every call from the final flag, so a given NPC always gets the same sound.
        return blub ? BlubGeluid.IDLE.get() : PiepFeature.PIEP.get();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main layer blends 4 ticks between states. Priority order is emote, then sitting,
        // then walking, then idle.
        controllers.add(new AnimationController<>("main", 4, state -> {
            // While an emote (this.emotes, see RijkGuh) is playing, the main layer shows BLIJ.
            if (emotes.animation() != null) return state.setAndContinue(BLIJ);
            return state.setAndContinue(isInSittingPose() ? ZIT : state.isMoving() ? WALK : IDLE);
        }));
        // Action layer: idle until the "happy" animation is triggered.
        controllers.add(new AnimationController<RijkGuh>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("happy", EVEN_BLIJ));
    }
}
