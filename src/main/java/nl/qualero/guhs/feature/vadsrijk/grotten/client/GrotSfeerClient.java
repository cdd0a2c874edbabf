/*
 * Client-side cave ambience driven by the NeoForge post-tick event. Each tick, when a player and
 * level exist, the game is not paused, the level is in Vadsrijk and the player stands inside a
 * cave, it adds up to three particles around the player, with kind and vertical drift chosen by
 * the cave's zone. A static countdown shared by all caves times a distant drip or chime sound,
 * sometimes followed by a quieter second one. The countdown only runs while the player is in a
 * cave, so it pauses outside.
 */
package nl.qualero.guhs.feature.vadsrijk.grotten.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.grotten.GrotData;
import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Client-kant van de grotten: zwevende deeltjes en af en toe een ver gedruppel. */
public final class GrotSfeerClient {
    private GrotSfeerClient() {}

    public static void init(IEventBus modBus) {
        // Registers on the game event bus; the modBus argument is not used.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    /**
     * Ticks left until the next distant sound; reset to 100–279 after each one.
     */
    private static int volgendeDruppel = 100;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        ClientLevel l = mc.level;
        if (p == null || l == null || mc.isPaused() || !Vadsrijk.in(l)) {
            return;
        }
        // Alleen binnen een grot.
        GrotData.Grot g = Grotten.op(p.getX(), p.getY(), p.getZ());
        if (g == null) {
            return;
        }
        RandomSource r = l.getRandom();
        // Drie deeltjes per tick in de lucht rond de speler; soort en drift hangen af van de zone.
        for (int i = 0; i < 3; i++) {
            double x = p.getX() + (r.nextDouble() - 0.5) * 22;
            // x and z spread over ±11 blocks; y spans −2.4 to +5.6, so particles sit mostly above
            // the player.
            double y = p.getY() + (r.nextDouble() - 0.3) * 8;
            double z = p.getZ() + (r.nextDouble() - 0.5) * 22;
            // Positions inside solid blocks are skipped, so some ticks add fewer than three
            // particles.
            if (!l.getBlockState(BlockPos.containing(x, y, z)).isAir()) {
                continue;
            }
            ParticleOptions soort = deeltje(g.zone(), r);
            // Horizontal drift stays within ±0.005; vertically, zones 2 and 4 sink while zone 5
            // and the rest rise slowly.
            l.addParticle(soort, x, y, z, (r.nextDouble() - 0.5) * 0.01,
                    switch (g.zone()) {
                        case 2 -> -0.02;
                        case 4 -> -0.04;
                        case 5 -> 0.004;
                        default -> 0.005;
                    }, (r.nextDouble() - 0.5) * 0.01);
        }
        // Af en toe een ver druppel- of klinkgeluid boven de speler, soms met een tweede, zachtere erachteraan.
        if (--volgendeDruppel <= 0) {
            // At 20 ticks per second this is roughly 5 to 14 seconds between sounds.
            volgendeDruppel = 100 + r.nextInt(180);
            double hoek = r.nextDouble() * Math.PI * 2;
            // The sound sits on a random bearing 4 to 10 blocks out horizontally.
            double d = 4 + r.nextDouble() * 6;
            double x = p.getX() + Math.cos(hoek) * d;
            double z = p.getZ() + Math.sin(hoek) * d;
            SoundEvent s = switch (g.zone()) {
                case 2, 5 -> SoundEvents.AMETHYST_BLOCK_CHIME;
                default -> SoundEvents.POINTED_DRIPSTONE_DRIP_WATER;
            };
            // Played 3 to 7 blocks above the player at volume 0.55 with pitch 0.8–1.2, without
            // distance delay.
            l.playLocalSound(x, p.getY() + 3 + r.nextDouble() * 4, z,
                    s, SoundSource.AMBIENT, 0.55F, 0.8F + r.nextFloat() * 0.4F, false);
            // Half the time a softer follow-up plays at an offset of (+3, +5, −3) with pitch
            // 0.7–0.9 and distance delay on.
            if (r.nextBoolean()) {
                l.playLocalSound(x + 3, p.getY() + 5, z - 3, s, SoundSource.AMBIENT, 0.25F,
                        0.7F + r.nextFloat() * 0.2F, true);
            }
        }
    }

    private static ParticleOptions deeltje(int zone, RandomSource r) {
        // Each zone mixes a rare and a common particle; the rare one appears with chance 1 in 5 in
        // zone 1, 1 in 4 in zones 2 and 5 and the default case, and 1 in 3 in zones 3 and 4.
        return switch (zone) {
            case 1 -> r.nextInt(5) == 0 ? ParticleTypes.GLOW : ParticleTypes.SPORE_BLOSSOM_AIR;
            case 2 -> r.nextInt(4) == 0 ? ParticleTypes.END_ROD : ParticleTypes.SNOWFLAKE;
            case 3 -> r.nextInt(3) == 0 ? ParticleTypes.WAX_ON : ParticleTypes.MYCELIUM;
            case 4 -> r.nextInt(3) == 0 ? ParticleTypes.GLOW : ParticleTypes.DRIPPING_DRIPSTONE_WATER;
            default -> r.nextInt(4) == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH;
        };
    }
}
