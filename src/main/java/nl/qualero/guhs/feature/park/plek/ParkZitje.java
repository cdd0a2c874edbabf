package nl.qualero.guhs.feature.park.plek;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * <p><b>Op de schommel en wip.</b> Een onzichtbaar zitje dat de speler vasthoudt en heen en
 * weer laat gaan: de schommel slingert, de wip gaat op en neer en kantelt. Stap je af, dan
 * gaat het blok terug in rust en verdwijnt het zitje.</p>
 *
 * <p>Er is geen echte natuurkunde: de plek wordt uit de klok berekend.</p>
 *
 * <p>Alleen zolang er iemand op zit, beweegt het zitje.</p>
 */
public class ParkZitje extends Entity {

    /** Lengte van het schommeltouw in blokken. */
    public static final double TOUW = 1.625;
    /** Maximale uitslag van de schommel in graden. */
    public static final double SCHOMMEL_GRADEN = 42.0;
    /** Ticks per heen-en-weer van de schommel. */
    public static final int SCHOMMEL_PERIODE = 56;
    /** Ticks per op-en-neer van de wip. */
    public static final int WIP_PERIODE = 48;

    /** Ticks tot de schommel zijn volle uitslag heeft. */
    public static final int AANLOOP = 60;

    /** Zithoogte van de wip boven het anker. */
    public static final double WIP_ZIT = 0.62;
    /** Hoever een wipzitje op en neer gaat, iets minder dan een half blok. */
    public static final double WIP_SLAG = 0.42;
    /** Vanaf welke wipstand het blok gekanteld getoond wordt. */
    public static final double WIP_KANTEL = 0.3;

    /**
     * Saved by ordinal, and loading treats 1 as WIP and anything else as SCHOMMEL, so reordering
     * would change old saves.
     */
    public enum Soort { SCHOMMEL, WIP }

    /**
     * Clients smooth toward the server position over 2 steps.
     */
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 2);

    private BlockPos anker = BlockPos.ZERO;
    private Soort soort = Soort.SCHOMMEL;
    /** Welke zitplek; bij de wip het eind, met het teken als kant ten opzichte van het midden. */
    private int kant;
    /** Game-time van het opstappen; hieruit loopt de schommel aan. */
    private long begin;

    public ParkZitje(EntityType<? extends ParkZitje> type, Level level) {
        super(type, level);
        // Without collision, setPos can place the seat inside the play block.
        noPhysics = true;
    }

    /** Het zitje op deze plek en kant, of {@code null} als er geen is. */
    @Nullable
    public static ParkZitje op(ServerLevel level, BlockPos anker, int kant) {
        // Returns the first seat with this side; matching is on kant alone.
        for (ParkZitje z : SpeelBlokken.zitjes(level, anker)) {
            if (z.kant == kant) return z;
        }
        return null;
    }

    /**
     * Maakt een zitje bij het blok en zet de speler erop.
     *
     * @return {@code null} als er geen zitje gemaakt kon worden.
     */
    @Nullable
    public static ParkZitje zet(ServerLevel level, BlockPos anker, Soort soort, int kant, Player player) {
        ParkZitje z = SpeelBlokken.nieuwZitje(level);
        // No entity could be created; nothing is placed and the player does not ride.
        if (z == null) return null;
        // Copied as immutable so a mutable position passed in cannot move the anchor later.
        z.anker = anker.immutable();
        z.soort = soort;
        z.kant = kant;
        z.begin = level.getGameTime();

        // At t = 0 the swing angle is 0, so the seat hangs straight at anchor + 0.375.
        Vec3 p = z.plek(level.getBlockState(anker), 0);
        z.snapTo(p.x, p.y, p.z, z.kijk(level.getBlockState(anker)), 0f);
        // The entity must be in the level before the player can start riding it.
        level.addFreshEntity(z);
        player.startRiding(z);

        // Een advancement per soort speeltoestel.
        if (player instanceof ServerPlayer sp) {
            GuhAdvancements.grant(sp,
                    soort == Soort.SCHOMMEL ? "parkplek_schommel" : "parkplek_wip");
        }
        return z;
    }

    public BlockPos anker() { return anker; }

    public Soort soort() { return soort; }

    public int kant() { return kant; }

    /**
     * Schommelhoek in radialen, {@code t} ticks na het opstappen.
     *
     * <p>De uitslag groeit in {@link #AANLOOP} ticks naar {@link #SCHOMMEL_GRADEN}.</p>
     */
    public static double hoek(long t) {
        // The amplitude ramps up: at t = 30 it is 21 degrees, and from t = 60 on it is the full
        // 42.
        double amp = Math.toRadians(SCHOMMEL_GRADEN) * Math.min(1.0, t / (double) AANLOOP);
        return amp * Math.sin(2 * Math.PI * t / SCHOMMEL_PERIODE);
    }

    /** De stand van de wip op {@code gameTime}, tussen {@code -1} en {@code 1}. */
    public static double wip(long gameTime) {
        // Uses absolute game time, so both seesaw seats share one phase; the sign of kant makes
        // them move opposite.
        return Math.sin(2 * Math.PI * gameTime / WIP_PERIODE);
    }

    /** Blokstand {@code 0..6} voor een schommelhoek, een stap per 15 graden; {@code 3} hangt in het lood. */
    public static int stand(double hoek) {
        // For example, 42 degrees rounds 2.8 to 3, giving 6; -20 degrees gives 2. The result is
        // clamped to 0..6.
        int s = (int) Math.round(Math.toDegrees(hoek) / 15.0) + 3;
        return Math.max(0, Math.min(6, s));
    }

    /** Blokkanteling voor een wipstand; binnen {@link #WIP_KANTEL} blijft hij vlak. */
    public static SpeelBlokken.Kant kantel(double wip) {
        // A wip stand between -0.3 and 0.3 shows the block flat.
        return wip > WIP_KANTEL ? SpeelBlokken.Kant.A
                : wip < -WIP_KANTEL ? SpeelBlokken.Kant.B
                : SpeelBlokken.Kant.VLAK;
    }

    // ── Bewegen ───────────────────────────────────────────────────────────────────

    private Direction richting(BlockState state) {
        // Blocks without FACING fall back to north.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    /** Waar het zitje hoort, {@code t} ticks na het opstappen. */
    Vec3 plek(BlockState state, long t) {
        Direction f = richting(state);
        Vec3 midden = Vec3.atBottomCenterOf(anker);

        if (soort == Soort.SCHOMMEL) {
            double h = hoek(t);
            double uit = TOUW * Math.sin(h);
            // The pivot is two blocks above the anchor. At 42 degrees the seat is about 1.09
            // blocks out and about 0.79 above the anchor.
            return new Vec3(midden.x + f.getStepX() * uit,
                    anker.getY() + 2.0 - TOUW * Math.cos(h),
                    midden.z + f.getStepZ() * uit);
        } else {
            // With kant 1 and the stand at 1, y is anchor + 1.04; with kant -1 it is anchor + 0.2.
            // The seat sits kant times 1.2 blocks along the facing.
            double y = anker.getY() + WIP_ZIT + kant * WIP_SLAG * wip(level().getGameTime());
            return new Vec3(midden.x + f.getStepX() * kant * 1.2,
                    y,
                    midden.z + f.getStepZ() * kant * 1.2);
        }
    }

    /** Kijkrichting van het zitje; op de wip kijkt de kant {@code >= 0} de andere kant op. */
    float kijk(BlockState state) {
        Direction f = richting(state);
        // On the seesaw each seat faces the middle. The seat at +facing looks back, and the other
        // looks forward.
        return (soort != Soort.SCHOMMEL && kant >= 0 ? f.getOpposite() : f).toYRot();
    }

    @Override
    public void tick() {
        super.tick();

        // Clients only smooth; the position is worked out on the server.
        if (level().isClientSide()) {
            interpolation.interpolate();
            return;
        }

        BlockState state = level().getBlockState(anker);
        boolean blok = soort == Soort.SCHOMMEL ? state.getBlock() instanceof SpeelBlokken.Schommel
                : state.getBlock() instanceof SpeelBlokken.Wip;

        // Ends the ride when nobody is on the seat or the block has been broken or replaced.
        if (!isVehicle() || !blok) {
            klaar();
            return;
        }

        long t = level().getGameTime() - begin;
        Vec3 p = plek(state, t);
        setPos(p.x, p.y, p.z);
        setYRot(kijk(state));

        // Het blok beweegt mee.
        BlockState nieuw = soort == Soort.SCHOMMEL
                ? state.setValue(SpeelBlokken.STAND, stand(hoek(t)))
                : state.setValue(SpeelBlokken.KANT, kantel(wip(level().getGameTime())));
        // setValue returns the same state when nothing changes, so the block is only updated when
        // the stand really moves.
        if (nieuw != state) level().setBlock(anker, nieuw, Block.UPDATE_CLIENTS);
    }

    /**
     * Laat de passagiers los, zet het blok terug in rust en verdwijnt.
     *
     * Zolang er nog iemand anders op de wip zit, blijft die gekanteld.
     */
    private void klaar() {
        // Passengers are let go before the seat is discarded at the end.
        ejectPassengers();
        BlockState state = level().getBlockState(anker);
        if (level() instanceof ServerLevel server) {
            // If someone else still sits on the seesaw, it stays tilted.
            boolean ander = SpeelBlokken.zitjes(server, anker).stream().anyMatch(z -> z != this && z.isVehicle());
            // Stand 3 is the swing hanging straight down.
            if (state.getBlock() instanceof SpeelBlokken.Schommel && state.getValue(SpeelBlokken.STAND) != 3) {
                level().setBlock(anker, state.setValue(SpeelBlokken.STAND, 3), Block.UPDATE_CLIENTS);
            } else if (state.getBlock() instanceof SpeelBlokken.Wip && !ander
                    && state.getValue(SpeelBlokken.KANT) != SpeelBlokken.Kant.VLAK) {
                level().setBlock(anker, state.setValue(SpeelBlokken.KANT, SpeelBlokken.Kant.VLAK), Block.UPDATE_CLIENTS);
            }
        }
        discard();
    }

    public InterpolationHandler getInterpolation() { return interpolation; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * The seat cannot be damaged.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // The rider sits at the seat's own origin.
        return Vec3.ZERO;
    }

    /** De passagier draait mee met het zitje. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // The body turns with the seat so the rider faces the swing direction.
        passenger.setYBodyRot(getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        BlockState state = level().getBlockState(anker);
        Direction f = richting(state);
        // Off the swing you land one block behind it. Off the seesaw you land kant blocks along
        // the facing, then one block clockwise.
        BlockPos uit = soort == Soort.SCHOMMEL
                ? anker.relative(f.getOpposite())
                : anker.relative(f, kant).relative(f.getClockWise());
        return Vec3.atBottomCenterOf(uit);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        // A missing anchor reads as 0, which is block 0,0,0.
        anker = BlockPos.of(tag.getLongOr("Anker", 0L));
        soort = tag.getIntOr("Soort", 0) == 1 ? Soort.WIP : Soort.SCHOMMEL;
        kant = tag.getIntOr("Kant", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        // The begin time is not saved. After loading it is 0, so t equals the game time and the
        // swing starts at full swing.
        tag.putLong("Anker", anker.asLong());
        tag.putInt("Soort", soort.ordinal());
        tag.putInt("Kant", kant);
    }
}
