/*
 * Runs a per-player steering game in which a seated player pushes a floating tear along a fixed
 * polyline track toward its end point. start builds the track from the schelpenstad origin, spawns
 * a seat and a tear display, mounts the player and registers an Actief entry in ACTIEF. tick is
 * then expected once per server tick: it turns the movement keys into a force on the world-free
 * Bord model, moves the tear, draws effects and handles leaving the track or finishing. stop tears
 * a run down, while RUST holds per-player cooldown ticks that hervat checks before restarting.
 */
package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.storage.Nbt;

/**
 * Traanspel: de speler zit op een zetel aan de droogtafel en stuurt een traan
 * langs een spoor naar het stopcontact. Raakt de traan van het spoor, dan
 * begint hij opnieuw bij het eerste punt.
 */
final class Traan {

    // spoorbreedte en fysica van de traan, in blokken per tick
    static final double BREED = 0.6;
    /**
     * Acceleration per tick at full input; with WRIJVING applied afterwards, steady full input
     * without wobble settles near 0.0045*0.86/0.14 ≈ 0.028 blocks per tick, below MAX.
     */
    static final double VERSNEL = 0.0045;
    static final double WRIJVING = 0.86;
    static final double MAX = 0.06;
    /**
     * The sideways push peaks at 1.5 times this value, from the two summed sines in Bord.stap.
     */
    static final double WIEBEL = 0.0016;
    /**
     * Used twice: as the finish radius around the last track point and as the display scale of the
     * tear.
     */
    static final double BINNEN = 0.32;

    /** Punten van het spoor, relatief aan de oorsprong van schelpenstad. */
    static final double[][] SPOOR = {
            {185.50, 15.08, 16.50}, {185.95, 15.08, 16.50}, {186.45, 14.05, 16.60},
            {186.90, 14.05, 17.60}, {188.00, 14.05, 18.10}, {189.00, 14.05, 17.20},
            {188.90, 14.05, 15.60}, {188.00, 14.05, 14.90}, {187.50, 14.05, 14.55},
    };
    /**
     * Same frame as SPOOR; tick moves the finished tear by its difference to the last SPOOR point,
     * 1.30 up and 0.20 toward -Z.
     */
    static final double[] IN_STOPCONTACT = {187.50, 15.35, 14.35};

    private static final DustParticleOptions NAT = new DustParticleOptions(0x6FB8FF, 0.55f);
    /**
     * Outcome of one Bord.stap: still on the track, off the track, or finished.
     */
    enum Uit { NIETS, VAN_DE_RAND, BINNEN }

    /** Pure bord-fysica (geen wereld). */
    static final class Bord {
        final List<Vec3> p;
        /**
         * Cumulative horizontal length up to each point, with tot[0] = 0; the eight SPOOR segments
         * sum to about 7.96 blocks.
         */
        final double[] tot;
        /**
         * Tear position and velocity on the XZ plane, the current segment index (0 to p.size()-2),
         * the tear count shown in the bar, and a step counter that drives the wobble.
         */
        double x, z, vx, vz;
        int seg;
        int tranen = 1;
        long t;

        Bord(List<Vec3> spoor) {
            this.p = List.copyOf(spoor);
            this.tot = new double[p.size()];
            for (int i = 1; i < p.size(); i++) {
                tot[i] = tot[i - 1] + Math.hypot(p.get(i).x - p.get(i - 1).x, p.get(i).z - p.get(i - 1).z);
            }
            nieuw();
        }

        /**
         * Puts the tear back on the first point at rest; tranen and t are not reset.
         */
        void nieuw() {
            x = p.get(0).x;
            z = p.get(0).z;
            vz = vx = 0;
            seg = 0;
        }

        double lengte() { return tot[tot.length - 1]; }

        /**
         * Advances one tick for an input force of length at most 1: adds the input and a wobble
         * perpendicular to the current segment, damps by WRIJVING, caps the speed, moves, then
         * checks only the current segment and its two neighbours for the closest one.
         */
        Uit stap(double fx, double fz) {
            t++;
            Vec3 a = p.get(seg), b = p.get(seg + 1);
            double dx = b.x - a.x, dz = b.z - a.z;
            double len = Math.max(1e-6, Math.hypot(dx, dz));
            double nx = -dz / len, nz = dx / len;
            double w = WIEBEL * (Math.sin(t * 0.11) + 0.5 * Math.sin(t * 0.037 + 1.3));
            vx = (vx + fx * VERSNEL + nx * w) * WRIJVING;
            vz = (vz + fz * VERSNEL + nz * w) * WRIJVING;
            double v = Math.hypot(vx, vz);
            // Scales both components so the speed equals MAX exactly while keeping the direction.
            if (v > MAX) { vx *= MAX / v; vz *= MAX / v; }
            x += vx;
            z += vz;
            double best = Double.MAX_VALUE;
            int beste = seg;
            // Ties keep the lowest index, because a later segment must be closer by more than 1e-9
            // to replace it.
            for (int i = Math.max(0, seg - 1); i <= Math.min(p.size() - 2, seg + 1); i++) {
                double d = afstand(i);
                if (d < best - 1e-9) { best = d; beste = i; }
            }
            // Farther than BREED (0.6) from every candidate means off the track; seg keeps its old
            // value, so plek still works on a valid segment afterwards.
            if (best > BREED) return Uit.VAN_DE_RAND;
            seg = beste;
            Vec3 eind = p.get(p.size() - 1);
            // Finishing only counts on the last segment, so passing near the end point from an
            // earlier segment does not end the run.
            if (seg == p.size() - 2 && Math.hypot(x - eind.x, z - eind.z) <= BINNEN) return Uit.BINNEN;
            return Uit.NIETS;
        }

        double afstand(int i) {
            Vec3 a = p.get(i), b = p.get(i + 1);
            double f = param(i);
            return Math.hypot(a.x + (b.x - a.x) * f - x, a.z + (b.z - a.z) * f - z);
        }

        /**
         * Projection of the tear onto segment i as a fraction clamped to 0..1; a zero-length
         * segment gives 0 instead of dividing by zero. Example: segment (0,0) to (2,0) and tear at
         * (3,1) gives 3*2/4 = 1.5, clamped to 1.
         */
        private double param(int i) {
            Vec3 a = p.get(i), b = p.get(i + 1);
            double dx = b.x - a.x, dz = b.z - a.z;
            double len2 = dx * dx + dz * dz;
            return len2 <= 1e-9 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (z - a.z) * dz) / len2));
        }

        /**
         * Completed length from tot plus the projected part of the current segment, over the
         * total; halfway along the first 0.45-block SPOOR segment gives 0.225/7.96 ≈ 0.03.
         */
        double voortgang() {
            double f = param(seg);
            return Math.max(0, Math.min(1, (tot[seg] + f * (tot[seg + 1] - tot[seg])) / Math.max(1e-6, lengte())));
        }

        /**
         * Keeps the real x and z, which may lie up to BREED beside the track, and takes the height
         * from the current segment at the projected fraction.
         */
        Vec3 plek() {
            Vec3 a = p.get(seg), b = p.get(seg + 1);
            return new Vec3(x, a.y + (b.y - a.y) * param(seg), z);
        }

        /** Richting naar het volgende punt van het spoor. */
        double[] naarVolgende() {
            // Aims at the end of the current segment, or at the point after it once closer than
            // 0.25 blocks; returns a unit XZ vector.
            Vec3 doel = p.get(Math.min(p.size() - 1, seg + 1));
            if (Math.hypot(doel.x - x, doel.z - z) < 0.25 && seg + 2 < p.size())
                doel = p.get(seg + 2);
            double dx = doel.x - x, dz = doel.z - z;
            double len = Math.max(1e-6, Math.hypot(dx, dz));
            return new double[]{dx / len, dz / len};
        }
    }

    /**
     * One running game: model, seat and tear entities, start tick, and the drying counter that
     * tick raises to at most 10.
     */
    private static final class Actief {
        final Bord bord;
        final Entity zetel;
        final Entity traan;
        final long begin;
        int droog;
        Actief(Bord bord, Entity zetel, Entity traan, long begin) {
            this.bord = bord; this.zetel = zetel; this.traan = traan; this.begin = begin;
        }
    }

    /**
     * Keyed by player UUID; an entry exists only between a successful start and the next stop.
     */
    private static final Map<UUID, Actief> ACTIEF = new ConcurrentHashMap<>();
    /** Tick tot wanneer de traan niet opnieuw start. */
    private static final Map<UUID, Long> RUST = new ConcurrentHashMap<>();

    private Traan() {
    }

    static boolean actief(ServerPlayer p) {
        return ACTIEF.containsKey(p.getUUID());
    }

    @Nullable
    static List<Vec3> spoor(ServerLevel g) {
        // Null when the schelpenstad origin is unknown in this level, which makes start fail.
        if (!Plekken.bekend(g, "schelpenstad")) return null;
        BlockPos o = Plekken.oorsprong(g, "schelpenstad");
        List<Vec3> uit = new ArrayList<>();
        for (double[] q : SPOOR) uit.add(new Vec3(o.getX() + q[0], o.getY() + q[1], o.getZ() + q[2]));
        return uit;
    }

    /** @param eerst true = eerste keer, met uitleg. */
    static boolean start(ServerPlayer p, boolean eerst) {
        // A missing level, track or seat marker makes the start fail before anything is spawned.
        ServerLevel g = E2SpD2Weg.guheinde(p);
        List<Vec3> spoor = g == null ? null : spoor(g);
        BlockPos plek = g == null ? null : E2SpD2Weg.marker(g, "droogtafel_speler");
        if (spoor == null || plek == null) return false;

        // Ends any previous run first so its seat and tear are discarded before new ones exist.
        stop(p, false);
        Entity zetel = display(g, null, 0f);
        Entity traan = display(g, "minecraft:ghast_tear", (float) BINNEN);
        if (zetel == null || traan == null) return false;

        Vec3 zit = Vec3.atBottomCenterOf(plek);
        zetel.snapTo(zit.x, zit.y, zit.z, -115f, 0f);
        E2SpD2Weg.eigen(zetel, p);
        E2SpD2Weg.eigen(traan, p);
        Bord bord = new Bord(spoor);
        Vec3 t0 = bord.plek();
        // The tear floats 0.12 above the track, the same lift tick applies every step.
        traan.snapTo(t0.x, t0.y + 0.12, t0.z, 0f, 0f);
        g.addFreshEntity(zetel);
        g.addFreshEntity(traan);
        p.stopRiding();
        p.teleportTo(g, zit.x, zit.y + 0.05, zit.z, Set.of(), -115f, 30f, true);
        // If mounting fails the new entities are removed and nothing is registered, so tick never
        // sees a half-built run.
        if (!p.startRiding(zetel, true, false)) {
            zetel.discard();
            traan.discard();
            return false;
        }

        // volgers op hun plek aan de tafel
        BlockPos s = E2SpD2Weg.marker(g, "droogtafel_sponsguh");
        BlockPos pt = E2SpD2Weg.marker(g, "droogtafel_patguh");
        Volgers.opTafel(p, true, s == null ? null : Vec3.atBottomCenterOf(s),
                pt == null ? null : Vec3.atBottomCenterOf(pt));

        // Registered only after every step succeeded; removing RUST restores the wider 2.5-block
        // radius in hervat.
        ACTIEF.put(p.getUUID(), new Actief(bord, zetel, traan, g.getServer().getTickCount()));
        RUST.remove(p.getUUID());
        SpAudio.moment(p, "cycloop");
        E2SpD2Weg.titel(p, "traan.titel", "traan.regel");
        if (eerst) E2SpD2Weg.zeg(p, "traan.uitleg");
        else E2SpD2Weg.zeg(p, "traan.weer");
        return true;
    }

    /** Zet een rustperiode voordat de traan weer kan starten. */
    static void wacht(ServerPlayer p, int ticks) {
        // Stores an absolute tick: at tick 1000 with 60 ticks, hervat refuses restarts until tick
        // 1060.
        RUST.put(p.getUUID(), (long) p.level().getServer().getTickCount() + ticks);
    }

    /** Start de traan opnieuw als de speler zonder actieve run bij de droogtafel staat. */
    static void hervat(ServerPlayer p) {
        // Only start removes a RUST entry, so once any rest was set the player must come within
        // 1.3 blocks instead of 2.5, even after it expired.
        if (actief(p)) return;
        long nu = p.level().getServer().getTickCount();
        Long rust = RUST.get(p.getUUID());
        if (rust != null && nu < rust) return;
        // na een rustperiode moet de speler dichter bij de tafel staan
        if (E2SpD2Weg.bij(p, "droogtafel_speler", rust != null ? 1.3 : 2.5)) start(p, false);
    }

    @Nullable
    private static Entity display(ServerLevel g, @Nullable String item, float schaal) {
        // Without an item the display serves as the invisible seat; with an item it is billboarded
        // to face the viewer.
        Entity e = EntityType.ITEM_DISPLAY.create(g, EntitySpawnReason.TRIGGERED);
        if (e == null) return null;

        CompoundTag tag = new CompoundTag();
        if (item != null) {
            D2WegScenes.ding(item, schaal).accept(tag);
            tag.putString("billboard", "center");
        }
        // Clients interpolate each teleport over one tick, so the per-tick moves of the tear look
        // smooth.
        tag.putInt("teleport_duration", 1);
        Nbt.load(e, tag);
        return e;
    }

    /** Server beweegt de traan; natstrepen langs het spoor. */
    static void tick(ServerPlayer p) {
        Actief a = ACTIEF.get(p.getUUID());
        if (a == null) return;
        // Ends quietly when the player died, the tear was removed, or lijn() no longer reports
        // step 8 for this player.
        if (!p.isAlive() || a.traan.isRemoved() || E2SpD2Weg.lijn().stap(p) != 8) {
            stop(p, false);
            return;
        }
        if (p.getVehicle() != a.zetel) {
            // speler zit niet meer in de zetel
            stop(p, false);
            // Leaving the seat adds a 60-tick rest, three seconds at 20 ticks per second.
            RUST.put(p.getUUID(), p.level().getServer().getTickCount() + 60L);
            E2SpD2Weg.zeg(p, "traan.los");
            return;
        }

        Input in = p.getLastClientInput();
        double vooruit = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
        double links = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
        double yaw = Math.toRadians(p.getYRot());
        // Rotates the key input by the player's yaw into world XZ: at yaw 0 the view points to +Z,
        // so forward gives (0,1) and left gives (1,0). A diagonal of length √2 is scaled back to
        // 1.
        double fx = -Math.sin(yaw) * vooruit + Math.cos(yaw) * links;
        double fz = Math.cos(yaw) * vooruit + Math.sin(yaw) * links;
        double n = Math.hypot(fx, fz);
        if (n > 1) { fx /= n; fz /= n; }

        Bord b = a.bord;
        Uit uit = b.stap(fx, fz);
        ServerLevel g = p.level();
        long t = g.getServer().getTickCount();
        Vec3 plek = b.plek();
        a.traan.teleportTo(plek.x, plek.y + 0.12, plek.z);

        // Timed on the server tick count, not on ticks since the run began.
        if (t % 4 == 0) Schijn.deeltjes(p, ParticleTypes.DRIPPING_WATER, plek.add(0, 0.2, 0), 1, 0.02, 0);
        if (t % 10 == 0) spoor(p, b);

        // One point every 40 ticks up to 10, so the meter fills after about 400 ticks, with a
        // remark at 5 and at 10.
        if (t % 40 == 0 && a.droog < 10) {
            a.droog++;
            if (a.droog == 5) E2SpD2Weg.praat(p, "sponsguh", "traan.droog5");
            else if (a.droog == 10) E2SpD2Weg.praat(p, "sponsguh", "traan.droog10");
        }
        // balk: voortgang in procenten, aantal tranen en de droogmeter (0 tot 10)
        if (t % 5 == 0) {
            String meter = "\u25a0".repeat(a.droog) + "\u25a1".repeat(10 - a.droog);
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d2_weg.traan.balk",
                    (int) Math.round(b.voortgang() * 100), b.tranen, meter)
                    .withStyle(ChatFormatting.AQUA));
        }

        switch (uit) {
            case VAN_DE_RAND -> {
                Schijn.deeltjes(p, ParticleTypes.CLOUD, plek.add(0, 0.2, 0), 6, 0.1, 0.01);
                Schijn.geluid(p, SoundEvents.FIRE_EXTINGUISH, BlockPos.containing(plek), 0.5f, 1.8f);
                b.nieuw();
                b.tranen++;
                SpAudio.stinger(p, "stinger.mislukt");
                E2SpD2Weg.praat(p, "patguh", "traan.nieuw." + (b.tranen % 3));
                Vec3 o = b.plek();
                Schijn.deeltjes(p, ParticleTypes.FALLING_WATER, o.add(0, 0.4, 0), 3, 0.02, 0);
                a.traan.teleportTo(o.x, o.y + 0.12, o.z);
            }
            case BINNEN -> {
                // in0 is the origin plus the last SPOOR offset, so replacing that offset by
                // IN_STOPCONTACT gives the socket position without storing the origin.
                Vec3 in0 = b.p.get(b.p.size() - 1);
                // de traan springt van het laatste spoorpunt het stopcontact in
                Vec3 sc = new Vec3(
                        in0.x - SPOOR[SPOOR.length - 1][0] + IN_STOPCONTACT[0],
                        in0.y - SPOOR[SPOOR.length - 1][1] + IN_STOPCONTACT[1],
                        in0.z - SPOOR[SPOOR.length - 1][2] + IN_STOPCONTACT[2]);
                a.traan.teleportTo(sc.x, sc.y, sc.z);
                Schijn.deeltjes(p, ParticleTypes.ELECTRIC_SPARK, sc, 20, 0.2, 0.05);
                Schijn.geluid(p, SoundEvents.REDSTONE_TORCH_BURNOUT, BlockPos.containing(sc), 1f, 1f);
                // Ending as won leaves the audio moment running.
                stop(p, true);
                E2SpD2Weg.titel(p, "traan.binnen", null);
                E2SpD2Weg.naTraan(p);
            }
            default -> {
            }
        }
    }

    /**
     * Dust dots along each segment, measured in 3D, at most 0.45 apart: the 1.60-block segment
     * gets ceil(1.60/0.45) = 4. Since k stays below stappen, the last track point itself gets no
     * dot.
     */
    private static void spoor(ServerPlayer p, Bord b) {
        for (int i = 1; i < b.p.size(); i++) {
            Vec3 a = b.p.get(i - 1), c = b.p.get(i);
            int stappen = (int) Math.max(1, Math.ceil(a.distanceTo(c) / 0.45));
            for (int k = 0; k < stappen; k++) {
                Vec3 q = a.lerp(c, (double) k / stappen);
                Schijn.deeltjes(p, NAT, q.add(0, 0.06, 0), 1, 0, 0);
            }
        }
    }

    static void stop(ServerPlayer p, boolean gewonnen) {
        // Removing the entry first makes repeated calls do nothing.
        Actief a = ACTIEF.remove(p.getUUID());
        if (a == null) return;
        if (p.getVehicle() == a.zetel) p.stopRiding();
        a.zetel.discard();
        a.traan.discard();
        Volgers.opTafel(p, false, null, null);
        if (!gewonnen) SpAudio.stopMoment(p, 20);
    }

    /** Forceert de winst van een actieve run. */
    static boolean win(ServerPlayer p) {
        // Runs the same follow-up as reaching the socket, without the socket effects.
        if (!actief(p)) return false;
        stop(p, true);
        E2SpD2Weg.naTraan(p);
        return true;
    }
}
