/*
 * A glowing worm for a catching game that moves itself each server tick instead of using AI, while
 * the client side only emits glow particles. zet must be called to give it a room, speed, fright
 * distance, gold flag and optional plant; until a room is set it hovers still. On each tick it
 * flees from a nearby player, rests at its plant or steers towards a target that nieuwDoel picks,
 * so doel, doelTijd and rust together form its state. The server discards the worm once
 * Glimwormvangen.WORMEN no longer holds its UUID; it takes no damage, cannot be pushed, does not
 * despawn by distance and is not saved.
 */
package nl.qualero.guhs.feature.grotspellen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Glimworm voor het grotspel Glimwormvangen: een AmbientCreature met een
 * GeckoLib-vlieganimatie die zonder zwaartekracht door de zaal vliegt, voor
 * spelers wegvlucht en graag naar zijn plant terugkeert. Er is ook een gouden
 * variant.
 */
public class VangGlimwormEntity extends AmbientCreature implements GeoEntity {

    /**
     * The gold flag is synched so that the client-side tick can choose the gold particle and the
     * higher particle rate.
     */
    private static final EntityDataAccessor<Boolean> GOUD =
            SynchedEntityData.defineId(VangGlimwormEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("walk");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable private AABB zaal;
    /**
     * Blocks moved per tick towards the target; the fleeing multiplier in vlieg applies on top.
     */
    private double snelheid = 0.06;
    private double schrik = 3.0;
    /** De plant waar deze worm naar terugkeert; null als hij er geen heeft. */
    @Nullable private BlockPos plant;
    /**
     * doel is the current target, doelTijd is the ticks left before a new target is picked, and
     * rust is the ticks left to hang still in the plant.
     */
    @Nullable private Vec3 doel;
    private int doelTijd;
    private int rust;

    public VangGlimwormEntity(EntityType<? extends AmbientCreature> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // With AI off, all movement comes from vlieg calling move directly.
        setNoAi(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 2.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GOUD, false);
    }

    public boolean isGoud() {
        return entityData.get(GOUD);
    }

    /** Stelt vangzaal, snelheid, schrikafstand, goud en plant in. */
    public void zet(AABB zaal, double snelheid, double schrik, boolean goud, @Nullable BlockPos plant) {
        this.zaal = zaal;
        this.snelheid = snelheid;
        this.schrik = schrik;
        this.plant = plant;
        entityData.set(GOUD, goud);
    }

    /** Heeft deze worm een plant om in te schuilen? */
    public boolean verstopper() {
        return plant != null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) { // client: alleen glimdeeltjes
            // A gold worm emits a particle on about one tick in 4 and a plain worm on about one
            // tick in 10.
            if (random.nextInt(isGoud() ? 4 : 10) == 0) {
                level().addParticle(isGoud() ? ParticleTypes.WAX_ON : ParticleTypes.GLOW,
                        getX(), getY() + 0.1, getZ(), 0, 0.01, 0);
            }
            return;
        }
        // Wormen die het spel niet meer bijhoudt verdwijnen.
        if (tickCount > 20 && !Glimwormvangen.WORMEN.contains(getUUID())) {
            discard();
            return;
        }
        if (zaal == null) { // zonder zaal blijft de worm stil hangen
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        vlieg((ServerLevel) level());
    }

    private void vlieg(ServerLevel level) {
        // Vlucht weg van een speler binnen de schrikafstand.
        Player p = level.getNearestPlayer(this, schrik);
        if (p != null && !p.isSpectator()) {
            // Vertical flight away from the player is damped to 0.3; if the worm overlaps the
            // player, it picks a random horizontal direction.
            Vec3 weg = position().subtract(p.position()).multiply(1, 0.3, 1);
            weg = weg.lengthSqr() < 1.0E-4
                    ? new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5)
                    : weg.normalize();
            // The flee target lies 4 to 6 blocks away, shifted between -0.3 and 0.7 vertically and
            // clamped into the room; fleeing also ends any rest in the plant.
            doel = binnen(position().add(weg.scale(4.0 + random.nextDouble() * 2.0))
                    .add(0, random.nextDouble() - 0.3, 0));
            doelTijd = 30;
            rust = 0;
        }
        if (rust > 0) {
            rust--;
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // A new target is picked when there is none, the timer runs out or the worm is within 0.3
        // blocks (0.09 is 0.3 squared).
        if (doel == null || --doelTijd <= 0 || position().distanceToSqr(doel) < 0.09) {
            // aangekomen bij de plant: even uitrusten
            if (doel != null && plant != null && position().distanceToSqr(Vec3.atCenterOf(plant)) < 0.3) {
                rust = 200; // tien seconden in de plant
            }
            doel = nieuwDoel();
            doelTijd = 80; // pas na 4 s
            // A resting worm does not move on the tick it arrives.
            if (rust > 0) return;
        }
        Vec3 naar = doel.subtract(position());
        double afstand = naar.length();
        // The step never overshoots the target; with speed 0.06, a player in range raises it to
        // 0.096.
        double v = Math.min(afstand, snelheid * (p != null ? 1.6 : 1));
        Vec3 stap = afstand < 1.0E-6 ? Vec3.ZERO : naar.scale(v / afstand);
        // lichte op-en-neer-deining
        stap = stap.add(0, Math.sin((tickCount + getId() * 7) * 0.4) * 0.015, 0);
        Vec3 voor = position();
        move(MoverType.SELF, stap);
        setDeltaMovement(Vec3.ZERO);
        // Covering less than half the intended step counts as stuck, and doelTijd 0 makes the next
        // tick pick a new target.
        if (position().distanceToSqr(voor) < stap.lengthSqr() * 0.25) doelTijd = 0; // vast: nieuw doel

        if (stap.horizontalDistanceSqr() > 1.0E-6) { // kop draait mee met de vliegrichting
            // atan2 gives the angle from +x, and subtracting 90 turns it into the game's yaw; for
            // example a step towards +z gives atan2 90 and yaw 0.
            float yaw = (float) (Math.atan2(stap.z, stap.x) * 180.0 / Math.PI) - 90f;
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
    }

    /** Meestal terug naar de plant, anders een willekeurig punt in de zaal. */
    private Vec3 nieuwDoel() {
        // When the worm has a plant, nextInt(3) above 0 sends it back to the plant on two of three
        // picks.
        if (plant != null && random.nextInt(3) > 0) {
            return Vec3.atCenterOf(plant).add(0, -0.15, 0);
        }
        // zaal is non-null here, because tick only calls vlieg once a room is set.
        AABB z = zaal;
        return new Vec3(z.minX + random.nextDouble() * (z.maxX - z.minX),
                z.minY + random.nextDouble() * (z.maxY - z.minY),
                z.minZ + random.nextDouble() * (z.maxZ - z.minZ));
    }

    /** Houdt een punt binnen de zaal. */
    private Vec3 binnen(Vec3 v) {
        AABB z = zaal;
        return new Vec3(Math.max(z.minX, Math.min(z.maxX, v.x)),
                Math.max(z.minY, Math.min(z.maxY, v.y)),
                Math.max(z.minZ, Math.min(z.maxZ, v.z)));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Refusing all damage on the server keeps the worm alive, so it is only removed through
        // discard.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved with the chunk, so worms never outlive a reload; the game must spawn them
        // again.
        return false;
    }

    @Override
    public float getLightLevelDependentMagicValue() {
        return 1.0f; // altijd volop licht
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected float getSoundVolume() {
        return 0.3f;
    }

    // --- GeckoLib -----------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller loops the walk animation at all times, with a 4-tick transition.
        controllers.add(new AnimationController<>("vlieg", 4,
                state -> state.setAndContinue(VLIEG)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
