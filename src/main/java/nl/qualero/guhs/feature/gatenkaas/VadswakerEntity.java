/*
 * Defines a wandering mob, animated with GeckoLib, that floats in water, strolls around, watches
 * nearby players and glances about. Its goals drive the movement. Each frame, the single animation
 * controller picks the walk loop while the mob moves and the idle loop otherwise.
 */
package nl.qualero.guhs.feature.gatenkaas;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** De Vadswaker van de gatenkaas: een grote, gloeiende wachter die rondloopt en om zich heen kijkt. */
public class VadswakerEntity extends PathfinderMob implements GeoEntity {

    /**
     * The names idle and walk must match animations in the model's GeckoLib animation file.
     */
    private static final RawAnimation RUST = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation LOPEN = RawAnimation.begin().thenLoop("walk");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public VadswakerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * 40 health equals 20 hearts. The base speed of 0.2 is scaled by each goal's speed modifier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Lower numbers take precedence. Strolling at 0.8 gives an effective speed of 0.2 × 0.8 =
        // 0.16.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the transition length in ticks when switching between idle and walk.
        controllers.add(new AnimationController<>("main", 4,
                state -> state.setAndContinue(state.isMoving() ? LOPEN : RUST)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the one cache created per instance, which GeckoLib uses to keep this entity's
        // animation state.
        return cache;
    }
}
