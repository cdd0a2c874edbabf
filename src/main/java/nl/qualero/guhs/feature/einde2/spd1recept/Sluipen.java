/*
 * Runs the stealth stretch of the recipe for each player who has been started. Per server tick,
 * tik(ServerPlayer) advances checkpoints and ends the stretch at the vault. Otherwise it tests the
 * sweeping camera cones and the timed laser boxes and draws both as particles for that player. A
 * Voortgang per player, kept in a concurrent map from start until stop or vergeet, fills a sight
 * meter. A laser hit or a full meter counts as caught, which plays the catch feedback and returns
 * the player to the last checkpoint through Rustpunten; tik does nothing for players who were
 * never started.
 */
package nl.qualero.guhs.feature.einde2.spd1recept;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Rustpunten;

/**
 * Sluipdeel van het recept: cameravelden, lasergrid, blikfouten en rustpunten.
 */
final class Sluipen {

    /** Rustpunten-soort: start zet rustpunt 0, het bereiken van de kluis wist 'm. */
    static final String SOORT = "einde2_sp_d1_recept_sluip";

    /** Camera: marker, basis-yaw, zwaaiperiode in ticks en fase. */
    record Cam(String marker, float basis, int periode, int fase) {}
    /**
     * Yaw swings around basis by ZWAAI over periode ticks, shifted by fase; camera_1 at tick 30
     * gives floorMod(30,120)=30, sin(π/2)=1, so yaw 90+85=175.
     */
    static final List<Cam> CAMS = List.of(new Cam("camera_1", 90f, 120, 0),
            new Cam("camera_4", 90f, 110, 40), new Cam("camera_2", -90f, 130, 20),
            new Cam("camera_3", 90f, 120, 60));

    /** Laserzone met fase-verschuiving in ticks. */
    record Laser(String zone, int fase) {}
    /**
     * Phase shifts keep the zones out of step: laser_2 at tick 20 sits at (20+30) mod 100 = 50,
     * already off, while laser_1 is still on.
     */
    static final List<Laser> LASERS = List.of(new Laser("laser_1", 0), new Laser("laser_2", 30),
            new Laser("laser_3", 55), new Laser("laser_4", 15));

    /**
     * ZWAAI is the sweep amplitude in degrees and HOEK the half-width of the cone, so the cone
     * spans 28 degrees in total.
     */
    static final double ZWAAI = 85.0;
    static final double HOEK = 14.0;
    /**
     * Sight ranges in blocks, measured horizontally; DODE_HOEK is the radius around the camera
     * where nothing is seen.
     */
    static final double ZICHT = 6.5;
    static final double ZICHT_GEBUKT = 3.0;
    static final double DODE_HOEK = 1.6;
    /**
     * Each laser is on for the first 50 ticks of its 100-tick cycle; the last WAARSCHUW ticks of
     * the off half are the warning window.
     */
    static final int LASER_AAN = 50;
    static final int LASER_UIT = 50;
    static final int LASER_PERIODE = LASER_AAN + LASER_UIT;
    static final int WAARSCHUW = 15;
    /**
     * METER is the number of net ticks in view that counts as caught; RUST is the grace in ticks
     * after a catch.
     */
    static final int METER = 10;
    static final int RUST = 60;

    /** Rustpunten langs de route; sluip_start is rustpunt 0. */
    static final List<String> RUSTPUNTEN = List.of("sluip_start", "d1r_rust_2", "d1r_rust_3");
    /** Kijkrichting per rustpunt. */
    static final float[] RUST_YAW = {-90f, 90f, -90f};
    /**
     * BIJ_RUST is compared against E2SpD1Recept.afstand, BIJ_KLUIS against the horizontal distance
     * to the vault marker.
     */
    static final double BIJ_RUST = 1.4;
    static final double BIJ_KLUIS = 1.9;

    // Stofkleuren voor cameravelden, lasers en lens.
    private static final DustParticleOptions FAN_VER = new DustParticleOptions(0xF2E07A, 0.8f);
    private static final DustParticleOptions FAN_DICHT = new DustParticleOptions(0xF08A30, 0.9f);
    private static final DustParticleOptions LASER = new DustParticleOptions(0xFF2A2A, 0.7f);
    private static final DustParticleOptions LASER_ZWAK = new DustParticleOptions(0x7A1A1A, 0.45f);
    private static final DustParticleOptions LENS = new DustParticleOptions(0xFF4040, 1.0f);

    /**
     * Voortgang per speler: laatst bereikt rustpunt, zichtmeter, aantal keer betrapt
     * en de genade tot tick rustTot.
     */
    static final class Voortgang {
        /**
         * rust indexes RUSTPUNTEN and RUST_YAW; rustTot is the server tick until which catches are
         * suspended.
         */
        int rust;
        int meter;
        int gezien;
        long rustTot;

        /** true als dit rustpunt verder ligt dan het laatst bereikte. */
        boolean bereikt(int nr) {
            // Progress only moves forward, so walking back past an earlier checkpoint never moves
            // the respawn point back.
            if (nr > rust) {
                rust = nr;
                return true;
            }
            return false;
        }

        /** true = deze ronde betrapt. */
        boolean tik(long tick, boolean inZicht, boolean laser) {
            // During the grace the meter is held at zero and even a laser hit does not count.
            if (tick < rustTot) {
                meter = 0;
                return false;
            }
            // Ten straight ticks in view fill the meter; a single tick out of view drains one, so
            // two more ticks are then needed.
            meter = inZicht ? meter + 1 : Math.max(0, meter - 1);
            // A laser hit catches at once, whatever the meter shows.
            if (laser || meter >= METER) {
                gezien++;
                meter = 0;
                rustTot = tick + RUST;
                return true;
            }
            return false;
        }
    }
    /**
     * Presence of a key is what marks a player as busy; values are changed in place by tik.
     */
    private static final Map<UUID, Voortgang> SPELERS = new ConcurrentHashMap<>();

    private Sluipen() {
    }

    /** Laser aan/uit en waarschuwfase, per laser fase-verschoven. */
    static boolean laserAan(int nr, long tick) {
        // floorMod keeps the phase in 0..99 even if the sum were negative.
        return Math.floorMod(tick + LASERS.get(nr).fase(), LASER_PERIODE) < LASER_AAN;
    }

    static boolean laserWaarschuwt(int nr, long tick) {
        // True for phases 85..99, the end of the off half, just before the laser turns on again.
        return Math.floorMod(tick + LASERS.get(nr).fase(), LASER_PERIODE) >= LASER_PERIODE - WAARSCHUW;
    }

    /** Huidige yaw van een zwaaiende camera. */
    static float cameraYaw(int nr, long tick) {
        Cam c = CAMS.get(nr);
        // Yaw stays within basis±85; see the camera_1 example above.
        return c.basis() + (float) (ZWAAI
                * Math.sin(2 * Math.PI * Math.floorMod(tick + c.fase(), c.periode()) / c.periode()));
    }

    /**
     * Ziet de camera deze voet? Horizontale kegel met een dode hoek vlak bij de camera,
     * korter zicht bij bukken en hoogstens 5 blokken hoogteverschil; blokken houden het zicht niet tegen.
     */
    static boolean cameraZiet(Vec3 cam, float yaw, Vec3 voet, boolean gebukt) {
        double dx = voet.x - cam.x;
        double dz = voet.z - cam.z;
        // Only horizontal distance decides the range; height is checked separately at a fixed 5
        // blocks.
        double ver = Math.sqrt(dx * dx + dz * dz);
        // Standing 4 blocks away is within 6.5 and can be seen, crouching at the same spot is
        // beyond 3.0 and is not.
        if (ver < DODE_HOEK || ver > (gebukt ? ZICHT_GEBUKT : ZICHT)) return false;
        if (Math.abs(voet.y - cam.y) > 5.0) return false;
        // Cutscene.yawVan turns the offset into a yaw, and wrapDegrees brings the difference into
        // -180..180, so a cone across the ±180 seam still matches.
        return Math.abs(Mth.wrapDegrees(Cutscene.yawVan(new Vec3(dx, 0, dz)) - yaw)) <= HOEK;
    }

    static boolean bezig(ServerPlayer p) {
        return SPELERS.containsKey(p.getUUID());
    }

    @Nullable
    static Voortgang van(ServerPlayer p) {
        return SPELERS.get(p.getUUID());
    }

    /** Staat de speler in het sluipgebied (van sluip_start tot het lab)? */
    static boolean opDeRoute(ServerPlayer p) {
        // Coordinates are taken relative to the origin; the x span runs from one block before
        // sluip_start to one past the lab's far corner, and y and z come from the lab alone. Any
        // missing marker gives false.
        BlockPos o = E2SpD1Recept.oorsprong(p.level());
        Plekken.Plek lab = Plekken.plek("bikinibodem", "lab");
        Plekken.Plek start = Plekken.plek("bikinibodem", "sluip_start");
        if (o == null || lab == null || lab.tot() == null || start == null) return false;
        double x = p.getX() - o.getX();
        double y = p.getY() - o.getY();
        double z = p.getZ() - o.getZ();
        return x >= start.pos().getX() - 1 && x <= lab.tot().getX() + 1
                && z >= lab.pos().getZ() && z <= lab.tot().getZ() + 1
                && y >= lab.pos().getY() - 1 && y <= lab.tot().getY() + 1;
    }

    static void start(ServerPlayer p) {
        // Repeated starts are ignored so that running progress is not reset.
        if (bezig(p)) return;
        SPELERS.put(p.getUUID(), new Voortgang());
        zetRust(p, 0);
        E2SpD1Recept.titel(p,
                Component.translatable("gui.guhs.einde2_sp_d1_recept.sluip.titel").withStyle(ChatFormatting.GREEN),
                Component.translatable("gui.guhs.einde2_sp_d1_recept.sluip.onder").withStyle(ChatFormatting.YELLOW),
                80);
        p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d1_recept.sluip.regel")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        SpAudio.stinger(p, "deuntje.sluipen");
    }

    static void stop(ServerPlayer p) {
        // Checkpoints are cleared only when the player was registered; vergeet removes the state
        // without touching Rustpunten.
        if (SPELERS.remove(p.getUUID()) != null) {
            Rustpunten.wis(p, SOORT);
        }
    }

    /** Ruimt de spelerstoestand op. */
    static void vergeet(UUID u) {
        SPELERS.remove(u);
    }

    private static void zetRust(ServerPlayer p, int nr) {
        // With a missing marker the checkpoint is not set and Rustpunten keeps what it had.
        Vec3 voet = E2SpD1Recept.voet(p.level(), RUSTPUNTEN.get(nr));
        if (voet != null) {
            Rustpunten.zet(p, SOORT, GuheindeFeature.GUHEINDE, voet, RUST_YAW[nr]);
        }
    }

    /** true = kluis bereikt; betrapt worden loopt via betrapt(). */
    static boolean tik(ServerPlayer p) {
        Voortgang v = SPELERS.get(p.getUUID());
        ServerLevel level = p.level();
        if (v == null) return false;
        // The shared server tick count puts cameras and lasers in the same phase for every player.
        long tick = level.getServer().getTickCount();

        // Rustpunten en bestemming.
        for (int nr = 1; nr < RUSTPUNTEN.size(); nr++) {
            // afstand is tested first, so bereikt records progress only when the player is
            // actually near; the overlay shows nr+1 of the list size.
            if (E2SpD1Recept.afstand(p, RUSTPUNTEN.get(nr)) <= BIJ_RUST && v.bereikt(nr)) {
                zetRust(p, nr);
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), p.blockPosition(), 0.6f, 1.4f);
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d1_recept.sluip.rustpunt",
                        nr + 1, RUSTPUNTEN.size()).withStyle(ChatFormatting.GREEN));
            }
        }
        Vec3 kluis = E2SpD1Recept.voet(level, "receptkluis");
        // The vault counts within 1.9 blocks horizontally and with the player's y within 1.6 of
        // one block below the marker's y.
        if (kluis != null && Math.hypot(p.getX() - kluis.x, p.getZ() - kluis.z) <= BIJ_KLUIS
                && Math.abs(p.getY() - (kluis.y - 1)) < 1.6) {
            // stop drops the state and the checkpoint before success is reported.
            stop(p);
            return true;
        }

        // Cameravelden: zicht bepalen en de waaier tonen.
        boolean gebukt = p.isShiftKeyDown();
        boolean inZicht = false;
        boolean laser = false;
        Vec3 voet = p.position();
        for (int nr = 0; nr < CAMS.size(); nr++) {
            Vec3 cam = E2SpD1Recept.voet(level, CAMS.get(nr).marker());
            if (cam == null) continue;
            float yaw = cameraYaw(nr, tick);
            if (cameraZiet(cam, yaw, voet, gebukt)) inZicht = true;
            // Fans are drawn only within 20 blocks, every third tick, with (tick+nr) offsetting
            // cameras so they do not all draw on the same tick.
            if ((tick + nr) % 3 == 0 && cam.distanceToSqr(voet) < 20 * 20) {
                waaier(p, cam, yaw);
            }
        }
        // Lasergrid: elke zone als doos, stralen tonen in de buurt.
        BlockPos o = E2SpD1Recept.oorsprong(level);
        for (int nr = 0; nr < LASERS.size() && o != null; nr++) {
            Plekken.Plek z = Plekken.plek("bikinibodem", LASERS.get(nr).zone());
            if (z == null || z.tot() == null) continue;
            // The +1 on the far corner makes the tot block part of the box.
            AABB doos = new AABB(o.getX() + z.pos().getX(), o.getY() + z.pos().getY(), o.getZ() + z.pos().getZ(),
                    o.getX() + z.tot().getX() + 1, o.getY() + z.tot().getY() + 1, o.getZ() + z.tot().getZ() + 1);
            boolean aan = laserAan(nr, tick);
            // Iets kleinere hitbox, zodat rakelings langs de laser niet telt.
            if (aan && doos.intersects(p.getBoundingBox().deflate(0.05))) laser = true;
            // Beams are drawn every other tick and only within 22 blocks of the box centre.
            if (tick % 2 == 0 && doos.getCenter().distanceToSqr(voet) < 22 * 22) {
                straal(p, doos, aan, laserWaarschuwt(nr, tick), tick);
            }
        }

        // Betrapping alleen als Duwtje het toelaat.
        if (!Duwtje.mag(p)) return false;
        // Reached only when Duwtje.mag allows; otherwise the meter is left as it was this tick.
        if (v.tik(tick, inZicht, laser)) {
            betrapt(p, v, laser);
        } else if (v.meter > 0) {
            // The mark count is 1 + meter*4/10 in integer maths: meter 1 gives one mark, 5 gives
            // three, 9 gives four.
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d1_recept.sluip.bijna",
                    ("!".repeat(1 + v.meter * 4 / METER))).withStyle(ChatFormatting.GOLD));
            // Geluid zodra de meter begint op te lopen.
            if (v.meter == 1) {
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BIT.value(), p.blockPosition(), 0.5f, 1.8f);
            }
        } else if (tick % 20 == 0) {
            // With an empty meter the status line is refreshed once every 20 ticks.
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d1_recept.sluip.stand",
                    v.rust + 1, RUSTPUNTEN.size(), v.gezien).withStyle(ChatFormatting.YELLOW));
        }
        if (kluis != null && tick % 10 == 0) {
            Schijn.deeltjes(p, ParticleTypes.END_ROD, kluis.add(0, 1.2, 0), 3, 0.08, 0.01);
        }
        return false;
    }

    /** Straf bij betrapping: stinger, Karen in beeld en terug naar het laatste rustpunt. */
    private static void betrapt(ServerPlayer p, Voortgang v, boolean laser) {
        SpAudio.stinger(p, "stinger.karen");
        Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), p.blockPosition(), 0.8f, 0.5f);
        Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), p.blockPosition(), 0.8f, 0.6f);
        E2SpD1Recept.karenGezicht(p, 2, 50);
        // The line index cycles 0,1,2 with the catch count: the first catch uses 0 and the fourth
        // uses 0 again.
        E2SpD1Recept.karenZegt(p, (laser ? "sluip.laser." : "sluip.gezien.") + Math.floorMod(v.gezien - 1, 3));
        // The extra message appears only on the very first catch.
        if (v.gezien == 1) {
            p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d1_recept.sluip.troost")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // Sends the player to the checkpoint last set under SOORT.
        Rustpunten.terug(p, SOORT);
    }

    /** Zichtkegel in deeltjes; laat ook zien waar de dode hoek valt. */
    private static void waaier(ServerPlayer p, Vec3 cam, float yaw) {
        // Op de vloerhoogte van de speler, niet de markerhoogte.
        Vec3 vloer = new Vec3(cam.x, Math.floor(p.getY()) + 0.15, cam.z);
        for (double hoek : new double[]{-HOEK, 0, HOEK}) {
            Vec3 r = Vec3.directionFromRotation(0f, (float) (yaw + hoek));
            // Each ray stops at the first block with a collision shape, so walls cut the drawn fan
            // even though cameraZiet ignores them; the part within crouched range gets its own
            // colour.
            for (double d = DODE_HOEK; d <= ZICHT; d += (hoek == 0 ? 0.8 : 1.1)) {
                Vec3 p2 = vloer.add(r.scale(d));
                BlockPos b = BlockPos.containing(p2.x, p2.y + 0.5, p2.z);
                if (!p.level().getBlockState(b).getCollisionShape(p.level(), b).isEmpty()) break;
                Schijn.deeltjes(p, d <= ZICHT_GEBUKT ? FAN_DICHT : FAN_VER, p2, 1, 0.02, 0);
            }
        }
        // Lens: rode stip bij de camera.
        Schijn.deeltjes(p, LENS, cam.add(0, 0.4, 0).add(Vec3.directionFromRotation(20f, yaw).scale(0.45)), 1, 0, 0);
    }

    /** Laserstralen horizontaal door de doos; uit of waarschuwend ijler. */
    private static void straal(ServerPlayer p, AABB doos, boolean aan, boolean waarschuw, long tick) {
        // Beams run along the longer horizontal side, through the middle of the shorter one.
        boolean langsX = doos.getXsize() > doos.getZsize();
        double lengte = langsX ? doos.getXsize() : doos.getZsize();
        double stap = aan ? 0.3 : waarschuw ? 0.6 : 1.2;
        // Off lasers draw only every eighth tick; since straal is called on even ticks only, the
        // warning check below leaves drawing on every fourth tick, which gives the blink.
        if (!aan && !waarschuw && tick % 8 != 0) return;
        if (waarschuw && tick % 4 >= 2) return; // knipperen tijdens de waarschuwing
        // Five beam heights when on, two faint ones when off or warning.
        for (double h : aan ? new double[]{0.35, 0.9, 1.45, 2.0, 2.55} : new double[]{0.9, 1.9}) {
            for (double s = 0.15; s <= lengte - 0.15; s += stap) {
                double x = langsX ? doos.minX + s : doos.getCenter().x;
                double z = langsX ? doos.getCenter().z : doos.minZ + s;
                Schijn.deeltjes(p, aan ? LASER : LASER_ZWAK, new Vec3(x, doos.minY + h, z), 1, 0, 0);
            }
        }
    }

}
