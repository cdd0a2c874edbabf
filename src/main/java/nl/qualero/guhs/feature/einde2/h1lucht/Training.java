/*
 * Runs two per-player training stages of a temple sequence on each server tick: a timed scooter
 * course through ordered gates (line step 4) and a gliding flight through rings (step 5). tick is
 * the entry point. It starts or tears down the course depending on the step, carries out delayed
 * moves queued in NAAR_BALKON and NAAR_PLEIN, and then runs the glide logic. All state is kept per
 * player UUID in concurrent maps, which the two vergeet overloads clear. Finishing the course
 * queues a move to the balcony, and each glide tick tests the player's movement segment against
 * the ring planes.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * Eindspel 2, luchttempel: de luchtscooter-baan en de zweeftraining door de ringen.
 */
public final class Training {
    private Training() {}

    /** Lopende scooterbaan van één speler. */
    private static final class Baan {
        // Voertuig en volgende poort.
        LuchtbalEntity scooter;
        /**
         * aftellen counts down ticks before the timer starts; poort is the index in the path of
         * the next gate and starts at 1 because point 0 is the start; vanBaan counts consecutive
         * off-track ticks.
         */
        int aftellen = AFTELLEN, poort = 1, vanBaan;
        /**
         * Set only when the countdown ends, as the game time at which the course runs out.
         */
        long tot; // tijdslimiet vanaf start
        /**
         * False during the countdown; gate checks and the timer run only once this is true.
         */
        boolean bezig;
    }

    /**
     * Converted to ticks with a factor of 20 wherever it is used, so 60 gives a limit of 1200
     * ticks.
     */
    public static final int BAAN_SECONDEN = 60;

    /**
     * Countdown length in ticks; at 60 the titles 3, 2 and 1 appear at 60, 40 and 20 ticks
     * remaining.
     */
    static final int AFTELLEN = 60;

    /** Hoeveel ringen gemist mogen worden. */
    public static final int RINGEN_MAG_MISSEN = 1;

    /** Basissnelheid vooruit tijdens het zweven (blokken/tick). */
    static final double ZWEEF_SNEL = 0.5;

    /** Basiszakking per tick tijdens het zweven (blokken/tick). */
    static final double ZWEEF_ZAK = 0.045;

    /** Lift die net na een ring blijft (blokken/tick). */
    static final double RING_LIFT = 0.13;

    /** Hoe lang die lift duurt. */
    static final int RING_LIFT_TICKS = 4;

    /**
     * An entry here means the player is on the course; opScooter refuses to create a second
     * scooter while one exists.
     */
    private static final Map<UUID, Baan> BANEN = new ConcurrentHashMap<>();

    /** De status van de zweeftraining van één speler. */
    private static final class Zweef {
        /**
         * False both before the jump and after landing, so zweef can tell a waiting player from
         * one in flight.
         */
        boolean vliegt;                  // in vlucht of nog op het balkon
        /**
         * volgende indexes the sorted ring list; door and gemist decide the outcome in zweef.
         */
        int volgende, door, gemist;      // volgende ring, gehaalde en gemiste ringen
        int ticks;                       // ticks in deze vlucht
        int lift;                        // hoe lang nog een extra lift
        int boost;                       // resterende snelheidsboost
        /**
         * Starts far in the past, so the first balcony visit shows the hint at once and the
         * 40-tick jump window stays closed until the player has really stood on the balcony.
         */
        long opBalkon = -1000L;
        /**
         * Position at the end of the previous flight tick; with the current position it forms the
         * segment tested against the rings.
         */
        Vec3 vorige;
    }

    /**
     * Entries stay after a failed flight and are reset field by field when the next jump starts.
     */
    private static final Map<UUID, Zweef> ZWEVEN = new ConcurrentHashMap<>();
    /** Wie weer naar het balkon moet, en vanaf welk tijdstip. */
    private static final Map<UUID, Long> NAAR_BALKON = new ConcurrentHashMap<>();
    /** Wie na de vlucht naar de landingsplek gezet wordt, uiterlijk op dit tijdstip. */
    private static final Map<UUID, Long> NAAR_PLEIN = new ConcurrentHashMap<>();
    /** Resterende ticks van het opwaaien in de windzuil. */
    private static final Map<UUID, Integer> OPWAAI = new ConcurrentHashMap<>();

    /** Kleuren voor de huidige en de volgende ring. */
    private static final DustParticleOptions RING_LICHT =
        new DustParticleOptions(0x66F0FF, 2.2f), RING_LATER =
            new DustParticleOptions(0xFFE07A, 1.2f);


    /**
     * Every message key gets the same translation prefix, so callers pass only the suffix.
     */
    private static MutableComponent tekst(String key, Object... args) {
        return Component.translatable("gui.guhs.einde2_h1_lucht." + key, args);
    }

    /** Per tick: scooterbaan, terugzetten naar balkon of landingsplek, en de zweeftraining. */
    static void tick(ServerPlayer p) {
        // The step is read once here and reused at the end to decide whether the glide logic runs.
        int stap = E2H1Lucht.LIJN.stap(p);
        if (stap == 4) {
            baan(p);
        } else if (BANEN.containsKey(p.getUUID())) {
            stopBaan(p);
        }
        Long wanneer = NAAR_BALKON.get(p.getUUID());
        // Wacht tot een eventuele cutscene voorbij is.
        if (wanneer != null && p.level().getGameTime() >= wanneer && !Cutscenes.bezig(p)) {
            NAAR_BALKON.remove(p.getUUID());
            // The step is checked again, so a queued return to the balcony is dropped without
            // effect if the player has moved on.
            if (E2H1Lucht.LIJN.stap(p) == 5) {
                naarBalkon(p);
            }
        }
        // Geland: alleen het valeffect weg. Anders na de wachttijd naar de landingsplek.
        Long neer = NAAR_PLEIN.get(p.getUUID());
        // Fires either when the player is already standing on the ground or when the deadline
        // passes while they are still in the air.
        if (neer != null && (p.onGround() || p.level().getGameTime() >= neer)) {
            NAAR_PLEIN.remove(p.getUUID());
            // Landing unaided only ends the slow-fall effect; no teleport is needed.
            if (p.onGround()) {
                p.removeEffect(MobEffects.SLOW_FALLING);
            } else if (!Cutscenes.bezig(p)) {
                p.removeEffect(MobEffects.SLOW_FALLING);
                Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position().add(0, 1, 0),
                    20, 0.5, 0.08);
                // The arrival effects and message show only when zetNaar returns true.
                if (E2H1Lucht.zetNaar(p, "zweef_landing", 0f)) {
                    Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position().add(0, 0.5, 0),
                        20, 0.6, 0.05);
                    p.sendOverlayMessage(tekst("zweef.neergezet").withStyle(ChatFormatting.AQUA));
                }
            }
        }
        // The glide logic also runs after the step has advanced while a flight is still active, so
        // that flight can still end.
        if (stap == 5 || zweeft(p)) {
            zweef(p);
        }
    }

    /* ===== 1. Luchtscooter-baan ===================================================================== */

    private static void baan(ServerPlayer p) {
        ServerLevel g = p.level();
        List<Vec3> pad = E2H1Lucht.pad(g, "scooter_baan");
        Vec3 start = E2H1Lucht.midden(g, "scooter_start");
        Vec3 finish = E2H1Lucht.midden(g, "scooter_finish");
        // Does nothing when the course markers are missing (fewer than two path points), when the
        // player is outside the temple or during a cutscene.
        if (pad.size() < 2 || start == null || finish == null || !E2H1Lucht.inTempel(p)
                || Cutscenes.bezig(p)) {
            return;
        }

        Baan b = BANEN.get(p.getUUID());
        long nu = g.getGameTime();
        // Not yet riding: the player only gets a beacon every 5 ticks and, within 12 blocks, a
        // hint every 60 ticks.
        if (b == null) {
            if (nu % 5 == 0) {
                baken(p, start, nu);
            }
            if (horizontaal(p.position(), start) < 12 && nu % 60 == 0) {
                p.sendOverlayMessage(tekst("scooter.stap_op").withStyle(ChatFormatting.GOLD));
            }
            double straal = horizontaal(p.position(), start);
            // Boarding zone: within 2.6 blocks horizontally and 2 vertically of the start, and not
            // already riding anything.
            if (straal < 2.6 && Math.abs(p.getY() - start.y) < 2 && !p.isPassenger()) {
                // De eerste keer speelt eerst de knipoog-scène, daarna stapt de speler op.
                if (E2H1Lucht.LIJN.eenmalig(p, "knipoog_sjokkel")) {
                    BlockPos anker = knipoogAnker(g);
                    if (anker != null && Cutscenes.speel(p, H1Scenes.KNIPOOG_SJOKKEL, anker,
                            Rotation.NONE, Training::opScooter)) {
                        return;
                    }
                }
                opScooter(p);
            }
            return;
        }

        LuchtbalEntity sc = b.scooter;
        // Any break in riding, such as a removed scooter or a dismount, ends the run with a
        // message.
        if (sc == null || sc.isRemoved() || p.getVehicle() != sc) {
            stopBaan(p);
            p.sendSystemMessage(tekst("scooter.afgestapt").withStyle(ChatFormatting.YELLOW));
            return;
        }

        if (!b.bezig) {
            // Aftellen; pas daarna loopt de tijd.
            if (b.aftellen % 20 == 0 && b.aftellen > 0) {
                E2H1Lucht.titel(p,
                    Component.literal(String.valueOf(b.aftellen / 20)).withStyle(ChatFormatting.YELLOW),
                    tekst("scooter.uitleg").withStyle(ChatFormatting.AQUA), 18);
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), p.blockPosition(), 1, 1);
            }
            if (--b.aftellen <= 0) {
                b.bezig = true;
                // The limit runs from the end of the countdown, not from boarding.
                b.tot = nu + BAAN_SECONDEN * 20L;
                sc.boost(20); // startduw
                E2H1Lucht.titel(p, tekst("scooter.zoef").withStyle(ChatFormatting.AQUA),
                    tekst("scooter.uitleg").withStyle(ChatFormatting.AQUA), 20);
                Schijn.geluid(p, SoundEvents.FIREWORK_ROCKET_LAUNCH, p.blockPosition(), 1, 1.2f);
                E2Audio.stinger(p, "deuntje.luchtscooter");
            }
            return;
        }

        // Poorten worden in volgorde gepasseerd.
        if (b.poort < pad.size()) {
            Vec3 poort = pad.get(b.poort);
            if (horizontaal(p.position(), poort) < 5.5 && Math.abs(p.getY() - poort.y) < 4) {
                b.poort++;
                sc.boost(18);
                Schijn.geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    p.blockPosition(), 0.7f, 0.9f + b.poort * 0.02f);
                Schijn.deeltjes(p, ParticleTypes.FIREWORK, p.position().add(0, 1, 0), 6, 0.4, 0.05);
            }
            // Every 3 ticks the next gate is marked, with the particle stepping through four
            // heights 0.6 apart.
            if (b.poort < pad.size() && nu % 3 == 0) {
                // Markeer de volgende poort.
                Vec3 volgende = pad.get(b.poort);
                E2H1Lucht.ver(p, ParticleTypes.END_ROD,
                    volgende.add(0, 1.0 + (nu / 3 % 4) * 0.6, 0), 2, 0.25, 0);
            }
        }

        // Whole seconds remaining, clamped at 0 after the limit has passed.
        long over = Math.max(0, (b.tot - nu) / 20);
        if (nu % 10 == 0) {
            p.sendOverlayMessage(tekst("scooter.stand",
                Math.min(b.poort, pad.size()), pad.size(), over).withStyle(ChatFormatting.YELLOW));
        }

        // The finish counts when all gates are passed, or when only the last point remains and the
        // player is within 5 blocks of the finish marker. With 10 points that is from poort 9
        // onward.
        if (b.poort >= pad.size()
                || (b.poort >= pad.size() - 1 && horizontaal(p.position(), finish) < 5)) {
            finish(p, b, nu);
        } else if (nu > b.tot) {
            mis(p, "scooter.te_laat");
        } else if (afstandTotPad(sc.position(), pad) > 7 || sc.getY() < start.y - 5) {
            // Te lang van de baan: terug naar de laatst gehaalde poort.
            if (++b.vanBaan > 15) {
                b.vanBaan = 0;
                Vec3 terug = pad.get(Math.max(0, b.poort - 1));
                Vec3 naar = pad.get(Math.min(pad.size() - 1, b.poort));
                float yaw = (float) Math.toDegrees(Math.atan2(-(naar.x - terug.x), naar.z - terug.z));
                sc.snapTo(terug.x, terug.y + 0.05, terug.z, yaw, 0);
                sc.setDeltaMovement(Vec3.ZERO);
                Schijn.deeltjes(p, ParticleTypes.CLOUD, terug.add(0, 0.8, 0), 14, 0.5, 0.05);
                p.sendOverlayMessage(tekst("scooter.terug_op_baan")
                    .withStyle(ChatFormatting.AQUA));
            }
        } else {
            // A single on-track tick clears the counter, so only continuous drift triggers the
            // snap-back.
            b.vanBaan = 0;
        }
    }

    /** Baken van deeltjes boven de start van de baan. */
    private static void baken(ServerPlayer p, Vec3 start, long nu) {
        // Six points stacked 1.4 apart; the whole column shifts through three 0.45 offsets every 5
        // ticks.
        for (int i = 0; i < 6; i++) {
            E2H1Lucht.ver(p, ParticleTypes.END_ROD,
                start.add(0, 0.6 + i * 1.4 + (nu / 5 % 3) * 0.45, 0), 1, 0.15, 0);
        }
        for (int i = 0; i < 8; i++) {
            // Eight clouds spaced 45 degrees apart on a circle of radius 1.6, turning 0.25 radians
            // per tick.
            double h = nu * 0.25 + i * Math.PI / 4;
            E2H1Lucht.ver(p, ParticleTypes.CLOUD,
                start.add(Math.cos(h) * 1.6, 0.3, Math.sin(h) * 1.6), 1, 0.02, 0);
        }
    }

    /** Zet de speler op een nieuwe scooter aan de start van de baan. */
    static void opScooter(ServerPlayer p) {
        // Also serves as the cutscene callback, so the world, the step and the absence of a
        // running course are checked again here.
        ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
        if (g == null || p.level() != g || E2H1Lucht.LIJN.stap(p) != 4 || BANEN.containsKey(p.getUUID())) {
            return;
        }
        List<Vec3> pad = E2H1Lucht.pad(g, "scooter_baan");
        Vec3 start = E2H1Lucht.midden(g, "scooter_start");
        LuchtbalEntity sc = E2H1LuchtFeature.LUCHTBAL.get().create(g, EntitySpawnReason.TRIGGERED);
        if (pad.size() < 2 || start == null || sc == null) {
            return;
        }
        Vec3 naar = pad.get(1);
        // Faces the scooter from the start toward the first path point, using the same yaw formula
        // as the snap-back.
        float yaw = (float) Math.toDegrees(Math.atan2(-(naar.x - start.x), naar.z - start.z));
        sc.scooter(AFTELLEN);
        sc.snapTo(start.x, start.y + 0.05, start.z, yaw, 0);
        // Privéobject, geen voertuig voor iedereen.
        Zicht.alleenVoor(sc, p.getUUID());
        Tijdelijk.merk(sc);
        g.addFreshEntity(sc);
        // The player is placed 0.8 above the start before mounting.
        p.teleportTo(g, start.x, start.y + 0.8, start.z, Set.of(), yaw, 10, true);
        // If mounting fails the fresh scooter is removed and no course is recorded.
        if (!p.startRiding(sc, true, true)) {
            Tijdelijk.weg(sc);
            return;
        }
        // The course is registered only after a successful mount, so the next baan call begins the
        // countdown.
        Baan b = new Baan();
        b.scooter = sc;
        BANEN.put(p.getUUID(), b);
        Schijn.deeltjes(p, ParticleTypes.CLOUD, start.add(0, 0.5, 0), 24, 0.6, 0.08);
        Schijn.geluid(p, SoundEvents.ENDER_DRAGON_FLAP, p.blockPosition(), 0.6f, 1.8f);
        p.sendSystemMessage(tekst("scooter.klaar").withStyle(ChatFormatting.GOLD));
    }

    private static void finish(ServerPlayer p, Baan b, long nu) {
        // Elapsed seconds are taken before stopBaan discards the course. If tot - nu is 500 ticks,
        // the result is (1200 - 500) / 20 = 35.
        long sec = (BAAN_SECONDEN * 20L - (b.tot - nu)) / 20;
        stopBaan(p);
        Schijn.deeltjes(p, ParticleTypes.FIREWORK, p.position().add(0, 1.5, 0), 40, 0.6, 0.12);
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 1, 1.2f);
        Schijn.geluid(p, SoundEvents.FIREWORK_ROCKET_TWINKLE, p.blockPosition(), 1, 1);
        E2H1Lucht.titel(p, tekst("scooter.finish").withStyle(ChatFormatting.GOLD),
            tekst("scooter.tijd", sec).withStyle(ChatFormatting.YELLOW), 60);
        p.sendSystemMessage(tekst("scooter.gehaald", sec).withStyle(ChatFormatting.GREEN));
        // The move to the balcony is queued 80 ticks later, and only when verder returns true.
        if (E2H1Lucht.LIJN.verder(p, 4)) {
            p.sendSystemMessage(tekst("zweef.wind_komt").withStyle(ChatFormatting.AQUA));
            NAAR_BALKON.put(p.getUUID(), nu + 80L);
        }
    }

    /** Baan mislukt: scooter weg, speler terug naar de start. */
    private static void mis(ServerPlayer p, String key) {
        stopBaan(p);
        p.sendSystemMessage(tekst(key).withStyle(ChatFormatting.YELLOW));
        E2H1Lucht.zetNaar(p, "scooter_start", 6, 0, 0, 90f);
    }

    /**
     * The entry is removed first. The player is dismounted only if they still ride this scooter,
     * and then the scooter is removed.
     */
    private static void stopBaan(ServerPlayer p) {
        Baan b = BANEN.remove(p.getUUID());
        if (b != null && b.scooter != null) {
            if (p.getVehicle() == b.scooter) {
                p.stopRiding();
            }
            Tijdelijk.weg(b.scooter);
        }
    }


    /** Anker van de knipoog-scène: het laatste punt van het camerapad, of null. */
    static BlockPos knipoogAnker(ServerLevel g) {
        // Returns null when the camera path has no points, and baan then lets the player board
        // without the scene.
        List<Vec3> cam = E2H1Lucht.pad(g, "knipoog_sjokkel_camera");
        return cam.isEmpty() ? null : BlockPos.containing(cam.get(cam.size() - 1));
    }

    /** Afstand tot de lijn door de trajectpunten — de offtrack-grens. */
    private static double afstandTotPad(Vec3 p, List<Vec3> pad) {
        double best = Double.MAX_VALUE;
        // Each segment is tested by projecting the point onto it with t clamped to [0,1]; a
        // segment shorter than 0.001 uses its first point. For a=(0,0,0), b=(10,0,0) and
        // p=(4,3,0), t is 0.4 and the distance is 3.
        for (int i = 0; i + 1 < pad.size(); i++) {
            Vec3 a = pad.get(i), b = pad.get(i + 1);
            Vec3 ab = b.subtract(a);
            double t = ab.lengthSqr() < 1.0e-6 ? 0
                : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
            best = Math.min(best, a.add(ab.scale(t)).distanceTo(p));
        }
        return best;
    }

    /** Horizontale afstand tussen twee punten. */
    private static double horizontaal(Vec3 a, Vec3 b) {
        // Height is ignored; callers check the vertical difference separately.
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /** Rijdt deze speler de scooterbaan? */
    static boolean opBaan(ServerPlayer p) {
        return BANEN.containsKey(p.getUUID());
    }

    /** Vliegt de speler nu in de zweeftraining? */
    public static boolean zweeft(ServerPlayer p) {
        Zweef z = ZWEVEN.get(p.getUUID());
        return z != null && z.vliegt;
    }

    /** Zet de speler terug op het balkon aan het begin van de zweeftraining. */
    static void naarBalkon(ServerPlayer p) {
        // Cancels any updraft and ends the flight, but leaves the counters in place; they are
        // reset at the next jump.
        OPWAAI.remove(p.getUUID());
        Zweef z = ZWEVEN.get(p.getUUID());
        if (z != null) {
            z.vliegt = false;
        }
        p.removeEffect(MobEffects.SLOW_FALLING);
        Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position().add(0, 1, 0), 20, 0.5, 0.08);
        if (E2H1Lucht.zetNaar(p, "zweef_start", 0, 0, -1, 0)) {
            Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position().add(0, 1, 0), 20, 0.5, 0.08);
            Schijn.geluid(p, SoundEvents.ENDER_DRAGON_FLAP, p.blockPosition(), 0.6f, 1.6f);
            p.sendSystemMessage(tekst("zweef.op_balkon").withStyle(ChatFormatting.AQUA));
            E2H1Lucht.titel(p, tekst("zweef.titel").withStyle(ChatFormatting.AQUA),
                tekst("zweef.titel_onder").withStyle(ChatFormatting.WHITE), 70);
        }
    }

    /* ===== 2. Zweeftraining ========================================================================= */

    private static void zweef(ServerPlayer p) {
        ServerLevel g = p.level();
        Vec3 balkon = E2H1Lucht.midden(g, "zweef_start");
        // Nothing happens during a cutscene or without a balcony marker.
        if (balkon == null || Cutscenes.bezig(p)) {
            return;
        }
        Zweef z = ZWEVEN.computeIfAbsent(p.getUUID(), u -> new Zweef());
        long nu = g.getGameTime();
        List<Plekken.Plek> ringen = ringen();
        BlockPos oorsprong = Plekken.oorsprong(g, "zuidelijke_luchttempel");
        // Without a temple origin or any rings there is no course to fly, so the tick ends here.
        if (oorsprong == null || ringen.isEmpty()) {
            return;
        }

        if (!z.vliegt) {
            // Een nieuwe vlucht begint alleen in stap 5.
            if (E2H1Lucht.LIJN.stap(p) != 5) {
                return;
            }
            windzuil(p, g, nu);
            // The balcony zone is 3.2 blocks horizontally and 1.5 vertically around the marker.
            boolean op = horizontaal(p.position(), balkon) < 3.2
                && Math.abs(p.getY() - balkon.y) < 1.5;
            if (op) {
                // opBalkon is refreshed on every balcony tick, so the hint reappears only after
                // more than 80 ticks away.
                if (nu - z.opBalkon > 80) {
                    p.sendOverlayMessage(tekst("zweef.balkon").withStyle(ChatFormatting.AQUA));
                }
                z.opBalkon = nu;
                // Toon de eerste ring.
                if (nu % 3 == 0) {
                    toonRing(p, oorsprong, ringen.get(0), RING_LICHT, 28);
                }
            } else if (nu - z.opBalkon < 40 && p.getY() < balkon.y - 0.8 && !p.onGround()) {
                // Net van het balkon afgesprongen: de zweeftraining begint.
                z.vliegt = true;
                z.volgende = 0;
                z.door = z.gemist = z.ticks = z.lift = z.boost = 0;
                z.vorige = p.position();
                Schijn.geluid(p, SoundEvents.ENDER_DRAGON_FLAP, p.blockPosition(), 0.6f, 1.6f);
                p.sendOverlayMessage(tekst("zweef.je_zweeft").withStyle(ChatFormatting.AQUA));
            }
            return;
        }

        z.ticks++;
        // De kijkrichting stuurt: omlaag kijken zakt sneller en versnelt, omhoog kijken remt het zakken.
        Vec3 kijk = p.getLookAngle();
        Vec3 vlak = new Vec3(kijk.x, 0, kijk.z);
        vlak = vlak.lengthSqr() < 1.0e-4 ? Vec3.ZERO : vlak.normalize();
        Vec3 midden = p.position().add(0, 0.9, 0);
        // Base sink is 0.045 per tick. Looking straight down adds 0.35 more sink, and looking
        // straight up reduces it by 0.03 to 0.015.
        double omlaag = -ZWEEF_ZAK + Math.min(0, kijk.y) * 0.35 + Math.max(0, kijk.y) * 0.03;
        if (z.volgende < ringen.size()) {
            Vec3 ring = Vec3.atCenterOf(oorsprong.offset(ringen.get(z.volgende).pos()));
            Vec3 naar = ring.subtract(midden);
            Vec3 naarVlak = new Vec3(naar.x, 0, naar.z);
            // Assist applies only when the player faces roughly toward the ring (dot above 0.2)
            // and it is under 30 blocks away horizontally.
            if (naarVlak.lengthSqr() > 1.0e-4 && vlak.lengthSqr() > 0
                    && vlak.dot(naarVlak.normalize()) > 0.2 && naarVlak.length() < 30) {
                // Stuur zacht bij richting de volgende ring, als de speler er al ongeveer heen kijkt.
                vlak = vlak.scale(0.72).add(naarVlak.normalize().scale(0.28)).normalize();
                // The vertical nudge is clamped to [-0.03, 0.025]; a ring 2 blocks above adds
                // 0.024.
                omlaag += Math.max(-0.03, Math.min(0.025, naar.y * 0.012));
            }
        }
        // Speed is 0.5, plus up to 0.25 when looking down, plus a boost that starts at 0.2 after a
        // ring and shrinks by 0.01 each tick.
        double snel = ZWEEF_SNEL + Math.max(0, -kijk.y) * 0.25
            + (z.boost > 0 ? 0.2 * z.boost / 20 : 0);
        if (z.boost > 0) {
            z.boost--;
        }
        // Caps the sink at 0.6 per tick.
        double vy = Math.max(-0.6, omlaag);
        if (z.lift > 0) {
            z.lift--;
            // For 4 ticks after a ring the computed sink is replaced by a fixed climb.
            vy = RING_LIFT; // korte lift na een ring
        }
        p.setDeltaMovement(vlak.x * snel, vy, vlak.z * snel);
        // Marks the velocity so the server sends it to the client; without this the player would
        // not feel the new motion.
        p.hurtMarked = true;
        // Fall distance is reset on every flight tick, so landing causes no fall damage.
        p.resetFallDistance();
        // Wolkjes onder de speler.
        if (z.ticks % 2 == 0) {
            g.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.4, p.getZ(),
                1, 0.2, 0.1, 0.2, 0);
        }
        // Both ends of the segment are raised by 0.9, matching midden, so the test uses the body
        // center.
        Vec3 van = z.vorige.add(0, 0.9, 0);
        // Check de volgende twee ringen; een overgeslagen ring telt als gemist.
        for (int i = z.volgende; i < Math.min(ringen.size(), z.volgende + 2); i++) {
            if (door(van, midden, oorsprong, ringen.get(i))) {
                z.gemist += i - z.volgende;
                z.door++;
                z.volgende = i + 1;
                z.lift = RING_LIFT_TICKS;
                z.boost = 20;
                Schijn.geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP, p.blockPosition(),
                    1, 0.8f + z.door * 0.08f);
                Schijn.deeltjes(p, ParticleTypes.FIREWORK, midden, 16, 0.6, 0.05);
                E2H1Lucht.titel(p, Component.literal(""),
                    tekst("zweef.ring", z.door, ringen.size()).withStyle(ChatFormatting.AQUA), 20);
                break;
            }
            // Only the current ring can be missed by flying past it; the ring after it counts only
            // on a hit.
            if (i == z.volgende && langs(van, midden, oorsprong, ringen.get(i))) {
                // Langs de ring gevlogen: gemist, door naar de volgende.
                z.gemist++;
                z.volgende++;
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), p.blockPosition(), 0.8f, 0.7f);
                p.sendOverlayMessage(tekst("zweef.gemist").withStyle(ChatFormatting.YELLOW));
                break;
            }
        }
        if (z.volgende < ringen.size()) {
            if (z.ticks % 3 == 0) {
                toonRing(p, oorsprong, ringen.get(z.volgende), RING_LICHT, 28);
            }
            // Ook de ring daarna, zwakker.
            if (z.volgende + 1 < ringen.size() && z.ticks % 10 == 0) {
                toonRing(p, oorsprong, ringen.get(z.volgende + 1), RING_LATER, 12);
            }
        }
        z.vorige = p.position();

        // With 5 rings 4 must be passed; with a single ring that ring is required.
        int nodig = Math.max(1, ringen.size() - 1); // alle ringen op één na
        // Success also requires every ring to be resolved, so the flight continues until the last
        // ring is passed or missed.
        if (z.door >= nodig && z.volgende >= ringen.size()) {
            geland(p, z, true);
        } else if (z.gemist > RINGEN_MAG_MISSEN) {
            geland(p, z, false);
        } else if (p.onGround() || p.isInWater() || z.ticks > 900) {
            // Geland, in het water of te lang gevlogen.
            geland(p, z, z.door >= nodig);
        } else if (p.getY() < balkon.y - 70 || !E2H1Lucht.inTempel(p)) {
            // Te diep gezakt of de tempel uit: meteen terugzetten.
            boolean goed = z.door >= nodig;
            geland(p, z, goed);
            (goed ? NAAR_PLEIN : NAAR_BALKON).put(p.getUUID(), nu);
        }
    }

    /** Windzuil bij de landingsplek: blaast de speler omhoog en zet hem terug op het balkon. */
    private static void windzuil(ServerPlayer p, ServerLevel g, long nu) {
        Vec3 zuil = E2H1Lucht.midden(g, "zweef_landing");
        if (zuil == null) {
            return;
        }
        // Once triggered, the counter counts down from 25 to 0, pushing the player up every tick,
        // and at 0 sends them to the balcony.
        Integer op = OPWAAI.get(p.getUUID());
        if (op != null) {
            // Full upward velocity of 0.9 per tick with fall distance cleared, so the ride does no
            // damage.
            p.setDeltaMovement(0, 0.9, 0);
            p.hurtMarked = true;
            p.resetFallDistance();
            Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position(), 4, 0.4, 0.05);
            if (op <= 0) {
                naarBalkon(p);
            } else {
                OPWAAI.put(p.getUUID(), op - 1);
            }
            return;
        }
        // Deeltjes van de windzuil.
        if (nu % 4 == 0) {
            for (int i = 0; i < 5; i++) {
                double h = nu * 0.3 + i * Math.PI * 0.4;
                E2H1Lucht.ver(p, ParticleTypes.CLOUD, zuil.add(Math.cos(h) * 0.9,
                        0.2 + ((nu / 4 + i * 3) % 14) * 0.7, Math.sin(h) * 0.9),
                    1, 0.02, 0.01);
            }
            E2H1Lucht.ver(p, ParticleTypes.END_ROD,
                zuil.add(0, 0.3 + (nu / 4 % 10) * 1.0, 0), 1, 0.1, 0);
        }
        // The trigger zone is 1.4 blocks horizontally and 2 vertically around the landing marker.
        // This runs only while not flying and on step 5.
        if (horizontaal(p.position(), zuil) < 1.4 && Math.abs(p.getY() - zuil.y) < 2
                && !p.isPassenger()) {
            OPWAAI.put(p.getUUID(), 25);
            Schijn.geluid(p, SoundEvents.ENDER_DRAGON_FLAP, p.blockPosition(), 0.7f, 1.4f);
            p.sendOverlayMessage(tekst("zweef.zuil").withStyle(ChatFormatting.AQUA));
        }
    }

    /** Einde van een vlucht, gehaald of niet. */
    private static void geland(ServerPlayer p, Zweef z, boolean gehaald) {
        z.vliegt = false;
        p.resetFallDistance();
        // Zachte landing.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, true));
        long nu = p.level().getGameTime();
        if (gehaald) {
            p.sendSystemMessage(tekst("zweef.goed", z.door).withStyle(ChatFormatting.GREEN));
            E2H1Lucht.titel(p, tekst("zweef.gehaald").withStyle(ChatFormatting.GREEN),
                tekst("zweef.gehaald_onder", z.door).withStyle(ChatFormatting.YELLOW), 50);
            Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 1, 1);
            // Only when verder returns true is the glide state dropped and the move to the landing
            // spot queued 60 ticks later.
            if (E2H1Lucht.LIJN.verder(p, 5)) {
                ZWEVEN.remove(p.getUUID());
                NAAR_PLEIN.put(p.getUUID(), nu + 60L);
                MomoJacht.jat(p);
            }
        } else {
            p.sendSystemMessage(tekst("zweef.te_weinig", z.door).withStyle(ChatFormatting.YELLOW));
            // A failed flight sends the player back to the balcony 40 ticks later for another try.
            NAAR_BALKON.put(p.getUUID(), nu + 40L);
        }
    }


    // ===== Ringgeometrie ==========================================================================

    /** Ging de bewegingsstap door de ring-opening (de ring staat in het YZ- of XY-vlak)? */
    static boolean door(Vec3 a, Vec3 b, BlockPos oorsprong, Plekken.Plek ring) {
        // A hit means the segment meets the ring plane within the radius plus a 0.7 margin of the
        // ring center.
        Vec3 snij = snijpunt(a, b, oorsprong, ring);
        return snij != null && snij.distanceTo(Vec3.atCenterOf(oorsprong.offset(ring.pos())))
            <= ring.straal() + 0.7;
    }

    /** Vloog de speler net naast de ring? */
    static boolean langs(Vec3 a, Vec3 b, BlockPos oorsprong, Plekken.Plek ring) {
        Vec3 snij = snijpunt(a, b, oorsprong, ring);
        if (snij == null) {
            return false;
        }
        double d = snij.distanceTo(Vec3.atCenterOf(oorsprong.offset(ring.pos())));
        // A miss means crossing the plane outside that margin but within 12 blocks; crossings
        // further away are ignored.
        return d > ring.straal() + 0.7 && d < 12;
    }

    /** Het punt waar de bewegingsstap het vlak van de ring kruist, of null. */
    @Nullable
    private static Vec3 snijpunt(Vec3 a, Vec3 b, BlockPos oorsprong, Plekken.Plek ring) {
        Vec3 c = Vec3.atCenterOf(oorsprong.offset(ring.pos()));
        // Axis X means the ring lies in the YZ plane, so the crossing is measured along x;
        // otherwise the plane is XY and z is used.
        boolean x = ring.as() == Direction.Axis.X;
        double da = x ? a.x - c.x : a.z - c.z;
        double db = x ? b.x - c.x : b.z - c.z;
        // A segment that stays on one side still counts when its end is within 0.6 of the plane; t
        // then exceeds 1 and clamps to the end point. For da=1 and db=-0.5, t is 0.667.
        if (Math.signum(da) == Math.signum(db) && Math.abs(db) > 0.6) {
            return null;
        }
        // When both ends are equally far from the plane, t is 1 and the end point is used.
        double t = Math.abs(da - db) < 1.0e-6 ? 1 : da / (da - db);
        return a.add(b.subtract(a).scale(Math.max(0, Math.min(1, t))));
    }

    /** Teken de ring als een cirkel van deeltjes. */
    private static void toonRing(ServerPlayer p, BlockPos oorsprong, Plekken.Plek ring,
                                 DustParticleOptions licht, int punten) {
        Vec3 c = Vec3.atCenterOf(oorsprong.offset(ring.pos()));
        boolean x = ring.as() == Direction.Axis.X;
        // Drawn 0.3 inside the radius, with punten points spaced evenly around the circle.
        double r = ring.straal() - 0.3;
        for (int i = 0; i < punten; i++) {
            double h = i * Math.PI * 2 / punten;
            double a = Math.cos(h) * r, b = Math.sin(h) * r;
            E2H1Lucht.ver(p, licht, x ? c.add(0, b, a) : c.add(a, b, 0), 1, 0, 0);
        }
    }

    /** De zweefringen van de tempel, gesorteerd op id. */
    static List<Plekken.Plek> ringen() {
        // Ids are sorted as strings, so ring order follows character-by-character comparison of
        // the ids.
        return Plekken.van("zuidelijke_luchttempel").values().stream()
            .filter(q -> q.id().startsWith("zweefring_"))
            .sorted(Comparator.comparing(Plekken.Plek::id)).toList();
    }

    /**
     * Clears all of the player's state, dismounting and removing the scooter first.
     */
    static void vergeet(ServerPlayer p) {
        stopBaan(p);
        ZWEVEN.remove(p.getUUID());
        NAAR_BALKON.remove(p.getUUID());
        NAAR_PLEIN.remove(p.getUUID());
        OPWAAI.remove(p.getUUID());
    }

    /**
     * Works without a player object: the scooter is removed but no dismount is attempted.
     */
    static void vergeet(UUID speler) {
        Baan b = BANEN.remove(speler);
        if (b != null) {
            Tijdelijk.weg(b.scooter);
        }
        ZWEVEN.remove(speler);
        NAAR_BALKON.remove(speler);
        NAAR_PLEIN.remove(speler);
        OPWAAI.remove(speler);
    }
}
