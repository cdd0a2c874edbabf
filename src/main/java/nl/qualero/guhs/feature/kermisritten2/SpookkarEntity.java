/*
 * A ghost-house cart run as a four-state machine that moves one step each server tick: it waits at
 * the station until a player has been aboard for a while, rides along the house's track while
 * spawning ghosts at fixed points, pauses at the exit where it rewards and unloads its riders,
 * then rolls back to the end of the track and starts again at distance 0. zetSpoor must be called
 * before the cart is added, because tick throws away a cart that has no anchor or track. Clients
 * only interpolate the synced position. Carts are never saved.
 */
package nl.qualero.guhs.feature.kermisritten2;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.safari.rit.Pad;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;

/**
 * Een wagentje van het spookhuis: wacht op het station tot er iemand in zit,
 * rijdt het spoor af, laat bij de uitgang iedereen uitstappen en rijdt terug.
 */
public class SpookkarEntity extends Entity implements GeoEntity {

    /**
     * Waiting at the station, the only state in which players can board.
     */
    public static final int WACHT = 0;
    public static final int RIJDT = 1;
    /**
     * Standing still at the exit for UIT_TIJD steps.
     */
    public static final int UIT = 2;
    /** Op de terugweg naar het station. */
    public static final int TERUG = 3;

    /**
     * At 0.15 blocks per step, 10 blocks of track take about 67 steps.
     */
    public static final double SNELHEID = 0.15;  // blokken per tik van rijden
    /** Terugrijden gaat iets vlugger dan rijden. */
    public static final double TERUG_SNELHEID = 0.25;
    /** Zoveel stappen wacht hij met een speler erin voor hij vertrekt. */
    public static final int VERTREK = 50;
    /** Zoveel stappen staat hij stil bij de uitgang. */
    public static final int UIT_TIJD = 30;
    /** Zoveel passagiers passen erin. */
    public static final int PLAATSEN = 2;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Block position of the ghost house this cart belongs to. It is null until zetSpoor is called.
     */
    @Nullable
    private BlockPos anker;
    /**
     * The track taken from the house in zetSpoor. It keeps the house's rotation from that moment.
     */
    @Nullable
    private Pad pad;

    /**
     * wacht counts steps in WACHT and UIT and is reset when either state is left. volgende is the
     * index of the next SCHRIK entry, reset to 0 on each departure, so every scare fires once per
     * ride.
     */
    private int staat = WACHT, wacht, volgende;
    /**
     * Distance travelled along the track, from 0 at the station up to the track length.
     */
    private double afstand;
    /**
     * Set only while allemaalEruit is taking the riders off.
     */
    boolean uitstappen;

    public SpookkarEntity(EntityType<? extends SpookkarEntity> type, Level level) {
        super(type, level);
        // door de muren heen, zonder zwaartekracht
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public int staat() {
        return staat;
    }

    public double afstand() {
        return afstand;
    }

    /**
     * A cart on the station starts at distance 0 in WACHT. Any other cart starts 3 blocks before
     * the track's end in TERUG, so it rolls the last stretch back to the station.
     */
    void zetSpoor(SpookhuisBlockEntity huis, boolean opStation) {
        anker = huis.getBlockPos().immutable();
        pad = huis.pad();
        staat = opStation ? WACHT : TERUG;
        // niet op het station: vlak voor het einde van het spoor
        afstand = opStation ? 0 : pad.lengte() - 3;
        plaats(true);
    }

    /**
     * With snap, the old positions and old yaw are set too, so the client does not interpolate
     * from the previous spot. Without it, yaw turns at most 9 degrees per step toward the track
     * direction, which smooths the corners.
     */
    private void plaats(boolean snap) {
        Vec3 p = pad.op(afstand);
        float yaw = pad.richting(afstand, getYRot());
        setPos(p);
        if (snap) {
            xo = xOld = p.x;
            yo = yOld = p.y;
            zo = zOld = p.z;
            setYRot(yaw);
            yRotO = yaw;
        } else {
            setYRot(Mth.approachDegrees(getYRot(), yaw, 9));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            interpolation.interpolate();
            return;
        }
        // A cart created without zetSpoor has no track: any riders are taken off and the cart is
        // removed.
        if (anker == null || pad == null) {
            allemaalEruit(null);
            discard();
            return;
        }
        // If the house block is gone, the cart is removed only when that position is loaded. A
        // cart whose anchor chunk is unloaded just pauses.
        if (!(level().getBlockEntity(anker) instanceof SpookhuisBlockEntity huis)) {
            if (level().isLoaded(anker)) {
                allemaalEruit(null);
                discard();
            }
            return;
        }
        stap(huis);
    }

    /**
     * Advances the state machine by one step. Package access lets tests drive a ride without real
     * ticks.
     */
    void stap(SpookhuisBlockEntity huis) {
        switch (staat) {
            case WACHT -> {
                // vertrekt pas als er een speler in zit
                if (getPassengers().stream().anyMatch(e -> e instanceof Player) && ++wacht >= VERTREK) {
                    staat = RIJDT;
                    wacht = 0;
                    volgende = 0;
                }
            }
            case RIJDT -> {
                // If every rider left during the ride, the cart goes straight back without giving
                // a reward.
                if (getPassengers().isEmpty()) {
                    staat = TERUG;
                    return;
                }
                afstand += SNELHEID;
                plaats(false);
                schrik(huis);
                // The ride ends once the distance reaches the track position of corner UIT_I.
                if (afstand >= pad.afstandVan(SpookhuisBlockEntity.UIT_I)) staat = UIT;
            }
            case UIT -> {
                if (++wacht >= UIT_TIJD) {
                    wacht = 0;
                    klaar(huis);
                    staat = TERUG;
                }
            }
            // TERUG, the return trip.
            default -> {
                // terug; staat er al een kar op het station, dan wacht hij
                // vlak ervoor
                double tot = stationBezet(huis) ? pad.lengte() - 3 : pad.lengte();
                // The outer max keeps the cart from moving backwards. For example, with a track of
                // 100 and the cart at 98 when the station is taken, tot is 97 and min gives 97, so
                // max keeps it at 98.
                afstand = Math.max(afstand, Math.min(tot, afstand + TERUG_SNELHEID));
                plaats(false);
                // The small tolerance lets a distance that stops just short of the length through
                // rounding still count as arrived.
                if (afstand >= pad.lengte() - 1.0e-3) {
                    // op het station
                    afstand = 0;
                    staat = WACHT;
                    plaats(false);
                }
            }
        }
    }

    /**
     * True when any other cart within 4 blocks of the house is waiting in WACHT.
     */
    private boolean stationBezet(SpookhuisBlockEntity huis) {
        return !level().getEntitiesOfClass(SpookkarEntity.class, huis.huis().inflate(4.0),
                k -> k != this && k.staat == WACHT).isEmpty();
    }

    private void schrik(SpookhuisBlockEntity huis) {
        // alle schrikken waar hij deze stap voorbij is
        while (volgende < SpookhuisBlockEntity.SCHRIK.length
                && afstand >= pad.afstandVan((int) SpookhuisBlockEntity.SCHRIK[volgende][0])) {
            double[] s = SpookhuisBlockEntity.SCHRIK[volgende++];
            Vec3 plek = huis.rel(s[1], s[2], 1.0);
            SpookjeEntity spookje = Ritten2Feature.SPOOKJE.get().create(level(), EntitySpawnReason.TRIGGERED);
            if (spookje != null) {
                spookje.setPos(plek);
                // tegen de rijrichting in
                spookje.setYRot(getYRot() + 180F);
                level().addFreshEntity(spookje);
            }
            level().playSound(null, plek.x, plek.y, plek.z, SoundEvents.VEX_CHARGE,
                    SoundSource.NEUTRAL, 0.7F, 1.7F);
            for (Entity e : getPassengers()) {
                if (e instanceof ServerPlayer p) {
                    // The entry's column 3 picks the translated boo line by number.
                    p.sendOverlayMessage(Component.translatable("gui.guhs.spookhuis.boe."
                            + (int) s[3]).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
    }

    /**
     * Each riding player gets one kermisbon and the advancement, then every rider is put out at
     * the house exit.
     */
    private void klaar(SpookhuisBlockEntity huis) {
        for (Entity e : getPassengers()) {
            if (e instanceof ServerPlayer p) {
                Minigames.give(p, new ItemStack(ModItems.KERMISBON.get()));
                GuhAdvancements.grant(p, "spookhuis_gereden");
                p.sendSystemMessage(Component.translatable("gui.guhs.spookhuis.klaar").withStyle(ChatFormatting.GOLD));
            }
        }
        level().playSound(null, this, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.NEUTRAL, 0.8F, 1.2F);
        allemaalEruit(huis.uitgang());
    }

    void allemaalEruit(@Nullable Vec3 plek) {
        uitstappen = true;
        // A copy of the list is looped over, because stopRiding removes the rider from the list
        // being read.
        for (Entity e : List.copyOf(getPassengers())) {
            e.stopRiding();
            // bij de uitgang neerzetten als die er is
            if (plek != null) e.teleportTo(plek.x, plek.y, plek.z);
        }
        uitstappen = false;
    }

    public boolean opWeg() {
        return staat == RIJDT;
    }

    // INTERACTIE

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Off-hand clicks and players who are already riding something are passed on.
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger()) return InteractionResult.PASS;
        if (!level().isClientSide() && player instanceof ServerPlayer p) {
            if (staat != WACHT) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.spookhuis.niet_nu"));
            } else if (p.startRiding(this)) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.spookhuis.instappen"));
            }
        }
        // The click counts as handled on both sides, even when boarding was refused.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only players can board, and at most PLAATSEN of them.
        return passenger instanceof Player && getPassengers().size() < PLAATSEN;
    }

    // KOPPELPUNTEN — twee stoelen achter elkaar

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger,
                                               EntityDimensions dimensions, float partialTick) {
        // The first passenger sits 0.35 forward and any later one 0.45 back. The offset is turned
        // by the cart's yaw so the seats follow the cart.
        double z = getPassengers().indexOf(passenger) == 0 ? 0.35 : -0.45;
        return new Vec3(0, 0.15, z).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        super.positionRider(passenger, callback);
        // de passagiers draaien mee in kleine bochten
        float draai = Mth.wrapDegrees(getYRot() - yRotO);
        if (Math.abs(draai) < 45) {
            passenger.setYRot(passenger.getYRot() + draai);
            passenger.setYHeadRot(passenger.getYHeadRot() + draai);
        }
    }

    // RENDER

    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    // OVERIG

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The cart cannot be damaged, on the server or the client.
        return false;
    }

    @Override
    public boolean hurtClient(DamageSource source) {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Still pickable so players can click it to board.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Carts vanish when the level is saved. The house spawns new ones when a player comes
        // near.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    // geen animaties
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
