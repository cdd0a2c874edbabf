package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;

/**
 * De Safari-Truck.
 *
 * Rijdt de baan rond. Op elke halte staat hij stil en toetert hij.
 */
public class TruckEntity extends SchemaRit {

    /** Zoveel spelers kunnen er meerijden. */
    public static final int STOELEN = 6;

    /** Basisaantal bezoekers. */
    public static final int VRIJ = 2;

    /**
     * Hoever een meelopende guh van zijn plek naast de truck mag raken voordat hij erheen
     * geteleporteerd wordt.
     */
    public static final double BIJ_MAX = 24.0;

    private static final EntityDataAccessor<Integer> DATA_BEZOEKERS = SynchedEntityData.defineId(
        TruckEntity.class, EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Boolean> DATA_NACHT = SynchedEntityData.defineId(
        TruckEntity.class, EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> DATA_STIL = SynchedEntityData.defineId(
        TruckEntity.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * Stoelen in modelcoördinaten (x, hoogte, z). Stoel 0 is een enkele stoel; daarna twee
     * per rij.
     */
    public static final double[][] ZIT = {
        { -11.5, 15, -17.5 },
        { -11.5, 16, 1.5 }, { 11.5, 16, 1.5 },
        { -11.5, 18, 21.5 }, { 11.5, 18, 21.5 },
        { -11.5, 20, 41.5 }, { 11.5, 20, 41.5 }
    };

    /** Welke stoelen uit [ZIT] spelers krijgen, in volgorde van instappen. */
    public static final int[] SPELER_ZIT = { 1, 2, 3, 4, 5, 6 };

    /** De stoel-index in [ZIT] voor de `i`-de speler. */
    public static int spelerStoel(int i) {
        // The clamp keeps the index in range; a value past the end gets the last seat.
        return SPELER_ZIT[Mth.clamp(i, 0, SPELER_ZIT.length - 1)];
    }

    /** Vast aantal bezoekers bij dit schema: 2 t/m 4. */
    public int basisBezoekers() {
        // floorMod always gives 0 to 2, also for negative k. k=0 gives 2, k=1 gives 3, k=2 gives
        // 4, and k=-1 gives 4.
        return VRIJ + Math.floorMod(k() * 7 + 3, 3);
    }

    /** Aantal bezoekers: hoogstens `basis`, en minder naarmate er meer spelers meerijden. */
    public static int bezoekers(int basis, int spelers) {
        // With basis 4: 1 player gives 3 visitors, 4 or more players give 0.
        return Math.max(0, Math.min(basis, 4 - spelers));
    }

    /**
     * De achterste stoelen voor `bezoekers` bezoekers; de stoelen van de `spelers` spelers
     * blijven vrij.
     */
    public static List<Integer> bezoekerStoelen(int spelers, int bezoekers) {
        List<Integer> vrij = new ArrayList<>();

        // Walks from the back seat forward and stops before the first `spelers` entries. With 2
        // players and 3 visitors this gives seats 6, 5, 4. The result can be shorter than
        // `bezoekers`.
        for (int i = SPELER_ZIT.length - 1; i >= spelers && vrij.size() < bezoekers; i--) {
            vrij.add(SPELER_ZIT[i]);
        }

        return vrij;
    }

    /** Bezoekersstoelen voor de huidige bezetting. */
    public List<Integer> bezoekerStoelen() {
        // Uses the synced visitor count, so the client gets the same seats as the server.
        return bezoekerStoelen((int) spelers(), bezoekers());
    }

    /**
     * -1 matches no stop, so the first stop reached after spawning counts as an arrival.
     */
    private int vorigeHalte = -1;

    /** Hoe vaak de truck bij halte 0 aankwam. */
    int rondes;

    public TruckEntity(EntityType<? extends TruckEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        builder.define(DATA_BEZOEKERS, VRIJ);
        builder.define(DATA_NACHT, false);
        builder.define(DATA_STIL, false);
    }

    public int bezoekers() {
        return entityData.get(DATA_BEZOEKERS);
    }

    public boolean nacht() {
        return entityData.get(DATA_NACHT);
    }

    public boolean staatStil() {
        return entityData.get(DATA_STIL);
    }

    /** Zet de nachtstand, alleen bij verandering. */
    public void zetNacht(boolean nacht) {
        if (nacht != nacht()) entityData.set(DATA_NACHT, nacht);
    }

    /** Zet de truck op zijn plek op de route; de server houdt ook stilstaan, haltes en bezoekers bij. */
    @Override
    protected void plaats(long tijd, boolean snap) {
        RitData d = RitData.get();

        // Without a route the truck stays where it is.
        if (d.route == null) return;

        RitSchema.Stand stand = RitSchema.truck(tijd, k(), n(), d.route.lengte(), Ritten.halteAfstanden());
        zet(d.route.op(stand.afstand()), d.route.richting(stand.afstand(), getYRot()), snap);

        // The client only positions the truck; stops, sound and visitors are handled on the
        // server.
        if (level().isClientSide()) return;

        if (stand.staatStil() != staatStil()) entityData.set(DATA_STIL, stand.staatStil());

        // Net bij een nieuwe halte aangekomen; halte 0 telt als een nieuwe ronde.
        if (stand.staatStil() && stand.halte() != vorigeHalte && !snap) {
            if (stand.halte() == 0) rondes++;

            // The stop index from the schedule must be a valid index into d.haltes.
            Ritten.aanDeHalte(this, d.haltes.get(stand.halte()));

            // A null player means no nearby player is left out of the horn sound.
            level().playSound(null, this, SafariGeluid.TRUCK_TOETER.get(), SoundSource.NEUTRAL, 0.90f, 1f);
        }

        vorigeHalte = stand.halte();

        int b = bezoekers(basisBezoekers(), (int) spelers());

        if (b != bezoekers()) entityData.set(DATA_BEZOEKERS, b);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Only the main hand counts, so one click does not board twice. Someone already riding
        // anything cannot board.
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger()) return InteractionResult.PASS;
        
        if (!level().isClientSide() && player instanceof ServerPlayer speler) {
            if (spelers() >= STOELEN) {
                speler.sendOverlayMessage(Component.translatable("gui.guhs.safari.rit.vol"));
            } else if (speler.startRiding(this)) {
                speler.sendOverlayMessage(Component.translatable("gui.guhs.safari.rit.instappen"));
            }
        }

        // The click is consumed on both sides, also when the truck is full.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Alleen spelers, en niet meer dan er stoelen zijn.
        return passenger instanceof Player && spelers() < STOELEN;
    }

    @Override
    public void tick() {
        super.tick();

        if (!(level() instanceof ServerLevel server)) return;
        // Escorting runs once every 10 ticks.
        if (tickCount % 10 != 0) return;

        begeleid(server);
    }

    /**
     * Laat de volgers van meerijdende spelers naast de truck meelopen, en haalt achterblijvers
     * terug.
     */
    private void begeleid(ServerLevel level) {
        // n counts over all riding players, so their guhs get separate spots.
        int n = 0;

        for (Entity passagier : getPassengers()) {
            if (!(passagier instanceof ServerPlayer speler)) continue;

            UUID eigenaar = speler.getUUID();

            for (GuhEntity guh : level.getEntitiesOfClass(
                GuhEntity.class, getBoundingBox().inflate(64, 24, 64),
                g -> g.isTame() && eigenaar.equals(g.getOwnerUUID())
                    && !g.isOrderedToSit() && !g.isPassenger() && g.isAlive()
            )) {
                // Om en om links en rechts van de bak, per twee een rij verder.
                double kant = n % 2 == 0 ? -44 : 44;
                // 44 model units is 2.75 blocks to the side, with rows 18 units apart. n=0 gives
                // (-44, 0, -8), n=1 gives (44, 0, -8), and n=2 gives (-44, 0, 10).
                Vec3 plek = position().add(stoel(kant, 0, -8 + (n / 2) * 18.0));

                n++;

                // Te ver weg: direct naar de plek, op de grond.
                if (guh.distanceToSqr(plek) > BIJ_MAX * BIJ_MAX) {
                    int y = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(plek.x), Mth.floor(plek.z)
                    );

                    // Stopping the path keeps the old route from pulling the guh away after the
                    // teleport.
                    guh.getNavigation().stop();
                    // Lands on the ground, but never below the floor of the spot's own height.
                    guh.teleportTo(plek.x, Math.max(y, Mth.floor(plek.y)), plek.z);
                    continue;
                }

                // Anders erheen lopen; sneller als de truck rijdt.
                guh.getNavigation().moveTo(plek.x, plek.y, plek.z, staatStil() ? 1.0 : 1.7);
            }
        }
    }

    /** Spelers zitten in volgorde van instappen op de stoelen uit [SPELER_ZIT]. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passagier, EntityDimensions dimensions, float partialTick) {
        // The seat is the number of players before this passenger in the passenger list, so
        // players move up a seat when someone ahead of them leaves.
        int plek = 0;

        for (Entity andere : getPassengers()) {
            if (andere == passagier) break;
            if (andere instanceof Player) plek++;
        }

        double[] z = ZIT[spelerStoel(plek)];

        // Lowered by 8 model units, which is half a block.
        return stoel(z[0], z[1] - 8, z[2]);
    }

    // Rijanimatie van de wielen.
    private static final RawAnimation RIJDEN = RawAnimation.begin().thenLoop("animation.safaritruck.rijden");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("wielen", 3, state -> {
            // The wheels stop while the truck stands still; the 3 is the transition time in ticks.
            return staatStil() ? PlayState.STOP : state.setAndContinue(RIJDEN);
        }));
    }
}
