/*
 * A projectile-like entity with no physics and no gravity. On the server each tick moves it by its
 * own delta movement and discards it after 200 ticks. On the client each tick only draws a
 * particle trail chosen by the synced soort. A player's hit and main-hand click are passed on the
 * server to the callbacks bijSlag and bijKlik. Only the stoot and vlam kinds can be targeted, and
 * it never takes damage.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Vuurbal zonder zwaartekracht of botsing: beweegt met zijn eigen snelheid,
 * laat per soort een particle-staart achter en meldt slaan en klikken door
 * een speler aan de feature.
 */
public class VuurbalEntity extends Entity {
    /**
     * Kind codes stored in DATA_SOORT; any other value draws the same default trail as STOOT.
     */
    public static final int STOOT = 0;
    public static final int VLAM = 1;
    public static final int VONK = 2;
    public static final int TERUG = 3;

    /**
     * Synced so the client can pick the trail; it starts as STOOT.
     */
    private static final EntityDataAccessor<Integer> DATA_SOORT =
            SynchedEntityData.defineId(VuurbalEntity.class, EntityDataSerializers.INT);

    /** Aanroep als een speler de bal slaat. */
    @Nullable
    BiConsumer<VuurbalEntity, ServerPlayer> bijSlag;
    /** Aanroep als een speler op de bal klikt. */
    @Nullable
    BiConsumer<VuurbalEntity, ServerPlayer> bijKlik;
    /**
     * Counted down on the server only; at 20 ticks per second, 200 ticks is the ten seconds.
     */
    int leven = 200;      // tien seconden, daarna is 'm weg
    boolean geteld;

    public VuurbalEntity(EntityType<? extends VuurbalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_SOORT, STOOT);
    }

    public int soort() {
        return entityData.get(DATA_SOORT);
    }

    public void zetSoort(int s) {
        entityData.set(DATA_SOORT, s);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only draws particles; movement runs on the server and reaches the client
        // through the normal entity sync.
        if (level().isClientSide()) {
            vonken();
            return;
        }
        Vec3 v = getDeltaMovement();
        // Position is added directly with no collision check; a delta of (0.5, 0, 0) moves the
        // ball 10 blocks per 20 ticks.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        // Pre-decrement, so a ball with 200 is discarded on its 200th server tick.
        if (--leven <= 0) {
            discard();
        }
    }

    /** De particle-staart per soort, alleen op de client. */
    private void vonken() {
        Level l = level();
        double x = getX(), y = getY() + 0.4, z = getZ();
        switch (soort()) {
            case VLAM -> {
                l.addParticle(ParticleTypes.FLAME, x + (random.nextDouble() - 0.5) * 0.5,
                        y - 0.2, z + (random.nextDouble() - 0.5) * 0.5, 0, 0.05, 0);
                if (random.nextInt(3) == 0) {
                    l.addParticle(ParticleTypes.SMOKE, x, y + 0.4, z, 0, 0.03, 0);
                }
            }
            case VONK -> {
                l.addParticle(ParticleTypes.LAVA, x, y, z, 0, 0, 0);
                l.addParticle(ParticleTypes.FIREWORK, x, y + 0.3, z, 0, 0.02, 0);
            }
            case TERUG -> {
                for (int i = 0; i < 3; i++) {
                    l.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                            x + (random.nextDouble() - 0.5) * 0.6,
                            y + (random.nextDouble() - 0.5) * 0.6,
                            z + (random.nextDouble() - 0.5) * 0.6, 0, 0, 0);
                }
            }
            default -> {
                for (int i = 0; i < 3; i++) {
                    l.addParticle(ParticleTypes.FLAME, x + (random.nextDouble() - 0.5) * 0.6,
                            y + (random.nextDouble() - 0.5) * 0.6,
                            z + (random.nextDouble() - 0.5) * 0.6, 0, 0, 0);
                }
                l.addParticle(ParticleTypes.LARGE_SMOKE, x, y, z, 0, 0.01, 0);
            }
        }
    }

    @Override
    public boolean isPickable() {
        // Alleen stoot en vlam zijn te raken.
        return soort() == STOOT || soort() == VLAM;
    }

    @Override
    public float getPickRadius() {
        return 0.5f;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean skipAttackInteraction(Entity bron) {
        // Returning true stops the normal attack handling, so a hit only reaches bijSlag and never
        // does damage.
        if (!level().isClientSide() && bron instanceof ServerPlayer p && bijSlag != null) {
            bijSlag.accept(this, p);
        }
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Alleen de hoofdhand, anders telt één klik dubbel.
        if (!level().isClientSide() && player instanceof ServerPlayer p
                && bijKlik != null && hand == InteractionHand.MAIN_HAND) {
            bijKlik.accept(this, p);
        }
        // Reports success on both sides even when there is no callback or the off hand is used.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Nothing extra is saved or read, so a reloaded ball starts again with leven 200, kind STOOT
     * and no callbacks.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    public boolean isOnFire() {
        return false;
    }
}
