/*
 * Spawns purely visual client-side particles around the local player in zone 3: glow near light
 * blocks found by random sampling, drifting lights and fireflies, campfire embers, daytime bee
 * swarms, and a glow that depends on the player's height band. tick() is the single entry point.
 * It returns early unless a level and player exist, the game is not paused and the player stands
 * in zone 3. It then fills the lazy position lists once through plekken(). The shared counter
 * teller, raised once per passing call, spaces the heavier effects over every second, third or
 * fourth call, while avond() separates evening from day.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.world.GuhTime;

/**
 * Z3-avondlaag: gloed bij lantaarns/lampions/kaarsen/lichtblokken rond de speler, drijvende
 * lichtjes, kampvuren, bijenzwermen overdag, en diepte-gloed in wortel en stam. Uitsluitend visueel.
 */
public final class Z3Avondlicht {
    /**
     * One shared random source drives all block sampling, jitter and chance rolls in this class.
     */
    private static final RandomSource R = RandomSource.create();
    /**
     * Height bands compared with the player's Y. At or below WORTEL_TOT counts as root, up to
     * STAM_TOT as trunk but only within STAM_R, and above TAK_TOT allows falling leaves in the
     * evening.
     */
    static final int WORTEL_TOT = 79;
    static final int STAM_TOT = 160;
    static final int TAK_TOT = 216;
    /**
     * Horizontal radius around the trunk axis at x 1404, z -576, as measured in tick().
     */
    static final int STAM_R = 36;

    /**
     * Each dust colour is a packed RGB int followed by a particle scale. Pink is used for pink
     * lights and the egg, and warm for everything else that glows.
     */
    private static final DustParticleOptions WARM =
            new DustParticleOptions(0xFFC46A, 0.9F);
    private static final DustParticleOptions ROZE =
            new DustParticleOptions(0xFF8AD0, 1.1F);
    private static final DustParticleOptions AMBER =
            new DustParticleOptions(0xE8A040, 0.6F);
    private static final DustParticleOptions PAARS =
            new DustParticleOptions(0xA070FF, 0.8F);
    private static final DustParticleOptions BIJ =
            new DustParticleOptions(0xFFD21E, 0.45F);

    /** Schoorstenen / bijenkorven uit de Z3-plekken-data, lui bepaald. */
    private static List<BlockPos> schoorstenen, zwermen;
    /**
     * Counts the tick() calls that pass the guards; every "teller % n == 0" check in tick() reads
     * it.
     */
    private static int teller;

    private Z3Avondlicht() {
    }

    /**
     * Evening is strictly between 11800 and 23400. For example, 12000 is evening, while 23400 and
     * 6000 are not.
     */
    static boolean avond(ClientLevel l) {
        long t = GuhTime.timeOfDay(l);
        return t > 11800L && t < 23400L;
    }

    /**
     * Runs its body only once, because both lists are assigned together at the end and the null
     * check on schoorstenen then short-circuits every later call.
     */
    private static void plekken() {
        if (schoorstenen != null) {
            return;
        }
        List<BlockPos> s = new ArrayList<>(Z3WereldPlekken.SCHOORSTENEN);
        List<BlockPos> z = new ArrayList<>(Z3WereldPlekken.BIJENKORVEN);
        // If there is no chimney data, one position is derived per building from its ".doos_max"
        // key and the matching ".doos_min" key.
        if (s.isEmpty()) {
            for (Map.Entry<String, BlockPos> e : Z3WereldPlekken.ALLE.entrySet()) {
                String id = e.getKey();
                if (id.startsWith("gebouw.") && id.endsWith(".doos_max")) {
                    BlockPos min = Z3WereldPlekken.ALLE.get(id.replace(".doos_max", ".doos_min"));
                    BlockPos max = e.getValue();
                    // Without a min partner, the block above max is used. Otherwise the result is
                    // the box centre shifted by +1 on X and -1 on Z, one above the top. For
                    // example, min (0,60,0) and max (10,70,8) give (6,71,3).
                    s.add(min == null ? max.above() : new BlockPos(
                            (min.getX() + max.getX()) / 2 + 1, max.getY() + 1,
                            (min.getZ() + max.getZ()) / 2 - 1));
                }
            }
        }
        // If there is no hive data, every one of these named places that exists gets a swarm four
        // blocks above it.
        if (z.isEmpty()) {
            for (String id : List.of("hangnest_plein", "raatweide_plein", "molenhoek_plein", "plein")) {
                BlockPos b = Z3WereldPlekken.plek(id);
                if (b != null) {
                    z.add(b.above(4));
                }
            }
        }
        schoorstenen = List.copyOf(s);
        zwermen = List.copyOf(z);
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        LocalPlayer p = mc.player;
        if (l == null || p == null || mc.isPaused()
                || !Vadsrijk.in(l) || !Z3WereldPlekken.inZone3(p.getX(), p.getZ())) {
            return;
        }
        plekken();
        double x = p.getX();
        double y = p.getY();
        double z = p.getZ();
        // Horizontal distance from the player to the trunk axis, compared with STAM_R.
        double rStam = Math.hypot(x - 1404, z - -576);
        // True anywhere in the root band, or in the trunk band within the radius. Light glow and
        // drifting lights then run even during the day.
        boolean binnen = y <= WORTEL_TOT || (y <= STAM_TOT && rStam < STAM_R);
        boolean avond = avond(l);
        teller++;

        // gloed bij lantaarns/lampions/kaarsen/lichtblokken rond de speler
        if (avond || binnen) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // 28 random probes per call, each within ±20 blocks on X and Z and from 6 below to 12
            // above the player, because nextInt(19) - 6 ranges from -6 to 12.
            for (int i = 0; i < 28; i++) {
                m.set(x + R.nextInt(41) - 20, y + R.nextInt(19) - 6, z + R.nextInt(41) - 20);
                BlockState s = l.getBlockState(m);
                if (s.isAir()) {
                    continue;
                }
                // Matching uses only the registry path, so a block from any namespace whose path
                // contains lantern, lampion or candle qualifies.
                String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
                if (!id.contains("lantern") && !id.contains("lampion") && !id.contains("candle")
                        && !id.equals("shroomlight") && !id.equals("glowstone")
                        && !id.equals("ochre_froglight") && !id.equals("pearlescent_froglight")) {
                    continue;
                }
                l.addParticle(id.contains("roze") || id.contains("pearlescent") ? ROZE : WARM,
                        m.getX() + 0.5 + R.nextGaussian() * 0.45,
                        m.getY() + 0.4 + R.nextDouble() * 0.6,
                        m.getZ() + 0.5 + R.nextGaussian() * 0.45, 0, 0.004, 0);
            }
        }

        // drijvende lichtjes (Z3WereldPlekken.LICHTJES): gloed, 's avonds ook vuurvliegen
        if ((avond || binnen) && teller % 3 == 0) {
            for (BlockPos b : Z3WereldPlekken.LICHTJES) {
                // A light must be within 64 blocks (squares compared), and each qualifying light
                // then glows on one in three passes.
                if (b.distToCenterSqr(x, y, z) < 64 * 64 && R.nextInt(3) == 0) {
                    l.addParticle(R.nextInt(4) == 0 ? ROZE : WARM,
                            b.getX() + 0.5 + R.nextGaussian() * 0.8,
                            b.getY() + 0.5 + R.nextDouble(),
                            b.getZ() + 0.5 + R.nextGaussian() * 0.8, 0, 0.006, 0);
                    if (avond && R.nextInt(4) == 0) {
                        l.addParticle(ParticleTypes.FIREFLY,
                                b.getX() + 0.5 + R.nextGaussian() * 3,
                                b.getY() + R.nextDouble() * 3,
                                b.getZ() + 0.5 + R.nextGaussian() * 3, 0, 0, 0);
                    }
                }
            }
        }

        // kampvuren: altijd knisperend vuur, 's avonds vonken omhoog
        if (teller % 4 == 0) {
            // Checked every fourth call within 48 blocks. Lava pops show day and night, and warm
            // embers rise only in the evening.
            for (BlockPos k : Z3WereldPlekken.KAMPVUREN) {
                if (k.distToCenterSqr(x, y, z) < 48 * 48) {
                    l.addParticle(ParticleTypes.LAVA, k.getX() + 0.5, k.getY() + 0.6,
                            k.getZ() + 0.5, 0, 0, 0);
                    if (avond) {
                        l.addParticle(WARM, k.getX() + 0.5 + R.nextGaussian() * 0.6,
                                k.getY() + 1.2, k.getZ() + 0.5 + R.nextGaussian() * 0.6,
                                0, 0.02, 0);
                    }
                }
            }
        }

        // bijenkorven: bijendans overdag
        if (!avond && teller % 2 == 0) {
            // The base angle advances 0.09 rad per counter step. The four bees sit about a quarter
            // turn apart (1.57), at radius 1.5 to 3.3 and bobbing ±0.8 vertically.
            double a0 = teller * 0.09;
            for (BlockPos b : zwermen) {
                if (b.distToCenterSqr(x, y, z) < 56 * 56) {
                    for (int i = 0; i < 4; i++) {
                        double a = a0 + i * 1.57 + R.nextGaussian() * 0.3;
                        double rr = 1.5 + R.nextDouble() * 1.8;
                        l.addParticle(BIJ,
                                b.getX() + 0.5 + Math.cos(a) * rr,
                                b.getY() + 1.5 + Math.sin(a * 2.3) * 0.8,
                                b.getZ() + 0.5 + Math.sin(a) * rr, 0, 0, 0);
                    }
                }
            }
        }

        // diepte-gloed: wortel paars (plus roze puls bij het ei), stam amber,
        // daarbuiten 's avonds vuurvliegen en boven de takken vallend blad
        if (y <= WORTEL_TOT) {
            if (R.nextInt(2) == 0) {
                l.addParticle(PAARS, x + R.nextGaussian() * 9, y + R.nextDouble() * 5,
                        z + R.nextGaussian() * 9, 0, 0.01, 0);
            }
            BlockPos ei = Z3WereldPlekken.plek("ei");
            if (ei != null && ei.distToCenterSqr(x, y, z) < 40 * 40 && teller % 3 == 0) {
                // puls swings between 0 and 1 with a period of about 78 counter steps, giving 1 +
                // (int)(puls*3) pink particles. For example, puls 0.5 gives 2, and puls 1 gives 4.
                double puls = 0.5 + 0.5 * Math.sin(teller * 0.08);
                for (int i = 0; i < 1 + (int) (puls * 3); i++) {
                    l.addParticle(ROZE, ei.getX() + 0.5 + R.nextGaussian() * 1.3,
                            ei.getY() + 0.5 + R.nextDouble() * 2,
                            ei.getZ() + 0.5 + R.nextGaussian() * 1.3, 0, 0.01, 0);
                }
            }
        } else if (y <= STAM_TOT && rStam < STAM_R) {
            if (R.nextInt(2) == 0) {
                l.addParticle(AMBER, x + R.nextGaussian() * 7, y + R.nextDouble() * 8,
                        z + R.nextGaussian() * 7, 0, -0.003, 0);
            }
        } else if (avond && R.nextInt(2) == 0) {
            l.addParticle(ParticleTypes.FIREFLY, x + R.nextGaussian() * 14,
                    y + 1 + R.nextDouble() * 6, z + R.nextGaussian() * 14, 0, 0, 0);
            // Nested under the evening branch, so leaves fall above TAK_TOT only in the evening
            // and on one in three of those passes.
            if (y > TAK_TOT && R.nextInt(3) == 0) {
                l.addParticle(ParticleTypes.CHERRY_LEAVES, x + R.nextGaussian() * 10,
                        y + 8, z + R.nextGaussian() * 10, 0, 0, 0);
            }
        }
    }
}
