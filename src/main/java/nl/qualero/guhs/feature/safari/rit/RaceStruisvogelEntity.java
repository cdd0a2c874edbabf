/*
 * A rideable, self-steered mount that runs a timed lap race over the shared race path. Interacting
 * with a free bird seats the player, records them as the racer and sets a start time one countdown
 * ahead. Each server tick then shows the countdown titles, reads the rider's input once the
 * countdown ends, checks the next gate and passes the input to the movement step. Finishing
 * submits the elapsed ticks to a scoreboard and ends the race; dismounting, or another rider,
 * aborts it. On the client only interpolation, dust and the animation run, all driven by the
 * synced speed.
 */
package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.quest.Scorebord;

/**
 * De struisvogel-race: je stapt op, krijgt een 3-2-1 en racet rondes langs de poorten
 * van het race-pad. De beweging is een eenvoudige, zelfgestuurde mount-beweging (geen
 * pathfinding). De finishtijd gaat naar een tijdrit-scorebord. Stap je af, dan wordt de
 * race afgebroken en kan de vogel door de volgende racer bestegen worden.
 */
public class RaceStruisvogelEntity extends Entity implements GeoEntity {

    /**
     * Scoreboard key under which finish times in ticks are submitted.
     */
    public static final String BORD = "safari_struisvogelrace";
    /** Het aantal poorten per ronde — het pad wordt er gelijkmatig over verdeeld. */
    public static final int POORTEN = 8;
    /** De aftel-tijd in ticks vóór de start van de race. */
    public static final int AFTEL = 60;
    /** De topsnelheid tijdens de race. */
    public static final double TOP = 0.36;

    /**
     * Absolute speed, synced so the client can pick particles and animation without knowing the
     * server-side race state.
     */
    private static final EntityDataAccessor<Float> DATA_VAART =
            SynchedEntityData.defineId(RaceStruisvogelEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);

    /**
     * Signed forward speed along the yaw in blocks per tick, kept between -0.08 and the current
     * top speed.
     */
    private double snelheid;
    /** Wie er aan het racen is — alleen 's servers, om de race-staat te bewaken. */
    @Nullable
    private UUID renner;
    /** De game-tijd waarop de race start (na de aftel) — daaruit wordt de racetijd berekend. */
    private long start;
    /**
     * Gates passed since mounting, across all laps; the target gate is this value modulo POORTEN.
     */
    private int poort;
    private int ronde;
    /**
     * Ticks left before another jump is allowed.
     */
    private int springRust;

    public RaceStruisvogelEntity(EntityType<? extends RaceStruisvogelEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(DATA_VAART, 0.0f);
    }

    public float vaart() {
        return entityData.get(DATA_VAART);
    }

    @Override
    public InteractionResult interact(Player p, InteractionHand hand, Vec3 voor) {
        // Only the main hand counts, and a player who is already riding something is ignored.
        if (hand != InteractionHand.MAIN_HAND || p.isPassenger()) {
            return InteractionResult.PASS;
        }
        // Mounting needs the server side, an empty saddle and no race in progress; the call still
        // reports success otherwise.
        if (!level().isClientSide() && p instanceof ServerPlayer sp
                && getPassengers().isEmpty() && renner == null) {
            if (sp.startRiding(this)) {
                renner = sp.getUUID();
                // Example: mounting at game time 1000 gives start 1060, so the tick shows "2" at
                // 1020, "1" at 1040 and the go title at 1060.
                start = level().getGameTime() + AFTEL;
                poort = 1; // poort 0 is start/finish; die telt pas na een hele ronde
                ronde = 0;
                titel(sp, Component.literal("3"), ChatFormatting.GOLD);
                sp.sendSystemMessage(Component.translatable("gui.guhs.safari.race.uitleg",
                        RitData.get().raceRondes).withStyle(ChatFormatting.YELLOW));
            }
        }
        return InteractionResult.SUCCESS;
    }

    private static void titel(ServerPlayer p, Component tekst, ChatFormatting kleur) {
        // Fade-in 0, stay 18 and fade-out 4 ticks, so each countdown digit is gone before the next
        // one appears 20 ticks later.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 18, 4));
        p.connection.send(new ClientboundSetTitleTextPacket(
                tekst.copy().withStyle(kleur, ChatFormatting.BOLD)));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            interpolation.interpolate();
            // Roughly one tick in three, and only above the same speed that selects the running
            // animation.
            if (vaart() > 0.2f && random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.DUST_PLUME, getX(), getY() + 0.1, getZ(), 0.0, 0.02, 0.0);
            }
            return;
        }
        RitData d = RitData.get();
        ServerPlayer rijder = getFirstPassenger() instanceof ServerPlayer sp ? sp : null;
        // de renner is afgestapt of iemand anders zit erop: race afbreken
        if (renner != null && (rijder == null || !rijder.getUUID().equals(renner))) {
            // stopRace clears renner, so this runs once per abort; it dismounts whoever is riding
            // now, so a different rider is thrown off as well.
            stopRace(rijder, false);
        }
        float vooruit = 0;
        float stuur = 0;
        boolean spring = false;
        long nu = level().getGameTime();
        if (rijder != null && renner != null) {
            // Ticks until the start; during the countdown the inputs stay zero, so the bird slows
            // down in place.
            long tot = start - nu;
            if (tot > 0) {
                if (tot == 40) {
                    titel(rijder, Component.literal("2"), ChatFormatting.GOLD);
                } else if (tot == 20) {
                    titel(rijder, Component.literal("1"), ChatFormatting.GOLD);
                }
            } else {
                if (tot == 0) {
                    titel(rijder, Component.translatable("gui.guhs.safari.race.rennen"), ChatFormatting.GREEN);
                    level().playSound(null, this, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 1.0f, 1.5f);
                }
                Input in = rijder.getLastClientInput();
                // The inputs are booleans, so forward and steering are each -1, 0 or 1.
                vooruit = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
                stuur = (in.right() ? 1 : 0) - (in.left() ? 1 : 0);
                spring = in.jump();
                // Gates are checked only after the start, so gates passed during the countdown do
                // not count.
                poorten(rijder, d, nu);
            }
        } else if (d.raceWacht != null && distanceToSqr(d.raceWacht) > 9) {
            // zonder race loopt de vogel langzaam terug naar zijn wachtplek
            Vec3 r = d.raceWacht.subtract(position());
            setYRot((float) Math.toDegrees(Math.atan2(-r.x, r.z)));
            // With no racer the top speed is 0.12, and 0.35 times 3 exceeds 1, so the bird walks
            // back at that full walking speed.
            vooruit = 0.35f;
        }
        loop(vooruit, stuur, spring);
    }

    private void loop(float vooruit, float stuur, boolean spring) {
        double top = renner != null ? TOP : 0.12;
        if (vooruit > 0.1f) {
            // Accelerates by 0.03 per tick up to top times min(1, vooruit*3); at full input during
            // a race 0.36 is reached after 12 ticks.
            snelheid = Math.min(top * Math.min(1.0f, vooruit * 3.0f), snelheid + 0.03);
        } else if (vooruit < -0.1f) {
            snelheid = Math.max(-0.08, snelheid - 0.03);
        } else {
            // Without input the speed decays geometrically, e.g. 0.36, 0.288, 0.23.
            snelheid *= 0.8;
        }
        if (stuur != 0) {
            // Six degrees per tick, so a full circle takes 60 ticks of steering.
            setYRot(getYRot() + stuur * 6.0f);
        }
        // Pitch 0 keeps the direction horizontal; a negative speed moves the bird backwards.
        Vec3 r = Vec3.directionFromRotation(0.0f, getYRot()).scale(snelheid);
        double vy = getDeltaMovement().y;
        if (onGround()) {
            // A jump gives 0.48 upward only on the ground with the cooldown spent; otherwise a
            // small -0.08 keeps it pressed to the ground.
            vy = spring && springRust <= 0 ? 0.48 : -0.08;
            if (spring && springRust <= 0) {
                springRust = 14;
            }
        } else {
            // Gravity of 0.08 per tick, with falling speed capped at 1.5.
            vy = Math.max(-1.5, vy - 0.08);
        }
        // Decremented after the check, so a cooldown set to 14 allows the next jump 14 ticks
        // later.
        if (springRust > 0) {
            springRust--;
        }
        setDeltaMovement(r.x, vy, r.z);
        move(MoverType.SELF, getDeltaMovement());
        // Running into a wall cuts the speed to 40 percent.
        if (horizontalCollision) {
            snelheid *= 0.4;
        }
        // de client leidt de loop-animatie af uit deze gesynchroniseerde vaart
        entityData.set(DATA_VAART, (float) Math.abs(snelheid));
    }

    private void poorten(ServerPlayer rijder, RitData d, long nu) {
        Pad pad = d.race;
        if (pad == null) {
            return;
        }
        // Path points per gate; e.g. 40 points give gates at indices 0, 5, ..., 35, and below 8
        // points the spacing is 1 and get wraps the index.
        int elk = Math.max(1, pad.aantal() / POORTEN);
        Vec3 doel = pad.get((poort % POORTEN) * elk);
        // Within 5 blocks horizontally; only the next gate in order is checked, so skipping one
        // stalls progress.
        if (Math.hypot(getX() - doel.x, getZ() - doel.z) > 5) {
            return;
        }
        // poort starts at 1, so gate 0 counts only after the other seven; with raceRondes 3 the
        // third crossing of gate 0 finishes.
        if (poort % POORTEN == 0) {
            ronde++;
            if (ronde >= d.raceRondes) {
                // Elapsed ticks since the start, so the countdown is excluded.
                finish(rijder, (int) (nu - start));
                return;
            }
            rijder.sendOverlayMessage(Component.translatable("gui.guhs.safari.race.ronde",
                    ronde + 1, d.raceRondes).withStyle(ChatFormatting.AQUA));
            level().playSound(null, this, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.NEUTRAL, 0.8f, 1.6f);
        }
        poort++;
    }

    private void finish(ServerPlayer rijder, int ticks) {
        int plaats = Scorebord.submit(rijder, BORD, ticks, true);
        String tijd = tijd(ticks);
        // A positive place selects the top-ranking message.
        rijder.sendSystemMessage(Component.translatable(
                plaats > 0 ? "gui.guhs.safari.race.finish_top" : "gui.guhs.safari.race.finish",
                tijd, plaats).withStyle(ChatFormatting.GOLD));
        titel(rijder, Component.literal(tijd), ChatFormatting.YELLOW);
        level().playSound(null, this, SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0f, 1.2f);
        SafariMunten.verdienDagelijks(rijder, "race", 10, 30, "race");
        stopRace(rijder, true);
    }

    /** De tijd uit ticks als m:ss.d. */
    public static String tijd(int ticks) {
        // At 50 ms per tick, e.g. 1234 ticks give 61700 ms and "1:01.7".
        int ms = ticks * 50;
        return String.format(Locale.ROOT, "%d:%02d.%d",
                ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    /**
     * klaar marks a finished race and suppresses the abort message.
     */
    private void stopRace(@Nullable ServerPlayer rijder, boolean klaar) {
        renner = null;
        snelheid = 0;
        if (rijder != null) {
            rijder.stopRiding();
            if (!klaar) {
                rijder.sendOverlayMessage(Component.translatable("gui.guhs.safari.race.gestopt"));
            }
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // alleen één speler tegelijk
        return passenger instanceof Player && getPassengers().isEmpty();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        // The seat offset is turned by the body's yaw, so the rider stays 0.1 forward of the
        // centre whichever way the bird faces.
        return new Vec3(0.0, 1.05, 0.1).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    public float maxUpStep() {
        // Steps up a full block, so one-block ledges need no jump.
        return 1.0f;
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The bird never takes damage.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Pickable so the player's click reaches interact.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved, so the empty save hooks below lose no race state.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    private static final RawAnimation REN = RawAnimation.begin().thenLoop("ren");
    private static final RawAnimation LOOP = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("idle");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Thresholds match the particle check: above 0.2 runs, above 0.03 walks, otherwise idle,
        // blending over 4 ticks.
        controllers.add(new AnimationController<>("loop", 4, state ->
                state.setAndContinue(vaart() > 0.2f ? REN : vaart() > 0.03f ? LOOP : STIL)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
