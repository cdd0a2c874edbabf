/*
 * Runs a gondola along the cable path in RitData, where RitSchema.gondel turns game time into a
 * distance and a station index, negative between stations. The server stores that index in synced
 * DATA_STATION and tells player passengers when they arrive. The same value lets interact allow
 * boarding only at a station, and it switches the client sway animation off while the gondola
 * stands still. Passengers sit in a two-by-two grid.
 */
package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.List;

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
 * De kabelbaan: de gondel hangt aan de kabel en komt volgens schema bij elk
 * station halt. Instappen kan alleen zolang de gondel bij een station staat.
 */
public class GondelEntity extends SchemaRit {

    public static final int PLAATSEN = 4;
    public static final int GUH_PLAATSEN = 2;

    private static final EntityDataAccessor<Integer> DATA_STATION =
            SynchedEntityData.defineId(GondelEntity.class, EntityDataSerializers.INT);

    public GondelEntity(EntityType<? extends GondelEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts at 0, so a new gondola counts as standing at a station, and accepts riders, until
        // the server writes the first schedule state.
        builder.define(DATA_STATION, 0);
    }

    public int station() {
        return entityData.get(DATA_STATION);
    }

    @Override
    protected void plaats(long t, boolean snap) {
        RitData d = RitData.get();
        // Without a cable in RitData the gondola does not move at all.
        if (d.kabel == null) {
            return;
        }
        RitSchema.Stand s = RitSchema.gondel(t, k(), d.kabel.lengte(), stationAfstanden(d));
        zet(d.kabel.op(s.afstand()), d.kabel.richting(s.afstand(), getYRot()), snap);
        // The client only moves the gondola; the station index is set only on the server.
        if (level().isClientSide()) {
            return;
        }
        // Written only on change. A change to a non-negative index is an arrival, announced unless
        // snapping; a change to a negative index is a departure and is only stored.
        if (s.halte() != station()) {
            entityData.set(DATA_STATION, s.halte());
            if (s.halte() >= 0 && !snap) {
                // Aankomst bij een station aan de passagiers melden.
                Component naam = Component.translatable("gui.guhs.safari.zone."
                        + d.stations.get(s.halte()).zone());
                for (Entity e : getPassengers()) {
                    if (e instanceof ServerPlayer sp) {
                        sp.sendOverlayMessage(Component.translatable("gui.guhs.safari.kabel.aangekomen", naam));
                    }
                }
            }
        }
    }

    /**
     * Station distances are listed in the order of d.stations; RitSchema.gondel takes them
     * together with the cable length.
     */
    static List<Double> stationAfstanden(RitData d) {
        return d.stations.stream().map(RitData.Station::afstand).toList();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide() || !(player instanceof ServerPlayer p)) {
            return InteractionResult.SUCCESS;
        }
        // A negative station index means the gondola is between stations, so boarding is refused.
        if (station() < 0) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.kabel.onderweg"));
        } else if (spelers() >= PLAATSEN) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.rit.vol"));
        } else if (p.startRiding(this)) {
            neemGuhsMee(p, GUH_PLAATSEN);
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.kabel.instappen"));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (passenger instanceof GuhEntity) {
            return guhs() < GUH_PLAATSEN;
        }
        // Entities that are neither GUH nor player can never board.
        return passenger instanceof Player && spelers() < PLAATSEN;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // Example: index 0 sits at (-5, -5), 1 at (5, -5), 2 at (-5, 5), 3 at (5, 5), and index 4
        // wraps back to (-5, -5). With four players and two GUHs, seats 4 and 5 share positions
        // with seats 0 and 1.
        int i = Math.max(0, getPassengers().indexOf(passenger));
        double x = i % 2 == 0 ? -5.0 : 5.0;
        double z = (i / 2) % 2 == 0 ? -5.0 : 5.0;
        return stoel(x, 1.0, z);
    }

    // ===== Animatie ====================================================

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The squared distance is compared, so the gondola renders up to 256 blocks away.
        return distance < 256.0 * 256.0;
    }

    private static final RawAnimation SCHOMMEL =
            RawAnimation.begin().thenLoop("animation.gondel.schommel");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Sways only while between stations and stops as soon as the synced index is a station.
        controllers.add(new AnimationController<>("schommel", 5, state ->
                station() >= 0 ? PlayState.STOP : state.setAndContinue(SCHOMMEL)));
    }
}
