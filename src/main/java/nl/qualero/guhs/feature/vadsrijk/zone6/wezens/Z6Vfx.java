/*
 * Visual effects for zone 6, all as static calls on a ServerLevel or a boss. The telegraph and
 * boss methods pass their arguments straight on to Telegraaf and BaasVfx, and golf, zuil and
 * straal pass theirs to Vfx. Only kegel changes an argument on the way. The remaining methods send
 * their own particles, with counts and spread that grow with the radius or width they are given.
 * Nothing is stored between calls.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * Zone-6 effecten: doorgeefluiken naar {@link Telegraaf}, {@link BaasVfx} en
 * {@link Vfx}, plus een paar eigen deeltjeseffecten.
 */
public final class Z6Vfx {
    // Kleuren (RGB).
    public static final int ROOD    = 0xFF2A2A;
    /**
     * Each colour packs red, green and blue into one int as 0xRRGGBB, with no alpha byte.
     */
    public static final int ROZE    = 0xFF5FC8;
    public static final int PAARS   = 0xA040FF;
    public static final int GEEL    = 0xFFD62A;
    public static final int GRIJS   = 0x8A8A8A;
    public static final int ZAND    = 0xF2B8B0;
    public static final int SAFFRAAN= 0xFFC040;
    public static final int TURKOOIS= 0x5AD8D0;
    public static final int STER    = 0xFFF4C0;
    public static final int ZOUT    = 0xC8C4D4;

    private Z6Vfx() {}

    // Telegrafen: waarschuwingen voor een aanval.
    public static void cirkel(ServerLevel sl, Vec3 c, double r, int ticks, int kleur) { Telegraaf.cirkel(sl, c, r, ticks, kleur); }
    public static void lijn(ServerLevel sl, Vec3 a, Vec3 b, double breed, int ticks, int kleur) { Telegraaf.lijn(sl, a, b, breed, ticks, kleur); }
    /**
     * Only the horizontal part of dir counts: atan2(dir.z, dir.x) turns it into an angle in
     * radians in the XZ-plane. So (0,0,1) gives π/2, and a vertical or zero vector gives 0.
     */
    public static void kegel(ServerLevel sl, Vec3 punt, Vec3 dir, double r, double graden, int ticks, int kleur) { Telegraaf.kegel(sl, punt, Math.atan2(dir.z, dir.x), r, graden, ticks, kleur); }
    public static void donut(ServerLevel sl, Vec3 c, double binnen, double buiten, int ticks, int kleur) { Telegraaf.donut(sl, c, binnen, buiten, ticks, kleur); }
    public static void veilig(ServerLevel sl, Vec3 c, double r, int ticks) { Telegraaf.veilig(sl, c, r, ticks); }

    // Baas-effecten.
    public static void windup(VadsrijkBaas b, int ticks) { BaasVfx.windup(b, ticks); }
    /**
     * The boss is passed on as is; the effect's position comes from it.
     */
    public static void cast(VadsrijkBaas b, String id, int ticks) { BaasVfx.cast(b, id, ticks); }
    public static void treffer(VadsrijkBaas b, Vec3 waar, double r, int kleur) { BaasVfx.treffer(b, waar, r, kleur); }

    /** Opwaaiend zand. */
    public static void zand(ServerLevel sl, Vec3 v, double r) {
        // The count is 14 per block of radius, truncated. So r = 1.5 sends 21 sand particles here
        // and 15 dust particles below. Both spread r*0.5 sideways and a fixed amount vertically.
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.SAND.defaultBlockState()),
                v.x, v.y + 0.2, v.z, (int) (14 * r), r * 0.5, 0.2, r * 0.5, 0.1);
        sl.sendParticles(new DustParticleOptions(ZAND, 1.4f), v.x, v.y + 0.3, v.z, (int) (10 * r), r * 0.5, 0.3, r * 0.5, 0.0);
    }

    /** Sterrenglinstering. */
    public static void glinster(ServerLevel sl, Vec3 v, double r) {
        // Unlike zand, the counts have a floor. Even r = 0 sends 10 stars and 4 end rods, and r =
        // 2 sends 26 and 12.
        Vfx.deeltjes(sl, Deeltje.STER, v, (int) (10 + 8 * r), STER, r * 0.6, 0.06);
        sl.sendParticles(ParticleTypes.END_ROD, v.x, v.y, v.z, (int) (4 + 4 * r), r * 0.4, r * 0.4, r * 0.4, 0.02);
    }

    /** Zoutkristallen. */
    public static void zoutKorst(ServerLevel sl, Vec3 v, double w) {
        // w = 1 gives 14 crystals over a spread of 0.5.
        Vfx.deeltjes(sl, Deeltje.KRISTAL, v, (int) (8 + 6 * w), ZOUT, w * 0.5, 0.08);
    }

    /** Feest: confetti, hartjes en kersenbladeren. */
    public static void feest(ServerLevel sl, Vec3 v, double r) {
        // At r = 1 this sends 20 plus 12 confetti in two colours, 5 hearts raised by 0.4, and 10
        // cherry leaves.
        Vfx.deeltjes(sl, Deeltje.CONFETTI, v, (int) (20 * r), 0xFF8AD0, r * 0.6, 0.1);
        Vfx.deeltjes(sl, Deeltje.CONFETTI, v, (int) (12 * r), 0xFFC040, r * 0.6, 0.1);
        Vfx.deeltjes(sl, Deeltje.HART, v.add(0, r * 0.4, 0), (int) (3 + 2 * r), 0xFF7AC8, r * 0.4, 0.04);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, v.x, v.y, v.z, (int) (10 * r), r * 0.5, r * 0.5, r * 0.5, 0.05);
    }

    /** Golf. */
    public static void golf(ServerLevel sl, Vec3 v, double r, int kleur) { Vfx.golf(sl, v, r, kleur, 14); }

    /** Verschijn-zuil. */
    public static void zuil(ServerLevel sl, Vec3 v, double h, int kleur, int ticks) { Vfx.zuil(sl, v, h, kleur, ticks); }

    /** Straal. */
    public static void straal(ServerLevel sl, Vec3 a, Vec3 b, double breed, int kleur, int ticks) { Vfx.straal(sl, a, b, breed, kleur, ticks); }
}
