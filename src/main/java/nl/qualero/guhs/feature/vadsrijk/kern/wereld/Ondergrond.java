package nl.qualero.guhs.feature.vadsrijk.kern.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Generator-uitzonderingen op de standaard overworld: eerst de zee, daarna de Proeftuin —
 *  grond met vijver, arena, tentjes en kampvuur vanaf (3000,64,3000). */
public final class Ondergrond {

    /** Hoek en zijde van de proeftuin. */
    public static final int X0 = 3000;
    public static final int Z0 = 3000;
    /**
     * The proeftuin covers x and z from 3000 to 3191.
     */
    public static final int MAAT = 192;
    public static final BlockPos KAMP = new BlockPos(3096, 65, 3160);
    public static final BlockPos KAMPVUUR = new BlockPos(3096, 65, 3140);
    public static final BlockPos ARENA = new BlockPos(3096, 65, 3060);
    public static final BlockPos ARENA_DEUR = new BlockPos(3096, 65, 3084);
    public static final BlockPos ARENA_BORD = new BlockPos(3100, 65, 3086);
    public static final BlockPos VIJVER = new BlockPos(3060, 64, 3125);
    public static final int ARENA_STRAAL = 20;

    private Ondergrond() {}

    /** Is deze positie (XZ) binnen de proeftuin. */
    public static boolean inProeftuin(int x, int z) {
        // The range is half-open: 3191 is inside, 3192 is not.
        return x >= X0 && x < X0 + MAAT && z >= Z0 && z < Z0 + MAAT;
    }

    /** Vul in de generator-fase een chunk: zee als ZeeVulling die neemt, anders de grond van de
     *  proeftuin voor het deel dat erbinnen valt. */
    public static void vul(WorldGenLevel level, ChunkPos cp) {
        // Zee eerst; wat ZeeVulling vult, blijft zo.
        if (nl.qualero.guhs.feature.vadsrijk.indeling.ZeeVulling.vul(level, cp)) {
            // ZeeVulling returns true when it has filled the chunk itself, so the proeftuin must
            // not draw over it.
            return;
        }
        int x0 = cp.getMinBlockX();
        int z0 = cp.getMinBlockZ();
        // Alleen chunks waarvan een hoek in de proeftuin ligt.
        if (!inProeftuin(x0, z0) && !inProeftuin(x0 + 15, z0 + 15)) {
            return;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // g is the surface height. The profile below it fills y 56 to 63.
        int g = 64;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                if (!inProeftuin(x, z)) {
                    continue;
                }
                // Grondprofiel onder het oppervlak: steen t/m g-4, aarde g-3 … g-1.
                for (int y = g - 8; y < g; y++) {
                    level.setBlock(m.set(x, y, z), y < g - 3 ? Blocks.STONE.defaultBlockState()
                            : Blocks.DIRT.defaultBlockState(), 2);
                }
                double vijverd = Math.hypot(x - VIJVER.getX(), z - VIJVER.getZ());
                // The pond is centred on (3060, 3125). Inside radius 6 the water is two deep. From
                // 6 to 9 there is sand under a single layer of water.
                if (vijverd < 9.0) {
                    // Vijver: water aan het oppervlak, eronder water in het midden en zand aan de rand.
                    level.setBlock(m.set(x, g, z), Blocks.WATER.defaultBlockState(), 2);
                    level.setBlock(m.set(x, g - 1, z), vijverd < 6.0 ? Blocks.WATER.defaultBlockState()
                            : Blocks.SAND.defaultBlockState(), 2);
                } else {
                    double adh = Math.hypot(x - ARENA.getX(), z - ARENA.getZ());
                    // The floor runs to radius 20.5. floor(distance) % 6 == 0 makes pink rings at
                    // 0, 6, 12 and 18.
                    if (adh <= 20.5) {
                        // Arenavloer met ringen om de 6 blokken.
                        boolean ring = (int) Math.floor(adh) % 6 == 0;
                        level.setBlock(m.set(x, g, z), ring ? Blocks.PINK_TERRACOTTA.defaultBlockState()
                                : Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                    } else if (adh <= 22.5) {
                        // Ringmuur om de arena, met een opening aan de zuidkant.
                        level.setBlock(m.set(x, g, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                        // Grillige rand: losse kantelen met een lamp erop.
                        boolean deur = Math.abs(x - ARENA.getX()) <= 3 && z > ARENA.getZ();
                        if (!deur) {
                            level.setBlock(m.set(x, g + 1, z), Blocks.PINK_CONCRETE.defaultBlockState(), 2);
                            // Every fourth diagonal gets a taller merlon. Coordinates here are
                            // positive, so % never goes negative.
                            if ((x + z) % 4 == 0) {
                                level.setBlock(m.set(x, g + 2, z), Blocks.PINK_CONCRETE.defaultBlockState(), 2);
                                level.setBlock(m.set(x, g + 3, z), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 2);
                            }
                        }
                    } else {
                        level.setBlock(m.set(x, g, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                        // Hash-random bloemen/gras op het oppervlak, niet bij het kamp.
                        int h = hash(x, z);
                        BlockState bloem = switch (h % 23) {
                            case 0 -> Blocks.PINK_TULIP.defaultBlockState();
                            case 1 -> Blocks.ALLIUM.defaultBlockState();
                            case 2, 3 -> Blocks.SHORT_GRASS.defaultBlockState();
                            case 4 -> Blocks.PINK_PETALS.defaultBlockState();
                            default -> null;
                        };
                        // A flower is placed only when both |dx| and |dz| from KAMP are greater
                        // than 14.
                        if (bloem != null && Math.abs(x - KAMP.getX()) > 14 && Math.abs(z - KAMP.getZ()) > 14) {
                            level.setBlock(m.set(x, g + 1, z), bloem, 2);
                        }
                    }
                }
            }
        }
        // 3 kleurige tentjes + kampvuur met boomstammen bij het kamp.
        tent(level, cp, KAMP.getX() - 10, KAMP.getZ() - 4, Blocks.PINK_WOOL.defaultBlockState());
        tent(level, cp, KAMP.getX() + 6, KAMP.getZ() - 4, Blocks.WHITE_WOOL.defaultBlockState());
        tent(level, cp, KAMP.getX() - 2, KAMP.getZ() + 6, Blocks.MAGENTA_WOOL.defaultBlockState());
        // Gedoofd kampvuur met aan weerszijden een boomstam.
        zet(level, cp, KAMPVUUR, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
        // i = -1 and i = 1 put logs at KAMPVUUR x - 2 and x + 2.
        for (int i = -1; i <= 1; i += 2) {
            zet(level, cp, KAMPVUUR.offset(i * 2, 0, 0),
                    Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        }
    }

    /** Tentje 5 lang (Z) × 5 breed (X): twee schuine wanden die tot 3 hoog oplopen. */
    private static void tent(WorldGenLevel level, ChunkPos cp, int x, int z, BlockState wol) {
        // The tent stands on y 65, just above the surface at 64. Layer h puts walls at x+h and
        // x+4-h, and at h = 2 they meet in one ridge block.
        int g = 65;
        for (int dz = 0; dz < 5; dz++) {
            for (int h = 0; h < 3; h++) {
                zet(level, cp, new BlockPos(x + h, g + h, z + dz), wol);
                zet(level, cp, new BlockPos(x + 4 - h, g + h, z + dz), wol);
            }
        }
    }

    /** Zet een blok alleen als het in déze chunk valt. */
    private static void zet(WorldGenLevel level, ChunkPos cp, BlockPos p, BlockState s) {
        if (p.getX() < cp.getMinBlockX() || p.getX() > cp.getMaxBlockX()
                || p.getZ() < cp.getMinBlockZ() || p.getZ() > cp.getMaxBlockZ()) {
            return;
        }
        level.setBlock(p, s, 2);
    }

    /** Deterministische hash van een XZ-positie, voor de bloemkeuze. */
    private static int hash(int x, int z) {
        int h = x * 73856093 ^ z * 19349663;
        h ^= h >>> 13;
        return Math.abs(h * 1540483477);
    }

    /** Is deze wereld-plek in de proeftuin. */
    public static boolean proeftuin(BlockPos p) {
        return inProeftuin(p.getX(), p.getZ());
    }
}
