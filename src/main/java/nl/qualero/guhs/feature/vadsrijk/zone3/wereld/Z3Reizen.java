package nl.qualero.guhs.feature.vadsrijk.zone3.wereld;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;

/**
 * Snel reizen in zone 3: met het luchtschip naar de Honingtak, plus de
 * toegangsregel voor de Schemerwortel.
 */
public final class Z3Reizen {
    /**
     * Static helpers only; never instantiated.
     */
    private Z3Reizen() {}

    /** Minimaal level voor de reis. */
    public static final int MIN_LEVEL = 30;
    /**
     * Key in the player's "gezien" set, added on the first arrival at the landing. It lets later
     * trips skip the level and zone gates, and it decides between the opening and the short
     * flight.
     */
    public static final String GEZIEN_EERSTE = "vr_z3_aankomst";
    /** Questlog-vlag die aangeeft dat zone 2 afgerond is. */
    public static final String VLAG_ZONE2 = "zone2_klaar";

    /** Zone 2 afgerond volgens het Questlog. */
    public static boolean zone2Klaar(ServerPlayer p) {
        return Questlog.vlag(p, VLAG_ZONE2);
    }

    /** De speler is al eens op de DOK_LANDING aangekomen. */
    public static boolean bereikt(ServerPlayer p) {
        return Spelers.data(p).gezien.contains(GEZIEN_EERSTE);
    }

    /**
     * Vertaalsleutel die zegt waarom de reis nu NIET mag, of {@code null} wanneer
     * wel.
     */
    @Nullable
    public static String slot(ServerPlayer p) {
        // Players who already arrived, or creative (instabuild) players, skip both gates. This
        // matches the check in naarHoningtak.
        if (bereikt(p) || p.getAbilities().instabuild) {
            return null; // terugkeren mag altijd
        }
        if (!zone2Klaar(p)) {
            return "vadsrijk.npc.reis.slot.schemerwortel_verhaal";
        }
        // The level is only reported once zone 2 is done, so the story reason always takes
        // precedence over the level reason.
        return Spelers.level(p) < MIN_LEVEL ? "vadsrijk.npc.reis.slot.schemerwortel_level" : null;
    }

    /**
     * Toegang: zone 2 rond en minstens {@link #MIN_LEVEL}; anders meldt
     * {@link #WEIGER} waarom niet.
     */
    public static BiPredicate<ServerPlayer, Boolean> MAG_NAAR_SCHEMERWORTEL =
            (p, stil) -> zone2Klaar(p) && Spelers.level(p) >= MIN_LEVEL;
    /**
     * The Boolean is whether zone 2 is done: true gives the "too low" message, false gives "not
     * yet". MIN_LEVEL is passed as the translation argument to both.
     */
    public static BiConsumer<ServerPlayer, Boolean> WEIGER = (p, zone2) ->
            p.sendOverlayMessage(Component.translatable(
                            zone2 ? "vadsrijk.wereld.z3.luchtschip.te_laag"
                                    : "vadsrijk.wereld.z3.luchtschip.nog_niet",
                            MIN_LEVEL)
                    .withStyle(ChatFormatting.GOLD));
    /** Vervangt, indien gezet, de standaardopening bij de eerste aankomst. */
    @Nullable
    public static Consumer<ServerPlayer> EERSTE_AANKOMST = null;

    /** Reis naar de Honingtak. {@code true} als er gereisd is. */
    public static boolean naarHoningtak(ServerPlayer p) {
        // The teleport below targets the player's current level, so it must be a ServerLevel.
        if (!(p.level() instanceof ServerLevel sl)) {
            return false;
        }
        // Starting a trip while a scene still runs would start a second scene over it.
        if (!Vadsrijk.in(sl) || RijkScenes.bezig(p)) {
            return false;
        }
        // Same gate as slot(): the level and zone checks apply only to creative-less players who
        // have not arrived yet.
        if (!p.getAbilities().instabuild && !bereikt(p) && !MAG_NAAR_SCHEMERWORTEL.test(p, false)) {
            WEIGER.accept(p, zone2Klaar(p));
            return false;
        }
        Vec3 a = Vec3.atBottomCenterOf(Z3WereldPlekken.DOK_LANDING);
        // The bell plays at the departure spot, before the teleport.
        sl.playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK,
                SoundSource.BLOCKS, 1.4f, 0.8f);
        // Arrives with zero velocity, facing yaw 90 with level pitch.
        p.teleport(new TeleportTransition(
                sl, a, Vec3.ZERO, 90f, 0f, TeleportTransition.DO_NOTHING));
        // Fall distance gathered before the trip must not hurt on landing.
        p.resetFallDistance();
        SpelerData d = Spelers.data(p);
        // de speler blijft op de landing gezet zolang de scène duurt
        boolean eerste = !d.gezien.contains(GEZIEN_EERSTE);
        landOp(p, a, eerste ? 525 : 165);
        // eerste keer: de opening, daarna alleen de korte vlucht
        if (d.gezien.add(GEZIEN_EERSTE)) {
            // A replacement opening still gets the 525-tick hold set above.
            if (EERSTE_AANKOMST != null) {
                EERSTE_AANKOMST.accept(p);
            } else {
                opening(p, sl, a);
            }
        } else {
            vlucht(p, sl, a);
        }
        return true;
    }

    /** Korte camerarit naar de landing bij elke volgende reis. */
    static void vlucht(ServerPlayer p, ServerLevel sl, Vec3 a) {
        // Horizontal direction from the trunk centre (1404, -576) out to the landing; the cameras
        // approach along it.
        Vec3 uit = new Vec3(a.x - 1404.0, 0.0, a.z + 576.0).normalize();
        // Rotates the direction 90 degrees in the horizontal plane, to offset the camera sideways.
        Vec3 zij = new Vec3(-uit.z, 0.0, uit.x); // loodrecht op de aanvliegrichting
        // Keyframes at 0, 90 and 158 move from 260 blocks out, 60 sideways and 40 up, down to 7
        // out and 3 up. The camera looks past the landing throughout.
        RijkScene s = RijkScene
                .maak("vr_z3_luchtschip", 160)
                .camera(0, a.add(uit.scale(260)).add(zij.scale(60)).add(0, 40, 0),
                        a.add(uit.scale(-200)).add(0, 60, 0))
                .camera(90, a.add(uit.scale(70)).add(zij.scale(20)).add(0, 18, 0),
                        a.add(uit.scale(-60)).add(0, 10, 0))
                .camera(158, a.add(uit.scale(7)).add(0, 3, 0),
                        a.add(uit.scale(-12)).add(0, 2, 0))
                .titel("vadsrijk.wereld.z3.luchtschip.titel",
                        "vadsrijk.wereld.z3.luchtschip.onder", 90, 60, 0xFFD27A)
                .bouw();
        RijkScenes.speel(p, s);
        // Plays at the player's position, which is the landing after the teleport.
        sl.playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING,
                SoundSource.AMBIENT, 0.5f, 1f);
    }

    /**
     * Volledige opening van zone 3 bij de eerste aankomst: langs de stam, het nest
     * en de hartslagzaal naar de landing, met deeltjes, geluiden en berichten.
     */
    static void opening(ServerPlayer p, ServerLevel sl, Vec3 a) {
        // Same trunk centre as the direction in vlucht().
        int sx = 1404, sz = -576; // midden van de stam
        Vec3 stam = new Vec3(sx + 0.5, 0, sz + 0.5);
        Vec3 nest = Vec3.atBottomCenterOf(Z3WereldPlekken.plek("arena_vahoegnir"));
        Vec3 hart = Vec3.atBottomCenterOf(Z3WereldPlekken.plek("hartslag_zaal"));
        // The delayed effects below line up with these keyframes. The chime comes at 150 (towards
        // the nest), the eyes and heartbeat at 430 (heart hall, 420–455), and the welcome at 520
        // (end).
        RijkScene s = RijkScene
                .maak("vr_z3_opening", 520)
                // opstijgen langs de stam
                .camera(0, stam.add(-125, 96, 70), stam.add(-30, 120, 10))
                .camera(80, stam.add(-120, 150, 40), stam.add(-30, 175, -10))
                // naar het nest
                .camera(150, stam.add(-180, 250, 90), nest.add(0, 0, 0))
                .camera(220, stam.add(-60, 305, 160), nest)
                .camera(290, stam.add(-170, 190, 10), stam.add(-30, 120, 0))
                // daling naar de hartslagzaal
                .camera(350, stam.add(-125, 100, 5), stam.add(-35, 80, 0))
                .camera(420, hart.add(-30, 18, 10), hart.add(0, 12, -30))
                .camera(455, hart.add(-12, 8, 0), hart.add(0, 10, -30))
                // aanvliegen op de landing
                .camera(470, a.add(new Vec3(a.x - sx, 0, a.z - sz).normalize().scale(40))
                                .add(0, 25, 0), a.add(0, 3, 0))
                .camera(518, a.add(new Vec3(a.x - sx, 0, a.z - sz).normalize().scale(7))
                                .add(0, 3, 0), stam.add(0, a.y + 2, 0))
                .titel("vadsrijk.wereld.z3.opening.titel",
                        "vadsrijk.wereld.z3.opening.onder", 160, 80, 0xFFD27A)
                .bouw();
        RijkScenes.speel(p, s);
        // Close to the camera target hart+(0,10,-30) used at 420 and 455.
        Vec3 ogen = hart.add(0, 12, -32);
        // bladeren die met de camera mee omhoog gaan
        for (int t = 0; t < 140; t += 12) {
            // Copy of the loop variable, because the lambda needs an effectively final value.
            int tt = t;
            Later.na(t, () -> {
                // Rises with the camera: at tt=0 the offset is (-110, 80, 40), at tt=132 it is
                // (-96.8, 159.2, 0.4).
                Vec3 c = stam.add(-110 + tt * 0.1, 80 + tt * 0.6, 40 - tt * 0.3);
                // Sent only to this player, with the long-distance flag set, because the player
                // stands at the landing far from the camera path.
                sl.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, false,
                        c.x, c.y, c.z, 40, 10, 8, 10, 0.02);
            });
        }
        Later.na(150, () -> {
            geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 1.3f);
            geluid(p, SoundEvents.BEEHIVE_WORK, 1.2f, 1.0f);
        });
        Later.na(300,
                () -> geluid(p, SoundEvents.WOOD_BREAK, 1.2f, 0.4f));
        // twee oplichtende ogen in de hartslagzaal
        Later.na(430, () -> {
            // k = -1 and 1 place two eyes 4.4 blocks apart.
            for (int k = -1; k <= 1; k += 2) {
                sl.sendParticles(p, ParticleTypes.SOUL_FIRE_FLAME, true, false,
                        ogen.x + k * 2.2, ogen.y, ogen.z, 18, 0.25, 0.15, 0.25, 0.0);
                sl.sendParticles(p, ParticleTypes.GLOW, true, false,
                        ogen.x + k * 2.2, ogen.y, ogen.z, 10, 0.3, 0.2, 0.3, 0.0);
            }
            geluid(p, SoundEvents.WARDEN_HEARTBEAT, 1.5f, 0.6f);
        });
        Later.na(445, () -> {
            geluid(p, SoundEvents.WOOD_BREAK, 1.4f, 0.3f);
            p.sendSystemMessage(Component.translatable(
                    "vadsrijk.wereld.z3.opening.stem").withStyle(
                    ChatFormatting.DARK_AQUA,
                    ChatFormatting.ITALIC));
        });
        // einde van de scène: welkomstbericht
        Later.na(520, () -> {
            p.sendSystemMessage(Component.translatable(
                    "vadsrijk.wereld.z3.opening.welkom").withStyle(ChatFormatting.GOLD));
        });
    }

    /** De dokbel: rechtsklik opent de reiskaart. {@code true} als de bel geraakt is. */
    static boolean klik(ServerPlayer p, BlockPos pos) {
        // Hits on the bell block or any of its six direct neighbours count.
        if (Z3WereldPlekken.DOK_BEL.distManhattan(pos) <= 1) {
            p.level().playSound(null, pos, SoundEvents.BELL_BLOCK,
                    SoundSource.BLOCKS, 1f, 0.8f);
            Reiskaart.open(p);
            return true;
        }
        return false;
    }

    /**
     * Zet de speler tijdens de scène om de 40 ticks terug op de landing, zodat hij
     * niet wegvalt, en nog eens aan het einde.
     */
    static void landOp(ServerPlayer p, Vec3 a, int ticks) {
        // Runs at ticks 20, 60, 100, …; for 165 that is 20, 60, 100 and 140, plus the final one at
        // 165 below.
        for (int t = 20; t <= ticks; t += 40) {
            Later.na(Math.min(t, ticks),
                    () -> zet(p, a));
        }
        Later.na(ticks, () -> zet(p, a));
    }

    /** Terugzetten met behoud van de eigen kijkrichting. */
    static void zet(ServerPlayer p, Vec3 a) {
        // Within about 0.71 blocks (squared 0.5) the player counts as still on the landing and is
        // not teleported again.
        if (p.isRemoved() || !(p.level() instanceof ServerLevel sl)
                || p.position().distanceToSqr(a) < 0.5) {
            return;
        }
        // Keeps the player's own yaw and pitch, unlike the arrival teleport.
        p.teleport(new TeleportTransition(sl, a, Vec3.ZERO,
                p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
    }

    static void geluid(
            ServerPlayer p, SoundEvent s, float vol, float pitch) {
        // A null source player means every nearby player hears it, including p.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), s,
                SoundSource.AMBIENT, vol, pitch);
    }
}
