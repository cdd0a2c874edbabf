package nl.qualero.guhs.feature.einde2;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.event.level.LevelEvent;

import nl.qualero.guhs.world.BouwRuimte;

/**
 * Een {@link BouwRuimte.Ruimte Ruimte} die een raster van template-stukken plaatst,
 * desgewenst alleen waar het {@code leeg}-veld weinig genoeg terrein bevat.
 *
 * <p>Hoeveel terrein er mag zijn hangt af van {@link BouwRuimte#vlakFactor}.
 */
public class LeegteBouwStructure extends Structure implements BouwRuimte.Ruimte {
	public static final MapCodec<LeegteBouwStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			settingsCodec(i),
			Identifier.CODEC.fieldOf("templates").forGetter(s -> s.templates),
			Codec.INT.fieldOf("tiles_x").forGetter(s -> s.tilesX),
			Codec.INT.fieldOf("tiles_z").forGetter(s -> s.tilesZ),
			Codec.INT.fieldOf("tile_size").forGetter(s -> s.tileSize),
			BlockPos.CODEC.fieldOf("anchor").forGetter(s -> s.anchor),
			Vec3i.CODEC.fieldOf("size").forGetter(s -> s.size),
			Codec.INT.fieldOf("y").forGetter(s -> s.y),
			Codec.INT.fieldOf("min_distance").forGetter(s -> s.minDistance),
			Codec.INT.optionalFieldOf("rand", 0).forGetter(s -> s.rand),
			Codec.INT.listOf(2, 2).optionalFieldOf("leeg").forGetter(s -> s.leeg),
			Codec.BOOL.optionalFieldOf("ruim", false).forGetter(s -> s.ruim),
			Bij.CODEC.optionalFieldOf("bij").forGetter(s -> s.bij),
			Codec.INT.optionalFieldOf("keep_clear", 0).forGetter(s -> s.keepClear),
			Codec.INT.optionalFieldOf("voorrang").forGetter(s -> s.voorrang)
	).apply(i, LeegteBouwStructure::new));

	/** Elke hoeveel blokken er in het leeg-veld een steekproef-kolom ligt. */
	public static final int LEEG_STAP = 32;

	/**
	 * Plaatsing naast een andere structuur: {@code structuur} is die buur, {@code dx}/{@code dz}
	 * de verschuiving vanaf diens oorsprong.
	 */
	public record Bij(Identifier structuur, int dx, int dz) {

		public static final Codec<Bij> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.fieldOf("structuur").forGetter(Bij::structuur),
				Codec.INT.fieldOf("dx").forGetter(Bij::dx),
				Codec.INT.fieldOf("dz").forGetter(Bij::dz)
		).apply(i, Bij::new));
	}

	/**
	 * De structuur-state per {@link RandomState}, bijgehouden bij het laden van
	 * server-werelden ({@link LevelEvent.Load}); weak-keyed.
	 */
	private static final Map<RandomState, ChunkGeneratorStructureState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	public static void onthoud(RandomState random, ChunkGeneratorStructureState state) {
		STATES.put(random, state);
	}

	static void onLevelLoad(LevelEvent.Load event) {
		// Only a server level has a chunk source with a random state and generator state.
		if (event.getLevel() instanceof ServerLevel level) {
			onthoud(level.getChunkSource().randomState(), level.getChunkSource().getGeneratorState());
		}
	}

	private final Identifier templates;
	private final int tilesX;
	private final int tilesZ;
	private final int tileSize;
	private final BlockPos anchor;
	private final Vec3i size;
	private final int y;
	private final int minDistance;
	/** Zie {@link BouwRuimte.Ruimte#keepClear}. */
	private final int keepClear;
	/** Voorrang van deze ruimte, empty → de {@code keepClear}-waarde. */
	private final Optional<Integer> voorrang;
	/** Breedte van een lege rand-piece rond de doos; 0 = geen rand. */
	private final int rand;
	/** Leeg-veld: {@code [blokken breed, blokken diep]} dat op terrein gecontroleerd wordt. */
	private final Optional<java.util.List<Integer>> leeg;
	/** Of de stukken hun ruimte eerst leegmaken (lucht) voor ze geplaatst worden. */
	private final boolean ruim;
	/** Plaatsing naast een buur, empty voor een zelfstandige structuur. */
	private final Optional<Bij> bij;

	public LeegteBouwStructure(StructureSettings settings,
			Identifier templates, int tilesX, int tilesZ, int tileSize,
			BlockPos anchor, Vec3i size, int y, int minDistance, int rand, Optional<java.util.List<Integer>> leeg,
			boolean ruim, Optional<Bij> bij, int keepClear, Optional<Integer> voorrang) {
		super(settings);
		this.templates = templates;
		this.tilesX = tilesX;
		this.tilesZ = tilesZ;
		this.tileSize = tileSize;
		this.anchor = anchor;
		this.size = size;
		this.y = y;
		this.minDistance = minDistance;
		this.rand = rand;
		this.leeg = leeg;
		this.ruim = ruim;
		this.bij = bij;
		this.keepClear = keepClear;
		this.voorrang = voorrang;
	}

	@Override
	public int keepClear() {
		return keepClear;
	}

	@Override
	public int voorrang() {
		// Without an explicit value the priority equals keepClear.
		return voorrang.orElse(keepClear);
	}

	public Identifier tile(int x, int z) {
		// Example: templates "ns:bouw" with tile (2, 0) gives "ns:bouw/stuk_2_0".
		return templates.withPath(templates.getPath() + "/stuk_" + x + "_" + z);
	}

	/** Het anker-blok binnen het raster; dit komt op het midden van de start-chunk. */
	public BlockPos anchor() {
		return anchor;
	}

	/** De hoogte van de oorsprong van het raster. */
	public int y() {
		return y;
	}

	public Vec3i size() {
		return size;
	}

	public int tilesX() {
		return tilesX;
	}

	public int tilesZ() {
		return tilesZ;
	}

	/** De breedte van de rand (in blokken); 0 = geen rand. */
	public int rand() {
		return rand;
	}

	/** De {@code [blokken breed, blokken diep]} van het leeg-veld, empty = geen controle. */
	public Optional<java.util.List<Integer>> leeg() {
		return leeg;
	}

	/** Of de stukken hun ruimte eerst leegmaken. */
	public boolean ruim() {
		return ruim;
	}

	/** De plaatsing naast een buur, empty voor een zelfstandige structuur. */
	public Optional<Bij> bij() {
		return bij;
	}

	/**
	 * Het chunk waarin deze structuur start naast {@code buur} die in {@code buurStart} begint,
	 * of {@code null} als deze structuur geen {@link Bij} heeft.
	 */
	@Nullable
	public ChunkPos bijChunk(LeegteBouwStructure buur, ChunkPos buurStart) {
		if (bij.isEmpty()) {
			return null;
		}
		BlockPos o = buur.oorsprong(buurStart);
		return new ChunkPos(
				(o.getX() + bij.get().dx() + anchor.getX()) >> 4,
				(o.getZ() + bij.get().dz() + anchor.getZ()) >> 4);
	}

	/** Aantal steekproef-kolommen van het leeg-veld, nul zonder leeg-veld. */
	public int leegKolommen() {
		return leeg.map(l -> kolommen(l.get(0), l.get(1))).orElse(0);
	}

	/** Het toegestane aantal kolommen met terrein voor deze structuur; zie {@link #leegMag(int, int)}. */
	public int leegMag(int factor) {
		return leegMag(leegKolommen(), factor);
	}

	/** Aantal steekproef-kolommen voor een veld van {@code lengteX} x {@code lengteZ} blokken. */
	public static int kolommen(int lengteX, int lengteZ) {
		return stappen(lengteX).length * stappen(lengteZ).length;
	}

	/**
	 * Hoeveel van de {@code kolommen} terrein mogen bevatten bij een {@code vlak}-factor:
	 * 0 bij factor 1 of lager, 5% bij factor 2, anders 15%.
	 */
	public static int leegMag(int kolommen, int factor) {
		// Integer division rounds down, so with factor 2 any field under 20 columns allows no
		// terrain at all. Example: 25 columns gives 1 at factor 2 and 3 at factor 3.
		return factor <= 1 ? 0 : kolommen * (factor == 2 ? 5 : 15) / 100;
	}

	/**
	 * Telt de kolommen met terrein in het leeg-veld vanaf {@code oorsprong}, tot er meer dan
	 * {@code genoeg} zijn; 0 zonder leeg-veld.
	 */
	public int terrein(ChunkGenerator generator, RandomState random, LevelHeightAccessor height,
			BlockPos oorsprong, int genoeg) {
		return leeg.map(l -> terrein(generator, random, height, oorsprong, l.get(0), l.get(1), genoeg)).orElse(0);
	}

	/**
	 * Telt de kolommen met terrein in een veld van {@code lx} x {@code lz} vanaf {@code oorsprong}:
	 * eerst de hoeken en het midden, daarna de rest. Stopt zodra het er meer dan {@code genoeg} zijn.
	 */
	public static int terrein(ChunkGenerator generator, RandomState random, LevelHeightAccessor height,
			BlockPos oorsprong, int lx, int lz, int genoeg) {
		int[] xs = stappen(lx);
		int[] zs = stappen(lz);
		int n = 0;
		// hoeken + midden eerst
		for (int[] eerst : new int[][] {
				{0, 0}, {xs.length - 1, 0}, {0, zs.length - 1},
				{xs.length - 1, zs.length - 1}, {xs.length / 2, zs.length / 2}
		}) {
			if (kolom(generator, random, height, oorsprong.getX() + xs[eerst[0]], oorsprong.getZ() + zs[eerst[1]])) {
				if (++n > genoeg) {
					return n;
				}
			}
		}
		for (int i = 0; i < xs.length; i++) {
			for (int j = 0; j < zs.length; j++) {
				// Skips the five points already counted above, so a column is not counted twice
				// when the grid is at least 3 by 3.
				boolean hoek = (i == 0 || i == xs.length - 1) && (j == 0 || j == zs.length - 1);
				if (hoek || (i == xs.length / 2 && j == zs.length / 2)) {
					continue;
				}
				if (kolom(generator, random, height, oorsprong.getX() + xs[i], oorsprong.getZ() + zs[j])) {
					if (++n > genoeg) {
						return n;
					}
				}
			}
		}
		return n;
	}

	/** Of de generator in deze kolom terrein boven de bodem van de wereld plaatst. */
	private static boolean kolom(ChunkGenerator generator, RandomState random,
			LevelHeightAccessor height, int x, int z) {
		// A column with no generated blocks reports the world's minimum Y, so anything higher
		// counts as terrain.
		return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random) > height.getMinY();
	}

	/** De kolom-stappen over een lengte: elke {@link #LEEG_STAP}-de + de laatste. */
	private static int[] stappen(int lengte) {
		// Number of regular steps plus one more when the last step misses the final block.
		// Example: length 100 gives n = 4 and steps 0, 32, 64, 96, 99. Length 97 gives 0, 32, 64,
		// 96, where the last entry is simply overwritten with itself.
		int n = (lengte - 1) / LEEG_STAP + 1;
		int[] out = new int[(lengte - 1) % LEEG_STAP == 0 ? n : n + 1];
		for (int k = 0; k < n; k++) {
			out[k] = k * LEEG_STAP;
		}
		out[out.length - 1] = lengte - 1;
		return out;
	}

	/**
	 * De wereld-oorsprong van het raster voor {@code start}, zo gekozen dat het anker-blok
	 * op het midden van de chunk valt.
	 */
	public BlockPos oorsprong(ChunkPos start) {
		// Example: chunk (2, 3) has middle block (40, 56). With anchor (5, 0, 10) the origin is
		// (35, y, 46).
		return new BlockPos(start.getMiddleBlockX() - anchor.getX(), y, start.getMiddleBlockZ() - anchor.getZ());
	}

	/** De doos die het raster beslaat. */
	public BoundingBox doos(ChunkPos start) {
		BlockPos o = oorsprong(start);
		return new BoundingBox(o.getX(), o.getY(), o.getZ(),
				o.getX() + size.getX() - 1, o.getY() + size.getY() - 1, o.getZ() + size.getZ() - 1);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		ChunkPos chunk = context.chunkPos();
		long x = chunk.getMiddleBlockX();
		long z = chunk.getMiddleBlockZ();
		if (bij.isPresent()) {
			// naast een buur: alleen in het start-chunk dat Plekken voor deze structuur kiest
			ChunkPos mijn = Plekken.startChunk(context.registryAccess(),
					STATES.get(context.randomState()), context.seed(), this);
			if (!chunk.equals(mijn)) {
				return Optional.empty();
			}
		} else if (x * x + z * z < (long) minDistance * minDistance) {
			return Optional.empty();
		}
		BlockPos oorsprong = oorsprong(chunk);
		if (leeg.isPresent()) {
			int mag = leegMag(BouwRuimte.vlakFactor(context, this));
			// Passing mag as the limit lets counting stop at mag + 1, which is just enough to fail
			// this comparison.
			if (terrein(context.chunkGenerator(), context.randomState(), context.heightAccessor(), oorsprong, mag) > mag) {
				// te veel terrein in het leeg-veld
				return Optional.empty();
			}
		}
		StructureTemplateManager manager = context.structureTemplateManager();
		List<StructurePiece> pieces = new ArrayList<>();
		for (int i = 0; i < tilesX; i++) {
			for (int j = 0; j < tilesZ; j++) {
				Identifier id = tile(i, j);
				// Missing tiles are skipped, so a grid may have gaps. If no tile exists at all,
				// nothing is generated.
				if (manager.get(id).isEmpty()) {
					continue;
				}
				pieces.add(new Stuk(manager, id, oorsprong.offset(i * tileSize, 0, j * tileSize), ruim));
			}
		}
		if (pieces.isEmpty()) {
			return Optional.empty();
		}
		if (rand > 0) {
			// lege piece die alleen de doos van de structuur vergroot
			pieces.add(new Rand(doos(chunk).inflatedBy(rand, 0, rand)));
		}
		// This is the chunk middle at the anchor's height, which is where oorsprong puts the
		// anchor block. The casts cannot lose data because x and z come from int.
		BlockPos at = new BlockPos((int) x, y + anchor.getY(), (int) z);
		Optional<GenerationStub> stub = Optional.of(new GenerationStub(at, builder -> pieces.forEach(builder::addPiece)));
		// met bij geen eigen claim in BouwRuimte
		return bij.isPresent() ? stub : BouwRuimte.claim(context, this, stub);
	}

	@Override
	public StructureType<?> type() {
		return Einde2.LEEGTE_BOUW.get();
	}

	/** Lege piece die alleen ruimte in de doos van de structuur inneemt. */
	public static class Rand extends StructurePiece {
		public Rand(BoundingBox doos) {
			super(Einde2.LEEGTE_RAND.get(), 0, doos);
		}

		public Rand(CompoundTag tag) {
			super(Einde2.LEEGTE_RAND.get(), tag);
		}

		/**
		 * Only the box is stored, by the superclass, because the piece has no state of its own.
		 */
		@Override
		protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		}

		@Override
		public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
				RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
		}
	}

	/** Eén template-stuk van het raster. */
	public static class Stuk extends TemplateStructurePiece {
		private static final String RUIM = "Ruim";

		/** Of het stuk zijn ruimte eerst leegmaakt. */
		private final boolean ruim;

		public Stuk(StructureTemplateManager manager, Identifier id, BlockPos position, boolean ruim) {
			super(Einde2.LEEGTE_STUK.get(), 0, manager, id, id.toString(), settings(), position);
			this.ruim = ruim;
		}

		public Stuk(StructureTemplateManager manager, CompoundTag tag) {
			super(Einde2.LEEGTE_STUK.get(), tag, manager, id -> settings());
			// A missing key reads as false, which is why the tag is only written when true.
			this.ruim = tag.getBooleanOr(RUIM, false);
		}

		static StructurePlaceSettings settings() {
			return new StructurePlaceSettings()
					.setRotation(Rotation.NONE)
					.setMirror(Mirror.NONE)
					.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
					.setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
					.setFinalizeEntities(true)
					.setKnownShape(true);
		}

		public boolean ruim() {
			return ruim;
		}

		@Override
		protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
			super.addAdditionalSaveData(context, tag);
			if (ruim) {
				tag.putBoolean(RUIM, true);
			}
		}

		@Override
		public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
				RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
			// Clearing must run before the template is placed, or it would erase the blocks just
			// placed.
			if (ruim) {
				maakLeeg(level, getBoundingBox(), chunkBB);
			}
			super.postProcess(level, structureManager, generator, random, chunkBB, chunkPos, referencePos);
		}

		/** Zet binnen {@code doos} en {@code chunkBB} alles onder het hoogste blok op lucht. */
		static void maakLeeg(WorldGenLevel level, BoundingBox doos, BoundingBox chunkBB) {
			// op een server-wereld de actuele hoogtekaart, anders die van de generatie
			Heightmap.Types top = level instanceof ServerLevel
					? Heightmap.Types.WORLD_SURFACE
					: Heightmap.Types.WORLD_SURFACE_WG;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			// The range is clipped to chunkBB so each call only writes inside the chunk being
			// processed.
			for (int x = Math.max(doos.minX(), chunkBB.minX()); x <= Math.min(doos.maxX(), chunkBB.maxX()); x++) {
				for (int z = Math.max(doos.minZ(), chunkBB.minZ()); z <= Math.min(doos.maxZ(), chunkBB.maxZ()); z++) {
					// The heightmap value is one above the highest block. Clearing stops there or
					// at the top of the box, whichever is lower.
					int tot = Math.min(level.getHeight(top, x, z) - 1, doos.maxY());
					for (int y = doos.minY(); y <= tot; y++) {
						// Flag 2 sends the change to clients without neighbour updates.
						level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
					}
				}
			}
		}

		@Override
		protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
			// data-markers worden genegeerd
		}
	}
}
