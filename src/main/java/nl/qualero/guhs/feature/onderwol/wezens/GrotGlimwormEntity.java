package nl.qualero.guhs.feature.onderwol.wezens;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.level.Level;

/**
 * Grotglimwormen: kleine wezens die aan het plafond van grotten hangen en af en toe een
 * gloeideeltje laten vallen. Raken ze los van het plafond, dan gaat de zwaartekracht aan.
 */
public class GrotGlimwormEntity extends AmbientCreature implements GeoEntity {

    private static final RawAnimation HANG = RawAnimation.begin().thenLoop("hang");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GrotGlimwormEntity(EntityType<? extends AmbientCreature> type, Level level) {
        super(type, level);
        // Worms start without gravity. customServerAiStep turns gravity on once the worm no longer
        // hangs, and nothing here turns it off again.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 2.0);
    }

    /**
     * Hangt de worm nog ergens aan: heeft het blok vlak boven hem een stevige onderkant?
     */
    public boolean hangt() {
        // Probes the block just above the top of the hitbox. Example: a worm at Y 10.0 with height
        // 0.35 probes Y 10.55, which is block Y 10.
        BlockPos boven = BlockPos.containing(getX(), getY() + getBbHeight() + 0.2, getZ());
        return level().getBlockState(boven).isFaceSturdy(level(), boven, Direction.DOWN);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // The ceiling is rechecked only every 40 ticks, so a worm can float unsupported for up to
        // two seconds before it falls.
        super.customServerAiStep(level);
        // los geraakt van het plafond: zwaartekracht aan
        if (tickCount % 40 == 0 && isNoGravity() && !hangt()) {
            setNoGravity(false);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // While hanging, all motion is cleared each tick so the worm stays where it was placed.
        // Once gravity is on, it moves normally.
        if (isNoGravity()) {
            setDeltaMovement(0, 0, 0);
        }
        // af en toe een gloeideeltje dat langzaam naar beneden zweeft
        if (level().isClientSide() && random.nextInt(20) == 0) {
            // Client-side only, on about 1 tick in 20. The small negative Y speed makes the glow
            // drift down.
            level().addParticle(ParticleTypes.GLOW, getX(), getY(), getZ(), 0, -0.01, 0);
        }
    }

    // niet te duwen: je loopt er zo langs
    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Left empty so the worm also pushes nothing.
     */
    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Unnamed worms may despawn when no player is near. Named ones stay.
        return !hasCustomName();
    }

    @Override
    public boolean shouldBeSaved() {
        // Only named worms are written to disk, and then only if the default rule also allows it.
        return hasCustomName() && super.shouldBeSaved();
    }

    // altijd volle helderheid, ook in het donker
    @Override
    public float getLightLevelDependentMagicValue() {
        return 1.0F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AMETHYST_BLOCK_BREAK;
    }

    @Override
    protected float getSoundVolume() {
        return 0.3F;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition time 0. The hang loop plays without end.
        controllers.add(new AnimationController<>("hang", 0, state -> state.setAndContinue(HANG)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
