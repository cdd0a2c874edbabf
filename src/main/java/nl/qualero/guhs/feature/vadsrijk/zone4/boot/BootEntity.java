package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;

/**
 * Het zeilbootje: een {@link RijdierEntity} dat op het wateroppervlak drijft en vaart
 * volgens {@link BootFysica}.
 *
 * <p>Vaart is een echte toestand ({@link #vaart}): gas bouwt op, loslaten laat
 * uitrollen, achteruit gaat trager. Buiten het water valt het bootje en schuift het
 * nauwelijks.</p>
 */
public class BootEntity extends RijdierEntity {

    /** Hoe diep het bootje onder het wateroppervlak ligt. */
    public static final double DIEPGANG = 0.4;

    /**
     * The three variant indices are synced to clients, default 0, one per BootVariant.As axis.
     */
    private static final EntityDataAccessor<Integer> DATA_ZEIL =
            SynchedEntityData.defineId(BootEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_WIMPEL =
            SynchedEntityData.defineId(BootEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BOEG =
            SynchedEntityData.defineId(BootEntity.class, EntityDataSerializers.INT);

    /** Huidige vaart per tik; negatief is achteruit. */
    private double vaart;

    /** Diepte van de kringstroom waar het bootje laatst in zat, voor de effecten. */
    private double laatsteDiepte;

    private boolean opWater = true;

    public BootEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_ZEIL, 0);
        b.define(DATA_WIMPEL, 0);
        b.define(DATA_BOEG, 0);
    }

    public BootVariant variant(BootVariant.As as) {
        // The switch covers every As axis, so each axis has exactly one data slot.
        return BootVariant.van(as, entityData.get(switch (as) {
            case ZEIL -> DATA_ZEIL;
            case WIMPEL -> DATA_WIMPEL;
            case BOEG -> DATA_BOEG;
        }));
    }

    public void zetVariant(BootVariant v) {
        entityData.set(switch (v.as) {
            case ZEIL -> DATA_ZEIL;
            case WIMPEL -> DATA_WIMPEL;
            case BOEG -> DATA_BOEG;
        }, v.index());
    }

    public double vaart() { return vaart; }
    public double stroomDiepte() { return laatsteDiepte; }
    public boolean opWater() { return opWater; }

    /**
     * With TOP_FACTOR 2.0, a riding speed of 0.3 gives a top speed of 0.6 per tick.
     */
    public double top() {
        return rijSnelheid() * BootFysica.TOP_FACTOR;
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // Raw strafe and forward input with no vertical part. travel() turns these into steering
        // and throttle.
        return new Vec3(player.xxa, 0, player.zza);
    }

    @Override
    protected void tickRidden(Player player, Vec3 input) {
        // Het hele rijden zit in travel(); geen standaard land-voortbeweging.
    }

    public boolean isFlyingVehicle() {
        return true;
    }

    /** Hoogte van het bovenste watervlak vlak boven of onder het bootje, of NaN zonder water. */
    public double oppervlak() {
        // Scans from one block above the feet to two below (four blocks), top first. The highest
        // water wins, so a sunk boat still finds the surface above it.
        var m = new BlockPos.MutableBlockPos();
        int bx = net.minecraft.util.Mth.floor(getX());
        int bz = net.minecraft.util.Mth.floor(getZ());
        int y0 = net.minecraft.util.Mth.floor(getY());
        for (int y = y0 + 1; y >= y0 - 2; y--) {
            m.set(bx, y, bz);
            var f = level().getFluidState(m);
            if (f.is(FluidTags.WATER)) {
                return y + f.getHeight(level(), m);
            }
        }
        return Double.NaN;
    }

    @Override
    public void travel(Vec3 input) {
        // Without a controlling player, throttle and steering are 0, so the boat only coasts and
        // drifts with the current.
        Player rijder = getControllingPassenger() instanceof Player p ? p : null;
        double gas = rijder == null ? 0 : input.z;
        double stuur = rijder == null ? 0 : input.x;

        double opp = oppervlak();
        opWater = !Double.isNaN(opp);
        long tijd = level().getGameTime();

        var kring = BootZee.kring();
        // The current only acts while r < 1.4. Between the outer edge and 1.4, diepte can exceed
        // 1.
        BootFysica.Stap s = BootFysica.stap(getX(), getZ(), getYRot(), vaart, gas, stuur,
                top(), tijd, kring.r(getX(), getZ()) < 1.4 ? kring : null);
        laatsteDiepte = s.diepte();

        // Aan de grond verliest het bootje de helft van zijn vaart.
        vaart = opWater ? s.vaart() : s.vaart() * 0.5;

        // Out of water the speed halves every tick, so 0.4 becomes 0.2, then 0.1.
        if (s.draai() != 0) {
            // Op de client draait de rijder mee.
            setYRot(getYRot() + s.draai());
            // The entity turns on both sides; the rider's own yaw and head are turned only on the
            // client.
            if (rijder != null && level().isClientSide()) {
                rijder.setYRot(rijder.getYRot() + s.draai());
                rijder.setYHeadRot(rijder.getYHeadRot() + s.draai());
            }
        }
        yBodyRot = yHeadRot = getYRot();

        // Drijven: op het waterpeil, met een zachte deining.
        double vy;
        if (opWater) {
            // The target is the surface minus the draft, with a swell of ±0.035 and a period of
            // about 48 ticks. Climbing speed is 30% of the gap, capped at 0.25, so a gap of 1
            // block climbs at 0.25.
            double doel = opp - DIEPGANG + 0.035 * Math.sin(tickCount * 0.13);
            vy = net.minecraft.util.Mth.clamp(
                    (doel - getY()) * 0.3, -0.25, 0.25);
        } else {
            // Gravity of 0.06 per tick with 2% drag, capped at 1.5 blocks per tick downward.
            vy = Math.max(-1.5, getDeltaMovement().y * 0.98 - 0.06); // vallen
        }

        double f = opWater ? 1.0 : 0.2; // aan de grond schuift het bootje nauwelijks
        Vec3 beweeg = new Vec3(s.dx() * f, vy, s.dz() * f);
        setDeltaMovement(beweeg);
        // move() handles block collisions and sets horizontalCollision for the check below.
        move(MoverType.SELF, beweeg);
        if (horizontalCollision) {
            vaart *= 0.5; // botsen kost vaart
        }
        // The fall distance is cleared every tick, so falling never builds up fall damage.
        resetFallDistance();

        if (level().isClientSide()) {
            spetters();
        }
    }

    /** Spetters bij de boeg, bellen achter het bootje en wolkjes in de kringstroom. */
    private void spetters() {
        // Speed is absolute, so reversing throws particles too.
        double v = Math.abs(vaart);
        if (!opWater) {
            return;
        }
        double rad = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        // The inverse of the float height, giving the waterline while afloat.
        double opp = getY() + DIEPGANG; // het waterpeil

        // The chance grows with speed and is certain from 0.625 per tick. Splashes appear 2.4
        // blocks ahead along the heading.
        if (v > 0.15 && random.nextFloat() < v * 1.6) {
            level().addParticle(ParticleTypes.SPLASH,
                    getX() + fx * 2.4 + (random.nextDouble() - 0.5),
                    opp + 0.1,
                    getZ() + fz * 2.4 + (random.nextDouble() - 0.5),
                    0, 0.1, 0);
        }
        // Bubbles appear 2.4 blocks behind the boat and are certain from a speed of 1.0.
        if (v > 0.10 && random.nextFloat() < v) {
            level().addParticle(ParticleTypes.BUBBLE_POP,
                    getX() - fx * 2.4 + (random.nextDouble() - 0.5) * 1.5,
                    opp + 0.05,
                    getZ() - fz * 2.4 + (random.nextDouble() - 0.5) * 1.5,
                    0, 0, 0);
        }
        // Clouds appear in a ring of radius 3 while inside the current band.
        if (laatsteDiepte > 0 && random.nextFloat() < 0.5) {
            double hoek = random.nextDouble() * Math.PI * 2;
            level().addParticle(ParticleTypes.CLOUD,
                    getX() + Math.cos(hoek) * 3.0, opp + 0.1, getZ() + Math.sin(hoek) * 3.0,
                    0, 0.01, 0);
        }
    }

    /** Het lijf volgt direct de draai van het bootje. */
    protected void tickHeadTurn(float yBodyRotT) {
        yBodyRot = getYRot();
    }

    @Override
    public float maxUpStep() {
        // With no step height the boat cannot climb blocks, so it stops against a shore or a
        // one-block edge.
        return 0;
    }

    public boolean canBreatheUnderwater() {
        return true;
    }

    /**
     * Flowing water does not push the boat; all drift comes from BootFysica.
     */
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Elke halve seconde de zeecheck voor de speler aan boord.
        if (!level().isClientSide() && !isRemoved()
                && getFirstPassenger() instanceof ServerPlayer rider
                && tickCount % 10 == 0) {
            // Only the first passenger is checked, and only on the server.
            Boot.opZeeTik(rider, this);
        }
        // Every 24 ticks on the client, above a speed of 0.2, as a local sound only.
        if (level().isClientSide() && opWater && Math.abs(vaart) > 0.2
                && tickCount % 24 == 0) {
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.BOAT_PADDLE_WATER,
                    SoundSource.NEUTRAL, 0.5f, 0.9f + random.nextFloat() * 0.2f, false);
        }
    }

    /** Onkwetsbaar voor schade zonder bron-entiteit. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage with neither a causing nor a direct entity is ignored, while hits from players or
        // projectiles go through.
        if (source.getEntity() == null && source.getDirectEntity() == null) {
            return false; // omgeving
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions,
                                               float partialTick) {
        // The seat is 1.35 blocks behind the centre at the type's seat height, rotated with the
        // boat's yaw.
        return new Vec3(0, soort().zit, -1.35).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Uitstappen bij een steiger binnen 10 blokken zet je op de steiger en meert het bootje aan. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Within 10 blocks of a landing stage, the rider lands on the centre of that block's
        // floor. Mooring is recorded only for server players.
        BootZee.Steiger s = BootZee.dichtbij(getX(), getZ(), 10.0);
        if (s != null) {
            if (passenger instanceof ServerPlayer speler) {
                Boot.aangemeerd(speler, s);
            }
            return Vec3.atBottomCenterOf(s.plek());
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation VAREN = RawAnimation.begin().thenLoop("varen");
    private static final RawAnimation HARD = RawAnimation.begin().thenLoop("hard");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Hard bij hoge snelheid met de wind mee, anders varen of stil; als voorbeeld altijd stil.
        controllers.add(new AnimationController<BootEntity>("vaar", 6, state -> {
            // Speed is measured from the position change since the last tick, so collisions and
            // current push count. windMee > 0.5 means within 60° of the wind.
            if (voorbeeld) {
                return state.setAndContinue(STIL);
            }
            double dx = getX() - this.xo;
            double dz = getZ() - this.zo;
            double v = Math.sqrt(dx * dx + dz * dz);
            boolean mee = BootFysica.windMee(getYRot(), level().getGameTime()) > 0.5;
            return state.setAndContinue(v > 0.35 && mee ? HARD : v > 0.04 ? VAREN : STIL);
        }));
    }
}
