package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.Plot;

/**
 * Waar de aanwijzingen van de zaak op je eigen plot liggen, en naar welke je kijkt.
 */
public final class Sporen {
    private Sporen() {}

    /** Hoe ver je hoogstens van een spoor af mag zijn om het te pakken. */
    static final double PAK = 6.0;
    /** De grootste kijkhoek (in radialen) waaronder een spoor nog telt als gezien. */
    static final double MIK = 0.38;
    /** Binnen deze afstand glinsteren de sporen. */
    static final double ZICHT = 12.0;

    /** Hoe lang (in ticks) opgezochte plekken bewaard blijven. */
    private static final long VERS = 600;

    /**
     * This holds the case id, the game time of the lookup, and the block position per glass-card
     * id.
     */
    private record Plekken(String zaak, long tijd, Map<String, BlockPos> plekken) {}
    /** Opgezochte plekken per speler ({@link #vergeet} wist ze). */
    private static final Map<UUID, Plekken> CACHE = new ConcurrentHashMap<>();

    /** De oorsprong van je eigen plot — of {@code null} als je er niet op staat. */
    @Nullable
    public static BlockPos eigenPlot(ServerPlayer p) {
        // Returns a position only when the player is in Erfenis, has a base, and stands in that
        // base's cell on both X and Z.
        if (!Erfenis.in(p)) return null;
        Base b = ErfenisData.get(p.level().getServer()).van(p.getUUID());
        if (b == null) return null;
        if (Plot.cel(p.getBlockX()) != b.cx || Plot.cel(p.getBlockZ()) != b.cz) return null;
        return Plot.oorsprong(b.cx, b.cz);
    }

    /**
     * De blokpositie van een aanwijzing: de dichtstbijzijnde plek rond (x, z) waar de grond op hoogte 65 ligt,
     * in ringen tot zeven blokken ver; anders recht op (x, z).
     */
    public static BlockPos plek(ServerLevel level, BlockPos oorsprong, int x, int z) {
        // The search goes in square rings, nearest first. Ring r visits only cells whose larger
        // offset is exactly r, so each cell is checked once: r=0 is the spot itself, r=1 the 8
        // around it, and so on, up to 15×15 = 225 height lookups. The first match wins.
        int wx = oorsprong.getX() + x, wz = oorsprong.getZ() + z;
        for (int r = 0; r <= 7; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (java.lang.Math.max(java.lang.Math.abs(dx), java.lang.Math.abs(dz)) != r) continue;
                    int xx = wx + dx, zz = wz + dz;
                    int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xx, zz);
                    if (top == 65) return new BlockPos(xx, top, zz);
                }
        // If no cell within 7 blocks has its top at 65, the clue goes on the surface at (x, z),
        // whatever its height.
        return new BlockPos(wx, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz), wz);
    }

    /** De plek van elke glas-kaart van {@code z}, opgezocht en een tijd bewaard. */
    static Map<String, BlockPos> plekken(ServerPlayer p, BlockPos oorsprong, Zaak z) {
        long nu = p.level().getGameTime();
        Plekken c = CACHE.get(p.getUUID());
        // The cache is reused only for the same case, for less than 600 ticks, and while game time
        // has not gone back. For example, a lookup stored at 1000 serves until 1599 and is redone
        // at 1600.
        if (c != null && c.zaak().equals(z.id()) && nu - c.tijd() < VERS && nu >= c.tijd()) return c.plekken();
        Map<String, BlockPos> m = new HashMap<>();
        // If two cards share an id, the later card's position wins.
        for (Zaak.Kaart k : z.glasKaarten()) m.put(k.id(), plek(p.level(), oorsprong, k.x(), k.z()));
        CACHE.put(p.getUUID(), new Plekken(z.id(), nu, m));
        return m;
    }

    /** Vergeet de bewaarde plekken van een speler. */
    static void vergeet(UUID speler) { CACHE.remove(speler); }

    /**
     * Elke glas-kaart van de actieve zaak die je nog niet gevonden hebt, met haar plek.
     * Leeg als je niet op je eigen plot staat of geen zaak actief is.
     */
    static List<Map.Entry<Zaak.Kaart, BlockPos>> open(ServerPlayer p, Voortgang v) {
        // Returns a new list each call, in glasKaarten order, holding only cards not yet in
        // gevonden.
        List<Map.Entry<Zaak.Kaart, BlockPos>> uit = new ArrayList<>();
        Zaak z = v.actief == null ? null : Zaken.van(v.actief);
        BlockPos o = eigenPlot(p);
        if (z == null || o == null) return uit;
        Map<String, BlockPos> m = plekken(p, o, z);
        for (Zaak.Kaart k : z.glasKaarten())
            if (!v.gevonden.contains(k.id()) && m.containsKey(k.id()))
                uit.add(Map.entry(k, m.get(k.id())));
        return uit;
    }

    /** Glinstering op elke open plek, alleen voor deze speler: drie puntjes voor een afdruk, een wolkje voor de rest. */
    static void glinster(ServerPlayer p, Voortgang v, long tick) {
        for (Map.Entry<Zaak.Kaart, BlockPos> e : open(p, v)) {
            BlockPos b = e.getValue();
            Vec3 m = Vec3.atBottomCenterOf(b);
            // Alleen binnen zichtafstand.
            if (p.position().distanceToSqr(m) > 12 * 12) continue;

            int kleur = e.getKey().kleur();
            DustParticleOptions stof = new DustParticleOptions(kleur, 0.9f);
            // Cards whose id contains "afdruk" get a diagonal trail. The offsets are x
            // -0.35/0/+0.35 and z -0.1/-0.35/-0.6.
            if (e.getKey().id().contains("afdruk")) {
                // Drie puntjes op een rij, als voetstappen.
                for (int i = 0; i < 3; i++)
                    p.level().sendParticles(p, stof, true, false,
                            m.x - 0.35 + i * 0.35, m.y + 0.05, m.z - 0.1 - i * 0.25,
                            1, 0.02, 0.0, 0.02, 0.0);
            } else {
                // The particles are sent only to p, so other players don't see this player's
                // clues.
                p.level().sendParticles(p, stof, true, false,
                        m.x, m.y + 0.15, m.z, 3, 0.18, 0.06, 0.18, 0.0);
            }
            // Elke seconde een sprankje boven het spoor.
            if (tick % 20 == 0)
                p.level().sendParticles(p, ParticleTypes.END_ROD, true, false,
                        m.x, m.y + 0.5, m.z, 1, 0.1, 0.15, 0.1, 0.005);
        }
    }

    /**
     * Het open spoor binnen bereik waar {@code p} het meest recht naar kijkt, of {@code null}.
     */
    @Nullable
    static Zaak.Kaart gezien(ServerPlayer p, Voortgang v) {
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getLookAngle();
        Zaak.Kaart beste = null;
        // Starting at MIK means a clue counts only within 0.38 rad (about 22°) of the view
        // direction.
        double besteHoek = MIK;
        for (Map.Entry<Zaak.Kaart, BlockPos> e : open(p, v)) {
            Vec3 m = Vec3.atBottomCenterOf(e.getValue()).add(0, 0.1, 0);
            Vec3 naar = m.subtract(oog);
            double afstand = naar.length();
            // Reach is measured from the eyes to a point 0.1 above the block's bottom centre.
            if (afstand > PAK) continue;
            // Sta je er vlak boven, dan telt de kijkrichting niet.
            double plat = Math.hypot(m.x - p.getX(), m.z - p.getZ());
            // The dot product is clamped because rounding can push it just past ±1, and acos would
            // then return NaN.
            double hoek = plat < 1.6 ? 0 : Math.acos(Math.max(-1, Math.min(1, naar.normalize().dot(kijk))));
            // Because of <=, a tie goes to the later clue, so of several clues underfoot (angle 0)
            // the last one wins.
            if (hoek <= besteHoek) { besteHoek = hoek; beste = e.getKey(); }
        }
        return beste;
    }

    /** Hoe ver het dichtstbijzijnde open spoor is; -1 als er geen is. */
    static double dichtstbij(ServerPlayer p, Voortgang v) {
        double d = -1;
        for (Map.Entry<Zaak.Kaart, BlockPos> e : open(p, v)) {
            // Distance is taken from the feet to the block's bottom centre. The result is -1 when
            // nothing is open.
            double a = java.lang.Math.sqrt(p.position().distanceToSqr(Vec3.atBottomCenterOf(e.getValue())));
            if (d < 0 || a < d) d = a;
        }
        return d;
    }

    /** Hoeveel sporen van de zaak gevonden zijn, in de actiebalk. */
    static void hud(ServerPlayer p, Zaak z, Voortgang v) {
        int alle = z.glasKaarten().size();
        // Only found ids that belong to this case are counted, so leftovers in gevonden don't
        // raise the count.
        long gv = z.glasKaarten().stream().filter(k -> v.gevonden.contains(k.id())).count();
        p.sendOverlayMessage(Component.translatable("sherlock.hud.sporen", gv, alle,
                Component.translatable("sherlock.zaak." + z.id() + ".titel")));
    }
}
