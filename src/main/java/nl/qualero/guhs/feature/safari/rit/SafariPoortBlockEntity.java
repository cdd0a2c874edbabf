package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.safari.SafariDier;

/**
 * De poort van het safaripark: gaat open voor trucks die erdoor willen en
 * na een klik, en houdt dieren uit de opening zolang hij open staat.
 */
public class SafariPoortBlockEntity extends BlockEntity implements GeoBlockEntity {

    /** Iedere vier tikken bekijkt de poort zijn omgeving. */
    public static final int ELKE = 4;
    /** Hoelang de poort open blijft na een klik. */
    public static final int OPEN_MAX = 200;
    /** Een truck die verder weg is dan dit, telt niet voor de poort. */
    public static final double TRUCK_VOOR = 18;
    public static final double TRUCK_DOOR = 7;
    /** Straal waarbinnen een guh met zijn baas in een truck de poort openhoudt. */
    public static final double GUH_DOOR = 5;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Tot wanneer de poort na een klik open blijft. */
    private long openTot;
    /** Tot wanneer de poort open blijft, omdat er iets door moet. */
    private long houdTot;

    public SafariPoortBlockEntity(BlockPos pos, BlockState state) {
        super(SafariRitten.POORT_BE.get(), pos, state);
    }

    /** De as waarlangs de poort staat. */
    public Direction.Axis as() {
        return getBlockState().getValue(SafariPoortBlock.AS);
    }

    public boolean open() {
        return getBlockState().getValue(SafariPoortBlock.OPEN);
    }

    /** Het midden van de opening: waar de controle gedaan wordt. */
    public Vec3 midden() {
        BlockPos p = getBlockPos();
        // The opening runs four blocks along the axis from the block position, so +2 is its
        // middle. +0.5 centres it across the gate's one-block depth.
        return as() == Direction.Axis.X
                ? new Vec3(p.getX() + 2, p.getY(), p.getZ() + 0.5)
                : new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 2);
    }

    /** Een klik: opent de poort, of sluit hem als er niets meer door moet. */
    void klik(ServerLevel level) {
        long t = level.getGameTime();
        if (open()) {
            openTot = 0;
            // Clicking an open gate ends the click window. It only shuts at once if nothing is
            // holding it; otherwise the tick shuts it after houdTot.
            if (t >= houdTot) SafariPoortBlock.zetOpen(level, getBlockPos(), false);
        } else {
            // 200 ticks is ten seconds at 20 ticks per second.
            openTot = t + OPEN_MAX;
            SafariPoortBlock.zetOpen(level, getBlockPos(), true);
        }
    }

    public void openMetDeHand() {
        // This only ever opens the gate; a closed result never comes from here.
        if (level instanceof ServerLevel lvl && !open()) klik(lvl);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SafariPoortBlockEntity be) {
        long t = level.getGameTime();
        // Only the server runs the check, once every ELKE ticks. Adding pos.asLong() spreads gates
        // over different ticks. floorMod keeps the result non-negative when that sum is negative.
        if (!(level instanceof ServerLevel lvl) || Math.floorMod(t + pos.asLong(), ELKE) != 0) return;

        // 12 ticks is three checks of ELKE = 4. The gate therefore closes on the third check after
        // the last one that found someone.
        if (be.iemandKomtEraan(lvl)) be.houdTot = t + 12;
        // The gate stays open while either the click window or the pass-through window is running.
        // The state is only written when it differs.
        boolean moet = t < be.houdTot || t < be.openTot;
        if (moet != be.open()) SafariPoortBlock.zetOpen(lvl, pos, moet);
        if (be.open()) be.houdDierenTegen(lvl);
    }

    /** Een truck die door wil, of een guh waarvan de baas in een truck zit. */
    boolean iemandKomtEraan(ServerLevel level) {
        Vec3 m = midden();
        AABB rond = new AABB(m, m).inflate(TRUCK_VOOR, 6, TRUCK_VOOR);
        for (TruckEntity truck : level.getEntitiesOfClass(TruckEntity.class, rond)) {
            if (truckWilDoor(truck.position(), truck.getYRot(), m)) return true;
        }
        // A guh near the gate keeps it open only while its owner is online and riding a truck.
        for (GuhEntity g : level.getEntitiesOfClass(GuhEntity.class, new AABB(m, m).inflate(GUH_DOOR, 4, GUH_DOOR))) {
            UUID baas = g.getOwnerUUID();
            Player p = baas == null ? null : level.getPlayerByUUID(baas);
            if (p != null && p.getVehicle() instanceof TruckEntity) return true;
        }
        return false;
    }

    /** Rijdt deze truck de poort in? Vlak bij telt voor alles, ver weg telt alleen vooruit-kijkend. */
    public static boolean truckWilDoor(Vec3 pos, float yaw, Vec3 poort) {
        Vec3 naar = poort.subtract(pos);
        double d = naar.horizontalDistance();
        // Within 7 blocks horizontally any heading counts. From 7 to 18 blocks, and at most 6
        // blocks up or down, the truck must be heading in.
        if (d < TRUCK_DOOR) return true;
        if (d > TRUCK_VOOR || Math.abs(naar.y) > 6) return false;
        // This is the unit facing vector for a Minecraft yaw. The dot product over d is the cosine
        // of the angle to the gate. Above 0.5 means within 60 degrees; a truck aimed straight at
        // it gives 1.
        double vx = -Mth.sin(yaw * Mth.DEG_TO_RAD);
        double vz = Mth.cos(yaw * Mth.DEG_TO_RAD);
        return (naar.x * vx + naar.z * vz) / d > 0.5;
    }

    /** Zet dieren die in de opening staan terug naar de kant waar ze stonden. */
    private void houdDierenTegen(ServerLevel level) {
        BlockPos p = getBlockPos();
        boolean langsX = as() == Direction.Axis.X;
        AABB gat = langsX
                ? new AABB(p.getX(), p.getY(), p.getZ() - 0.4, p.getX() + 4, p.getY() + 5, p.getZ() + 1.4)
                : new AABB(p.getX() - 0.4, p.getY(), p.getZ(), p.getX() + 1.4, p.getY() + 5, p.getZ() + 4);
        // vlak is the plane through the middle of the gate's depth. gat reaches 0.9 beyond it on
        // both sides and is 4 wide and 5 high.
        double vlak = langsX ? p.getZ() + 0.5 : p.getX() + 0.5;
        for (Entity e : level.getEntitiesOfClass(Entity.class, gat,
                d -> d instanceof SafariDier || d instanceof RaceStruisvogelEntity)) {
            double c = langsX ? e.getZ() : e.getX();
            double kant = c >= vlak ? 1 : -1;
            // An animal exactly on the plane is sent back against its motion. With no motion
            // across the plane it goes to the positive side.
            if (Math.abs(c - vlak) < 0.05) { // precies midden-op: beste gok = waar hij vandaan kwam
                Vec3 v = e.getDeltaMovement();
                kant = -Math.signum(langsX ? v.z : v.x);
                kant = kant == 0 ? 1 : kant;
            }
            // 0.9 plus half the width puts the animal's hitbox edge right at the edge of gat. For
            // a width of 1.0 that is 1.4 from the plane.
            double nieuw = vlak + kant * (0.9 + e.getBbWidth() / 2);
            if (langsX) e.teleportTo(e.getX(), e.getY(), nieuw);
            else e.teleportTo(nieuw, e.getY(), e.getZ());
            // Clearing the motion stops the animal from carrying straight back into the opening.
            e.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("animation.safaripoort.open");
    private static final RawAnimation DICHT = RawAnimation.begin().thenPlayAndHold("animation.safaripoort.dicht");
    /**
     * Stays false until this instance first sees the gate open.
     */
    private boolean gezienOpen;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("deuren", 0, s -> {
            // Pas spelen als de poort al een keer open is geweest.
            if (open()) gezienOpen = true;
            else if (!gezienOpen) return PlayState.STOP;
            return s.setAndContinue(open() ? OPEN : DICHT);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
