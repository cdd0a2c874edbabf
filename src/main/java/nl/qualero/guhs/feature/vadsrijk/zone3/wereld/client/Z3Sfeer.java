/*
 * Runs once per client tick and spawns local particles and plays local sounds around the player
 * while they are in Zone 3. It picks an area id from the player's position, falling back to
 * z3_zee. It then adds, in this order, area particles, chimney smoke, beehive wax, an underground
 * heartbeat and random ambient sounds. Every roll draws from one shared RandomSource, and the only
 * state kept between ticks is the heartbeat counter.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.world.GuhTime;

/**
 * Client-sfeer in Zone 3: partikels en geluiden per gebied, rook uit de
 * schoorstenen, was bij de bijenkorven, een hartslag onder de grond nabij
 * de stam en knetterende kampvuren. Alles lokaal gesimuleerd.
 */
final class Z3Sfeer {

    /**
     * All chances below are per tick and are drawn from this one source.
     */
    private static final RandomSource R = RandomSource.create();
    /**
     * Counts qualifying ticks for the heartbeat; the count keeps its value while the player is out
     * of range, so the next beat resumes from there.
     */
    private static int hartslag;

    private Z3Sfeer() {}

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        LocalPlayer p = mc.player;
        // Nothing runs without a level or player, outside Vadsrijk, or while the game is paused.
        if (l == null || p == null || !Vadsrijk.in(l) || mc.isPaused()) return;
        if (!Z3WereldPlekken.inZone3(p.getX(), p.getZ())) return;

        double x = p.getX(), y = p.getY(), z = p.getZ();
        Z3WereldPlekken.Gebied3 g = Z3WereldPlekken.gebied(x, y, z);
        // A null area maps to z3_zee, which matches no particle case and takes the default ambient
        // sound.
        String id = g == null ? "z3_zee" : g.id();
        long t = GuhTime.timeOfDay(l);
        // Night here is the open range 13000..23000, a hard cut unlike the ramped nachtFactor of
        // the sky.
        boolean nacht = t > 13000 && t < 23000;
        // This is the horizontal distance from (1404, -576) and sets the firefly, honey and
        // heartbeat ranges.
        double rStam = Math.hypot(x - 1404, z + 576);

        // --- Blijvende sfeerpartikels per gebied ---
        switch (id) {
            // Arrow cases never fall through; nextInt(2) == 0 fires on about half the ticks and
            // nextInt(3) == 0 on about a third.
            case "z3_kruinzee", "z3_honingtak" -> {
                if (R.nextInt(2) == 0) {
                    l.addParticle(ParticleTypes.CHERRY_LEAVES,
                            x + R.nextGaussian() * 10, y + 6 + R.nextDouble() * 6,
                            z + R.nextGaussian() * 10, 0, 0, 0);
                }
                if (nacht && R.nextInt(3) == 0) {
                    l.addParticle(ParticleTypes.FIREFLY,
                            x + R.nextGaussian() * 12, y + 1 + R.nextDouble() * 5,
                            z + R.nextGaussian() * 12, 0, 0, 0);
                }
            }
            case "z3_wortelvelden" -> {
                // Fireflies appear at night anywhere in this area, and within 140 blocks at any
                // hour.
                if (nacht || rStam < 140) {
                    if (R.nextInt(2) == 0) {
                        l.addParticle(ParticleTypes.FIREFLY,
                                x + R.nextGaussian() * 12, y + 1 + R.nextDouble() * 4,
                                z + R.nextGaussian() * 12, 0, 0, 0);
                    }
                }
                if (rStam < 140 && R.nextInt(6) == 0) {
                    l.addParticle(ParticleTypes.FALLING_HONEY,
                            x + R.nextGaussian() * 10, y + 10, z + R.nextGaussian() * 10, 0, 0, 0);
                }
            }
            case "z3_schorsstad" -> {
                if (R.nextInt(4) == 0) {
                    l.addParticle(ParticleTypes.FALLING_DRIPSTONE_WATER,
                            x + R.nextGaussian() * 10, y + 8, z + R.nextGaussian() * 10, 0, 0, 0);
                }
            }
            case "z3_wortelduister", "z3_hart" -> {
                if (R.nextInt(3) == 0) {
                    l.addParticle(ParticleTypes.GLOW,
                            x + R.nextGaussian() * 8, y + R.nextDouble() * 4,
                            z + R.nextGaussian() * 8, 0, 0.01, 0);
                }
            }
            default -> { }
        }

        // --- Rook uit de schoorstenen ---
        for (BlockPos c : Z3WereldPlekken.SCHOORSTENEN) {
            // A box test per chimney (within 64 in X and Z, 48 in Y) followed by a 1 in 5 roll, so
            // each nearby chimney smokes on its own.
            if (Math.abs(c.getX() - x) < 64 && Math.abs(c.getZ() - z) < 64
                    && Math.abs(c.getY() - y) < 48 && R.nextInt(5) == 0) {
                l.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        c.getX() + 0.5, c.getY() + 0.6, c.getZ() + 0.5, 0, 0.05, 0);
            }
        }
        // --- Wasdeeltjes bij de bijenkorven ---
        for (BlockPos c : Z3WereldPlekken.BIJENKORVEN) {
            if (Math.abs(c.getX() - x) < 24 && Math.abs(c.getZ() - z) < 24
                    && Math.abs(c.getY() - y) < 12 && R.nextInt(3) == 0) {
                l.addParticle(ParticleTypes.WAX_ON,
                        c.getX() + 0.5 + R.nextGaussian(), c.getY() + 0.5 + R.nextDouble(),
                        c.getZ() + 0.5 + R.nextGaussian(), 0, 0, 0);
            }
        }

        // --- Hartslag onder de grond nabij de stam ---
        if (y < 66 && rStam < 230) {
            // At 80 counted ticks per beat, and 20 ticks per second, the player hears one beat
            // every four seconds.
            hartslag++;
            if (hartslag >= 80) {
                hartslag = 0;
                // Volume falls linearly with distance and has a floor of 0.15: r 115 gives 0.5,
                // while r 200 gives 0.13, which is raised to 0.15.
                float vol = (float) Math.max(0.15, 1.0 - rStam / 230);
                l.playLocalSound(x, y, z, SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.AMBIENT, vol, 0.55f, false);
            }
        }

        // --- Ambient-geluiden per gebied ---
        if (R.nextInt(60) != 0) return;
        // Only about one tick in 60 reaches this point; the return above also skips the campfire
        // loop at the end.
        float pitch = 0.9f + R.nextFloat() * 0.3f;
        float vol = 0.35f;
        // Each case may override the default volume 0.35 and the pitch, then yields the sound to
        // play.
        SoundEvent s = switch (id) {
            case "z3_honingtak" -> {
                vol = 0.25f;
                pitch = 1.1f + R.nextFloat() * 0.4f;
                // NOTE_BLOCK_CHIME is a holder, so value() unwraps it to a SoundEvent like the
                // other branch.
                yield R.nextBoolean()
                        ? SoundEvents.BEEHIVE_WORK : SoundEvents.NOTE_BLOCK_CHIME.value();
            }
            case "z3_wortelduister", "z3_hart" -> {
                pitch = 0.5f + R.nextFloat() * 0.3f;
                yield R.nextBoolean()
                        ? SoundEvents.AMETHYST_BLOCK_RESONATE
                        : SoundEvents.POINTED_DRIPSTONE_DRIP_WATER_INTO_CAULDRON;
            }
            case "z3_takkenbanen", "z3_zeppelinwerf" -> {
                vol = 0.45f;
                pitch = 0.45f + R.nextFloat() * 0.2f;
                yield R.nextBoolean()
                        ? SoundEvents.WOOD_STEP : SoundEvents.AZALEA_LEAVES_HIT;
            }
            case "z3_schorsstad", "z3_stamspiraal" -> {
                // When k is 2 (one roll in three), the quiet phantom imitation plays at a fixed
                // volume 0.15 and pitch 0.5; when k is 0 or 1, the volume is 0.4.
                int k = R.nextInt(3);
                vol = k == 2 ? 0.15f : 0.4f;
                pitch = k == 2 ? 0.5f : 0.4f + R.nextFloat() * 0.3f;
                yield k == 0 ? SoundEvents.WOOD_STEP
                        : k == 1 ? SoundEvents.POINTED_DRIPSTONE_DRIP_WATER
                        : SoundEvents.PARROT_IMITATE_PHANTOM;
            }
            case "z3_kruinzee" -> {
                pitch = 0.9f + R.nextFloat() * 0.5f;
                yield R.nextInt(3) == 0
                        ? SoundEvents.BEEHIVE_WORK : SoundEvents.AZALEA_LEAVES_STEP;
            }
            default -> {
                pitch = 0.8f + R.nextFloat() * 0.3f;
                yield R.nextBoolean()
                        ? SoundEvents.AZALEA_LEAVES_STEP
                        : SoundEvents.POINTED_DRIPSTONE_DRIP_WATER;
            }
        };
        // The sound plays two blocks up, at a random spot around the player.
        l.playLocalSound(x + R.nextGaussian() * 8, y + 2, z + R.nextGaussian() * 8,
                s, SoundSource.AMBIENT, vol, pitch, false);

        // --- Kampvuren binnen 8 blokken knetteren ---
        for (BlockPos k : Z3WereldPlekken.KAMPVUREN) {
            // A squared distance below 64 means the player is within 8 blocks of the fire's block
            // centre.
            if (k.distToCenterSqr(x, y, z) < 64) {
                l.playLocalSound(k.getX() + 0.5, k.getY() + 0.5, k.getZ() + 0.5,
                        SoundEvents.CAMPFIRE_CRACKLE, SoundSource.AMBIENT, 0.6f, 1.0f, false);
            }
        }
    }

}
