package nl.qualero.guhs.feature.onderwol.bouw;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.world.ModDimensions;

import org.jspecify.annotations.Nullable;

/**
 * Zet de geplaatste onderwolstempels in de Guhmension in de laagsteen:
 * <ul>
 *     <li>Grond-blokken binnen de box worden laagsteen.</li>
 *     <li>Vulling wordt laagsteen, tenzij hij naast een niet-vast blok van de
 *         stempel staat.</li>
 *     <li>Vaste blokken diep genoeg onder het oppervlak krijgen een mantel van
 *         laagsteen om hun niet-vaste buren in de wereld.</li>
 * </ul>
 * Alleen blokken binnen de box van de stempel worden aangeraakt; biomen met de
 * tag {@code zonder_lagen} blijven ongemoeid.
 */
public class OudeBouwLaagProcessor extends StructureProcessor {

    /**
     * The processor has no settings, so one shared instance serves every use.
     */
    public static final OudeBouwLaagProcessor INSTANCE = new OudeBouwLaagProcessor();
    public static final MapCodec<OudeBouwLaagProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    /** Blokken die binnen de box altijd laagsteen worden. */
    public static final TagKey<Block> GROND = TagKey.create(Registries.BLOCK,
            Guhs.id("onderwol/oude_bouw_grond"));

    /** Vulling: wordt laagsteen, tenzij hij aan een niet-vast blok van de stempel grenst. */
    public static final TagKey<Block> VULLING = TagKey.create(Registries.BLOCK,
            Guhs.id("onderwol/oude_bouw_vulling"));

    /** Biomen waar de stempel ongemoeid blijft. */
    public static final TagKey<Biome> ZONDER_LAGEN = TagKey.create(Registries.BIOME,
            Guhs.id("onderwol/zonder_lagen"));

    /** Hoe ver een vast blok onder het oppervlak moet liggen voor het een mantel krijgt. */
    public static final int MANTEL_ONDER_OPPERVLAK = 3;

    /**
     * This runs after the per-block processing, so it sees the whole stamp at once, which
     * neighbour checks need.
     */
    @Override
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos offset,
            BlockPos pos, List<StructureTemplate.StructureBlockInfo> original,
            List<StructureTemplate.StructureBlockInfo> processed, StructurePlaceSettings settings) {
        BoundingBox box = settings.getBoundingBox();
        // Without a box, or outside the Guhmension, the blocks pass through unchanged.
        if (box == null || !level.getLevel().dimension().equals(ModDimensions.GUHMENSION)) return processed;
        return verwerk(level, box, processed);
    }

    public static List<StructureTemplate.StructureBlockInfo> verwerk(ServerLevelAccessor level, BoundingBox box,
                                                                     List<StructureTemplate.StructureBlockInfo> processed) {
        // Het beeld van deze stempel: de box plus een marge van een blok.
        Long2ObjectOpenHashMap<BlockState> mal = new Long2ObjectOpenHashMap<>();
        // The one-block margin lets binnenkant see stamp blocks just outside the box. A later
        // entry at the same position overwrites an earlier one.
        for (StructureTemplate.StructureBlockInfo info : processed) {
            BlockPos p = info.pos();
            if (p.getX() >= box.minX() - 1 && p.getX() <= box.maxX() + 1
                    && p.getY() >= box.minY() - 1 && p.getY() <= box.maxY() + 1
                    && p.getZ() >= box.minZ() - 1 && p.getZ() <= box.maxZ() + 1) {
                mal.put(p.asLong(), info.state());
            }
        }
        // If no stamp block lies in or beside the box, there is nothing to change.
        if (mal.isEmpty()) {
            return processed;
        }

        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(processed.size());
        // The linked set drops positions claimed by several solid blocks and keeps insertion
        // order, so the output order is repeatable.
        LongLinkedOpenHashSet mantel = new LongLinkedOpenHashSet();
        // One mutable position is reused for all neighbour lookups.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (StructureTemplate.StructureBlockInfo info : processed) {
            BlockPos p = info.pos();
            if (!box.isInside(p)) { out.add(info); continue; } // buiten de box blijft ongemoeid
            // Biomen zonder lagen blijven ongemoeid.
            if (zonderLagen(level, p)) { out.add(info); continue; }
            BlockState s = info.state();
            // GROND is always replaced, and VULLING is replaced unless it borders a non-solid
            // stamp block. Every other state is kept.
            if (!s.is(GROND) && (!s.is(VULLING) || binnenkant(mal, p))) {
                out.add(info);
            } else {
                // The replacement carries no NBT, so any block entity data of the original block
                // is dropped.
                out.add(new StructureTemplate.StructureBlockInfo(p, steen(level, p, box), null));
            }

            // Een vast blok diep genoeg onder het oppervlak krijgt een mantel om
            // zijn niet-vaste buren binnen de box die niet bij de stempel horen.
            if (GrotSchilProcessor.vast(s)
                    && p.getY() < oppervlak(level, p) - MANTEL_ONDER_OPPERVLAK) {
                for (Direction d : Direction.values()) {
                    q.setWithOffset(p, d);
                    // The mantle fills only world positions inside the box that the stamp does not
                    // place itself, so it never duplicates a stamp entry.
                    if (box.isInside(q) && !mal.containsKey(q.asLong())
                            && !GrotSchilProcessor.vast(level.getBlockState(q))) {
                        mantel.add(q.asLong());
                    }
                }
            }
        }

        // De mantelblokken worden laagsteen.
        LongListIterator iHam = mantel.iterator();
        // Mantle blocks are appended after all stamp blocks.
        while (iHam.hasNext()) {
            long m = iHam.nextLong();
            BlockPos p = BlockPos.of(m);
            out.add(new StructureTemplate.StructureBlockInfo(p, steen(level, p, box), null));
        }
        return out;
    }

    /** Of een buur van p in de mal een niet-vast blok is. */
    static boolean binnenkant(Long2ObjectOpenHashMap<BlockState> mal, BlockPos p) {
        // Only the six face neighbours count. A neighbour absent from the mal is not part of the
        // stamp and is ignored.
        for (Direction d : Direction.values()) {
            BlockState n = mal.get(BlockPos.asLong(
                    p.getX() + d.getStepX(), p.getY() + d.getStepY(), p.getZ() + d.getStepZ()));
            if (n != null && !GrotSchilProcessor.vast(n)) return true;
        }
        return false;
    }

    /** Het blok dat er staat als het al laagsteen is, anders laagsteen van
     *  {@link GrotSchilProcessor}. */
    public static BlockState steen(ServerLevelAccessor level, BlockPos p, @Nullable BoundingBox box) {
        BlockState world = level.getBlockState(p);
        // Existing laagsteen is kept as it is, so its variant is not swapped for a new one.
        return world.is(GrotSchilProcessor.LAAGSTEEN) ? world : GrotSchilProcessor.laagsteen(level, p, box);
    }

    private static boolean zonderLagen(ServerLevelAccessor level, BlockPos p) {
        // The biome is checked per block, so a stamp crossing a biome border is changed only in
        // part.
        return level.getBiome(p).is(ZONDER_LAGEN);
    }

    /** De hoogte van de oceaanbodem op deze zuil tijdens de worldgen. */
    private static int oppervlak(ServerLevelAccessor level, BlockPos p) {
        // This uses the worldgen heightmap, because the finished-world heightmaps are not
        // available during generation.
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, p.getX(), p.getZ());
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return OnderWolBouw.OUDE_BOUW.get();
    }
}
