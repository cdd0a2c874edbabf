/*
 * A show-only creature entity whose position and rotation are set from outside each tick; it has
 * no physics and no gravity. On the client each tick smooths its vertical speed into `klim` and
 * scatters dust, ash, witch and smoke particles around it. `klimt` reads that smoothed value, and
 * the GeckoLib controller uses it to pick a flying loop or a gliding loop. A second controller
 * plays the roar only when it is triggered by name. Overrides deny damage, picking, pushing and
 * saving, and they widen the render distance and the culling box.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.draak;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * De draak: alleen voor de show. Hij is onkwetsbaar, niet aan te klikken, niet te duwen en wordt
 * niet opgeslagen. De vlucht komt niet uit een AI, maar uit {@link DraakVlucht}; de draak zelf
 * zorgt voor de animaties en de deeltjes.
 */
public class Vahoegnir extends Entity implements GeoEntity {

    public static final float SCHAAL = 3.75F;

    /**
     * The two movement animations loop, while the roar plays once per trigger.
     */
    private static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("vlieg");
    private static final RawAnimation ZWEEF = RawAnimation.begin().thenLoop("zweef");
    private static final RawAnimation BRUL = RawAnimation.begin().thenPlay("brul");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Gladgestreken klimsnelheid, zodat de animatie niet trilt. */
    private double klim;

    public Vahoegnir(EntityType<?> type, Level level) {
        super(type, level);
        // With `noPhysics` and no gravity, the position set through `snapTo` is not changed by
        // collision or falling.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * No synced fields: the client works out climbing from position alone.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // An exponential moving average of the height change per tick, with `yo` being last
            // tick's Y. A steady climb of 0.5 per tick settles at 0.5, while a single jump of 1.0
            // moves `klim` by only 0.1.
            klim = klim * 0.9 + (getY() - this.yo) * 0.1;
            // Three dust particles per tick within ±5 blocks horizontally and up to 3 blocks
            // above. The first one uses the darker colour, and they all drift down at 0.08.
            for (int i = 0; i < 3; i++) {
                double rx = (random.nextDouble() - 0.5) * 10.0;
                double rz = (random.nextDouble() - 0.5) * 10.0;
                level().addAlwaysVisibleParticle(
                        new DustParticleOptions(
                                i == 0 ? 0x3A2C44 : 0x8A7898, 3.0F),
                        getX() + rx, getY() + random.nextDouble() * 3.0D, getZ() + rz,
                        0.0, -0.08, 0.0);
            }
            // White ash on roughly half the ticks, spread ±7 blocks, one block below the entity.
            if (random.nextInt(2) == 0) {
                level().addAlwaysVisibleParticle(ParticleTypes.WHITE_ASH,
                        getX() + (random.nextDouble() - 0.5) * 14.0,
                        getY() - 1.0,
                        getZ() + (random.nextDouble() - 0.5) * 14.0,
                        0.0, -0.1, 0.0);
            }
            // de rook en het heksenvuur, voor de ogen
            if (random.nextInt(4) == 0) {
                level().addAlwaysVisibleParticle(ParticleTypes.WITCH,
                        getX() + (random.nextDouble() - 0.5) * 6.0,
                        getY() + 4.0,
                        getZ() + (random.nextDouble() - 0.5) * 6.0,
                        0.0, 0.0, 0.0);
            }
            // Large smoke on roughly one tick in three, three blocks up, rising slowly.
            if (random.nextInt(3) == 0) {
                level().addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE,
                        getX() + (random.nextDouble() - 0.5) * 6.0,
                        getY() + 3.0,
                        getZ() + (random.nextDouble() - 0.5) * 6.0,
                        0.0, 0.02, 0.0);
            }
        }
    }

    /**
     * Level flight and slight sinking still count as climbing; only a clear descent, such as
     * `klim` = −0.1, returns false and switches to gliding.
     */
    public boolean klimt() {
        return klim > -0.05;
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
        return false;
    }

    /**
     * `distance` is squared, so this draws the entity up to 640 blocks away.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 640.0 * 640.0;
    }

    /**
     * Widens the box used for view culling by 30 blocks sideways and 12 vertically on each side.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(30.0, 12.0, 30.0);
    }

    /**
     * Nothing is stored, in line with `shouldBeSaved` returning false.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 10 ticks and re-picks the loop on every animation frame, so a change in
        // `klimt` switches between flying and gliding.
        controllers.add(new AnimationController<>("vlieg", 10,
                s -> s.setAndContinue(((Vahoegnir) s.animatable()).klimt() ? VLIEG : ZWEEF)));
        // The handler always returns STOP, so this controller only plays when `triggerAnim("brul",
        // "brul")` is called.
        controllers.add(new AnimationController<Vahoegnir>("brul", 4, s -> PlayState.STOP)
                .triggerableAnim("brul", BRUL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
