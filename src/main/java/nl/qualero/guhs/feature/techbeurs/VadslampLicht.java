/*
 * An invisible, shapeless light block, paired with a static registry of lamp positions kept per
 * level and per chunk. Lamps add and remove themselves through aan and uit. Each placed light
 * schedules a check after KIJK ticks. On that scheduled tick, or on a random tick, it asks lampBij
 * whether any registered lamp is still within BEREIK + 1 on every axis. If one is, the light keeps
 * waiting; if not, it turns itself into air. The lamp entity also calls lampBij with its own
 * position excluded, so lights that another lamp still covers are kept.
 */
package nl.qualero.guhs.feature.techbeurs;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Het onzichtbare licht dat {@link VadslampBlockEntity} neerzet. Staat er geen geregistreerde
 * lamp meer in de buurt, dan haalt het zichzelf weg.
 */
public class VadslampLicht extends Block {
    public static final MapCodec<VadslampLicht> CODEC = simpleCodec(VadslampLicht::new);

    public static final int LICHT = 14;

    /** Tellen tussen twee controles of er nog een lamp in de buurt is. */
    static final int KIJK = 60;

    /**
     * Geregistreerde lampen per wereld, per chunk. De wereld is een zwakke sleutel, zodat een
     * weggevallen wereld niet wordt vastgehouden.
     */
    private static final Map<Level, Long2ObjectOpenHashMap<LongOpenHashSet>> LAMPEN = new WeakHashMap<>();

    public VadslampLicht(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The key ignores Y, so each chunk column holds one set. The set drops duplicates, so
     * registering the same lamp twice does nothing.
     */
    static void aan(Level level, BlockPos lamp) {
        LAMPEN.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(ChunkPos.pack(lamp.getX() >> 4, lamp.getZ() >> 4), k -> new LongOpenHashSet())
                .add(lamp.asLong());
    }

    static void uit(Level level, BlockPos lamp) {
        Long2ObjectOpenHashMap<LongOpenHashSet> perChunk = LAMPEN.get(level);
        if (perChunk == null) return;
        long chunk = ChunkPos.pack(lamp.getX() >> 4, lamp.getZ() >> 4);
        LongOpenHashSet set = perChunk.get(chunk);
        if (set == null) return;
        // The chunk entry is dropped only when this call actually removed the lamp and left the
        // set empty. This keeps the map free of empty sets, which the isEmpty shortcut in lampBij
        // and the count in aantalLampen rely on.
        if (set.remove(lamp.asLong()) && set.isEmpty()) perChunk.remove(chunk);
    }

    /** Staat er binnen bereik van {@code p} een geregistreerde lamp, behalve {@code behalve}? */
    static boolean lampBij(Level level, BlockPos p, BlockPos behalve) {
        Long2ObjectOpenHashMap<LongOpenHashSet> perChunk = LAMPEN.get(level);
        if (perChunk == null || perChunk.isEmpty()) return false;
        // Reach is 7, which is less than 16, so any lamp in range lies in the light's own chunk or
        // one of its eight neighbours. For example, a light at x 17 is in chunk 1, and a lamp at x
        // 10 is in chunk 0, which is reached by dx -1.
        final int bereik = VadslampBlockEntity.BEREIK + 1;
        int cx = p.getX() >> 4;
        int cz = p.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LongOpenHashSet set = perChunk.get(ChunkPos.pack(cx + dx, cz + dz));
                if (set == null) continue;
                for (LongIterator it = set.iterator(); it.hasNext(); ) {
                    long l = it.nextLong();
                    // A null behalve excludes nothing.
                    if (behalve != null && l == behalve.asLong()) continue;
                    if (Math.abs(BlockPos.getX(l) - p.getX()) <= bereik
                            && Math.abs(BlockPos.getY(l) - p.getY()) <= bereik
                            && Math.abs(BlockPos.getZ(l) - p.getZ()) <= bereik) return true;
                }
            }
        }
        return false;
    }

    /** Het aantal geregistreerde lampen in deze wereld. */
    public static int aantalLampen(Level level) {
        Long2ObjectOpenHashMap<LongOpenHashSet> perChunk = LAMPEN.get(level);
        if (perChunk == null) return 0;
        int n = 0;
        for (LongOpenHashSet s : perChunk.values()) n += s.size();
        return n;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    /** Plant de eerste controle na {@link #KIJK} tellen. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oud, boolean piston) {
        // The first check is 60 ticks after placement. After that, kijk reschedules itself for as
        // long as a lamp is near.
        if (!level.isClientSide()) level.scheduleTick(pos, this, KIJK);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        kijk(level, pos);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        kijk(level, pos);
    }

    private void kijk(ServerLevel level, BlockPos pos) {
        // Passing null means any registered lamp counts, including the one that placed this light.
        if (lampBij(level, pos, null)) {
            // Nog een lamp in de buurt: later opnieuw kijken.
            if (!level.getBlockTicks().hasScheduledTick(pos, this)) {
                level.scheduleTick(pos, this, KIJK);
            }
            return;
        }
        // UPDATE_ALL notifies neighbours and clients, so the light level recomputes around the
        // removed block.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }
}
