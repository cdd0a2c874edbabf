/*
 * A Hoentje that fills in its species key, sounds, goals and GeckoLib animation controllers. It
 * adds a float goal ahead of the inherited goals and supplies its own stroll goal through the
 * addStrollGoal hook. One controller picks the looping movement animation on each update; a second
 * stays stopped and plays the roep animation only when triggered by that name.
 */
package nl.qualero.guhs.feature.guhwinter.hoentjes;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Het Waterhoen: een hoentje van de waterkant dat net zo graag dobbert als loopt, met eigen
 * geluiden en animaties (idle, walk, zwem en een triggerbare roep).
 */
public class WaterhoenEntity extends Hoentje {

    /**
     * The loop names must match the animation names in the waterhoen's animation data.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ZWEM = RawAnimation.begin().thenLoop("zwem");

    public WaterhoenEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    public String soort() {
        return GuhwinterHoentjes.WATERHOEN;
    }

    @Override
    protected void registerGoals() {
        // Staying afloat comes first: a waterhoen floats on the water instead of sinking.
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 0 is the most urgent value in a goal selector, and this goal is added before
        // super runs.
        super.registerGoals();
    }

    @Override
    protected void addStrollGoal() {
        // Unlike the alpinehoen, its stroll does not avoid water.
        goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8));
    }

    @Override
    protected SoundEvent roep() {
        return GuhwinterHoentjes.WATERHOEN_ROEP.get();
    }

    @Override
    protected SoundEvent piep() {
        return GuhwinterHoentjes.WATERHOEN_PIEP.get();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Named "beweeg", with a 2-tick blend between animations; the handler runs each time the
        // animation updates.
        controllers.add(new AnimationController<WaterhoenEntity>("beweeg", 2, state -> {
            // Water is checked first, so a moving hoen in water shows zwem rather than walk.
            if (isInWater()) {
                return state.setAndContinue(ZWEM);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // This controller stays stopped unless the "roep" animation is triggered.
        controllers.add(new AnimationController<WaterhoenEntity>("actie", 1, state -> PlayState.STOP)
                .triggerableAnim("roep", RawAnimation.begin().thenPlay("roep")));
    }
}
