package nl.qualero.guhs.feature.onderwol.bouw;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;

import org.jspecify.annotations.Nullable;

/**
 * De schil-processor: vervangt {@link #MARKER markerblokken} in een template
 * binnen het bouwdeel door {@link #LAAGSTEEN laagsteen}, of laat ze weg waar de
 * wereld daar al vast is.
 */
public class GrotSchilProcessor extends StructureProcessor {
	public static final GrotSchilProcessor INSTANCE = new GrotSchilProcessor();

	/**
	 * The processor has no fields, so decoding always yields INSTANCE.
	 */
	public static final MapCodec<GrotSchilProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

	/** Markerblok in de templates. */
	public static final Block MARKER = Blocks.BEDROCK;

	/** Blokken uit de omgeving die als laagsteen worden overgenomen. */
	public static final TagKey<Block> LAAGSTEEN = TagKey.create(Registries.BLOCK,
		Guhs.id("onderwol/laagsteen"));

	/**
	 * Hoogtegrenzen van de standaard-steenzones:
	 * - onder {@link #KRISTAL_Y}: guh-kristalsteen,
	 * - onder {@link #KNUFFEL_Y}: knuffelsteen,
	 * - onder {@link #VILT_Y}: viltsteen,
	 * - daarboven: roze wol.
	 */
	public static final int VILT_Y = 62;
	public static final int KNUFFEL_Y = 41;
	public static final int KRISTAL_Y = 20;

	@Override
	public StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
			StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
			StructurePlaceSettings settings) {
		if (!current.state().is(MARKER)) {
			return current;
		}
		BlockPos pos = current.pos();
		BoundingBox box = settings.getBoundingBox();
		// Only markers inside the placement box are resolved. Any other marker passes through
		// unchanged.
		if (box == null || !box.isInside(pos)) {
			return current;
		}
		BlockState wereld = level.getBlockState(pos);
		if (vast(wereld)) {
			// Daar is al vaste grond: het markerblok vervalt.
			return null;
		}
		return new StructureTemplate.StructureBlockInfo(pos, laagsteen(level, pos, box), null);
	}

	/** Geen lucht, geen vloeistof en niet vervangbaar. */
	public static boolean vast(BlockState state) {
		// Replaceable blocks, such as those canBeReplaced accepts, do not count as solid.
		return !state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced();
	}

	/**
	 * Zoekt tot vier blokken ver in elke richting een {@link #LAAGSTEEN}-blok en
	 * valt anders terug op de hoogtezone.
	 */
	public static BlockState laagsteen(LevelReader level, BlockPos pos, @Nullable BoundingBox box) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// This probes straight lines only, at most 4 × 6 = 24 positions. A nearer hit wins, and
		// ties go to the earlier entry of Direction.values().
		for (int d = 1; d <= 4; d++) {
			for (Direction dir : Direction.values()) {
				p.set(pos).move(dir, d);
				// Positions outside the box are skipped, so the result depends only on blocks in
				// that box.
				if (box != null && !box.isInside(p)) {
					continue; // alleen binnen het bouwdeel zoeken
				}
				BlockState s = level.getBlockState(p);
				if (s.is(LAAGSTEEN)) {
					return s;
				}
			}
		}
		return laagsteen(pos.getY());
	}

	/** De standaard-hoogtezones. */
	public static BlockState laagsteen(int y) {
		// Bounds are exclusive. Example: y 19 gives kristalsteen, 20 to 40 knuffelsteen, 41 to 61
		// viltsteen, and 62 or higher pink wool.
		String id = y < KRISTAL_Y ? "guh_kristalsteen"
			: y < KNUFFEL_Y ? "knuffelsteen"
			: y < VILT_Y ? "viltsteen"
			: null;
		if (id == null) {
			return Blocks.PINK_WOOL.defaultBlockState();
		}
		Block b = BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
		// Air means the id is not registered, so stone is used instead.
		return (b == Blocks.AIR ? Blocks.STONE : b).defaultBlockState();
	}

	@Override
	protected StructureProcessorType<?> getType() {
		return OnderWolBouw.SCHIL.get();
	}
}
