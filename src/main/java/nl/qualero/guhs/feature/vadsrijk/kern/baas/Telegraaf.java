package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vorm;

/**
 * Bord-telegrafie: laat zien WAAR een aanval valt, vóór hij raakt. Standaard
 * als grond-decal via {@code Vfx}; zonder decals als stofdeeltjes.
 */
public final class Telegraaf {

    /** Rood. */
    public static final int ROOD = 0xFF2A2A;
    /** Roze. */
    public static final int ROZE = 0xFF5FC8;
    /** Grijs. */
    public static final int GRIJS = 0x8A8A8A;
    /** Paars. */
    public static final int PAARS = 0xA040FF;
    /** Geel. */
    public static final int GEEL = 0xFFD62A;

    /** Eén lopende telegraaf in de deeltjes-modus; t[0] telt de verstreken ticks. */
    private record Actief(ServerLevel level, Vec3 a, Vec3 b, double straal, int duur, int kleur, boolean lijn, int[] t) {}
    /**
     * Used only in particle mode and emptied by tick(). Shared across all levels.
     */
    private static final List<Actief> ALLE = new ArrayList<>();

    private Telegraaf() {}

    /** Schakelaar: grond-decal i.p.v. stofdeeltjes. */
    public static boolean DECALS = true;

    /** Cirkelvormige telegraaf op grond-niveau — de standaard. */
    public static void cirkel(ServerLevel level, Vec3 centrum, double straal, int ticks, int kleur) {
        // In decal mode nothing is added to ALLE, so tick() has no work for it.
        if (DECALS) {
            Vfx.decal(level, Vorm.cirkel(straal), centrum, 0, ticks, kleur, 0);
            return;
        }
        ALLE.add(new Actief(level, centrum, centrum, straal, ticks, kleur, false, new int[1]));
    }

    /** Lineaire telegraaf van {@code a} naar {@code b}. */
    public static void lijn(ServerLevel level, Vec3 a, Vec3 b, double breedte, int ticks, int kleur) {
        if (DECALS) {
            Vfx.decalLijn(level, a, b, breedte, ticks, kleur, 0);
            return;
        }
        // Stored as half the width, since each side band is drawn that far from the centre line.
        ALLE.add(new Actief(level, a, b, breedte / 2.0, ticks, kleur, true, new int[1]));
    }

    // --- de overige telegraaf-vormen — kegel, donut, veilige-zone ---

    /** Kegelvormige telegraaf: {@code punt} is de top, {@code r} het bereik,
     *  {@code graden} de openingshoek, {@code richting} de horizontale as. */
    public static void kegel(ServerLevel level, Vec3 punt, double richting,
                             double r, double graden, int ticks, int kleur) {
        // Cone, donut and safe zone are always decals, whatever DECALS is set to.
        Vfx.decal(level, Vorm.kegel(r, graden), punt, richting, ticks, kleur, 0);
    }

    /** Donut: een ring tussen {@code binnen} en {@code buiten}. */
    public static void donut(ServerLevel level, Vec3 centrum, double binnen, double buiten,
                             int ticks, int kleur) {
        Vfx.decal(level, Vorm.donut(binnen, buiten), centrum, 0, ticks, kleur, 0);
    }

    /** Veilige-zone-marker: een roze cirkel, anders dan de rode gevaartoon. */
    public static void veilig(ServerLevel level, Vec3 centrum, double straal, int ticks) {
        Vfx.decal(level, Vorm.veilig(straal), centrum, 0, ticks, ROZE, 0);
    }

    /** Eén tik voor alle actieve deeltjes-telegrafieën. */
    public static void tick() {
        Iterator<Actief> it = ALLE.iterator();
        while (it.hasNext()) {
            Actief t = it.next();
            // Post-increment: the first tick sees 0, and the entry is removed once nu reaches
            // duur. Example: duur 20 draws at 0, 3, …, 18, seven times.
            int nu = t.t()[0]++;
            if (nu >= t.duur()) { it.remove(); continue; }
            // elke derde tick: de omtrek, plus een vulling die meegroeit met de
            // verstreken tijd.
            if (nu % 3 != 0) continue;
            // Runs from 0 up to just below 1.
            double vol = (double) nu / t.duur();
            DustParticleOptions stof = new DustParticleOptions(t.kleur(), 1.6F);
            if (!t.lijn()) {
                // Omtrek: een cirkel op het bereik.
                int n = (int) Math.max(12, t.straal() * 7);
                // About 7 points per block of radius, at least 12; radius 3 gives 21.
                for (int i = 0; i < n; i++) {
                    double a = 2 * Math.PI * i / n;
                    t.level().sendParticles(stof, t.a().x + Math.cos(a) * t.straal(), t.a().y + 0.1,
                            t.a().z + Math.sin(a) * t.straal(), 1, 0, 0, 0, 0);
                }
                // Binnenste ring: groeit van het midden naar de omtrek.
                double r = t.straal() * vol;
                // At vol 0, r is 0 and all 6 points sit on the centre.
                int m = (int) Math.max(6, r * 6);
                for (int i = 0; i < m; i++) {
                    double a = 2 * Math.PI * i / m;
                    t.level().sendParticles(stof, t.a().x + Math.cos(a) * r, t.a().y + 0.1,
                            t.a().z + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            } else {
                // Lijn: twee zijbanden op het bereik, een middenstrook die
                // meeloopt met de verstreken tijd.
                Vec3 d = t.b().subtract(t.a());
                double len = d.length();
                // A horizontal perpendicular, scaled to the half-width.
                Vec3 n = new Vec3(-d.z, 0, d.x).normalize().scale(t.straal());
                // A point every 0.6 blocks. If a equals b, len is 0 and only one point is drawn;
                // the max below avoids division by zero.
                for (double s = 0; s <= len; s += 0.6) {
                    Vec3 p = t.a().add(d.scale(s / Math.max(0.01, len)));
                    t.level().sendParticles(stof, p.x + n.x, p.y + 0.1, p.z + n.z, 1, 0, 0, 0, 0);
                    t.level().sendParticles(stof, p.x - n.x, p.y + 0.1, p.z - n.z, 1, 0, 0, 0, 0);
                    if (s <= len * vol) {
                        // The centre strip spreads by 30% of the half-width to each side.
                        t.level().sendParticles(stof, p.x, p.y + 0.1, p.z, 1, t.straal() * 0.3, 0, t.straal() * 0.3, 0);
                    }
                }
            }
        }
    }
}
