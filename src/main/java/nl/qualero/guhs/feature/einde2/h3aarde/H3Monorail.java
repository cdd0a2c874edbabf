/*
 * Runs a one-player monorail ride in the city: when a free player comes within reach of the wagon
 * marker, a wagon of block-display parts is built, the player is seated on its floor, and from
 * then on each player tick turns jump presses into speed that friction and a fixed brake drain
 * away. Rides live in a map keyed by player UUID, and presence in that map is what counts as
 * riding. The tick handler moves every part to the ride's distance along the route polyline and
 * ends the ride by placing the player at the start or end station. Arrival reports the push count
 * and, at story step 4, moves the story on.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.storage.Nbt;

/**
 * De monorail: elke sprong duwt de wagen verder langs de route, tot hij
 * stopt bij het gekozen station.
 */
public final class H3Monorail {

    /**
     * Speed added per jump press, in blocks per tick along the route, never above MAX.
     */
    public static final double DUW = 0.11;
    public static final double MAX = 0.55;
    /**
     * Each tick speed is multiplied by WRIJVING and then REM is subtracted, floored at 0: a single
     * push of 0.11 becomes 0.11 * 0.985 - 0.0015 = 0.10685 after its first tick.
     */
    public static final double WRIJVING = 0.985;
    public static final double REM = 0.0015;
    /**
     * Distance from the boarding point, one block above the wagon marker, within which tik starts
     * a ride.
     */
    public static final double INSTAP = 4.5;

    /**
     * State of one ride: the route, cumulative lengths, the wagon parts with the floor first, the
     * target distance, the current distance s and speed v, last tick's jump state for edge
     * detection, and the number of pushes.
     */
    private static final class Rit {
        final ServerLevel level;
        final List<Vec3> punten;
        final double[] tot;
        final List<Entity> delen;
        final double eind;
        final String eindStation;
        final String beginStation;
        double s;
        double v;
        boolean sprong;
        int duwen;

        Rit(ServerLevel level, List<Vec3> punten, List<Entity> delen, double eind, String beginStation, String eindStation) {
            this.level = level;
            this.punten = punten;
            this.delen = delen;
            this.eind = eind;
            this.beginStation = beginStation;
            this.eindStation = eindStation;
            // tot[i] is the path length from point 0 to point i, with tot[0] left at 0; points
            // (0,0,0), (3,0,4), (3,0,10) give {0, 5, 11}.
            this.tot = new double[punten.size()];
            for (int i = 1; i < punten.size(); i++) {
                tot[i] = tot[i - 1] + punten.get(i).distanceTo(punten.get(i - 1));
            }
        }

        /**
         * Finds the first segment whose end length reaches afstand and interpolates inside it; the
         * last segment catches anything longer, and the fraction is clamped, so distances past the
         * end give the last point and negative ones the first. With tot {0, 5, 11}, afstand 8
         * gives f = (8 - 5) / 6 = 0.5, so (3,0,7).
         */
        Vec3 op(double afstand) {
            for (int i = 1; i < punten.size(); i++) {
                if (afstand <= tot[i] || i == punten.size() - 1) {
                    // The 1.0e-6 floor keeps a zero-length segment from repeated points from
                    // dividing by zero.
                    double f = (afstand - tot[i - 1]) / Math.max(1.0e-6, tot[i] - tot[i - 1]);
                    return punten.get(i - 1).lerp(punten.get(i), Math.max(0.0, Math.min(1.0, f)));
                }
            }
            // Only reached with fewer than two points.
            return punten.get(0);
        }
    }

    private static final Map<UUID, Rit> RITTEN = new ConcurrentHashMap<>();

    private H3Monorail() {}

    public static boolean rijdt(ServerPlayer p) {
        return RITTEN.containsKey(p.getUUID());
    }

    /** Opstappen bij de wagen, of deeltjes als hint wanneer de speler in de buurt is. */
    static void tik(ServerPlayer p, E2H3Aarde.Stad stad, int stap) {
        // No new ride while one is running for this player.
        if (rijdt(p)) return;
        Vec3 wagen = stad.voet("monorail_wagen");
        if (wagen == null || !H3Verloop.vrij(p)) return;
        Vec3 instap = wagen.add(0, 1, 0);
        double d = p.position().distanceTo(instap);
        if (d <= INSTAP) {
            // From step 15 on the ride goes to the upper station, before that to the middle one.
            String eind = stap >= 15 ? "station_boven" : "station_midden";
            start(p, stad, eind);
        } else if (d <= 12 && p.tickCount % 40 < 10) {
            Schijn.deeltjes(p, ParticleTypes.HAPPY_VILLAGER, instap.add(0, 0.6, 0), 4, 0.6, 0);
        }
    }

    static boolean start(ServerPlayer p, E2H3Aarde.Stad stad, String eindStation) {
        List<Vec3> punten = stad.pad("monorail_route");
        Vec3 eindPunt = stad.voet(eindStation);
        // A route needs at least two points and the target station marker must exist.
        if (punten.size() < 2 || eindPunt == null) return false;

        List<Entity> delen = new ArrayList<>();
        Entity vloer = deel(p, "monorail_vloer", "minecraft:stripped_dark_oak_wood",
                -1.3f, -0.35f, -0.85f, 2.6f, 0.35f, 1.7f);
        // The floor is required because the player rides it; posts and roof are optional.
        if (vloer == null) return false;
        delen.add(vloer);
        float[][] palen = {{-1.25f, -0.8f}, {1.05f, -0.8f}, {-1.25f, 0.6f}, {1.05f, 0.6f}};
        for (int i = 0; i < palen.length; i++) {
            Entity paal = deel(p, "monorail_paal_" + i, "minecraft:dark_oak_log",
                    palen[i][0], 0, palen[i][1], 0.2f, 2.2f, 0.2f);
            if (paal != null) delen.add(paal);
        }
        Entity dak = deel(p, "monorail_dak", "minecraft:green_terracotta",
                -1.45f, 2.2f, -1.0f, 2.9f, 0.25f, 2.0f);
        if (dak != null) delen.add(dak);

        // De eind-afstand langs het pad naar het dichtstbijzijnde punt aan het station
        Rit voorig = new Rit(stad.level(), punten, delen, 0, "station_buiten", eindStation);
        double eind = 0;
        double best = Double.MAX_VALUE;
        for (double a = 0; a <= voorig.tot[voorig.tot.length - 1]; a += 0.5) {
            // The target's y is replaced by the sample's y, so the match is horizontal only;
            // sampling every 0.5 blocks keeps the first closest sample.
            double dd = voorig.op(a).distanceToSqr(eindPunt.x, voorig.op(a).y, eindPunt.z);
            if (dd < best) {
                best = dd;
                eind = a;
            }
        }
        Rit rit = new Rit(stad.level(), punten, delen, eind, "station_buiten", eindStation);
        // The ride starts at the route distance closest, in 3D, to the wagon marker; if that lies
        // past the target, the first tick clamps s to the target and the ride ends at once.
        rit.s = naast(rit, stad.voet("monorail_wagen"));
        Vec3 begin = rit.op(rit.s);
        // Parts are moved to the start point before mounting, so the player is seated where the
        // wagon really is.
        for (Entity e : delen) e.teleportTo(begin.x, begin.y, begin.z);
        p.stopRiding();
        p.teleportTo(begin.x, begin.y + 0.05, begin.z);
        // On a failed mount every part is discarded and nothing is stored, so no half-built ride
        // remains.
        if (!p.startRiding(vloer, true, false)) {
            delen.forEach(Entity::discard);
            return false;
        }
        // Stored only after a successful mount, which opTick needs since it ends any ride whose
        // player is not on the floor.
        RITTEN.put(p.getUUID(), rit);
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h3_aarde.monorail.uitleg")
                .withStyle(ChatFormatting.GREEN));
        H3Hints.titel(p, Component.translatable("gui.guhs.einde2_h3_aarde.monorail.titel")
                .withStyle(ChatFormatting.GREEN), Component.translatable(
                "gui.guhs.einde2_h3_aarde.monorail.onder").withStyle(ChatFormatting.YELLOW), 70);
        p.sendSystemMessage(Component.translatable(
                "gui.guhs.einde2_h3_aarde.monorail.uitleg").withStyle(ChatFormatting.GREEN));
        E2Audio.stinger(p, "deuntje.monorail");
        return true;
    }

    /**
     * Brute-force search over the route every 0.25 blocks; the strict comparison keeps the
     * earliest distance on ties.
     */
    private static double naast(Rit rit, Vec3 v) {
        double beste = 0;
        double d = Double.MAX_VALUE;
        for (double a = 0; a <= rit.tot[rit.tot.length - 1]; a += 0.25) {
            double dd = rit.op(a).distanceToSqr(v);
            if (dd < d) {
                d = dd;
                beste = a;
            }
        }
        return beste;
    }

    @Nullable
    private static Entity deel(ServerPlayer p, String naam, String blok,
                               float tx, float ty, float tz, float sx, float sy, float sz) {
        // Builds a block display whose NBT sets block, transformation and interpolation; returns
        // null if creation fails, otherwise whatever H3Acteurs.zet returns.
        Entity e = EntityType.BLOCK_DISPLAY.create(p.level(), EntitySpawnReason.TRIGGERED);
        if (e == null) return null;
        CompoundTag tag = new CompoundTag();
        CompoundTag state = new CompoundTag();
        state.putString("Name", blok);
        // Hout staat rechtop (as y)
        if (blok.endsWith("_log") || blok.endsWith("_wood")) {
            CompoundTag props = new CompoundTag();
            props.putString("axis", "y");
            state.put("Properties", props);
        }
        tag.put("block_state", state);
        CompoundTag vorm = new CompoundTag();
        // Translation and scale are in blocks from the entity origin: the floor spans x -1.3 to
        // 1.3, y -0.35 to 0 and z -0.85 to 0.85, centred under the rider.
        vorm.put("translation", floats(tx, ty, tz));
        vorm.put("scale", floats(sx, sy, sz));
        // Both rotations are identity quaternions (x, y, z, w) = (0, 0, 0, 1).
        vorm.put("left_rotation", floats(0, 0, 0, 1));
        vorm.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", vorm);
        // Lets the client interpolate each teleport over 2 ticks, so the per-tick moves look
        // smooth.
        tag.putInt("teleport_duration", 2);
        Nbt.load(e, tag);
        e.snapTo(p.getX(), p.getY(), p.getZ(), 0, 0);
        return H3Acteurs.zet(p, naam, e);
    }

    private static ListTag floats(float... waarden) {
        ListTag lijst = new ListTag();
        for (float f : waarden) lijst.add(FloatTag.valueOf(f));
        return lijst;
    }

    /**
     * Runs after every player tick and advances only the ride of that player.
     */
    static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Rit rit = RITTEN.get(p.getUUID());
        if (rit == null) return;
        Entity vloer = rit.delen.get(0);
        // A removed floor, a dismounted player or a level change ends the ride back at the start
        // station without arrival.
        if (vloer.isRemoved() || p.getVehicle() != vloer || p.level() != rit.level) {
            // uitgestapt of wagen weg: terug naar het beginstation
            stap(p, rit, rit.beginStation, false);
            return;
        }
        Input in = p.getLastClientInput();
        boolean sprong = in.jump();
        // Only the rising edge of jump counts, so holding the key gives one push; at v 0.5 a push
        // gives min(0.55, 0.61) = 0.55.
        if (sprong && !rit.sprong) {
            rit.v = Math.min(MAX, rit.v + DUW);
            rit.duwen++;
            Vec3 waar = vloer.position();
            Schijn.geluid(p, SoundEvents.ROOTED_DIRT_PLACE, BlockPos.containing(waar),
                    1.0f, 0.6f + (float) rit.v);
            Schijn.deeltjes(p, new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.MUD_BRICKS.defaultBlockState()),
                    waar.add(-1.4, -0.4, 0), 12, 0.3, 0.05);
        }
        rit.sprong = sprong;
        // Friction applies in the same tick as a push, and v never goes below 0, so s never moves
        // backwards.
        rit.v = Math.max(0, rit.v * WRIJVING - REM);
        rit.s = Math.min(rit.eind, rit.s + rit.v);
        Vec3 nu = rit.op(rit.s);
        for (Entity e : rit.delen) {
            // Parts already removed are skipped; the ride still ends only through the floor check.
            if (!e.isRemoved()) e.teleportTo(nu.x, nu.y, nu.z);
        }
        if (p.tickCount % 10 == 0) {
            // Every 10 ticks shows progress as s over the target, measured from route start rather
            // than the boarding point: s 30 of 120 shows 25%; the floor of 1 covers a target of 0.
            int pct = (int) Math.round(100.0 * rit.s / Math.max(1, rit.eind));
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h3_aarde.monorail.stand",
                    pct, snelheid(rit.v)).withStyle(ChatFormatting.GREEN));
        }
        // The 0.05 tolerance counts the wagon as arrived once it is that close.
        if (rit.s >= rit.eind - 0.05) {
            stap(p, rit, rit.eindStation, true);
        }
    }

    /**
     * Eight-cell bar: v 0.2 gives round(0.2 / 0.55 * 8) = 3 filled cells; v never exceeds MAX, so
     * n stays within 0 to 8.
     */
    private static String snelheid(double v) {
        int n = (int) Math.round(v / MAX * 8.0);
        return "■".repeat(n) + "□".repeat(8 - n);
    }

    private static void stap(ServerPlayer p, Rit rit, String station, boolean aangekomen) {
        // Removed first so a later tick cannot handle the same ride again.
        RITTEN.remove(p.getUUID());
        if (p.getVehicle() != null) p.stopRiding();
        H3Acteurs.wegAlle(p, "monorail");
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(rit.level);
        Vec3 perron = stad == null ? null : stad.voet(station);
        // Without a city or station marker the player stays where they dismounted; the current yaw
        // is kept.
        if (perron != null) {
            Duwtje.terug(p, rit.level.dimension(), perron, p.getYRot());
        }
        if (aangekomen && stad != null) aangekomen(p, stad, rit.duwen);
    }

    /**
     * The push count is shown both as overlay and through H3Hints.gelukt.
     */
    private static void aangekomen(ServerPlayer p, E2H3Aarde.Stad stad, int duwen) {
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h3_aarde.monorail.aan", duwen)
                .withStyle(ChatFormatting.GOLD));
        H3Hints.gelukt(p, "monorail.station", Component.translatable(
                "gui.guhs.einde2_h3_aarde.monorail.aan", duwen).withStyle(ChatFormatting.YELLOW),
                SoundEvents.PLAYER_LEVELUP);
        // Bij stap 4 gaat het verhaal verder
        if (E2H3Aarde.stap(p) == 4) {
            E2H3Aarde.LIJN.verder(p, 4);
            H3Knipogen.sjokkel(p, stad);
        }
    }

    /** Stopt een lopende rit zonder aankomst. */
    static void uit(ServerPlayer p) {
        // Ends a ride silently: no teleport and no arrival; does nothing if the player is not
        // riding.
        Rit rit = RITTEN.remove(p.getUUID());
        if (rit != null) {
            if (p.getVehicle() != null) p.stopRiding();
            H3Acteurs.wegAlle(p, "monorail");
        }
    }
}
