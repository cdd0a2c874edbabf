package nl.qualero.guhs.feature.raket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.Guhs;

/**
 * De raket rond het lanceerplatform, opgebouwd in vier stappen. De romp is een
 * 5x5-ring (zonder hoeken) om de centrumas, in wit en roze beton met
 * patrijspoorten van glas. Blokken uit de mod worden gebruikt als ze bestaan,
 * anders een gewoon vervangblok.
 */
public final class RaketBouw {

    /** Coördinaten van de drie astronautenzitjes, ten opzichte van het
     *  lanceerplatform-blok. */
    public static final List<BlockPos> STOELEN = List.of(
            new BlockPos(-1, 9, 0), new BlockPos(1, 9, 0), new BlockPos(0, 9, -1));

    /**
     * The other heights are derived from this: floor 8, nose 12-13, cap 14-15.
     */
    public static final int TOP = 15; // roze-muts-top
    private static final int R = 2; // straal van de romp

    private RaketBouw() {}

    private static boolean inLijf(int x, int z) {
        // A 5x5 square without its four corners is 21 columns.
        return Math.abs(x) <= 2 && Math.abs(z) <= 2 && !(Math.abs(x) == 2 && Math.abs(z) == 2);
    }

    private static boolean rand(int x, int z) { // de buitenste ring van de 5x5
        // This is the 21 columns minus the inner 3x3, leaving 12 hull columns per layer.
        return inLijf(x, z) && (Math.abs(x) >= 2 || Math.abs(z) >= 2);
    }

    private static BlockState guhs(String id, BlockState anders) {
        Block b = BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
        // An id that resolves to air counts as absent, so the fallback block is used.
        return b == Blocks.AIR ? anders : b.defaultBlockState();
    }

    /**
     * Blokken die stap `stap` toevoegt, relatief aan het lanceerplatform.
     * Onbekende stappen geven een lege map.
     */
    public static Map<BlockPos, BlockState> stap(int stap) {
        // Insertion order is placement order. A later put on the same position replaces the
        // earlier state.
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        var wit = Blocks.WHITE_CONCRETE.defaultBlockState();
        var roze = Blocks.PINK_CONCRETE.defaultBlockState();
        var raam = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        switch (stap) {
            // De romp met twee roze banden, patrijspoorten, een gezicht en vinnen.
            case 1 -> {
                for (int y = 2; y <= 11; y++) {
                    for (int x = -2; x <= 2; x++) {
                        for (int z = -2; z <= 2; z++) {
                            if (!rand(x, z)) continue;
                            boolean band = (y == 3) || (y == 8); // de twee roze banden
                            // On the ring, x==0 or z==0 hits 4 columns, so rows 5-6 give 8
                            // portholes.
                            boolean patrijspoort = (y >= 5 && y <= 6) && (x == 0 || z == 0);
                            m.put(new BlockPos(x, y, z), patrijspoort ? raam : band ? roze : wit);
                        }
                    }
                }
                // Overwrites a white hull block on the +z side, which is why plaats turns facing
                // blocks south.
                m.put(new BlockPos(0, 10, 2), guhs("knuffelsteen_gezicht", roze)); // een gezicht op de zuidkant
                for (var d : Direction.Plane.HORIZONTAL) { // 4 stompe vinnen onderaan
                    for (int y = 1; y <= 3; y++) {
                        // Fins stand one block outside the hull (distance 3), with an extra foot
                        // at distance 4 on y=1.
                        m.put(new BlockPos(d.getStepX() * 3, y, d.getStepZ() * 3), roze);
                    }
                    m.put(new BlockPos(d.getStepX() * 4, 1, d.getStepZ() * 4), roze);
                }
            }
            // De onderkant: ijzer met vier kampvuren als uitlaten.
            case 2 -> {
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    if (!inLijf(x, z)) continue;
                    boolean uitlaat = Math.abs(x) == 1 && Math.abs(z) == 1; // de vier uitlaten
                    m.put(new BlockPos(x, 1, z),
                            uitlaat ? Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.SIGNAL_FIRE, true)
                                    : Blocks.IRON_BLOCK.defaultBlockState());
                }
            }
            // De brandstof: kaasknabbels-blokken in de romp en twee zijtanks.
            case 3 -> {
                var kaas = guhs("block_of_kaasknabbels", Blocks.YELLOW_CONCRETE.defaultBlockState());
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    // Ring columns off both axes give 8 blocks. They replace step 1's white hull
                    // at y=4.
                    if (rand(x, z) && x != 0 && z != 0) m.put(new BlockPos(x, 4, z), kaas);
                }
                for (int sx : new int[]{-1, 1}) {
                    for (int y = 2; y <= 7; y++) {
                        BlockState b = (y == 7) ? Blocks.YELLOW_CONCRETE.defaultBlockState() : kaas;
                        // The side tanks fill x=±3 from y=4 to y=9, topped with yellow concrete at
                        // y=9.
                        m.put(new BlockPos(sx * 3, y + 2, 0), b);
                    }
                }
            }
            // De cabine met ramen op zithoogte, de neus en de roze puntmuts.
            case 4 -> {
                // De cabinevloer (3x3).
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                    m.put(new BlockPos(x, TOP - 7, z), wit);
                }
                // Ramen op de zithoogte (zie STOELEN).
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    // These 4 axis windows at y=9 replace step 1 hull blocks, level with STOELEN.
                    if (!rand(x, z) || !(x == 0 || z == 0)) continue;
                    m.put(new BlockPos(x, 9, z), raam);
                }
                for (int x = -1; x <= 1; x++) 
                    for (int z = -1; z <= 1; z++) {
                        m.put(new BlockPos(x, TOP - 3, z), roze);
                        if(x==0 || z==0) m.put(new BlockPos(x, TOP - 2, z), roze);
                    }

                // De roze puntmuts bovenop de neus.
                m.put(new BlockPos(0, TOP - 1, 0), Blocks.PINK_WOOL.defaultBlockState());
                m.put(new BlockPos(-1, TOP - 1, 0), Blocks.WHITE_WOOL.defaultBlockState());
                m.put(new BlockPos(1, TOP - 1, 0), Blocks.WHITE_WOOL.defaultBlockState());
                m.put(new BlockPos(-1, TOP, 0), Blocks.PINK_WOOL.defaultBlockState());
                m.put(new BlockPos(1, TOP, 0), Blocks.PINK_WOOL.defaultBlockState()); 
            }
            default -> {}
        }
        return m;
    }

    /** Plaats stap `stap` van de raket rond het lanceerplatform. Slaat over wat er al
     *  klopt, en vaste blokken die niet bij een eerdere stap horen. Met effecten als
     *  `feest` (een nieuwe stap klaar). Geeft het aantal geplaatste blokken terug. */
    public static int plaats(ServerLevel level, BlockPos platform, int stap, boolean feest) {
        int n = 0;
        // Positions from earlier steps may be overwritten even when solid. Any other solid world
        // block is left in place. For step 1 this set is empty.
        Set<BlockPos> eerder = new HashSet<>(blokken(stap - 1));
        for (var e : stap(stap).entrySet()) {
            BlockPos p = platform.offset(e.getKey());
            BlockState nu = level.getBlockState(p);
            // Already-correct blocks are skipped, so rebuilding on every click only touches blocks
            // that differ.
            if (nu.equals(e.getValue())) continue;
            if (!nu.isAir() && !nu.canBeReplaced() && !eerder.contains(e.getKey())) continue;
            BlockState s = e.getValue();
            if (s.hasProperty(HorizontalDirectionalBlock.FACING)) {
                s = s.setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
            }
            level.setBlock(p, s, Block.UPDATE_ALL);
            n++;
        }
        if (feest) {
            // The effects rise with the step: step 1 at 5 blocks above the platform, step 4 at 14.
            double y = platform.getY() + 2 + stap * 3;
            level.sendParticles(ParticleTypes.CLOUD, platform.getX() + 0.5, y, platform.getZ() + 0.5, 40, 2.0, 2.0, 2.0, 0.02);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, platform.getX() + 0.5, y, platform.getZ() + 0.5, 30, 2.5, 3.0, 2.5, 0.1);
            level.playSound(null, platform.above(2), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 1.3f);
            level.playSound(null, platform.above(4), SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
        }
        return n;
    }

    /** Álle blokken t/m `tot` (inclusief). */
    public static List<BlockPos> blokken(int tot) {
        List<BlockPos> l = new ArrayList<>();
        // A position used by several steps appears more than once, so callers that need unique
        // positions wrap the result in a set.
        for (int s = 1; s <= tot; s++) l.addAll(stap(s).keySet());
        return l;
    }

    /** Kleine spookanimatie op de blokken van de volgende stap. */
    public static void spook(ServerLevel level, BlockPos platform, int volgende) {
        // Only steps 1 to 4 produce blocks.
        if (volgende < 1 || volgende > 4) return;
        int i = 0;
        for (BlockPos o : stap(volgende).keySet()) {
            // Shows every third block, and the pattern shifts every 40 game ticks.
            if ((i++ + (int) (level.getGameTime() / 40)) % 3 != 0) continue;
            BlockPos p = platform.offset(o);
            // Only empty spots glow, so built or blocked positions show nothing.
            if (level.getBlockState(p).isAir()) {
                level.sendParticles(ParticleTypes.END_ROD, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 1, 0.1, 0.1, 0.1, 0);
            }
        }
    }
}
