/*
 * Keeps lava out of the Barbecuether in two ways: a registered cave carver that lays
 * kaasfrituursaus near the bottom of its caves, and conversion of lava in every loaded chunk of
 * that dimension. Chunk-load events push packed chunk positions onto the static WACHT queue. Each
 * post-tick drains that queue within a per-tick budget, converts the lava through zetOm and
 * records each chunk in the saved Stand data, so a chunk is converted only once per world. A level
 * load of the dimension empties the queue. register must be called with the mod bus: the carver
 * registry goes on that bus and the three listeners go on the NeoForge game bus.
 */
package nl.qualero.guhs.feature.barbecuether;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.NetherWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.storage.GuhSavedData;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;

/**
 * Houdt lava uit de Barbecuether: de eigen grotten krijgen onderin kaasfrituursaus in plaats van lava,
 * en elke geladen Barbecuether-chunk wordt eenmalig omgezet (lava wordt kaasfrituursaus).
 */
public final class BbqZonderLava {

	private static final Logger LOGGER = LogUtils.getLogger();

	public static final DeferredRegister<WorldCarver<?>> CARVERS = DeferredRegister.create(Registries.CARVER, "guhs");

	/** Een grot-carver die kaasfrituursaus legt waar de Nether-carver lava zou leggen. */
	public static final DeferredHolder<WorldCarver<?>, SausGrot> SAUS_GROT = CARVERS.register("sausgrot", () -> new SausGrot(CaveCarverConfiguration.CODEC));

	/** Budget per tick: hoogstens zoveel chunks, en stoppen zodra zoveel blokken zijn omgezet. */
	static final int CHUNKS_PER_TICK = 8, BLOKKEN_PER_TICK = 4096;

	/** Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE */
	static final int FLAGS = 18;

	/** Alleen de Barbecuether-dimensie. */
	public static boolean hoortErbij(ServerLevel level) {
		return level.dimension() == BarbecuetherFeature.BARBECUETHER;
	}

	/** Lava wordt kaasfrituursaus met hetzelfde LEVEL; voor al het andere null. */
	public static BlockState saus(BlockState state) {
		// Null means "leave this block alone"; zetOm skips on it.
		if (!state.is(Blocks.LAVA)) return null;
		// Copies LEVEL, so lava source level 0 becomes a source of sauce and flowing level 3 stays
		// level 3; setValue needs the sauce state to have the LEVEL property.
		return BarbecuetherFeature.KAASFRITUURSAUS_BLOCK.get().defaultBlockState()
				.setValue(LiquidBlock.LEVEL, state.getValue(LiquidBlock.LEVEL));
	}

	public static void register(IEventBus modBus) {
		CARVERS.register(modBus);
		NeoForge.EVENT_BUS.addListener(BbqZonderLava::opLevelLoad);
		NeoForge.EVENT_BUS.addListener(BbqZonderLava::opChunkLoad);
		NeoForge.EVENT_BUS.addListener(BbqZonderLava::opTick);
	}

	/** Als de Nether-carver, maar tot 31 blokken boven de bodem komt kaasfrituursaus in plaats van lava. */
	public static class SausGrot extends NetherWorldCarver {
		public SausGrot(Codec<CaveCarverConfiguration> codec) { super(codec); }

		@Override
		protected boolean carveBlock(CarvingContext context, CaveCarverConfiguration configuration, ChunkAccess chunk,
				Function<BlockPos, Holder<Biome>> biomeGetter, CarvingMask mask, BlockPos.MutableBlockPos blockPos,
				BlockPos.MutableBlockPos helperPos, Aquifer aquifer, MutableBoolean hasGrass) {
			// Blocks the configuration may not replace are left untouched, and false reports that
			// nothing was carved there.
			if (!canReplaceBlock(configuration, chunk.getBlockState(blockPos))) return false;
			// The cutoff is inclusive: with a min gen Y of 0, y 0..31 get the sauce's default
			// state and y 32 and up get cave air; the aquifer and hasGrass are not consulted.
			var state = blockPos.getY() <= context.getMinGenY() + 31 ? BarbecuetherFeature.KAASFRITUURSAUS_BLOCK.get().defaultBlockState() : CAVE_AIR;
			chunk.setBlockState(blockPos, state);
			return true;
		}
	}

	/** Zet alle lava in de chunk om tot kaasfrituursaus, alleen binnen box als die gegeven is;
	 *  geeft het aantal omgezette blokken. */
	public static int zetOm(ServerLevel level, LevelChunk chunk, BoundingBox box) {
		int om = 0;
		var sections = chunk.getSections();
		int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
		var pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < sections.length; i++) {
			var section = sections[i];
			// maybeHas checks the section palette, so a false answer means the section holds no
			// lava and its 4096 cells need no scan.
			if (section == null || section.hasOnlyAir() || !section.maybeHas(BbqZonderLava::isLava)) continue;
			// Section Y times 16 is the lowest block Y of the section; e.g. section Y -4 gives y0
			// = -64.
			int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						var saus = saus(section.getBlockState(x, y, z));
						if (saus == null) continue;
						// Section-local x/y/z plus the chunk and section origins gives the world
						// position.
						pos.set(x0 + x, y0 + y, z0 + z);
						// A null box means the whole chunk is converted.
						if (box != null && !box.isInside(pos)) continue;
						// Written through the level with FLAGS, so clients see the change;
						// replaced cells are no longer lava, so none is counted twice.
						level.setBlock(pos, saus, FLAGS);
						// Counts every lava cell found, whatever setBlock returned.
						om++;
					}
				}
			}
		}
		return om;
	}

	static boolean isLava(BlockState state) { return state.is(Blocks.LAVA); }

	/** Welke chunks al zijn omgezet, bewaard met de wereld. */
	public static class Stand extends SavedData {
		/**
		 * Saved under the id bbq_zonder_lava, loaded by load and written by save.
		 */
		public static final SavedDataType<Stand> TYPE = GuhSavedData.tagType("bbq_zonder_lava", Stand::new, Stand::load, s -> s.save(new CompoundTag()));
		/**
		 * Chunk positions stored packed as longs.
		 */
		final LongSet chunks = new LongOpenHashSet();

		static Stand load(net.minecraft.nbt.CompoundTag tag) {
			var s = new Stand();
			// A missing Chunks entry leaves the set empty, so every chunk counts as not yet
			// converted.
			tag.getLongArray("Chunks").ifPresent(longs -> { for (long l : longs) s.chunks.add(l); });
			return s;
		}

		net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag) {
			tag.putLongArray("Chunks", chunks.toLongArray());
			return tag;
		}

		/**
		 * Creates an empty Stand the first time the level asks for it.
		 */
		public static Stand van(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
		public boolean heeft(ChunkPos chunk) { return chunks.contains(chunk.pack()); }
		/**
		 * Marks dirty only on a new entry, so repeated markings do not trigger another save.
		 */
		public void markeer(ChunkPos chunk) { if (chunks.add(chunk.pack())) setDirty(); }
	}

	/** Geladen Barbecuether-chunks die nog omgezet moeten worden. */
	private static final Queue<Long> WACHT = new ConcurrentLinkedQueue<>();

	static void opLevelLoad(LevelEvent.Load event) {
		// Drops positions queued before this load of the dimension.
		if (event.getLevel() instanceof ServerLevel level && hoortErbij(level)) WACHT.clear();
	}

	static void opChunkLoad(ChunkEvent.Load event) {
		// Only full LevelChunk instances are queued; a chunk loaded twice is queued twice and
		// filtered by Stand on tick.
		if (event.getLevel() instanceof ServerLevel level && hoortErbij(level) && event.getChunk() instanceof LevelChunk) {
			WACHT.add(event.getChunk().getPos().pack());
		}
	}

	static void opTick(LevelTickEvent.Post event) {
		// Stand is fetched only when there is queued work in the Barbecuether.
		if (!(event.getLevel() instanceof ServerLevel level) || !hoortErbij(level) || WACHT.isEmpty()) return;
		var stand = Stand.van(level);
		int blokken = 0;
		// elke geladen chunk eenmalig omzetten, binnen het budget per tick
		for (int n = 0; n < CHUNKS_PER_TICK && blokken < BLOKKEN_PER_TICK && !WACHT.isEmpty(); n++) {
			var pos = ChunkPos.unpack(WACHT.poll());
			// Already converted chunks are dropped but still use one of the 8 chunk slots.
			if (stand.heeft(pos)) continue;
			// getChunkNow gives null for a chunk that is not loaded now; it leaves the queue and
			// returns only when it loads again.
			var chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
			if (chunk == null) continue;
			int om = zetOm(level, chunk, null);
			// The block budget is checked only before each chunk, so one chunk can exceed it; e.g.
			// a first chunk with 5000 lava blocks is fully converted and ends this tick's loop.
			blokken += om;
			// Marked even when no lava was found, so the chunk is never scanned again.
			stand.markeer(pos);
			if (om > 0) LOGGER.debug("Guhs: {} lava blocks in Barbecuether chunk {} became kaasfrituursaus", om, pos);
		}
	}

	private BbqZonderLava() {}
}
