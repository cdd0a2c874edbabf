package nl.qualero.guhs.feature.vadsrijk.tapijt;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/**
 * Het vliegende tapijt: een rijdier dat op een zweefhoogte boven grond of water
 * blijft. De beweging wordt in {@link TapijtFysica} berekend met de getallen uit
 * {@link TapijtBalans}; de server zet het tapijt terug als het te snel of te hoog gaat.
 */
public class TapijtEntity extends RijdierEntity {

    /** Hoeveel blokken onder de voeten het maaiveld gezocht mag worden. */
    public static final int DIEPTE = 40;
    /** Hoeveel ticks vaart vooruit naar de grond gekeken wordt. */
    public static final double VOORUIT = 6.0;
    /** Afstand van de hoekpunten van de voetafdruk tot het midden. */
    public static final double HOEK = 0.75;

    /**
     * The carpet's own velocity, kept between ticks and computed in travel rather than read back
     * from the delta movement.
     */
    private double vx;
    private double vz;
    private double vy;
    /**
     * Cooldown in ticks until the next hop is allowed.
     */
    private int hopWacht;
    /**
     * True once jump has been released since the last hop.
     */
    private boolean springLos = true;

    /** Laatst gemeten hoogte boven de grond (oneindig zonder grond in zicht) en het zweefdoel. */
    private double laatsteHoogte = Double.NaN;
    /**
     * Hover target shown before the first travel tick has run.
     */
    private double laatsteDoel = 1.25;

    /** Kanteling voor de weergave, met de waarde van de vorige tick. */
    private float roll;
    private float rollO;
    private float pitch;
    private float pitchO;
    private double vorigeSnelheid;

    /** Positie bij de vorige servercontrole; NaN = opnieuw beginnen. */
    private double checkX = Double.NaN;
    private double checkY;
    private double checkZ;
    /**
     * Counts corrections. The log fires on the 1st, 6th, 11th and so on.
     */
    private int straf;

    public TapijtEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    // ----------------------------------------------------------- opvragen

    /** De horizontale vaart, in blok per tick. */
    public double snelheid() {
        return Math.sqrt(vx * vx + vz * vz);
    }

    public double hoogte() {
        return laatsteHoogte;
    }

    public double doel() {
        return laatsteDoel;
    }

    /** Topsnelheid: de rijsnelheid maal de tapijtfactor {@code topfactor}. */
    public double top() {
        return rijSnelheid() * TapijtBalans.get("topfactor");
    }

    public float roll(float pt) {
        return Mth.lerp(pt, rollO, roll);
    }

    public float pitch(float pt) {
        return Mth.lerp(pt, pitchO, pitch);
    }

    // ------------------------------------------------------------- sturing

    /** Zijwaarts (A/D) en vooruit (W/S) van de rijder. */
    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // No vertical input: height follows the hover target in travel.
        return new Vec3(player.xxa, 0.0, player.zza);
    }

    /**
     * Left empty: steering and yaw are set in travel.
     */
    @Override
    protected void tickRidden(Player player, Vec3 input) {
    }

    public boolean isFlyingVehicle() {
        return true;
    }

    /** Zelf gestuurde beweging: horizontaal via {@link TapijtFysica}, verticaal naar een zweefdoel boven de grond. */
    @Override
    public void travel(Vec3 input) {
        TapijtBalans.Knoppen k = TapijtBalans.nu();
        // Without a rider there is no throttle or strafe, and the carpet's own yaw is used as the
        // look direction.
        Player rider = getControllingPassenger() instanceof Player p ? p : null;
        double gas = rider == null ? 0.0 : input.z;
        double zij = rider == null ? 0.0 : input.x;
        float kijk = rider == null ? getYRot() : rider.getYRot();

        // horizontaal: gas, strafen en draaisnelheid, samengezet in TapijtFysica
        TapijtFysica.Horizontaal h = TapijtFysica.stap(vx, vz, getYRot(), kijk, gas, zij, top(), k);
        vx = h.vx();
        vz = h.vz();
        setYRot(h.yaw());
        yBodyRot = yHeadRot = h.yaw();

        // Grond onder de voetafdruk en vooruit langs de koers: de hoogste telt.
        double grond = grondVoetafdruk(getX(), getZ());
        // Looks VOORUIT ticks ahead along the current velocity, e.g. 3 blocks at 0.5 b/t, starting
        // one block up. A rise ahead lifts the target before the carpet reaches it.
        double vooruit = grond(getX() + vx * VOORUIT, getZ() + vz * VOORUIT, getY() + 1.0);
        if (!Double.isNaN(vooruit) && (Double.isNaN(grond) || vooruit > grond)) {
            grond = vooruit;
        }
        // No ground within DIEPTE gives infinite height.
        double hoogte = Double.isNaN(grond) ? Double.POSITIVE_INFINITY : getY() - grond;
        // Zonder grond in zicht geldt de gewone zweefhoogte
        double doel = Double.isNaN(grond) ? k.zweefhoogte()
                : TapijtFysica.doelHoogte(ruimte(grond, k), k);

        // Hupje bij springen: pas na loslaten en na een wachttijd
        double hop = 0.0;
        if (hopWacht > 0) {
            hopWacht--;
        }
        boolean springt = rider != null && rider.isJumping();
        // A hop needs the jump key released since the last hop, the 12-tick cooldown over, and
        // magHoppen agreeing. Holding jump therefore gives one hop.
        if (springt && springLos && hopWacht <= 0 && TapijtFysica.magHoppen(hoogte, doel)) {
            hop = rijSprong() * k.hopKracht();
            hopWacht = 12;
            springLos = false;
            // Sound and particles only on the client. The server runs the same hop without
            // effects.
            if (level().isClientSide()) {
                level().playLocalSound(getX(), getY(), getZ(),
                        boek() ? SoundEvents.BOOK_PAGE_TURN : SoundEvents.WOOL_PLACE,
                        SoundSource.NEUTRAL, 0.7f, boek() ? 0.9f : 1.5f, false);
                for (int i = 0; i < 6; i++) {
                    level().addParticle(boek() ? ParticleTypes.ENCHANT : ParticleTypes.CLOUD,
                            getX() + (random.nextDouble() - 0.5) * 1.6, getY(),
                            getZ() + (random.nextDouble() - 0.5) * 1.6, 0.0, -0.04, 0.0);
                }
            }
        }
        if (!springt) {
            springLos = true;
        }

        vy = TapijtFysica.verticaal(hoogte, vy, hop, doel, k);
        laatsteHoogte = hoogte;
        laatsteDoel = doel;

        // bewegen met botsing
        Vec3 wil = new Vec3(vx, vy, vz);
        // The wish is stored before move, so the delta movement afterwards shows which axis
        // collision cut short.
        setDeltaMovement(wil);
        move(MoverType.SELF, wil);

        Vec3 echt = getDeltaMovement();
        // Tegen een muur verliest het tapijt vaart in die richting
        if (horizontalCollision) {
            if (Math.abs(echt.x - vx) > 1.0e-4) {
                // A blocked axis keeps 20% of its speed instead of stopping dead.
                vx *= 0.2;
            }
            if (Math.abs(echt.z - vz) > 1.0e-4) {
                vz *= 0.2;
            }
        }
        // Botsing boven of onder: verticale vaart weg
        if (verticalCollision) {
            vy = 0.0;
        }
        // Fall distance never builds up, so landing after a drop does not count as a fall.
        resetFallDistance();
    }

    /** De hoogste grond onder het midden en de vier hoeken ({@link #HOEK}) van de voetafdruk; NaN zonder grond. */
    public double grondVoetafdruk(double x, double z) {
        // Starts one block above the feet, so a step of up to one block (maxUpStep) is found as
        // ground.
        double y0 = getY() + 1.0;
        double g = Double.NaN;
        double[][] punten = {{0, 0},
                {HOEK, HOEK}, {-HOEK, HOEK}, {HOEK, -HOEK}, {-HOEK, -HOEK}};
        for (double[] p : punten) {
            double h = grond(x + p[0], z + p[1], y0);
            if (!Double.isNaN(h) && (Double.isNaN(g) || h > g)) {
                g = h;
            }
        }
        return g;
    }

    /** De hoogte van het eerste vloeistof- of blokoppervlak vanaf {@code vanY} omlaag, tot {@link #DIEPTE} blokken; NaN als er niets is. */
    public double grond(double x, double z, double vanY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int y0 = Mth.floor(vanY);
        // Stops after DIEPTE blocks or at the world bottom, whichever comes first. From y0 = 70 it
        // scans down to 30.
        for (int y = y0; y >= y0 - DIEPTE && y >= level().getMinY(); y--) {
            m.set(bx, y, bz);
            FluidState f = level().getFluidState(m);
            // Fluid is checked before the block, so water counts as ground at its surface.
            if (!f.isEmpty()) {
                return y + f.getHeight(level(), m);
            }
            BlockState s = level().getBlockState(m);
            VoxelShape v = s.getCollisionShape(level(), m);
            if (!v.isEmpty()) {
                // Blocks without collision are skipped. A slab at y = 64 gives 64.5.
                return y + v.max(Direction.Axis.Y);
            }
        }
        return Double.NaN;
    }

    /** Vrije ruimte boven {@code grond} tot het eerste blok erboven; oneindig als er geen is. */
    private double ruimte(double grond, TapijtBalans.Knoppen k) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(getX());
        int bz = Mth.floor(getZ());
        // The +0.5 skips the block whose top is the ground itself. Ground 64.5 (slab) starts at
        // 65, and ground 64.0 starts at 64.
        int van = Mth.floor(grond + 0.5);
        // Zoeken tot net boven zweefhoogte plus 1,6 blok
        int tot = Mth.floor(grond + k.zweefhoogte() + 1.6 + 1.0);
        for (int y = van; y <= tot; y++) {
            m.set(bx, y, bz);
            BlockState s = level().getBlockState(m);
            VoxelShape v = s.getCollisionShape(level(), m);
            if (!v.isEmpty()) {
                // Gap from the ground to the underside of the first colliding block above.
                return y + v.min(Direction.Axis.Y) - grond;
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    protected void tickHeadTurn(float yBodyRotT) {
        yBodyRot = getYRot();
    }

    @Override
    public float maxUpStep() {
        return 1.0f;
    }

    public boolean canBreatheUnderwater() {
        return true;
    }

    public boolean isPushedByFluid() {
        return false;
    }

    // -------------------------------------------------------- kijkjes & controle

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) {
            return;
        }
        if (level().isClientSide()) {
            kijkjes();
        } else if (getControllingPassenger() instanceof ServerPlayer p) {
            controle(p);
        } else {
            // Without a controlling player the check restarts, so the next rider begins with a
            // fresh baseline.
            checkX = Double.NaN;
        }
    }

    /** Alleen op de client: kanteling en deeltjes. */
    private void kijkjes() {
        rollO = roll;
        pitchO = pitch;
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double v = Math.sqrt(dx * dx + dz * dz);
        double[] f = TapijtFysica.richting(getYRot());
        // Sideways part of this tick's movement, measured across the facing direction given by
        // richting.
        double zijDrift = dx * f[1] - dz * f[0];
        // Wrapped so crossing ±180 counts as a small turn, e.g. 179 to -179 is 2 degrees, not 358.
        float draai = Mth.wrapDegrees(getYRot() - yRotO);
        float[] t = TapijtFysica.kanteling(roll, pitch, draai, zijDrift, v - vorigeSnelheid, TapijtBalans.nu());
        roll = t[0];
        pitch = t[1];
        vorigeSnelheid = v;

        // Een spoor van lichtjes achter de zijkanten (niet bij het boek)
        if (v > 0.18 && tickCount % 3 == 0 && !boek()) {
            double a = random.nextBoolean() ? 1.0 : -1.0;
            level().addParticle(ParticleTypes.END_ROD,
                    getX() - f[0] * 1.3 + f[1] * a * 0.8, getY() + 0.1,
                    getZ() - f[1] * 1.3 - f[0] * a * 0.8, 0.0, -0.01, 0.0);
        }
        // Spatten boven water
        if (v > 0.12 && tickCount % 4 == 0
                && level().getFluidState(BlockPos.containing(getX(), getY() - 1, getZ())).isSource()) {
            level().addParticle(ParticleTypes.SPLASH,
                    getX() + (random.nextDouble() - 0.5) * 2.0, getY() - laatsteDoel + 0.1,
                    getZ() + (random.nextDouble() - 0.5) * 2.0, 0.0, 0.05, 0.0);
        }
    }

    /** Servercontrole elke 10 ticks: te snel of te hoog gaat terug naar een toegestane plek. */
    private void controle(ServerPlayer p) {
        // The first controlled tick only records where the carpet is.
        if (Double.isNaN(checkX)) {
            checkX = getX();
            checkY = getY();
            checkZ = getZ();
            return;
        }
        if (tickCount % 10 != 0) {
            return;
        }
        TapijtBalans.Knoppen k = TapijtBalans.nu();
        double dx = getX() - checkX;
        double dz = getZ() - checkZ;
        double grond = grondVoetafdruk(getX(), getZ());
        double hoogte = Double.isNaN(grond) ? Double.POSITIVE_INFINITY : getY() - grond;
        boolean snel = TapijtFysica.teSnel(Math.sqrt(dx * dx + dz * dz), 10, top(), k);
        // checkY - getY() is the drop since the last check, positive when descending.
        boolean hoog = TapijtFysica.teHoog(hoogte, checkY - getY(), k);
        if (snel || hoog) {
            straf++;
            double ny = hoog ? grond + k.zweefhoogte() : (snel ? checkY : getY());
            // Too fast goes back to the previous checkpoint. Too high keeps X/Z but drops to
            // ground plus hover height.
            absSnapTo(snel ? checkX : getX(), ny, snel ? checkZ : getZ(), getYRot(), getXRot());
            // The rider's client drives the carpet, so it has to be told about the new position.
            p.connection.send(ClientboundMoveVehiclePacket.fromEntity(this));
            if (straf % 5 == 1) {
                LogUtils.getLogger().warn("Vadsrijk tapijt: {} moved {} (snel {}, hoog {}), put back",
                        p.getPlainTextName(), String.format(Locale.ROOT, "%.2f,%.2f", dx, dz), snel, hoog);
            }
        }
        // The baseline moves on even after a correction, so each check covers only the last
        // interval.
        checkX = getX();
        checkY = getY();
        checkZ = getZ();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage with no causing entity at all is ignored. Only damage traced to an entity gets
        // through.
        if (source.getEntity() == null && source.getDirectEntity() == null) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    // ------------------------------------------------- passagier, look, model

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        double[] z = zitPlek();
        // z[0] is the seat height and z[1] the offset along the facing, turned with the carpet's
        // yaw.
        return new Vec3(0.0, z[0], z[1]).yRot(-getYRot() * (float) (Math.PI / 180.0));
    }

    /** De zitplek uit de look, anders de standaardzit van de soort. */
    public double[] zitPlek() {
        double[] z = Uiterlijk.zit(soort(), uiterlijk());
        // Without a seat from the look: the species seat height and -0.1 along the facing.
        return z != null ? z : new double[] {soort().zit, -0.1};
    }

    private boolean boek() {
        return soort() == RijdierSoort.VOORLEESBOEK;
    }

    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation ZWEEF = RawAnimation.begin().thenLoop("zweef");
    private static final RawAnimation SNEL = RawAnimation.begin().thenLoop("snel");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Movement per tick above 0.4 plays "snel" and above 0.05 plays "zweef", blending over 8
        // ticks.
        controllers.add(new AnimationController<>("golf", 8, state -> {
            if (voorbeeld) {
                return state.setAndContinue(STIL);
            }
            double dx = getX() - xo;
            double dz = getZ() - zo;
            double v = Math.sqrt(dx * dx + dz * dz);
            return state.setAndContinue(v > 0.4 ? SNEL : v > 0.05 ? ZWEEF : STIL);
        }));
    }
}
