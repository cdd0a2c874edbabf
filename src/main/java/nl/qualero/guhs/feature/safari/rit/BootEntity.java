/*
 * Moves a boat along a route path as a function of game time t, using RitSchema to turn time into
 * a distance and a stopped flag. Routes with stops go through lijn; routes without stops make a
 * round trip where the skipper speaks at quarter marks. Only the server writes the synced
 * DATA_STIL flag and sends skipper lines, and interact reads that flag so players can board only
 * while the boat lies still. vorigDeel and vorigeHalte remember the last quarter or stop, so each
 * line is sent once per change, and a snap call updates them without speaking.
 */
package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;

/**
 * De boot: vaart volgens schema over een bootroute. Heeft de route haltes,
 * dan vaart hij langs die haltes; anders maakt hij een rondvaart waarbij de
 * schipper onderweg over de zone vertelt.
 */
public class BootEntity extends SchemaRit {

    /**
     * Player seat limit, checked both in interact and in canAddPassenger; GUH riders are counted
     * separately against GUH_PLAATSEN.
     */
    public static final int PLAATSEN = 6;
    public static final int GUH_PLAATSEN = 2;
    /**
     * Number of story variants per zone in lijn; the chosen index is always taken modulo this
     * value.
     */
    public static final int VERHALEN = 3;
    /** Aantal ritten per route in het schema. */
    public static final int PER_ROUTE = 100;

    /**
     * Synced so the client can also read staatStil; it starts true, so a new boat counts as
     * stopped until the server writes the first schedule state.
     */
    private static final EntityDataAccessor<Boolean> DATA_STIL =
            SynchedEntityData.defineId(BootEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Eight seat offsets, enough for six players plus two GUHs. The height is lowered by 4 when
     * passed to stoel, and indexes past the table reuse the last row.
     */
    private static final double[][] ZIT = {
            {-17.0, 5.0, -24.0}, {17.0, 5.0, -24.0},
            {-17.0, 5.0, -8.0}, {17.0, 5.0, -8.0},
            {-17.0, 5.0, 8.0}, {17.0, 5.0, 8.0},
            {-17.0, 5.0, 24.0}, {17.0, 5.0, 24.0}
    };

    /**
     * -1 stands for stopped or no quarter yet, so the first quarter reached after a stop always
     * differs from it.
     */
    private int vorigDeel = -1;
    /**
     * -2 differs from both -1 (under way) and every stop index, so the first non-snap call that
     * finds the boat at a stop announces that stop.
     */
    private int vorigeHalte = -2;

    public BootEntity(EntityType<? extends BootEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STIL, true);
    }

    public boolean staatStil() {
        return entityData.get(DATA_STIL);
    }

    @Override
    protected void plaats(long t, boolean snap) {
        RitData d = RitData.get();
        // Each route owns PER_ROUTE consecutive values of k(): for example, 250 / 100 gives route
        // 2, which needs at least three entries in d.boten. Otherwise the method returns without
        // moving the boat.
        int route = k() / PER_ROUTE;
        if (route >= d.boten.size()) {
            return;
        }
        RitData.Bootroute r = d.boten.get(route);
        double l = r.pad().lengte();

        // If the route has stops, lijn handles both movement and speech, and the round-trip logic
        // below is skipped.
        if (!r.haltes().isEmpty()) {
            // Route met haltes: geregeld schema.
            lijn(r, t, snap);
            return;
        }

        RitSchema.Stand s = RitSchema.boot(t, l);
        zet(r.pad().op(s.afstand()), r.pad().richting(s.afstand(), getYRot()), snap);
        // The client only positions the boat; the flag and all messages are handled on the server.
        if (level().isClientSide()) {
            return;
        }

        // The flag is written only when it changes, and the "back" line is sent only on the change
        // to stopped, so it is sent once per arrival and never during a snap.
        if (s.staatStil() != staatStil()) {
            entityData.set(DATA_STIL, s.staatStil());
            if (s.staatStil() && !snap) {
                vertel(Component.translatable("gui.guhs.safari.boot.terug"));
            }
        }
        // De schipper vertelt bij elk kwart van de route.
        int deel = s.staatStil() ? -1 : (int) ((s.afstand() / Math.max(1.0, l)) * 4);
        // The quarter is derived from distance over length times 4. For example, on a 200-long
        // path at distance 120, 0.6 × 4 gives 2, which sends story 1. Quarter 0 is silent,
        // quarters 1 to 3 map to stories 0 to 2, and a stopped boat gives -1. Math.max keeps paths
        // shorter than 1 from dividing by almost zero.
        if (deel != vorigDeel && deel >= 1 && deel <= 3 && !snap) {
            vertel(Component.translatable("gui.guhs.safari.boot." + r.zone() + "." + (deel - 1)));
        }
        // Updated even during a snap, so the next normal call does not announce the quarter the
        // boat was snapped into.
        vorigDeel = deel;
    }

    /** Vaart het schema langs de haltes van de route. */
    private void lijn(RitData.Bootroute r, long t, boolean snap) {
        // The schedule for routes with stops also takes k() modulo PER_ROUTE, n() and the stop
        // distances. In the returned Stand, halte is a stop index, or negative while under way.
        RitSchema.Stand s = RitSchema.bootLijn(t, k() % PER_ROUTE, n(),
                r.pad().lengte(), r.halteAfstanden());
        zet(r.pad().op(s.afstand()), r.pad().richting(s.afstand(), getYRot()), snap);
        if (level().isClientSide()) {
            return;
        }

        if (s.staatStil() != staatStil()) {
            entityData.set(DATA_STIL, s.staatStil());
        }
        // A snap only records the current stop, so arriving by snap never triggers an announcement
        // later.
        if (snap) {
            vorigeHalte = s.halte();
            return;
        }
        // Entering a stop that differs from the last one announces it: stop 0 gets the "back"
        // line, and any other stop gets the line naming its zone.
        if (s.halte() >= 0 && s.halte() != vorigeHalte) {
            RitData.Halte h = r.haltes().get(s.halte());
            // Stop 0 gets the same "back" text as the end of a round trip.
            vertel(s.halte() == 0
                    ? Component.translatable("gui.guhs.safari.boot.terug")
                    : Component.translatable("gui.guhs.safari.boot.halte",
                    Component.translatable("gui.guhs.safari.zone." + h.zone())));
        } else if (s.halte() < 0 && vorigeHalte >= 0) {
            // Onderweg: de schipper vertelt over de volgende halte.
            RitData.Halte volgende = r.haltes().get((vorigeHalte + 1) % r.haltes().size());
            // Zone "entree" gets no story on the leg towards it.
            if (!"entree".equals(volgende.zone())) {
                // Example: leaving stop 1 with k() = 104 gives floorMod(105, 3) = 0. floorMod
                // keeps the index in 0..2 even if the sum is negative.
                int verhaal = Math.floorMod(vorigeHalte + k(), VERHALEN);
                vertel(Component.translatable("gui.guhs.safari.boot." + volgende.zone() + "." + verhaal));
            }
        }
        // Stored after the announcement checks, so each transition is handled exactly once.
        vorigeHalte = s.halte();
    }

    /**
     * Wraps the text in the skipper template in aqua and sends it only to passengers that are
     * server players; GUH passengers receive nothing.
     */
    private void vertel(Component tekst) {
        Component regel = Component.translatable("gui.guhs.safari.boot.schipper", tekst)
                .withStyle(ChatFormatting.AQUA);
        for (Entity e : getPassengers()) {
            if (e instanceof ServerPlayer p) {
                p.sendSystemMessage(regel);
            }
        }
    }

    /**
     * Off-hand clicks and players already riding pass. The client, and any player that is not a
     * server player, get SUCCESS without action. On the server, boarding needs a stopped boat and
     * a free player seat. After a successful startRiding, GUHs are taken along up to GUH_PLAATSEN.
     */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide() || !(player instanceof ServerPlayer p)) {
            return InteractionResult.SUCCESS;
        }
        if (!staatStil()) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.boot.onderweg"));
        } else if (spelers() >= PLAATSEN) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.rit.vol"));
        } else if (p.startRiding(this)) {
            neemGuhsMee(p, GUH_PLAATSEN);
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.boot.instappen"));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // GUHs and players have separate limits; any other entity type is refused.
        if (passenger instanceof GuhEntity) {
            return guhs() < GUH_PLAATSEN;
        }
        return passenger instanceof Player && spelers() < PLAATSEN;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // indexOf gives -1 for an entity not in the list, and that case is mapped to seat 0; the
        // next line clamps large indexes to the last seat.
        int i = Math.max(0, getPassengers().indexOf(passenger));
        double[] z = ZIT[Math.min(i, ZIT.length - 1)];
        return stoel(z[0], z[1] - 4.0, z[2]);
    }

    // ===== Animatie ====================================================

    private static final RawAnimation DOBBER =
            RawAnimation.begin().thenLoop("animation.glasboot.dobber");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The bobbing animation loops continuously, whether the boat is moving or stopped.
        controllers.add(new AnimationController<>("dobber", 10,
                state -> state.setAndContinue(DOBBER)));
    }
}
