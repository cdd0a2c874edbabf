/*
 * Canoe entity with three modes, kept in synced DATA_SOORT: LIG waits to be rented through
 * Ritten.huurKano, RIT glides along the canoe path by time since a synced start tick, and VRIJ is
 * steered by its rider over water at a fixed height. In RIT both sides compute the position from
 * game time, and the interpolation handler ignores server position updates. In VRIJ the server
 * moves the canoe and the client interpolates. The server publishes speed in DATA_VAART, which
 * clients use for splashes and the paddle animation. The counter leeg removes canoes that stay
 * without a player, and the entity is never saved.
 */
package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;

/**
 * De kano: ligt klaar om gehuurd te worden, glijdt dan mee langs het
 * kanopad of wordt vrij over open water gepeddeld. Een lege kano verdwijnt
 * na een tijdje vanzelf.
 */
public class KanoEntity extends Entity implements GeoEntity {

    /**
     * Values of DATA_SOORT; tick, interact and canAddPassenger branch on them.
     */
    public static final int LIG = 0;
    public static final int RIT = 1;
    public static final int VRIJ = 2;

    /**
     * Glide speed in RIT, in blocks per tick of game time.
     */
    public static final double RIT_SNELHEID = 0.17;
    /**
     * Top speed in VRIJ; reversing is capped at 40% of it.
     */
    public static final double VRIJ_TOP = 0.20;
    public static final int INSTAPPEN = 40;

    private static final EntityDataAccessor<Integer> DATA_SOORT =
            SynchedEntityData.defineId(KanoEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick at which the RIT glide starts, narrowed to int.
     */
    private static final EntityDataAccessor<Integer> DATA_START =
            SynchedEntityData.defineId(KanoEntity.class, EntityDataSerializers.INT);
    /**
     * Speed published for clients: constant RIT_SNELHEID while gliding, the signed paddle speed in
     * VRIJ.
     */
    private static final EntityDataAccessor<Float> DATA_VAART =
            SynchedEntityData.defineId(KanoEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server-side signed speed, used only by peddel.
     */
    private double snelheid;
    /**
     * Ticks without a player aboard; it decides when an abandoned canoe is removed.
     */
    private int leeg;

    public KanoEntity(EntityType<? extends KanoEntity> type, Level level) {
        super(type, level);
        // Without physics or gravity, the position comes only from setPos in ritPlaats and peddel.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SOORT, LIG);
        builder.define(DATA_START, 0);
        builder.define(DATA_VAART, 0.0f);
    }

    public int soort() {
        return entityData.get(DATA_SOORT);
    }

    public void zetSoort(int soort) {
        entityData.set(DATA_SOORT, soort);
    }

    public float vaart() {
        return entityData.get(DATA_VAART);
    }

    /** Start de rit langs het kanopad, na een korte wachttijd. */
    public void begin(long nu) {
        // Example: begin(1000) stores start tick 1040, so the canoe waits 40 ticks at distance 0.
        // At tick 1140 it is at 100 × 0.17 = 17.
        zetSoort(RIT);
        entityData.set(DATA_START, (int) (nu + 40));
        ritPlaats(nu, true);
    }

    private double afstand(long t) {
        // Before the start tick the difference is negative and clamped to 0, so the canoe waits at
        // the beginning of the path.
        return Math.max(0, t - entityData.get(DATA_START)) * RIT_SNELHEID;
    }

    private void ritPlaats(long t, boolean snap) {
        Pad pad = RitData.get().kano;
        if (pad == null) {
            return;
        }
        double afstand = afstand(t);
        Vec3 p = pad.op(afstand);
        float yaw = pad.richting(afstand, getYRot());
        setPos(p);
        // A snap also sets the previous position and yaw, so nothing is interpolated from the old
        // spot; otherwise yaw turns at most 4 degrees per call.
        if (snap) {
            xo = xOld = p.x;
            yo = yOld = p.y;
            zo = zOld = p.z;
            setYRot(yaw);
            yRotO = yaw;
        } else {
            setYRot(Mth.approachDegrees(getYRot(), yaw, 4.0f));
        }
    }

    @Override
    public void tick() {
        super.tick();
        int soort = soort();

        if (soort == RIT) {
            long t = level().getGameTime();
            // Runs on client and server alike, so both place the canoe from the same game time.
            ritPlaats(t, false);
            Pad pad = RitData.get().kano;

            if (level().isClientSide()) {
                // Zo nu en dan een spat langs de zijkant.
                if (afstand(t) > 0 && random.nextInt(5) == 0) {
                    spatten();
                }
                return;
            }
            // Speed is 0 during the 40-tick wait and RIT_SNELHEID while gliding.
            entityData.set(DATA_VAART, afstand(t) > 0 ? (float) RIT_SNELHEID : 0.0f);
            if (tickCount % 30 == 0 && afstand(t) > 0) {
                level().playSound(null, this, SafariGeluid.KANO.get(), SoundSource.NEUTRAL,
                        0.6f, 0.85f + random.nextFloat() * 0.3f);
            }
            // The ride ends when the path is gone or the end is reached, with a 0.01 margin. For
            // example, a 51-long path ends about 300 ticks after the start (51 / 0.17).
            if (pad == null || afstand(t) >= pad.lengte() - 0.01) {
                eindig();
                return;
            }
            // Each tick without a player aboard adds one. Past 60, the canoe is removed directly,
            // without the splash and without sending passengers back to the start.
            if (getPassengers().stream().noneMatch(Player.class::isInstance)) {
                if (++leeg > 60) {
                    discard();
                }
            }
            return;
        }

        if (soort == VRIJ) {
            if (level().isClientSide()) {
                // The client follows server positions through the interpolation handler and
                // splashes while the synced speed exceeds 0.03.
                interpolation.interpolate();
                if (Math.abs(vaart()) > 0.03 && random.nextInt(4) == 0) {
                    spatten();
                }
                return;
            }
            float vooruit = 0.0f;
            float stuur = 0.0f;
            // Only the first passenger steers, and only if it is a server player. A rider resets
            // leeg; 101 ticks in a row without one ends with a splash and removal.
            if (getFirstPassenger() instanceof ServerPlayer rijder) {
                Input in = rijder.getLastClientInput();
                // Opposite keys cancel, so each axis is -1, 0 or 1.
                vooruit = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
                stuur = (in.right() ? 1 : 0) - (in.left() ? 1 : 0);
                leeg = 0;
            } else if (++leeg > 100) {
                // Te lang zonder rijder: de kano verdwijnt.
                poef();
                return;
            }
            peddel(vooruit, stuur);
        }
    }

    /** Vrij varen: versnellen, remmen en sturen, met wrijving. */
    public void peddel(float vooruit, float stuur) {
        // Holding forward adds 0.01 per tick, so from rest it takes 20 ticks to reach 0.20;
        // reverse goes down to -0.08. With no input the speed decays by 10% per tick.
        if (vooruit > 0.1f) {
            snelheid = Math.min(VRIJ_TOP, snelheid + 0.01);
        } else if (vooruit < -0.1f) {
            snelheid = Math.max(-VRIJ_TOP * 0.4, snelheid - 0.01);
        } else {
            snelheid *= 0.9;
        }
        if (stuur != 0) {
            // Right increases yaw. The canoe turns 3.5 degrees per tick when faster than 0.02 and
            // 2 degrees when nearly still.
            setYRot(getYRot() + stuur * (Math.abs(snelheid) > 0.02 ? 3.5f : 2.0f));
        }

        Vec3 r = Vec3.directionFromRotation(0.0f, getYRot()).scale(snelheid);
        Vec3 doel = position().add(r);
        // The height is fixed at 62.6. A blocked target leaves the canoe in place and drops its
        // speed to zero.
        if (openWater(doel)) {
            setPos(doel.x, 62.6, doel.z);
        } else {
            snelheid = 0;
        }
        entityData.set(DATA_VAART, (float) snelheid);

        // Paddle sound every 34 ticks, only while moving faster than 0.03.
        if (tickCount % 34 == 0 && Math.abs(snelheid) > 0.03) {
            level().playSound(null, this, SafariGeluid.KANO.get(), SoundSource.NEUTRAL,
                    0.5f, 0.9f);
        }
    }

    /** Alle vier hoeken moeten boven water liggen, met vrije ruimte erboven. */
    private boolean openWater(Vec3 p) {
        Level level = level();
        double half = 0.6;
        // The four corners lie 0.6 from the centre at block height 62. Each must hold water fluid
        // with a block above that has an empty collision shape.
        for (double dx : new double[]{-half, half}) {
            for (double dz : new double[]{-half, half}) {
                BlockPos b = BlockPos.containing(p.x + dx, 62, p.z + dz);
                if (!level.getFluidState(b).is(FluidTags.WATER)
                        || !level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void spatten() {
        // The splash lands 0.7 to a random side, perpendicular to the heading (yaw + 90).
        Vec3 opzij = Vec3.directionFromRotation(0f, getYRot() + 90f).scale(0.7 * (random.nextBoolean() ? 1 : -1));
        level().addParticle(ParticleTypes.SPLASH, getX() + opzij.x, getY() + 0.2,
                getZ() + opzij.z, 0, 0.05, 0);
    }

    private void eindig() {
        Vec3 uit = RitData.get().kanoStart;
        // The list is copied because stopRiding changes the passenger list during the loop.
        // Passengers go 1 above kanoStart when it is set; only players get the message.
        for (Entity e : List.copyOf(getPassengers())) {
            e.stopRiding();
            if (uit != null) {
                e.teleportTo(uit.x, uit.y + 1.0, uit.z);
            }
            if (e instanceof ServerPlayer p) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.safari.kano.terug"));
            }
        }
        poef();
    }

    private void poef() {
        // Particles are sent only when the level is a server level; passengers are then ejected
        // before removal.
        if (level() instanceof ServerLevel s) {
            s.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 16, 0.8, 0.1, 0.8, 0.05);
        }
        ejectPassengers();
        discard();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide() || !(player instanceof ServerPlayer p)) {
            return InteractionResult.SUCCESS;
        }
        // Renting is handed to Ritten.huurKano with a flag that is true unless the player sneaks.
        if (soort() == LIG) {
            // Nog niet gehuurd.
            Ritten.huurKano(p, this, !p.isShiftKeyDown());
        } else if (getPassengers().stream().noneMatch(Player.class::isInstance) && soort() == VRIJ) {
            p.startRiding(this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // A canoe that has not been rented takes no passengers of any kind.
        if (soort() == LIG) {
            return false;
        }
        if (passenger instanceof GuhEntity) {
            // Hoogstens één GUH aan boord.
            return getPassengers().stream().noneMatch(GuhEntity.class::isInstance);
        }
        // At most one player; other entity types are refused.
        return passenger instanceof Player && getPassengers().stream().noneMatch(Player.class::isInstance);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // A GUH sits at the front (0.85) and the player behind (-0.35), rotated by the canoe's
        // yaw.
        double z = passenger instanceof GuhEntity ? 0.85 : -0.35;
        return new Vec3(0, -0.15, z).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Spelers draaien mee met de kano; andere passagiers kijken de vaarrichting op. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        float draai = Mth.wrapDegrees(getYRot() - yRotO);
        // Players turn along with the canoe, but only for per-tick turns under 45 degrees, so a
        // large jump such as a snap does not spin the camera. Other passengers face the heading.
        if (passenger instanceof Player && Math.abs(draai) < 45) {
            passenger.setYRot(passenger.getYRot() + draai);
            passenger.setYHeadRot(passenger.getYHeadRot() + draai);
        } else if (!(passenger instanceof Player)) {
            passenger.setYRot(getYRot());
        }
    }

    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3) {
        // Tijdens de rit berekent de client de positie zelf.
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            // While in RIT, positions sent by the server are dropped, because the client computes
            // the glide itself.
            if (soort() != RIT) {
                super.interpolateTo(position, yRot, xRot);
            }
        }
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is always refused, so the canoe cannot be broken.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Stays clickable for interact until removed, while canBeCollidedWith and isPushable keep
        // it from blocking or being pushed.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to the save, and the two data methods below keep nothing, so no canoe
        // survives a reload.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    // ===== Animatie ====================================================

    private static final RawAnimation PEDDEL =
            RawAnimation.begin().thenLoop("animation.kano.peddel");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The paddle animation loops only while the synced speed exceeds 0.02 in either direction.
        controllers.add(new AnimationController<>("peddel", 4, state ->
                Math.abs(vaart()) > 0.02 ? state.setAndContinue(PEDDEL) : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
