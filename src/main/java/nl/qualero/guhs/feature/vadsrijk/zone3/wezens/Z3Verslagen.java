/*
 * Static effect helpers that each spawn a burst of particles and play sounds at a position when a
 * zone 3 creature is beaten or leaves. Most helpers take a width and a height and scale the spread
 * and height of their particles by them, so one helper fits creatures of any size. rook hands off
 * to the zone 2 smoke plume and aims it at the zeppelin point for this position, and weg reads its
 * size from the creature's bounding box. Sounds are played with a null player, so no nearby client
 * is left out.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Wezen;

/**
 * Deeltjes en geluiden voor verslagen of vertrekkende wezens van zone 3.
 */
public final class Z3Verslagen {

    private Z3Verslagen() {}

    /** Windrichting waarin de brokjes van {@link #pluis} meewaaien. */
    private static final net.minecraft.world.phys.Vec3 WIND =
            new net.minecraft.world.phys.Vec3(0.9, 0.25, 0.35).normalize();

    /** Grijze pluis en as, met brokjes die met de wind meewaaien. */
    public static void pluis(ServerLevel sl, Vec3 pos, float breed, float hoog) {
        // The burst is centred at half the given height above the base position.
        double y = pos.y + hoog * 0.5;
        // In each sendParticles call the arguments are count, then x, y and z spread, then speed;
        // a speed of 0 keeps the dust where it appears.
        sl.sendParticles(new DustParticleOptions(0xA9A7B2, 2.0F),
                pos.x, y, pos.z, 36, breed * 0.5, hoog * 0.4, breed * 0.5, 0.0);
        sl.sendParticles(ParticleTypes.WHITE_ASH,
                pos.x, y, pos.z, 50, breed * 0.6, hoog * 0.5, breed * 0.6, 0.02);
        // Opwaaiende brokjes langs de windrichting.
        for (int i = 0; i < 8; i++) {
            // Step i moves 0.7 blocks further along the normalised wind and 0.12 higher; at i = 7
            // that is 4.9 blocks downwind and 0.84 above the 0.4 height mark.
            Vec3 p = pos.add(WIND.scale(i * 0.7)).add(0.0, hoog * 0.4 + i * 0.12, 0.0);
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.DEAD_BUSH.defaultBlockState()),
                    p.x, p.y, p.z, 3, 0.3, 0.3, 0.3, 0.05);
            sl.sendParticles(ParticleTypes.POOF, p.x, p.y, p.z, 1, 0.2, 0.2, 0.2, 0.01);
        }
        // Two break sounds are layered: a louder, lower leaf break and then a wool break.
        sl.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.HOSTILE, 1.1F, 0.7F);
        sl.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 0.9F, 0.6F);
    }

    /** Stof, eikenbladeren en een wolkje aan de voet. */
    public static void blaadjes(ServerLevel sl, Vec3 pos, float breed, float hoog) {
        sl.sendParticles(new DustParticleOptions(0x8C7A62, 1.8F),
                pos.x, pos.y + hoog * 0.4, pos.z, 30, breed * 0.5, hoog * 0.4, breed * 0.5, 0.0);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.OAK_LEAVES.defaultBlockState()),
                pos.x, pos.y + hoog * 0.5, pos.z, 24, breed * 0.5, hoog * 0.4, breed * 0.5, 0.1);
        // The cloud stays near the ground, 0.3 above the base with only 0.1 vertical spread.
        sl.sendParticles(ParticleTypes.CLOUD,
                pos.x, pos.y + 0.3, pos.z, 10, breed * 0.4, 0.1, breed * 0.4, 0.03);
        sl.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.0F, 0.8F);
    }

    /** Rookpluim van zone 2, gericht met de zeppelinpositie van zone 3. */
    public static void rook(ServerLevel sl, Vec3 pos, float hoog,
            @javax.annotation.Nullable net.minecraft.network.chat.Component roep) {
        // Only the position, height and call text are passed on; the target point comes from
        // Z3WezensPlekken.zeppelin for this position.
        nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Verslagen.rookpluim(
                sl, pos, hoog, Z3WezensPlekken.zeppelin(pos.x, pos.y, pos.z), roep);
    }

    /** Rook, donker stof en zielen. */
    public static void wisp(ServerLevel sl, Vec3 pos, float breed, float hoog) {
        // Each of the three layers is centred a bit higher than the last, at 0.5, 0.5 and 0.6 of
        // the height, with the souls spread more tightly.
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                pos.x, pos.y + hoog * 0.5, pos.z, 20, breed * 0.4, hoog * 0.4, breed * 0.4, 0.02);
        sl.sendParticles(new DustParticleOptions(0x3A3550, 1.6F),
                pos.x, pos.y + hoog * 0.5, pos.z, 30, breed * 0.5, hoog * 0.5, breed * 0.5, 0.0);
        sl.sendParticles(ParticleTypes.SOUL,
                pos.x, pos.y + hoog * 0.6, pos.z, 6, breed * 0.3, hoog * 0.3, breed * 0.3, 0.03);
        sl.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.4F, 0.8F);
    }

    /** Oranje glas- en honingscherven met een brekend geluid. */
    public static void hars(ServerLevel sl, Vec3 pos, float breed, float hoog) {
        // The glass shards fly fastest, at speed 0.2, with the honey shards slightly slower at
        // 0.15.
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.ORANGE_STAINED_GLASS.defaultBlockState()),
                pos.x, pos.y + hoog * 0.5, pos.z, 40, breed * 0.5, hoog * 0.4, breed * 0.5, 0.2);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.HONEY_BLOCK.defaultBlockState()),
                pos.x, pos.y + hoog * 0.5, pos.z, 24, breed * 0.5, hoog * 0.4, breed * 0.5, 0.15);
        sl.sendParticles(new DustParticleOptions(0xFF8AC8, 1.4F),
                pos.x, pos.y + hoog * 0.6, pos.z, 16, breed * 0.4, hoog * 0.3, breed * 0.4, 0.0);
        sl.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.1F, 0.6F);
        sl.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                SoundEvents.HONEY_BLOCK_BREAK, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /** Een vertrekkend wezen verdwijnt in een wolkje. */
    public static void weg(ServerLevel sl, Z3Wezen w) {
        // Centred at half the creature's bounding-box height, with spread taken from its width and
        // height, so larger creatures give a wider cloud.
        sl.sendParticles(ParticleTypes.POOF,
                w.getX(), w.getY() + w.getBbHeight() * 0.5, w.getZ(),
                30, w.getBbWidth() * 0.5, w.getBbHeight() * 0.4, w.getBbWidth() * 0.5, 0.05);
        sl.playSound(null, w.blockPosition(), SoundEvents.FOX_SNIFF, SoundSource.HOSTILE, 1.0F, 0.6F);
    }
}
