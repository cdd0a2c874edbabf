/*
 * Balloon cutscene actor, animated through GeckoLib and decorated with client-side particles. It
 * ignores gravity, physics, damage and pushing, cannot be picked and is never saved. On the
 * client, strooit latches true once the cutscene reports the animation "strooi". From then on,
 * tick scatters item particles and sparkles below the balloon, and the second animation controller
 * plays STROOI alongside the looping float. The flame at the burner mouth is emitted whether or
 * not strooit is set.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.verhaal.Cutscenes;

/** The cutscene actor for the balloon. */
public class BallonActeur extends Entity implements GeoEntity {

    /**
     * Both animations loop; ZWEVEN always runs, while STROOI runs only once strooit() is true.
     */
    private static final RawAnimation ZWEVEN =
            RawAnimation.begin().thenLoop("animation.einde2_trap5_ballon_vredesballon.zweven");
    private static final RawAnimation STROOI =
            RawAnimation.begin().thenLoop("animation.einde2_trap5_ballon_vredesballon.strooi");

    /** Height of the burner mouth above the actor position. */
    static final double MOND = 12.0;
    static final double MAND = 3.2;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Set once the cutscene animation reaches "strooi"; stays set afterwards. */
    private boolean strooit;

    public BallonActeur(EntityType<? extends BallonActeur> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // Without physics it is moved only by whatever sets its position, never by collisions.
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public boolean strooit() {
        // Latched so the strewing keeps going once it has started.
        if (!strooit && level().isClientSide() && "strooi".equals(Cutscenes.animatie(this))) {
            strooit = true;
        }
        return strooit;
    }

    @Override
    public void tick() {
        super.tick();
        // Purely decorative; the server does not need to spend a tick on it.
        if (!level().isClientSide()) {
            return;
        }
        RandomSource r = getRandom();

        // Flame at the burner mouth, rising slowly.
        if (tickCount % 3 == 0) {
            // Emitted every third tick, within 0.4 blocks horizontally and between MOND - 1 and
            // MOND above the actor, rising at 0.04 per tick.
            level().addParticle(ParticleTypes.FLAME,
                    getX() + (r.nextDouble() - 0.5) * 0.8, getY() + MOND - 1.0 + r.nextDouble(),
                    getZ() + (r.nextDouble() - 0.5) * 0.8, 0.0, 0.04, 0.0);
        }

        if (!strooit()) {
            return;
        }

        // The balloon drops cheese snack item particles, spread wide and falling fast.
        var knabbel = new ItemParticleOption(ParticleTypes.ITEM,
                BuiltInRegistries.ITEM.getValue(Identifier.parse("guhs:kaas_knabbels")));
        // Six per tick, spread up to 4.7 blocks each way, starting 0.2 to 1.2 below the actor and
        // falling at 0.25 to 0.45 per tick.
        for (int i = 0; i < 6; i++) {
            level().addParticle(knabbel,
                    getX() + (r.nextDouble() - 0.5) * 2 * 4.7, getY() - 0.2 - r.nextDouble(),
                    getZ() + (r.nextDouble() - 0.5) * 2 * 4.7,
                    (r.nextDouble() - 0.5) * 0.15, -0.25 - r.nextDouble() * 0.2,
                    (r.nextDouble() - 0.5) * 0.15);
        }
        // And happy-villager sparkles below the balloon.
        if (tickCount % 4 == 0) {
            // Every fourth tick, up to 4 blocks out horizontally and 2 to 8 blocks below.
            level().addParticle(ParticleTypes.HAPPY_VILLAGER,
                    getX() + (r.nextDouble() - 0.5) * 8.0, getY() - 2.0 - r.nextDouble() * 6.0,
                    getZ() + (r.nextDouble() - 0.5) * 8.0, 0.0, -0.05, 0.0);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Only exists for the duration of the cutscene; never saved.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders up to 256 blocks away.
        return distance < 256.0 * 256.0;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The float controller has transition 0 and starts at once; the strewing controller blends
        // in over 5 ticks and returns STOP until strooit() latches.
        controllers.add(new AnimationController<>("zweven", 0, state ->
                state.setAndContinue(ZWEVEN)));
        // Second controller, running alongside the float while strewing.
        controllers.add(new AnimationController<>("strooi", 5, state ->
                strooit() ? state.setAndContinue(STROOI) : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
