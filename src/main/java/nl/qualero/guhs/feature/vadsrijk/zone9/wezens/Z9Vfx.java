/*
 * Sends particle effects for zone-9 creatures from the server side. The methods cirkel, lijn,
 * kegel and golf pass their arguments unchanged to Z6Vfx. The other methods build dust, item,
 * squid-ink and heart particles directly through ServerLevel.sendParticles. Colours are packed
 * 0xRRGGBB ints used as DustParticleOptions colours. The class keeps no mutable state and cannot
 * be instantiated.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

/**
 * Deeltjes-helpers voor de zone-9-wezens; cirkel, lijn, kegel en golf lopen via {@link Z6Vfx}.
 */
public final class Z9Vfx {

    public static final int ROOD = 0xFF2A2A;
    public static final int PAARS = 0xA040FF;
    public static final int INKT = 0x3A3480;
    public static final int INKTLICHT = 0x7C74D2;

    /**
     * kleur walks this palette in order and sends one dust burst per entry, so adding a colour
     * adds a burst.
     */
    private static final int[] KLEUREN = {0xE45C8C, 0xF0C254, 0x7EB2E8, 0x78C080, 0xB58CFF};

    private Z9Vfx() {
    }

    public static void cirkel(ServerLevel sl, Vec3 c, double r, int ticks, int kleur) {
        Z6Vfx.cirkel(sl, c, r, ticks, kleur);
    }

    public static void lijn(ServerLevel sl, Vec3 a, Vec3 b, double breed, int ticks, int kleur) {
        Z6Vfx.lijn(sl, a, b, breed, ticks, kleur);
    }

    public static void kegel(ServerLevel sl, Vec3 punt, Vec3 dir, double r, double graden, int ticks, int kleur) {
        Z6Vfx.kegel(sl, punt, dir, r, graden, ticks, kleur);
    }

    public static void golf(ServerLevel sl, Vec3 v, double r, int kleur) {
        Z6Vfx.golf(sl, v, r, kleur);
    }

    /** Item-deeltjes die opspatten. */
    public static void stukken(ServerLevel sl, Vec3 v, Item item, int n, double r) {
        // The spread scales with r, at 0.4r horizontally and 0.3r vertically, and speed 0.1 makes
        // the item bits fly outward.
        sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, item),
                v.x, v.y, v.z, n, r * 0.4, r * 0.3, r * 0.4, 0.1);
    }

    /** Inktspat: stof in inktkleur plus inktvisinkt. */
    public static void inkt(ServerLevel sl, Vec3 v, double r, int n) {
        sl.sendParticles(new DustParticleOptions(INKT, 1.8f), v.x, v.y + 0.2, v.z,
                n, r * 0.4, 0.15, r * 0.4, 0.0);
        // The ink count is a fifth of n but never below one: n=12 gives 2 and n=3 gives 1.
        sl.sendParticles(ParticleTypes.SQUID_INK, v.x, v.y + 0.3, v.z,
                Math.max(1, n / 5), r * 0.3, 0.1, r * 0.3, 0.02);
    }

    /** Boog van inkt van a naar b, met de top op hoogte hoog. */
    public static void boog(ServerLevel sl, Vec3 a, Vec3 b, double hoog) {
        // Takes thirteen samples, i from 0 to 12 inclusive, so both end points a and b get
        // particles.
        for (int i = 0; i <= 12; i++) {
            double f = i / 12.0;
            // The lift 4*hoog*f*(1-f) is zero at both ends and peaks at exactly hoog when f=0.5,
            // e.g. hoog=2 gives 4*2*0.25 = 2. The lerp underneath follows any height difference
            // between a and b.
            Vec3 v = a.lerp(b, f).add(0.0, 4 * hoog * f * (1 - f), 0.0);
            sl.sendParticles(new DustParticleOptions(INKT, 1.6f), v.x, v.y, v.z, 2, 0.06, 0.06, 0.06, 0.0);
        }
    }

    /** Vijf kleuren stof plus harten. */
    public static void kleur(ServerLevel sl, Vec3 v, double r) {
        for (int k : KLEUREN) {
            // The count truncates 7*r, so r=1.5 gives 10 per colour and any r below about 0.143
            // gives a count of 0.
            sl.sendParticles(new DustParticleOptions(k, 1.5f), v.x, v.y, v.z,
                    (int) (7 * r), r * 0.4, r * 0.4, r * 0.4, 0.0);
        }
        sl.sendParticles(ParticleTypes.HEART, v.x, v.y + 0.6, v.z, 2, 0.3, 0.2, 0.3, 0.0);
    }
}
