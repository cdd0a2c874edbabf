/*
 * A decorative airship that ignores physics and gravity, cannot be hurt or clicked, and moves on
 * the server by adding its velocity to its position each tick. A single synced boolean links
 * server and client. The server sets it through zink(). Clients then raise the tilt and emit smoke
 * and flame, while the server forces a steady descent, damps horizontal speed and discards the
 * entity on the 71st sinking tick. No state is written to or read from save data.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Een luchtschip zonder fysica of zwaartekracht, onkwetsbaar en niet aan te
 * klikken. Zolang het vliegt, laat de client af en toe een rookpluimpje achter
 * het schip zien. Na {@link #zink()} kantelt het op de client en spuwt het rook
 * en vuur, terwijl de server het laat dalen en na ruim 70 ticks verwijdert.
 */
public class LuchtschipEntity extends Entity implements GeoEntity {

    /**
     * Clients read this flag each tick to switch from the idle plume to the sinking effects.
     */
    private static final EntityDataAccessor<Boolean> DATA_ZINKT =
            SynchedEntityData.defineId(LuchtschipEntity.class, EntityDataSerializers.BOOLEAN);

    /** Kantelhoek (graden) — loopt tijdens het zinken op tot maximaal 25. */
    public float helling;
    /**
     * Tilt from the previous tick, copied at the start of each tick before helling changes.
     */
    public float hellingO;

    /**
     * Server-only counter. Neither it nor the sinking flag is saved, so a reloaded ship starts out
     * not sinking.
     */
    int zinkTicks;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public LuchtschipEntity(EntityType<? extends LuchtschipEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_ZINKT, false);
    }

    public boolean zinkt() {
        return entityData.get(DATA_ZINKT);
    }

    /** Begin met zinken. Idempotent. */
    void zink() {
        // The guard stops a repeated call from resetting the counter and postponing removal.
        if (!zinkt()) {
            entityData.set(DATA_ZINKT, true);
            zinkTicks = 0;
        }
    }

    @Override
    public void tick() {
        super.tick();
        hellingO = helling;
        if (level().isClientSide()) {
            if (zinkt()) {
                // Starting from 0, the tilt gains 0.6 degrees per client tick: 41 ticks reach
                // 24.6, and the 42nd is capped at 25.
                helling = Math.min(25f, helling + 0.6f);
                // Four particles per tick alternate large smoke and flame, spread up to 3 blocks
                // sideways and 1 to 3 blocks above the entity.
                for (int i = 0; i < 4; i++) {
                    level().addParticle(i % 2 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME,
                            getX() + (random.nextDouble() - 0.5) * 6,
                            getY() + 1 + random.nextDouble() * 2,
                            getZ() + (random.nextDouble() - 0.5) * 6,
                            0, 0.05, 0);
                }
                if (random.nextInt(8) == 0) {
                    level().addParticle(ParticleTypes.CLOUD,
                            getX(), getY() - 1, getZ(), 0, -0.05, 0);
                }
            } else if (random.nextInt(3) == 0) {
                // zacht rookpluimpje achter het schip
                Vec3 achter = Vec3.directionFromRotation(0, getYRot()).scale(-3.5);
                // The offset lies 3.5 blocks opposite the yaw direction, and a plume appears on
                // about one tick in three.
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        getX() + achter.x, getY() + 3.2, getZ() + achter.z,
                        0, 0.04, 0);
            }
            // Clients only show effects; the movement below runs on the server alone.
            return;
        }

        Vec3 v = getDeltaMovement();
        if (zinkt()) {
            // Horizontal speed shrinks by 10% per tick while vertical speed is fixed at -0.12.
            // Over 71 ticks the ship drops about 8.5 blocks (71 × 0.12 = 8.52).
            v = new Vec3(v.x * 0.9, -0.12, v.z * 0.9);
            setDeltaMovement(v);
            if (++zinkTicks > 70) {
                discard();
            }
        }
        // Position follows the raw velocity without collision checks, so a ship that is not
        // sinking keeps drifting at whatever velocity it was given.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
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
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
