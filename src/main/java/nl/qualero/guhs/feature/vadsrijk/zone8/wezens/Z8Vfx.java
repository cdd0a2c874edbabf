/*
 * Particle effects for zone 8 creatures, built on server-side ServerLevel.sendParticles. cirkel,
 * lijn, kegel and golf forward unchanged to Z6Vfx. aarde, modder, stukken, noten and betovering
 * spawn their own bursts, mostly scaled by a strength factor kracht.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

/**
 * De VFX van zone 8 — het gereedschap uit zone 6 hergebruikt, de palet van zone 8 erbovenop.
 */
public final class Z8Vfx {
    /**
     * Packed 0xRRGGBB colours; LILA also tints the dust in betovering.
     */
    public static final int ROOD = 0xFF2A2A, ROZE = 0xFF5FC8, PAARS = 0xA040FF;
    public static final int GEEL = 0xFFD62A, LILA = 0xB58CFF, GOUD = 0xE8BE54, GRAUW = 0x9696A0;

    private Z8Vfx() { }

    // gereedschap uit zone 6
    public static void cirkel(ServerLevel d, Vec3 c, double r, int n, int kleur) {
        Z6Vfx.cirkel(d, c, r, n, kleur);
    }

    public static void lijn(ServerLevel d, Vec3 a, Vec3 b, double r, int n, int kleur) {
        Z6Vfx.lijn(d, a, b, r, n, kleur);
    }

    public static void kegel(ServerLevel d, Vec3 p, Vec3 blik, double r, double g, int n, int kleur) {
        Z6Vfx.kegel(d, p, blik, r, g, n, kleur);
    }

    public static void aarde(ServerLevel d, Vec3 p, double kracht) {
        // The count grows with strength: kracht 1 gives (int)(14 + 14) = 28 particles and kracht
        // 0.5 gives 21. The horizontal spread is half of kracht.
        d.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
                p.x, p.y + 0.2, p.z, (int) (14 + 14 * kracht), kracht * 0.5, 0.2, kracht * 0.5, 0.12);
    }

    public static void modder(ServerLevel d, Vec3 p, double kracht) {
        d.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MUD.defaultBlockState()),
                p.x, p.y + 0.3, p.z, (int) (16 + 14 * kracht), kracht * 0.5, 0.25, kracht * 0.5, 0.10);
    }

    public static void stukken(ServerLevel d, Vec3 p, Item wat, int n, double verstrooiing) {
        // All three spread axes use 0.4 × verstrooiing, so the item fragments scatter evenly in
        // every direction.
        d.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, wat),
                p.x, p.y, p.z, n, verstrooiing * 0.4, verstrooiing * 0.4, verstrooiing * 0.4, 0.12);
    }

    public static void noten(ServerLevel d, Vec3 p, int n) {
        for (int i = 0; i < n; i++) {
            // With a count of 0, sendParticles sends one particle and uses the offset x as its
            // colour value. nextInt(24)/24.0 picks one of 24 note hues, each in a random spot
            // within 1.2 blocks sideways.
            d.sendParticles(ParticleTypes.NOTE,
                    p.x + (d.getRandom().nextDouble() - 0.5) * 1.2,
                    p.y + d.getRandom().nextDouble() * 0.5,
                    p.z + (d.getRandom().nextDouble() - 0.5) * 1.2, 0, d.getRandom().nextInt(24) / 24.0, 0, 0, 1);
        }
    }

    public static void betovering(ServerLevel d, Vec3 p, double kracht) {
        // Dust count is (int)(20 × kracht), so kracht 1 gives 20. The enchant particles stay at a
        // fixed 30.
        d.sendParticles(new DustParticleOptions(LILA, 1.6f), p.x, p.y, p.z,
                (int) (20 * kracht), kracht * 0.4, kracht * 0.6, kracht * 0.4, 0);
        d.sendParticles(ParticleTypes.ENCHANT, p.x, p.y + 0.5, p.z, 30, kracht * 0.4, kracht * 0.5, kracht * 0.4, 0.6);
        // Four hearts rise above the centre, lifted by half the strength.
        Vfx.deeltjes(d, Deeltje.HART, p.add(0, kracht * 0.5, 0), 4, 0xFF7AC8, kracht * 0.4, 0.04);
    }

    public static void golf(ServerLevel d, Vec3 p, double kracht, int kleur) {
        Z6Vfx.golf(d, p, kracht, kleur);
    }
}
