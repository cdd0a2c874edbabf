package nl.qualero.guhs.feature.vksurvival;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * De liftkooi. Rijdt tussen de verdiepingen van de schacht van zijn kern.
 *
 * De hoogte volgt uit begin, doel en starttijd van de rit; die worden
 * gesynchroniseerd, zodat client en server zelf hetzelfde pad berekenen.
 * Verdwijnt zodra de kern er niet meer is.
 */
public class LiftkooiEntity extends Entity {

    /** Hoogte waar we vandaan kwamen en waar we naartoe gaan. */
    private static final EntityDataAccessor<Float> VAN =
            SynchedEntityData.defineId(LiftkooiEntity.class, EntityDataSerializers.FLOAT);
    /**
     * VAN, NAAR and START are synced, so both sides compute the same path from them.
     */
    private static final EntityDataAccessor<Float> NAAR =
            SynchedEntityData.defineId(LiftkooiEntity.class, EntityDataSerializers.FLOAT);
    /** Speltijd waarop de rit begon. */
    private static final EntityDataAccessor<Integer> START =
            SynchedEntityData.defineId(LiftkooiEntity.class, EntityDataSerializers.INT);
    /** De kern bij wie we horen. */
    private static final EntityDataAccessor<BlockPos> MOTOR =
            SynchedEntityData.defineId(LiftkooiEntity.class, EntityDataSerializers.BLOCK_POS);

    /** Roze stofjes bij aankomst. */
    private static final DustParticleOptions ROZE = new DustParticleOptions(0xff8cd2, 1.0f);

    /** Ticks voordat een passagier de kooi weer kan laten rijden. */
    private int wacht;
    /** Server-kant: was hij onderweg, zodat we zien wanneer hij aankomt? */
    private boolean onderweg;

    public LiftkooiEntity(EntityType<? extends LiftkooiEntity> type, Level level) {
        super(type, level);
        // Position comes only from hoogte() each tick, so physics and gravity must not move it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VAN, 0f);
        builder.define(NAAR, 0f);
        builder.define(START, 0);
        builder.define(MOTOR, BlockPos.ZERO);
    }

    public BlockPos motor() {
        return entityData.get(MOTOR);
    }

    /** Bij spawn meteen op z'n vloer zetten, zonder rit of interpolatie. */
    public void zetMotor(BlockPos motor, double y) {
        entityData.set(MOTOR, motor.immutable());
        entityData.set(VAN, (float) y);
        entityData.set(NAAR, (float) y);
        // With VAN equal to NAAR, hoogte() returns y directly, so START is irrelevant here.
        entityData.set(START, 0);
        setPos(motor.getX() + 0.5, y, motor.getZ() + 0.5);
        // Old positions equal the new ones so the first rendered frame does not slide in from
        // elsewhere.
        xo = xOld = getX();
        yo = yOld = y;
        zo = zOld = getZ();
    }

    /** Duur van de rit in ticks: een kwart blok per tick. */
    private int duur() {
        // Length rounded up at 0.25 per tick: 5 blocks gives 20 ticks, 0.1 gives 1. The minimum of
        // 1 keeps hoogte() from dividing by zero.
        return Math.max(1, Mth.ceil(Math.abs(entityData.get(NAAR) - entityData.get(VAN)) / 0.25));
    }

    /** Hoogte op tijdstip t, met zacht optrekken en afremmen. */
    double hoogte(long t) {
        float van = entityData.get(VAN);
        float naar = entityData.get(NAAR);
        if (van == naar) return naar;
        // Fraction of the trip done, held to 0..1, so before the start and after arrival the
        // height stays at VAN or NAAR.
        double f = Mth.clamp((double) (t - entityData.get(START)) / duur(), 0, 1);
        // Smoothstep: 0.25 becomes 0.15625 and 0.5 stays 0.5, with zero speed at both ends.
        f = f * f * (3 - 2 * f);
        return van + (naar - van) * f;
    }

    public boolean rijdt() {
        // False once game time reaches START plus duration, even before the arrival handling in
        // tick() has run.
        return entityData.get(VAN) != entityData.get(NAAR)
                && level().getGameTime() < (long) entityData.get(START) + duur();
    }

    /** Start een rit vanaf de huidige hoogte naar y. */
    public void rijNaar(int y) {
        float nu = (float) getY();
        entityData.set(VAN, nu);
        entityData.set(NAAR, (float) y);
        // Stored as an int because START is synced as INT.
        entityData.set(START, (int) level().getGameTime());
        onderweg = true;
        level().playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.4f, 0.6f);
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY() + 0.2, getZ(),
                    6, 0.3, 0.1, 0.3, 0.02);
        }
    }

    /** De kern, mits geladen en nog aanwezig. */
    @Nullable
    private LiftBlock.Kern kern() {
        BlockPos m = motor();
        return level().isLoaded(m) && level().getBlockEntity(m) instanceof LiftBlock.Kern k ? k : null;
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos m = motor();
        // Runs on client and server alike; both place the cage from the synced trip.
        double y = hoogte(level().getGameTime());
        setPos(m.getX() + 0.5, y, m.getZ() + 0.5);

        if (!(level() instanceof ServerLevel server)) return;
        LiftBlock.Kern kern = kern();
        if (kern == null) {
            // De motor is weg: dan houdt de kooi ook op.
            if (tickCount > 40) {
                ejectPassengers();
                discard();
            }
            return;
        }

        // Zojuist aangekomen: kern melden, bel en rook, passagiers de verdieping tonen.
        if (onderweg && !rijdt()) {
            onderweg = false;
            wacht = 15;
            kern.kooiOp(entityData.get(NAAR));
            server.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.8f, 1.6f);
            server.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY() + 0.1, getZ(),
                    10, 0.35, 0.05, 0.35, 0.03);
            server.sendParticles(ROZE, getX(), getY() + 1.0, getZ(), 8, 0.3, 0.5, 0.3, 0.0);
            List<Integer> vloeren = kern.verdiepingen();
            // -1 if the rounded height is not a listed floor, which shows as floor 0.
            int i = vloeren.indexOf((int) Math.round(getY()));
            for (Entity e : getPassengers()) {
                if (e instanceof ServerPlayer p) {
                    p.sendOverlayMessage(Component.translatable("guhs.vk.lift.aangekomen",
                            i + 1, vloeren.size()));
                }
            }
        }

        // The wait counts down only while standing still.
        if (onderweg || rijdt()) return;
        if (wacht > 0) {
            wacht--;
            return;
        }

        // Kijkt een passagier steil omhoog of omlaag, dan rijdt de kooi die kant op.
        for (Entity e : getPassengers()) {
            // Negative pitch means looking up; beyond 50 degrees either way counts as a choice.
            if (e instanceof ServerPlayer p && Math.abs(p.getXRot()) > 50) {
                ga(kern, p, p.getXRot() < 0);
                break;
            }
        }
    }

    /** Naar de volgende verdieping omhoog of omlaag. */
    private void ga(LiftBlock.Kern kern, ServerPlayer p, boolean omhoog) {
        // Set even when the trip is refused, so a passenger still looking steeply gets the message
        // at most once per 20 ticks.
        wacht = 20;
        List<Integer> vloeren = kern.verdiepingen();
        int nu = (int) Math.round(getY());
        Integer doel = null;
        // Picks the nearest floor strictly above or below the current one.
        for (int v : vloeren) {
            if (omhoog ? v > nu && (doel == null || v < doel)
                       : v < nu && (doel == null || v > doel)) {
                doel = v;
            }
        }
        // Checked in order: no floor that way, no power, shaft blocked; only the first failure is
        // reported.
        if (doel == null) {
            p.sendOverlayMessage(Component.translatable(
                    omhoog ? "guhs.vk.lift.bovenste" : "guhs.vk.lift.onderste"));
        } else if (!kern.heeftKracht()) {
            p.sendOverlayMessage(Component.translatable("guhs.vk.lift.stroom"));
        } else if (!kern.vrij(nu, doel)) {
            p.sendOverlayMessage(Component.translatable("guhs.vk.lift.dicht"));
        } else {
            rijNaar(doel);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Alleen met de hoofdhand, en alleen als er nog niemand in zit.
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger() || isVehicle()) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide() && player instanceof ServerPlayer p) {
            // Boarding is refused while the cage moves.
            if (rijdt()) {
                p.sendOverlayMessage(Component.translatable("guhs.vk.lift.bezig"));
            } else if (p.startRiding(this)) {
                // Gives the new passenger 20 ticks before their gaze can start a trip.
                wacht = 20;
                p.sendOverlayMessage(Component.translatable("guhs.vk.lift.instappen"));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only players, and only one at a time.
        return passenger instanceof Player && getPassengers().isEmpty();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Net boven de vloer van de kooi.
        return new Vec3(0, 0.05, 0);
    }

    /**
     * Waar je uitstapt: naast de kooi, op een schachtplek die twee blokken hoog
     * vrij is. Een kant met een liftknop in de buurt gaat voor.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // The small offset puts vloer in the block the cage stands in.
        BlockPos vloer = BlockPos.containing(getX(), getY() + 0.1, getZ());
        Direction beste = null;
        boolean metKnop = false;

        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos naast = vloer.relative(d);
            // Both the block beside it and the one above must be shaft, so there is room for two
            // blocks of height.
            if (!LiftBlock.schacht(level(), naast) || !LiftBlock.schacht(level(), naast.above())) continue;
            BlockPos hoog = vloer.above();
            boolean knop = level().getBlockState(hoog.relative(d.getClockWise())).getBlock() instanceof LiftknopBlock
                    || level().getBlockState(hoog.relative(d.getCounterClockWise())).getBlock() instanceof LiftknopBlock
                    || level().getBlockState(naast.above()).getBlock() instanceof LiftknopBlock;
            // De eerste vrije kant volstaat, tenzij een latere kant wel een knop heeft.
            if (beste != null && (!knop || metKnop)) continue;
            beste = d;
            metKnop = knop;
        }

        if (beste == null) {
            // Geen vrije kant: gewoon in de kooi blijven staan.
            return new Vec3(getX(), getY() + 0.05, getZ());
        }
        // 0.9 from the cage's centre puts the player 0.4 into the neighbouring block.
        return new Vec3(vloer.getX() + 0.5 + beste.getStepX() * 0.9,
                vloer.getY() + 0.02,
                vloer.getZ() + 0.5 + beste.getStepZ() * 0.9);
    }

    /** Geen interpolatie naar serverposities: de kooi berekent zijn hoogte zelf. */
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            // Genegeerd: tick() zet de positie.
        }
    };

    /**
     * Handing out this handler keeps server position updates from fighting the computed height.
     */
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Onverwoestbaar.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Pickable so players can aim at it and board it, though it has no collision.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        // Je loopt er doorheen; instappen gaat via interact.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so the save methods below have nothing to store.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
