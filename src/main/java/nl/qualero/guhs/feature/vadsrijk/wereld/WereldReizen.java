/*
 * Runs airship trips between two docks as a camera scene. vlieg checks the player, marks the
 * flight as seen, builds a scene from camera samples along a spline route, stores a Vlucht in
 * BEZIG and starts volg. volg moves the invisible player along the same path until land places
 * them on the target dock. BEZIG is the shared state: volg, overslaan and land only act while it
 * still holds that exact Vlucht, so removing or replacing the entry stops every pending step.
 * veiligeLanding searches the blocks around a dock for a spot with solid ground and free space.
 * The two payload records let the client learn whether skipping is allowed and ask for a skip.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;

/**
 * Luchtschip-reizen tussen de twee dokken.
 * Elke rit is een ~36 seconden cinematische rondvlucht; wie de vlucht al
 * eens gezien heeft, kan hem overslaan.
 */
public final class WereldReizen {
    private WereldReizen() {}

    /**
     * Two docks, each with a landing block, a bell block, the opposite dock and the yaw the player
     * faces on arrival.
     */
    public enum Dok {
        KAMP,
        HAVEN;

        public BlockPos aankomst() {
            return this == KAMP ? WereldPlekken.KAMP_LANDING : WereldPlekken.HAVEN_LANDING;
        }

        public BlockPos bel() {
            return this == KAMP ? WereldPlekken.KAMP_BEL : WereldPlekken.HAVEN_BEL;
        }

        public Dok ander() {
            return this == KAMP ? HAVEN : KAMP;
        }

        /**
         * Used both for the landing teleport and for the look target in the last stretch of
         * camera.
         */
        float aankomstYaw() {
            return this == KAMP ? 90F : 180F;
        }
    }

    /** Procedure-hook: mag de speler op dit moment naar dit dok vliegen? */
    public static java.util.function.BiPredicate<ServerPlayer, Dok> MAG_VLIEGEN =
            (p, naar) -> true;

    /**
     * Key stored in the player's gezien set; if it is present when a flight starts, that flight
     * can be skipped.
     */
    public static final String GEZIEN = "vr_w_rondvlucht";

    /**
     * Also the scene length, and the base of the invisibility time (DUUR + 20); the 4 * 180 sent
     * in Info equals this value.
     */
    static final int DUUR = 720; // ticks (~36s)
    /**
     * Within 110 blocks of this point the camera is pulled toward it, and the waving Guhs spawn
     * below it.
     */
    static final Vec3 SCHIP = VadsrijkZones.kampMeng(40, 118, 760);
    /**
     * Pull target that applies within 330 horizontal blocks of the world origin.
     */
    static final Vec3 SKYLINE = new Vec3(0, 165, 0);

    /**
     * One active flight: overslaanbaar is whether the player had seen the flight before this one,
     * and zwaaiers is filled at most once by volg.
     */
    private record Vlucht(
            long start,
            Dok naar,
            Vec3 landing,
            List<Vec3> pad,
            boolean overslaanbaar,
            List<UUID> zwaaiers
    ) {}

    /**
     * At most one flight per player UUID; entries are removed with remove(key, value) so a stale
     * callback cannot drop a newer flight.
     */
    private static final Map<UUID, Vlucht> BEZIG = new HashMap<>();

    public static void vlieg(ServerPlayer p, Dok van, Dok naar) {
        vlieg(p, van, naar, false);
    }

    /**
     * dev only bypasses the MAG_VLIEGEN check; the other guards still apply.
     */
    public static void vlieg(ServerPlayer p, Dok van, Dok naar, boolean dev) {
        // Returns silently outside a Vadsrijk ServerLevel, while a scene is playing or while a
        // flight is already running.
        if (!(p.level() instanceof ServerLevel sl)
                || !Vadsrijk.in(sl)
                || RijkScenes.bezig(p)
                || BEZIG.containsKey(p.getUUID())) {
            return;
        }
        if (!dev && !MAG_VLIEGEN.test(p, naar)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.luchtschip.nog_niet")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }

        // Computed once for the path and camera; land searches again on arrival.
        Vec3 landing = veiligeLanding(sl, naar.aankomst());
        // Read before the add below, so the very first flight is never skippable; the flag is
        // saved at once.
        boolean gezien = Spelers.data(p).gezien.contains(GEZIEN);
        Spelers.data(p).gezien.add(GEZIEN);
        Spelers.opgeslagen(p);

        // Scheepsbel luidt bij vertrek.
        sl.playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.4F, 1.1F);

        List<Vec3> pad = route(van, naar, landing);
        RijkScene.Builder b = RijkScene.maak("vr_w_luchtschip", DUUR);
        // Keyframes every 2 ticks from 0 to 720 inclusive, which gives 361 camera samples.
        for (int t = 0; t <= DUUR; t += 2) {
            Vec3[] c = camera(pad, t, naar, landing);
            b.camera(t, c[0], c[1]);
        }
        // The title key uses the lowercase dock name, for example
        // "vadsrijk.wereld.luchtschip.titel.haven".
        b.titel(
                "vadsrijk.wereld.luchtschip.titel." + naar.name().toLowerCase(),
                "vadsrijk.wereld.luchtschip.onder",
                570, 110, 0x9AD5FF
        );
        // The start game time lets volg compute the elapsed ticks, which keeps the body in step
        // with the client scene.
        Vlucht v = new Vlucht(sl.getGameTime(), naar, landing, pad, gezien, new ArrayList<>());
        BEZIG.put(p.getUUID(), v);

        // Speler reist onzichtbaar mee met het schip.
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, DUUR + 20, 0, false, false, false));
        // t = 0 makes volg schedule its first step with delay 1 instead of 4.
        volg(p, v, 0);

        RijkScenes.speel(p, b.bouw());
        // 720 when skippable, otherwise 0, meaning skipping is not allowed.
        PacketDistributor.sendToPlayer(p, new Info(gezien ? 4 * 180 : 0));
        if (gezien) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.luchtschip.overslaan")
                    .withStyle(ChatFormatting.GRAY));
        }
        sl.playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 0.5F, 1.2F);
    }

    /**
     * De vliegroute: vertrekdok, de waypoints heen of terug, een aanloop
     * en tot slot de landing.
     */
    private static List<Vec3> route(Dok van, Dok naar, Vec3 landing) {
        // Heenweg: van het kamp naar de haven
        List<Vec3> heen = new ArrayList<>(List.of(
                VadsrijkZones.kampMeng(140, 100, 985),
                VadsrijkZones.kampMeng(122, 118, 905),
                VadsrijkZones.kampMeng(96, 124, 805),
                VadsrijkZones.kampMeng(98, 130, 700),
                VadsrijkZones.kampMeng(112, 138, 600),
                new Vec3(126, 146, 450),
                new Vec3(118, 150, 300),
                new Vec3(104, 148, 175),
                new Vec3(150, 138, 230),
                new Vec3(150, 120, 340),
                new Vec3(122, 98, 430),
                new Vec3(98, 78, 468)
        ));
        // Path points are eye positions, so 1.62 is added to block bottom-centres; the path starts
        // at the departure dock's landing block.
        Vec3 a = Vec3.atBottomCenterOf(van.aankomst()).add(0, 1.62, 0);
        Vec3 b = landing.add(0, 1.62, 0);

        List<Vec3> pad = new ArrayList<>();
        pad.add(a);

        // A trip to HAVEN gets 12 outbound waypoints and an approach point 3 blocks toward +z. Any
        // other trip gets 12 return waypoints and an approach point 3 blocks toward +x. Either way
        // the path has 15 points and 14 spline segments.
        if (naar == Dok.HAVEN) {
            pad.addAll(heen);
            pad.add(b.add(0, 0.6, 3));
        } else {
            List<Vec3> terug = new ArrayList<>(List.of(
                    new Vec3(98, 82, 470),
                    new Vec3(130, 104, 420),
                    new Vec3(150, 128, 330),
                    new Vec3(140, 145, 210),
                    new Vec3(100, 150, 180),
                    new Vec3(112, 148, 300),
                    new Vec3(126, 142, 450),
                    VadsrijkZones.kampMeng(112, 136, 600),
                    VadsrijkZones.kampMeng(98, 128, 700),
                    VadsrijkZones.kampMeng(96, 122, 805),
                    VadsrijkZones.kampMeng(122, 112, 910),
                    VadsrijkZones.kampMeng(160, 98, 1000)
            ));
            pad.addAll(terug);
            pad.add(b.add(3, 0.6, 0));
        }
        // Ending exactly on b makes spline(pad, 1) the eye position above the landing.
        pad.add(b);
        return pad;
    }

    /** Cumulatieve tabel die de vlucht rond u≈0.57 vertraagt. */
    private static final double[] TRAAG = new double[1001];

    /** Hook die een tick-waarde ontvangt; standaard doet hij niets. */
    public static IntConsumer ontvanger = t -> {};

    static {
        // Each step adds a weight of 1 plus a Gaussian bump: 2.8 at u = 0.57, close to 1 beyond
        // about ±0.2. TRAAG[i] holds the sum before step i, so the table rises strictly from 0.
        double som = 0;
        for (int i = 0; i <= 1000; i++) {
            double u = i / 1000.0;
            TRAAG[i] = som;
            // steady → traag rond ~57% van het pad → steady
            som += 1.0 + 1.8 * Math.exp(-Math.pow((u - 0.57) / 0.07, 2));
        }
        // TRAAG[1000] is divided last, so every earlier entry uses the raw total; afterwards
        // TRAAG[0] = 0 and TRAAG[1000] = 1.
        for (int i = 0; i <= 1000; i++) TRAAG[i] /= TRAAG[1000];
    }

    /** Van tijdsfractie ("0..1") naar de positie langs het pad. */
    private static double traag(double s) {
        // Binary search inverts the table: it ends with hi = lo + 1 and TRAAG[lo] <= s, then
        // interpolates linearly. Where the weight is 2.8, a time step moves u about 2.8 times
        // less. Example: s = 1 drives lo to 999, and the result is exactly 1.0.
        int lo = 0, hi = 1000;
        while (hi - lo > 1) {
            int m = (lo + hi) / 2;
            if (TRAAG[m] <= s) lo = m; else hi = m;
        }
        double d = TRAAG[hi] - TRAAG[lo];
        return (lo + (d <= 0 ? 0 : (s - TRAAG[lo]) / d)) / 1000.0;
    }

    /** Catmull-Rom-spline door alle waypoints; u in [0,1]. */
    private static Vec3 spline(List<Vec3> pts, double u) {
        // Needs at least two points, or i becomes -1; route always supplies 15.
        int n = pts.size() - 1; // aantal segmenten
        // Example with 15 points: u = 0.5 gives f = 7, i = 7, t = 0, so the result is exactly
        // pts[7].
        double f = Mth.clamp(u, 0.0, 1.0) * n;
        // The cap makes u = 1 give i = n - 1 and t = 1, so the curve ends on the last point.
        int i = Math.min(n - 1, (int) Math.floor(f));
        double t = f - i;
        // Neighbour indices are clamped, so the first and last segments reuse their end point as
        // the missing control point.
        Vec3 p0 = pts.get(Math.max(0, i - 1));
        Vec3 p1 = pts.get(i);
        Vec3 p2 = pts.get(i + 1);
        Vec3 p3 = pts.get(Math.min(n, i + 2));
        double t2 = t * t, t3 = t2 * t;
        return p0.scale(-0.5 * t3 + t2 - 0.5 * t)
                .add(p1.scale(1.5 * t3 - 2.5 * t2 + 1))
                .add(p2.scale(-1.5 * t3 + 2 * t2 + 0.5 * t))
                .add(p3.scale(0.5 * t3 - 0.5 * t2));
    }

    /** Zacht in/uit in plaats van een rechte lineaire rit. */
    private static double tijd(int t) {
        // Speed ramps up linearly over the first and last 6% of the flight and is constant
        // between; both halves match at x = r. Example: x = 0.06 gives 0.03 / 0.94 ≈ 0.032, and x
        // = 0.5 gives 0.5.
        double x = Mth.clamp(t / (double) DUUR, 0.0, 1.0);
        double r = 0.06;
        if (x < r) return (x * x / (2 * r)) / (1 - r);
        if (x > 1 - r) {
            double y = 1 - x;
            return 1 - (y * y / (2 * r)) / (1 - r);
        }
        return (x - r / 2) / (1 - r);
    }

    /** 1 dichtbij → 0 vanaf afstand r; smoothstep. */
    private static double bult(double d, double r) {
        // Returns 1 up to d = 0.4r and 0 from d = r on, with a smoothstep between. Example for r =
        // 110: d = 77 gives w = 0.5 and the result 0.5.
        double w = Mth.clamp((r - d) / (r * 0.6), 0.0, 1.0);
        return w * w * (3 - 2 * w);
    }

    /**
     * Returns {eye position, look target}; volg uses the same function for the body position, so
     * the server matches the scene.
     */
    static Vec3[] camera(List<Vec3> pad, int t, Dok naar, Vec3 landing) {
        double u = traag(tijd(t));
        Vec3 pos = spline(pad, u);
        // Looks 3.5% of the path ahead; near u = 1 both samples clamp to the end point, which
        // triggers the fixed -z direction.
        Vec3 vooruit = spline(pad, Math.min(1.0, u + 0.035));
        Vec3 kijk = vooruit.subtract(pos).lengthSqr() < 1.0e-4
                ? pos.add(0, 0, -1) // einde van het pad: vaste kijkrichting
                : pos.add(vooruit.subtract(pos).normalize().scale(20));
        kijk = kijk.add(0, -4.0, 0); // iets omlaag kijken

        // Bij het schip: blik naar het schip trekken.
        double ws = bult(pos.distanceTo(SCHIP), 110) * 0.85;
        // The weight is capped at 0.85, so the view never fully locks onto the ship; the skyline
        // pull below is capped at 0.9.
        kijk = kijk.lerp(SCHIP, ws);

        // Dicht bij het midden: blik naar de skyline trekken.
        double wk = bult(Math.hypot(pos.x, pos.z), 330) * 0.9;
        kijk = kijk.lerp(SKYLINE, wk);

        // Laatste stuk: blik naar de aankomstrichting.
        double eind = Mth.clamp((t - (DUUR - 90)) / 70.0, 0.0, 1.0);
        // eind is 0 before tick 630 and 1 from tick 700 on; for example t = 665 gives 0.5, and the
        // smoothstep keeps it at 0.5.
        if (eind > 0) {
            float yaw = naar.aankomstYaw();
            // With yaw 90 the target sits 20 blocks toward -x; with yaw 180 it sits 20 blocks
            // toward -z, in both cases 1.5 higher than the eye.
            Vec3 voor = landing.add(0, 1.62, 0)
                    .add(-Math.sin(Math.toRadians(yaw)) * 20, 1.5, Math.cos(Math.toRadians(yaw)) * 20);
            eind = eind * eind * (3 - 2 * eind);
            kijk = kijk.lerp(voor, eind);
        }
        return new Vec3[] {pos, kijk};
    }

    private static void volg(ServerPlayer p, Vlucht v, int t) {
        // Re-arms itself through Later.na, with delay 1 on the first call and 4 afterwards. Each
        // step first checks that BEZIG still holds this exact Vlucht.
        Later.na(t == 0 ? 1 : 4, () -> {
            if (BEZIG.get(p.getUUID()) != v || p.isRemoved() || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
                ruimOp(p.getUUID(), v);
                return;
            }
            int nu = (int) (sl.getGameTime() - v.start());
            // Lands once 714 or more ticks have passed.
            if (nu >= DUUR - 6) {
                land(p, v);
                return;
            }
            Vec3[] c = camera(v.pad(), Math.min(DUUR, nu + 4), v.naar(), v.landing());

            // Lijf iets vooruit op het pad zetten; val en snelheid resetten.
            Vec3 lijf = camera(v.pad(), Math.min(DUUR - 8, nu + 30), v.naar(), v.landing())[0]
                    .add(0, -1.62, 0);
            // Moves the player but keeps their rotation; the camera comes from the scene.
            p.connection.teleport(lijf.x, lijf.y, lijf.z, p.getYRot(), p.getXRot());
            // Clearing fall distance and motion each step keeps the ride from building up fall
            // damage or drift.
            p.resetFallDistance();
            p.setDeltaMovement(Vec3.ZERO);

            // Wolkjes langs het stuk van de route tussen z 560 en 720
            if (c[0].z > 560 && c[0].z < DUUR && nu % 8 == 0) {
                sl.sendParticles(p, ParticleTypes.CLOUD, true, true,
                        c[0].x, c[0].y, c[0].z, 40, 6, 2.5, 6, 0.02);
            }
            // Zwaaiende Guhs bij het schip
            if (v.zwaaiers().isEmpty() && c[0].distanceTo(SCHIP) < 140) {
                zwaaiers(sl, v);
            }
            // Passes the non-zero elapsed count, so later steps use delay 4.
            volg(p, v, nu);
        });
    }

    private static void zwaaiers(ServerLevel sl, Vlucht v) {
        GuhVariant[] soorten = {GuhVariant.NORMAL, GuhVariant.MINT, GuhVariant.SNOW, GuhVariant.NORMAL};
        // Loads the chunk that holds SCHIP before any spawning.
        sl.getChunk(Mth.floor(SCHIP.x) >> 4, Mth.floor(SCHIP.z) >> 4);
        for (int i = 0; i < 4; i++) {
            GuhEntity g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
            if (g == null) continue;
            g.setVariant(soorten[i]);
            // Four Guhs in a row 4 blocks apart along x (offsets -5.5, -1.5, 2.5, 6.5), 12 below
            // SCHIP and 3.5 toward +z.
            g.snapTo(SCHIP.x - 6 + i * 4 + 0.5, SCHIP.y - 12, SCHIP.z + 3.5, 0, 0);
            g.setYHeadRot(0);
            g.setYBodyRot(0);
            g.setWandering(false);
            g.setNoAi(true);
            g.setInvulnerable(true);
            sl.addFreshEntity(g);
            g.emotes.start(Emote.ZWAAIEN, true, GuhEmotes.Source.SELF);
            v.zwaaiers().add(g.getUUID());
        }
        // The list is shared with the Vlucht, so overslaan can remove the same entities earlier;
        // weg skips missing ids and can run twice.
        Later.na(240, () -> weg(sl, v.zwaaiers()));
    }

    private static void weg(ServerLevel sl, List<UUID> ids) {
        for (UUID id : ids) {
            Entity e = sl.getEntity(id);
            if (e != null) e.discard();
        }
    }

    private static void ruimOp(UUID speler, Vlucht v) {
        // Removes the entry only if it is still this flight.
        BEZIG.remove(speler, v);
    }

    /**
     * Einde van de vlucht: speler op het aankomstdok zetten, kijkrichting
     * vastzetten en na korte tijd controleren of de landing gelukt is.
     */
    private static void land(ServerPlayer p, Vlucht v) {
        // Removed first so any pending volg step sees a mismatch and stops.
        BEZIG.remove(p.getUUID(), v);
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
            return;
        }
        // Searched again because the blocks may have changed during the flight.
        Vec3 doel = veiligeLanding(sl, v.naar().aankomst());
        p.teleport(new TeleportTransition(
                sl, doel, Vec3.ZERO, v.naar().aankomstYaw(), 0F,
                TeleportTransition.DO_NOTHING
        ));
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        // Removes the invisibility effect entirely, whatever its source.
        p.removeEffect(MobEffects.INVISIBILITY); // meereis-onzichtbaarheid uit
        // Kijkrichting na de teleport nog eens vastzetten.
        Later.na(14, () -> {
            if (p.isRemoved() || p.level() != sl) {
                return;
            }
            // After 14 ticks, reapplies the arrival yaw with pitch 0 at the current position.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), v.naar().aankomstYaw(), 0F);
        });
        // Vangnet: is de speler gezakt of zit hij vast in een blok,
        // dan opnieuw een veilige landing zoeken.
        Later.na(30, () -> {
            if (p.isRemoved() || p.level() != sl) {
                return;
            }
            BlockPos boven = p.blockPosition();
            // After 30 ticks: the player is sinking if more than 2.5 below the landing, and stuck
            // if the feet or head block is not free.
            boolean zakt = p.getY() < doel.y - 2.5;
            boolean vast = !vrij(sl, boven);
            if (zakt || vast) {
                Vec3 nog = veiligeLanding(sl, v.naar().aankomst());
                p.teleport(new TeleportTransition(
                        sl, nog, Vec3.ZERO, v.naar().aankomstYaw(), 0F,
                        TeleportTransition.DO_NOTHING
                ));
                p.resetFallDistance();
            }
        });
    }

    /**
     * Huidige vlucht overslaan en direct landen; alleen als de speler de
     * rondvlucht al eens gezien heeft.
     */
    static void overslaan(ServerPlayer p) {
        // Only acts while a flight is active and was marked skippable at its start.
        Vlucht v = BEZIG.get(p.getUUID());
        if (v != null && v.overslaanbaar() && p.level() instanceof ServerLevel sl) {
            // Korte camera-overgang naar de landing.
            Vec3 oog = v.landing().add(0, 1.62, 0);
            float yaw = v.naar().aankomstYaw();
            Vec3 voor = oog.add(-Math.sin(Math.toRadians(yaw)) * 20, 1.5, Math.cos(Math.toRadians(yaw)) * 20);
            land(p, v);
            RijkScenes.speel(p, RijkScene.maak("vr_w_luchtschip_kort", 24)
                    .camera(0, oog.add(0, 3, 0), voor)
                    .camera(22, oog, voor)
                    .bouw());
            weg(sl, v.zwaaiers());
        }
    }

    /**
     * Zoek een landingsplek rond {@code plek}.
     *
     * Volgorde:
     *  1. chunks rond de plek laden;
     *  2. in ringen tot 4 blokken uit de plek kolommen afzoeken naar een
     *     vaste, droge onderkant met twee vrije blokken erboven;
     *  3. laatste redmiddel: het bovenste botsende blok in de kolom van de plek.
     */
    public static Vec3 veiligeLanding(ServerLevel sl, BlockPos plek) {
        // Chunks rond de plek eerst laden.
        int ccx = plek.getX() >> 4;
        int ccz = plek.getZ() >> 4;
        // Loads the 3 by 3 chunks around the spot so the block checks below read real terrain.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                sl.getChunk(ccx + dx, ccz + dz);
            }
        }

        // Rings at Chebyshev distance r: ring 0 is only the spot and ring r has 8r columns, 81
        // columns in total; the first column that passes wins.
        for (int r = 0; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    BlockPos v = vloer(sl, plek.offset(dx, 0, dz));
                    if (v != null) {
                        return Vec3.atBottomCenterOf(v);
                    }
                }
            }
        }
        // Niets gevonden: van boven af tot het eerste botsende blok.
        int top = sl.getMaxY();
        // Fallback: scans down from the top until a block with collision or minY + 1, then returns
        // the block above it.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(plek.getX(), top, plek.getZ());
        while (m.getY() > sl.getMinY() + 1
                && sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()) {
            m.move(0, -1, 0);
        }
        return Vec3.atBottomCenterOf(m.above());
    }

    private static BlockPos vloer(ServerLevel sl, BlockPos plek) {
        // Window from 3 below to 24 above the spot, clamped to the world; scanned upward, so the
        // lowest valid spot wins.
        int min = Math.max(sl.getMinY() + 1, plek.getY() - 3);
        int max = Math.min(sl.getMaxY() - 2, plek.getY() + 24);
        for (int y = min; y <= max; y++) {
            BlockPos s = new BlockPos(plek.getX(), y, plek.getZ());
            BlockPos onder = s.below();
            BlockState o = sl.getBlockState(onder);
            if (o.getCollisionShape(sl, onder).isEmpty()) {
                continue;
            }
            // Ground that holds fluid, such as a waterlogged block, is rejected even if it has
            // collision.
            if (!o.getFluidState().isEmpty()) {
                continue;
            }
            if (vrij(sl, s)) {
                return s;
            }
        }
        return null;
    }

    private static boolean vrij(ServerLevel sl, BlockPos s) {
        // Both the feet and head blocks must have no collision and no fluid.
        for (BlockPos b2 : new BlockPos[] {s, s.above()}) {
            BlockState b = sl.getBlockState(b2);
            if (!b.getCollisionShape(sl, b2).isEmpty()) {
                return false;
            }
            if (!b.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Bel bij een dok aangeklikt: reiskaart openen. */
    static boolean klik(ServerPlayer p, BlockPos pos) {
        for (Dok d : Dok.values()) {
            // Manhattan distance 1 matches the bell block itself or any of its six neighbours;
            // returns true when the click was handled.
            if (d.bel().distManhattan(pos) <= 1) {
                p.level().playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.0F, 1.1F);
                Reiskaart.open(p);
                return true;
            }
        }
        return false;
    }

    static void vergeet(UUID id) {
        // Unconditional removal; any pending volg step then finds no entry and stops.
        BEZIG.remove(id);
    }

    /** Server → client: info over het overslaan van de vlucht (0 = niet overslaanbaar). */
    public record Info(int overslaanTicks) implements CustomPacketPayload {
        public static final Type<Info> TYPE = new Type<>(Guhs.id("vr_wereld_vlucht"));
        /**
         * A single var-int carrying the skip ticks.
         */
        public static final StreamCodec<ByteBuf, Info> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Info::new, Info::overslaanTicks);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: de vlucht overslaan. */
    public record Overslaan() implements CustomPacketPayload {
        public static final Type<Overslaan> TYPE =
                new Type<>(Guhs.id("vr_wereld_vlucht_overslaan"));
        /**
         * Carries no data; every instance decodes to the same empty record.
         */
        public static final StreamCodec<ByteBuf, Overslaan> STREAM_CODEC =
                StreamCodec.unit(new Overslaan());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(Overslaan overslaan, IPayloadContext ctx) {
            // Only acts for server-side players, passing them to overslaan, which checks its own
            // conditions.
            if (ctx.player() instanceof ServerPlayer p) {
                WereldReizen.overslaan(p);
            }
        }
    }
}
