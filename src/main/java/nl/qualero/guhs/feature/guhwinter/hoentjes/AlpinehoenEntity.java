/*
 * Defines a hoentje that hops forward in small jumps with a short random pause between them while
 * it is moving on dry ground. It puts a float goal ahead of the inherited goals and uses a slower
 * stroll that avoids water. It supplies its own call and peep sounds and two animation
 * controllers: one picks hop, walk or idle from its movement, and one holds a call that is only
 * triggered.
 */
package nl.qualero.guhs.feature.guhwinter.hoentjes;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De Alpinehoen: een hoentje dat tijdens het lopen over land huppelt, met eigen geluiden
 * en animaties (idle, walk, hop en een triggerbare roep).
 */
public class AlpinehoenEntity extends Hoentje {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("hop");

    /**
     * Ticks left before the next hop may start; it only counts down on the server while out of
     * water.
     */
    private int hopWacht;

    public AlpinehoenEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    public String soort() {
        return "alpinehoen";
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        super.registerGoals();
    }

    @Override
    protected void addStrollGoal() {
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8, 0.001F));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide() || isInWater()) {
            return;
        }
        // Tijdens het lopen op de grond een sprongetje vooruit, met een korte willekeurige pauze
        // tussen de sprongen.
        if (hopWacht > 0) {
            hopWacht--;
        }
        // Counts as moving while the navigation still has a path or the move control still holds a
        // target.
        boolean onderweg = !getNavigation().isDone() || getMoveControl().hasWanted();
        if (onderweg && onGround() && hopWacht <= 0) {
            Vec3 v = getDeltaMovement();
            Vec3 voor = Vec3.directionFromRotation(0.0F, getYRot());
            // Keeps the current horizontal speed and adds 0.09 along the facing direction, but
            // replaces vertical speed with 0.34, so every hop gets the same lift.
            setDeltaMovement(v.x + voor.x * 0.09, 0.34D, v.z + voor.z * 0.09);
            // nextInt(5) gives 0 to 4, so the pause is 9 to 13 ticks.
            hopWacht = 9 + getRandom().nextInt(5);
        }
    }

    @Override
    protected SoundEvent roep() {
        return GuhwinterHoentjes.ALPINEHOEN_ROEP.get();
    }

    @Override
    protected SoundEvent piep() {
        return GuhwinterHoentjes.ALPINEHOEN_PIEP.get();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<AlpinehoenEntity>("beweeg", 2, state -> {
            // Any airborne moment out of water, whether hopping or falling, shows the hop loop.
            if (!onGround() && !isInWater()) {
                return state.setAndContinue(HOP);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Plays nothing by itself; "roep" runs only when triggered by that name.
        controllers.add(new AnimationController<AlpinehoenEntity>("actie", 1, state -> PlayState.STOP)
                .triggerableAnim("roep", RawAnimation.begin().thenPlay("roep")));
    }
}
