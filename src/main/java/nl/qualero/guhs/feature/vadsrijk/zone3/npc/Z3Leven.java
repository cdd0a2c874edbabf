/*
 * Keeps decorative riders, each a Pluimguh figurant with a seated guh figurant 1.55 blocks above
 * it, moving back and forth along the zone 3 riding path, plus one guide rider per player at a
 * certain quest stage. tick drives everything: it finds nearby players, builds the path and its
 * cumulative length table once, drops riders that vanished or are far from every player, spawns at
 * most one new rider every 100 ticks spent below the cap, moves the guides and then moves each
 * rider. Positions are kept as distance along the path; op turns a distance into a point and vloer
 * drops that point onto a floor. When no player is near, opruimen discards every rider and guide.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;

/**
 * Dwalende Pluimguhs met een guh erop langs het rijpad van zone 3, plus een
 * gids voor spelers die op de rit naar de Pluimstal zijn. Ruiters bewegen
 * 0,3 blok/tick heen en weer over het pad.
 */
public final class Z3Leven {

    private Z3Leven() {}

    public static final int RUITERS = 3;
    public static final int ZICHT = 96;
    /**
     * Horizontal radius around the fixed point in dichtbij that decides whether anything runs at
     * all.
     */
    public static final int BOOM_STRAAL = 260;
    public static final double SNELHEID = 0.3;

    /** De spelers (geen toeschouwers) binnen straal van de boom en boven Y 40. */
    @Nullable
    static List<ServerPlayer> dichtbij(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Math.hypot measures only X/Z distance and height is checked on its own, so a player
            // 200 blocks east of the point at Y 60 counts (200 < 260), but the same spot at Y 30
            // does not.
            if (!p.isSpectator() && Math.hypot(p.getX() - 1404, p.getZ() - -576) < BOOM_STRAAL
                    && p.getY() > 40) {
                l.add(p);
            }
        }
        // An empty list makes tick tear everything down.
        return l;
    }

    /**
     * Texture suffixes for the mount, picked at random in nieuw.
     */
    private static final String[] PLUIM =
            {"roze", "mint", "lavendel", "honing"};
    private static final String[] GUH =
            {"guh", "guh_golden", "guh_bloesemguh", "guh_choco"};

    /**
     * A rider is two figurants plus a position in blocks along the path and a direction of +1 or
     * -1; guides reuse it with richting left at 0.
     */
    private static final class Ruiter {
        Z3Figurant pluim;
        Z3Figurant guh;
        double afstand;
        int richting;
    }

    private static final List<Ruiter> RUITERS_NU = new ArrayList<>();
    /**
     * Set once on the first tick with players and never reset, not even by opruimen.
     */
    private static List<Vec3> pad;
    /**
     * cum[i] is the path length from point 0 to point i, so cum[0] is 0 and the last entry is the
     * whole length.
     */
    private static double[] cum;
    /**
     * Only increases while below the rider cap, because the && short-circuits first.
     */
    private static int teller;

    public static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        List<ServerPlayer> spelers = dichtbij(sl);
        if (spelers.isEmpty()) {
            if (!RUITERS_NU.isEmpty()) opruimen();
            return;
        }
        // Example: points (0,0,0), (3,0,4), (3,0,10) give cum {0, 5, 11}.
        if (pad == null) {
            pad = Z3NpcPlekken.rijpad();
            cum = new double[pad.size()];
            for (int i = 1; i < pad.size(); i++) {
                cum[i] = cum[i - 1] + pad.get(i).distanceTo(pad.get(i - 1));
            }
        }
        // With fewer than two points there is no segment to interpolate, and cum[cum.length - 1]
        // below would not exist for an empty path.
        if (pad.size() < 2) return;
        // Removed riders are discarded through weg here, so their entities do not linger after
        // leaving the list.
        RUITERS_NU.removeIf(r -> {
            boolean weg = r.pluim == null || r.pluim.isRemoved() || r.guh == null
                    || r.guh.isRemoved()
                    || verVan(spelers, r.pluim.position());
            if (weg) weg(r);
            return weg;
        });
        if (RUITERS_NU.size() < RUITERS && ++teller % 100 == 0) nieuw(sl, spelers);
        double lengte = cum[cum.length - 1];
        gidsen(sl, spelers, lengte);
        for (Ruiter r : RUITERS_NU) {
            r.afstand += SNELHEID * r.richting;
            // Bounce at either end: with length 11, afstand 10.9 and richting 1 the step gives
            // 11.2, so richting becomes -1 and afstand is clamped to 11.
            if (r.afstand >= lengte || r.afstand <= 0) {
                r.richting = -r.richting;
                r.afstand = Math.max(0, Math.min(lengte, r.afstand));
            }
            Vec3 v = vloer(sl, op(r.afstand));
            r.pluim.zet(v);
            r.guh.zet(v.add(0, 1.55, 0));
            // The rider copies the mount's yaw so both face the same way.
            r.guh.setYRot(r.pluim.getYRot());
        }
    }

    /**
     * 16384 is 128 squared, so a rider is far only when every player is at least 128 blocks away;
     * an empty list also counts as far.
     */
    private static boolean verVan(List<ServerPlayer> spelers, Vec3 v) {
        for (ServerPlayer p : spelers) {
            if (p.position().distanceToSqr(v) < 16384.0) return false;
        }
        return true;
    }

    /**
     * Picks a random player and a random path point between 20 and 96 blocks from them (compared
     * as squares) whose block is loaded, so riders appear near a player but not right beside them.
     */
    private static void nieuw(ServerLevel sl, List<ServerPlayer> spelers) {
        ServerPlayer p = spelers.get(sl.getRandom().nextInt(spelers.size()));
        List<Integer> kans = new ArrayList<>();
        for (int i = 0; i < pad.size(); i++) {
            double d = pad.get(i).distanceToSqr(p.position());
            if (d < 96.0 * 96 && d > 20.0 * 20
                    && sl.isLoaded(BlockPos.containing(pad.get(i)))) kans.add(i);
        }
        if (kans.isEmpty()) return;
        int i = kans.get(sl.getRandom().nextInt(kans.size()));
        Vec3 v = vloer(sl, pad.get(i));
        int k = sl.getRandom().nextInt(PLUIM.length);
        Ruiter r = new Ruiter();
        // The rider starts at that point's path distance in a random direction.
        r.afstand = cum[i];
        r.richting = sl.getRandom().nextBoolean() ? 1 : -1;
        r.pluim = Z3Figurant.maak(sl, v, 0, "vr_eco_pluimguh",
                "textures/entity/vr_eco_pluimguh_" + PLUIM[k] + ".png",
                "vr_eco_pluimguh", "ren", 1.0F);
        r.guh = Z3Figurant.maak(sl, v.add(0, 1.55, 0), 0, "guh",
                "textures/entity/" + GUH[sl.getRandom().nextInt(GUH.length)] + ".png",
                "guh", "animation.guh.sit", 0.8F);
        // If either figurant fails to spawn, the other is discarded too and nothing is added.
        if (r.pluim == null || r.guh == null) {
            weg(r);
            return;
        }
        RUITERS_NU.add(r);
    }

    /** Lineaire interpolatie over het rijpad op afstand s. */
    static Vec3 op(double s) {
        // Finds the first index whose cumulative distance reaches s, stopping at the last index.
        // Example with cum {0, 5, 11} and s = 8: i = 2, seg = 6, f = 0.5, halfway between points 1
        // and 2.
        int i = 1;
        while (i < cum.length - 1 && cum[i] < s) i++;
        double seg = cum[i] - cum[i - 1];
        // f is clamped to 0..1, so distances past either end stay on the end points, and a
        // zero-length segment yields its start point.
        double f = seg <= 0 ? 0 : Math.max(0, Math.min(1, (s - cum[i - 1]) / seg));
        return pad.get(i - 1).lerp(pad.get(i), f);
    }

    /** Zet v op de eerste stevige vloer met vrije ruimte erboven in deze kolom. */
    static Vec3 vloer(ServerLevel sl, Vec3 v) {
        BlockPos b = BlockPos.containing(v);
        if (!sl.isLoaded(b)) return v;
        // Scans from 3 blocks above v down to 7 below it and returns the first sturdy-topped block
        // with no collision above it, so the highest floor in that window wins. The result's Y is
        // the top of that block, with X and Z kept.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos s = b.offset(0, dy - 1, 0);
            if (sl.getBlockState(s).isFaceSturdy(sl, s, Direction.UP)
                    && sl.getBlockState(s.above()).getCollisionShape(sl, s.above())
                            .isEmpty()) {
                return new Vec3(v.x, s.getY() + 1.0, v.z);
            }
        }
        // Unloaded columns and columns with no floor in the window leave v unchanged.
        return v;
    }

    /**
     * Tolerates half-built riders in which one figurant is null.
     */
    private static void weg(Ruiter r) {
        if (r.pluim != null) r.pluim.discard();
        if (r.guh != null) r.guh.discard();
    }

    static void opruimen() {
        RUITERS_NU.forEach(Z3Leven::weg);
        RUITERS_NU.clear();
        GIDS.values().forEach(Z3Leven::weg);
        GIDS.clear();
    }

    /**
     * One guide per player UUID; entries leave the map in gidsen once the player is no longer near
     * or no longer on the ride.
     */
    private static final Map<UUID, Ruiter> GIDS = new HashMap<>();
    /** Een blok of 9 voor de speler, hoogstens 0,42 blok/tick. */
    public static final double GIDS_VOOR = 9.0;
    public static final double GIDS_MAX = 0.42;

    /** Staat deze speler op de rit naar Pluimstal? */
    static boolean opRit(ServerPlayer p) {
        // True while the quest is active with goal 1 done and goal 2 not yet done.
        return Questlog.actief(p, "z3_hq03_pluimstal")
                && Z3Haken.doelKlaar(p, "z3_hq03_pluimstal", 1)
                && !Z3Haken.doelKlaar(p, "z3_hq03_pluimstal", 2);
    }

    /** De rijpad-afstand die het dichtst bij deze plek ligt. */
    static double dichtste(Vec3 v) {
        // Checks only path points, not points between them, and returns the cumulative distance of
        // the closest one; on a tie the earlier point wins because the test is strict.
        double best = Double.MAX_VALUE;
        double s = 0;
        for (int i = 0; i < pad.size(); i++) {
            double d = pad.get(i).distanceToSqr(v);
            if (d < best) {
                best = d;
                s = cum[i];
            }
        }
        return s;
    }

    /** Gids: volgt elke speler op zijn rit, een blok of 9 ervoor. */
    private static void gidsen(ServerLevel sl, List<ServerPlayer> spelers, double lengte) {
        Set<UUID> nodig = new HashSet<>();
        for (ServerPlayer p : spelers) {
            if (!opRit(p)) continue;
            nodig.add(p.getUUID());
            double sp = dichtste(p.position());
            // Example: player at path distance 100 on a 105-block path gives a target of 105, not
            // 109.
            double doel = Math.min(lengte, sp + GIDS_VOOR);
            Ruiter g = GIDS.get(p.getUUID());
            // A guide is rebuilt when missing or when either figurant was removed; it spawns
            // directly at the target and the start message is sent only then.
            if (g == null || g.pluim == null || g.pluim.isRemoved()
                    || g.guh == null || g.guh.isRemoved()) {
                if (g != null) weg(g);
                g = new Ruiter();
                g.afstand = doel;
                Vec3 v = vloer(sl, op(doel));
                g.pluim = Z3Figurant.maak(sl, v, 0, "vr_eco_pluimguh",
                        "textures/entity/vr_eco_pluimguh_roze.png",
                        "vr_eco_pluimguh", "ren", 1.0F);
                g.guh = Z3Figurant.maak(sl, v.add(0, 1.55, 0), 0, "guh",
                        "textures/entity/guh_bloesemguh.png",
                        "guh", "animation.guh.sit", 0.8F);
                if (g.pluim == null || g.guh == null) {
                    weg(g);
                    // The player stays in nodig, so nothing is torn down, and spawning is tried
                    // again on the next tick.
                    continue;
                }
                g.pluim.setCustomName(Component.translatable("vadsrijk.npc.naam.z3_veertje"));
                g.pluim.setCustomNameVisible(true);
                GIDS.put(p.getUUID(), g);
                p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.gids.start")
                        .withStyle(ChatFormatting.GOLD));
            }
            // Movement is clamped to ±0.42 per tick: a gap of 3 blocks moves it 0.42, and if the
            // player turns back the guide walks back at the same rate.
            double stap = Math.max(-GIDS_MAX, Math.min(GIDS_MAX, doel - g.afstand));
            g.afstand += stap;
            Vec3 v = vloer(sl, op(g.afstand));
            g.pluim.zet(v);
            g.guh.zet(v.add(0, 1.55, 0));
            g.guh.setYRot(g.pluim.getYRot());
        }
        // Discards guides of players who left the nearby list or are no longer on the ride.
        GIDS.entrySet().removeIf(e -> {
            if (!nodig.contains(e.getKey())) {
                weg(e.getValue());
                return true;
            }
            return false;
        });
    }

    /** Hoeveel ruiters lopen er nu? */
    public static int aantal() {
        return RUITERS_NU.size();
    }
}
