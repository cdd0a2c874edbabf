package nl.qualero.guhs.feature.einde2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.LevelEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.world.GegarandeerdPlacement;

import org.slf4j.Logger;

/**
 * The places of the <i>Einde 2</i> structures.
 *
 * <p>Every structure has a small JSON sheet —
 * {@code data/guhs/einde2/plekken/<structuur>.json} — that names its spots and its
 * overlay layers. A spot is a {@link Plek}: a position, optionally a second corner, a yaw,
 * a list of points, a radius or an axis.
 *
 * <p>Sheets are read once and kept; the chunk a structure stands in is worked out once per
 * level and kept as well. A leegte bouw is found with {@link #leegteBouw}.
 */
public final class Plekken {

	public static final String NPC = "npc";
	public static final String PROP = "prop";
	public static final String ZONE = "zone";
	public static final String PAD = "pad";
	public static final String RING = "ring";
	public static final String WEZEN = "wezen";

	/** One place of a sheet; positions are relative to the structure's origin. */
	public record Plek(
			String id, String soort, BlockPos pos, float yaw, @Nullable BlockPos tot,
			List<BlockPos> punten, @Nullable String stuk, @Nullable String kind,
			@Nullable String entity, int straal, @Nullable Direction.Axis as, String wie
	) {
	}

	/** One overlay-layer of a structure: a template laid over its spot. */
	public record Laag(String naam, Identifier template, BlockPos pos, Vec3i grootte) {
	}

	/** The places of one structure. [structuur] is the name the sheet is named by. */
	public record Blad(String structuur, String soort, Vec3i grootte, BlockPos anker, Map<String, Plek> plekken, Map<String, Laag> lagen) {

		/**
		 * Shared by every missing or broken sheet, so its structuur need not match the name asked
		 * for.
		 */
		static final Blad LEEG = new Blad("", "", Vec3i.ZERO, BlockPos.ZERO, Map.of(), Map.of());
	}

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Map<String, Blad> BLADEN = new ConcurrentHashMap<>();

	private Plekken() {
	}

	// ── the sheet, by name ────────────────────────────────────────────────────

	/** The places of the structure named [structuur]; a missing or broken sheet gives an empty one, a broken one is logged. */
	public static Blad blad(String structuur) {
		// A missing or broken sheet is kept as LEEG too, so it is read only once and not retried.
		return BLADEN.computeIfAbsent(structuur, Plekken::lees);
	}

	public static Map<String, Plek> van(String structuur) {
		return blad(structuur).plekken();
	}

	@Nullable
	public static Plek plek(String structuur, String id) {
		return van(structuur).get(id);
	}

	private static Blad lees(String structuur) {
		String path = "/data/guhs/einde2/plekken/" + structuur + ".json";
		try (InputStream in = Plekken.class.getResourceAsStream(path)) {
			if (in == null) {
				return Blad.LEEG;
			}
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, Plek> plekken = new LinkedHashMap<>();
			if (root.has("plekken")) {
				for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("plekken").entrySet()) {
					plekken.put(e.getKey(), plek(e.getKey(), e.getValue().getAsJsonObject()));
				}
			}
			Map<String, Laag> lagen = new LinkedHashMap<>();
			if (root.has("lagen")) {
				for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("lagen").entrySet()) {
					JsonObject o = e.getValue().getAsJsonObject();
					lagen.put(e.getKey(), new Laag(
							e.getKey(),
							Identifier.parse(o.get("template").getAsString()),
							pos(o.getAsJsonArray("pos")),
							pos(o.getAsJsonArray("grootte")))
					);
				}
			}
			return new Blad(
					structuur,
					root.has("soort") ? root.get("soort").getAsString() : "",
					root.has("grootte") ? pos(root.getAsJsonArray("grootte")) : Vec3i.ZERO,
					root.has("anker") ? pos(root.getAsJsonArray("anker")) : BlockPos.ZERO,
					Collections.unmodifiableMap(plekken),
					Collections.unmodifiableMap(lagen)
			);
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Guhs einde2: can't read the plekken of {}", structuur, e);
			return Blad.LEEG;
		}
	}

	private static Plek plek(String id, JsonObject o) {
		List<BlockPos> punten = new ArrayList<>();
		if (o.has("punten")) {
			for (JsonElement p : o.getAsJsonArray("punten")) {
				punten.add(pos(p.getAsJsonArray()));
			}
		}
		// Without "pos" the first point is the spot, and with no points it is the origin.
		BlockPos pos = o.has("pos") ? pos(o.getAsJsonArray("pos")) : (punten.isEmpty() ? BlockPos.ZERO : punten.get(0));
		return new Plek(
				id,
				o.get("soort").getAsString(),
				pos,
				o.has("yaw") ? o.get("yaw").getAsFloat() : 0F,
				o.has("tot") ? pos(o.getAsJsonArray("tot")) : null,
				List.copyOf(punten),
				tekst(o, "stuk"),
				tekst(o, "kind"),
				tekst(o, "entity"),
				o.has("straal") ? o.get("straal").getAsInt() : 0,
				o.has("as") ? Direction.Axis.byName(o.get("as").getAsString()) : null,
				o.has("wie") ? o.get("wie").getAsString() : ""
		);
	}

	@Nullable
	private static String tekst(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : null;
	}

	private static BlockPos pos(JsonArray array) {
		// Only the first three entries are read; fewer than three fails the sheet.
		return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
	}

	// ── the structures, by name ───────────────────────────────────────────────

	/** The structure named [structuur] in [access], or null when it is not there — or not a leegte bouw. */
	@Nullable
	public static LeegteBouwStructure leegteBouw(RegistryAccess access, String structuur) {
		// A name that is not in the registry, or is another kind of structure, gives null.
		return access.lookupOrThrow(Registries.STRUCTURE).getValue(Guhs.id(structuur)) instanceof LeegteBouwStructure l ? l : null;
	}

	// ── the places of a world ─────────────────────────────────────────────────

	/**
	 * The chunk a structure stands in. Worked out once per level and kept.
	 *
	 * <p>On the server thread an unknown chunk is not worked out in place: the answer is null
	 * for now and the background search of {@link #zoekVooruit} is started instead.
	 */
	@Nullable
	public static ChunkPos startChunk(ServerLevel guheinde, String structuur) {
		Map<String, Optional<ChunkPos>> bekend = bekend(guheinde);
		// A null from get means not worked out yet; an empty Optional means worked out and not
		// found.
		Optional<ChunkPos> al = bekend.get(structuur);
		if (al != null) {
			return al.orElse(null);
		}
		// On the server thread the placement search is not run in place; the background search is
		// started and null comes back for now, so the caller must ask again later. The same null
		// also means "worked out, not found"; bekend(level, structuur) tells the two apart.
		if (guheinde.getServer().isSameThread()) {
			zoekVooruit(guheinde);
			return null;
		}
		ChunkPos chunk = startChunk(guheinde.registryAccess(), guheinde.getChunkSource().getGeneratorState(), guheinde.getSeed(), structuur);
		bekend.put(structuur, Optional.ofNullable(chunk));
		return chunk;
	}

	/**
	 * Weak keys let an unloaded level and its answers be collected; the maps are synchronized
	 * because the background thread and the server thread both use them.
	 */
	private static final Map<ServerLevel, Map<String, Optional<ChunkPos>>> BEKEND = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<ServerLevel, Boolean> GEZOCHT = Collections.synchronizedMap(new WeakHashMap<>());

	private static Map<String, Optional<ChunkPos>> bekend(ServerLevel level) {
		return BEKEND.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
	}

	/** Says whether the chunk of [structuur] has been worked out already, found or not. */
	public static boolean bekend(ServerLevel guheinde, String structuur) {
		return bekend(guheinde).containsKey(structuur);
	}

	/** Starts the look-ahead search when a Guheinde level loads. */
	static void onLevelLoad(LevelEvent.Load event) {
		// Only server levels that are Guheinde start a search.
		if (event.getLevel() instanceof ServerLevel level && GuheindeFeature.isGuheinde(level)) {
			zoekVooruit(level);
		}
	}

	/**
	 * Works out the chunk of every leegte bouw once per level, on a background thread,
	 * highest voorrang first. A failed structure is logged and kept as not found.
	 */
	public static void zoekVooruit(ServerLevel guheinde) {
		// Only the first call per level starts a thread; the mark is never removed, so a later
		// call is a no-op even after the search has ended.
		if (GEZOCHT.putIfAbsent(guheinde, Boolean.TRUE) != null) {
			return;
		}
		// Everything the thread needs is read here, on the calling thread, so the thread itself
		// never reads from the level.
		Map<String, Optional<ChunkPos>> bekend = bekend(guheinde);
		RegistryAccess access = guheinde.registryAccess();
		ChunkGeneratorStructureState state = guheinde.getChunkSource().getGeneratorState();
		long seed = guheinde.getSeed();
		List<String> namen = new ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
		// The comparator takes b before a, so the highest voorrang comes first; a name that is not
		// a leegte bouw counts as 0.
		namen.sort((a, b) -> Integer.compare(voorrang(access, b), voorrang(access, a)));
		Thread thread = new Thread(() -> {
			for (String structuur : namen) {
				try {
					// A structure is stored as soon as it is worked out, so the highest voorrang
					// are answered first while the rest are still being searched.
					bekend.put(structuur, Optional.ofNullable(startChunk(access, state, seed, structuur)));
				} catch (RuntimeException e) {
					LOGGER.warn("Guhs: the spot of {} could not be worked out", structuur, e);
					// A failure is kept as not found, so startChunk never tries it again for this
					// level.
					bekend.put(structuur, Optional.empty());
				}
			}
		}, "Guhs einde2 plekken");
		// A daemon thread does not keep the process alive at shutdown.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private static int voorrang(RegistryAccess access, String structuur) {
		LeegteBouwStructure bouw = leegteBouw(access, structuur);
		return bouw == null ? 0 : bouw.voorrang();
	}

	// ── the start of a structure ──────────────────────────────────────────────

	/** The valid start of the structure, or null when it has no known place here. */
	@Nullable
	public static StructureStart start(ServerLevel guheinde, String structuur) {
		Structure structure = guheinde.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Guhs.id(structuur));
		ChunkPos chunk = structure == null ? null : startChunk(guheinde, structuur);
		if (chunk == null) {
			return null;
		}
		// The chunk is brought up to at least the structure-starts status so that its starts
		// exist.
		ChunkAccess daar = guheinde.getChunk(chunk.x(), chunk.z(), ChunkStatus.STRUCTURE_STARTS);
		StructureStart start = guheinde.structureManager().getStartForStructure(SectionPos.bottomOf(daar), structure, daar);
		// An invalid start counts as no start.
		return start == null || !start.isValid() ? null : start;
	}

	/**
	 * The chunk a structure stands in, read without a level. A structure that stands by
	 * another follows its companion; any other is asked of its gegarandeerd placement.
	 */
	@Nullable
	public static ChunkPos startChunk(RegistryAccess access, @Nullable ChunkGeneratorStructureState state, long seed, String structuur) {
		LeegteBouwStructure bouw = leegteBouw(access, structuur);
		if (bouw != null && bouw.bij().isPresent()) {
			return startChunk(access, state, seed, bouw);
		}
		StructureSet set = access.lookupOrThrow(Registries.STRUCTURE_SET).getValue(Guhs.id(structuur + "_gegarandeerd"));
		// The set is looked up by the structure name plus "_gegarandeerd"; a set with another kind
		// of placement gives null.
		return set != null && set.placement() instanceof GegarandeerdPlacement g ? g.plek(state, seed).orElse(null) : null;
	}

	/**
	 * The chunk of a structure that stands by another; null when the companion has no place
	 * here or stands by another structure itself.
	 */
	@Nullable
	public static ChunkPos startChunk(RegistryAccess access, @Nullable ChunkGeneratorStructureState state, long seed, LeegteBouwStructure bouw) {
		if (bouw.bij().isEmpty()) {
			return null;
		}
		String naam = bouw.bij().get().structuur().getPath();
		LeegteBouwStructure buur = leegteBouw(access, naam);
		// Only one step of "stands by" is followed: a companion that stands by yet another
		// structure gives null, so chains and cycles never recurse.
		ChunkPos start = buur == null || buur.bij().isPresent() ? null : startChunk(access, state, seed, naam);
		return start == null ? null : bouw.bijChunk(buur, start);
	}

	/** The world origin of the structure named [structuur]; null when it has no known place here. */
	@Nullable
	public static BlockPos oorsprong(ServerLevel guheinde, String structuur) {
		LeegteBouwStructure bouw = leegteBouw(guheinde.registryAccess(), structuur);
		ChunkPos start = bouw == null ? null : startChunk(guheinde, structuur);
		return start == null ? null : bouw.oorsprong(start);
	}

	/** The world bounds of the structure named [structuur]; null when it has no known place here. */
	@Nullable
	public static BoundingBox doos(ServerLevel guheinde, String structuur) {
		LeegteBouwStructure bouw = leegteBouw(guheinde.registryAccess(), structuur);
		ChunkPos start = bouw == null ? null : startChunk(guheinde, structuur);
		return start == null ? null : bouw.doos(start);
	}

	/** The world spot of the place [plek] of the structure named [structuur]. */
	@Nullable
	public static BlockPos wereld(ServerLevel guheinde, String structuur, String plek) {
		Plek p = plek(structuur, plek);
		BlockPos o = p == null ? null : oorsprong(guheinde, structuur);
		return o == null ? null : o.offset(p.pos());
	}

	/** The place to arrive on a structure: the middle of its "aankomst" place, at its lowest y. */
	@Nullable
	public static Vec3 aankomst(ServerLevel guheinde, String structuur) {
		Plek p = plek(structuur, "aankomst");
		BlockPos o = p == null ? null : oorsprong(guheinde, structuur);
		if (o == null) {
			return null;
		}
		// Without a second corner the spot is a single block.
		BlockPos tot = p.tot() == null ? p.pos() : p.tot();
		// The middle of the span, e.g. x 2 and tot 5 gives (2 + 5) / 2.0 + 0.5 = 4.0, the middle
		// of blocks 2 to 5; x 2 and tot 6 gives 4.5, the centre of block 4. The y is the lower
		// corner, not the middle.
		return new Vec3(
				o.getX() + (p.pos().getX() + tot.getX()) / 2.0 + 0.5,
				o.getY() + Math.min(p.pos().getY(), tot.getY()),
				o.getZ() + (p.pos().getZ() + tot.getZ()) / 2.0 + 0.5
		);
	}

	// ── structures near a spot ────────────────────────────────────────────────

	/**
	 * The start of [structuur] with a piece nearest to [pos] — null when none lies within
	 * [straal]. Only loaded chunks are searched, and edge pieces don't count.
	 */
	@Nullable
	public static StructureStart bij(ServerLevel level, String structuur, BlockPos pos, int straal) {
		Structure structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Guhs.id(structuur));
		if (structure == null) {
			return null;
		}
		StructureStart best = null;
		long bestD = Long.MAX_VALUE;
		// One start can be reached from several chunks; each is scanned only once.
		Set<StructureStart> gezien = new HashSet<>();
		// The shift is a floor division by 16, so negative spots land in the right chunk: x = -1
		// gives chunk -1.
		for (int cx = (pos.getX() - straal) >> 4; cx <= (pos.getX() + straal) >> 4; cx++) {
			for (int cz = (pos.getZ() - straal) >> 4; cz <= (pos.getZ() + straal) >> 4; cz++) {
				if (!level.hasChunk(cx, cz)) {
					continue;
				}
				for (StructureStart start : level.structureManager().startsForStructure(SectionPos.of(new ChunkPos(cx, cz), 0), structure)) {
					if (!start.isValid() || !gezien.add(start)) {
						continue;
					}
					for (StructurePiece piece : start.getPieces()) {
						if (piece instanceof LeegteBouwStructure.Rand) {
							continue;
						}
						long d = afstand(piece.getBoundingBox(), pos);
						// Squared distances are compared; the long cast keeps straal * straal from
						// overflowing. A start is judged by its nearest piece.
						if (d <= (long) straal * straal && d < bestD) {
							bestD = d;
							best = start;
						}
					}
				}
			}
		}
		return best;
	}

	/**
	 * The squared distance from the spot to the nearest point of the box, 0 inside it; e.g. box x
	 * 0..9 and spot x 12 gives dx 3.
	 */
	private static long afstand(BoundingBox b, BlockPos p) {
		long dx = Math.max(0, Math.max(b.minX() - p.getX(), p.getX() - b.maxX()));
		long dy = Math.max(0, Math.max(b.minY() - p.getY(), p.getY() - b.maxY()));
		long dz = Math.max(0, Math.max(b.minZ() - p.getZ(), p.getZ() - b.maxZ()));
		return dx * dx + dy * dy + dz * dz;
	}

	/** The world spot of a place of [start], read from the piece that holds it. */
	@Nullable
	public static BlockPos wereld(StructureStart start, Plek plek) {
		if (start.getStructure() instanceof LeegteBouwStructure bouw) {
			// A leegte bouw is not rotated: the place is a plain offset from its origin.
			return bouw.oorsprong(start.getChunkPos()).offset(plek.pos());
		}
		if (plek.stuk() == null) {
			return null;
		}
		Identifier stuk = Guhs.id(plek.stuk());
		for (StructurePiece piece : start.getPieces()) {
			if (piece instanceof PoolElementStructurePiece pool && stuk.equals(PleinSlot.template(piece))) {
				// The place is rotated with the piece around the piece's corner, then moved to the
				// piece's position; only the first matching piece is used.
				return pool.getPosition().offset(StructureTemplate.transform(plek.pos(), Mirror.NONE, pool.getRotation(), BlockPos.ZERO));
			}
		}
		return null;
	}

	/**
	 * Every world spot of the place [plek] in [start]: one for each piece of its template.
	 * A leegte bouw only ever has one.
	 */
	public static List<BlockPos> alle(StructureStart start, Plek plek) {
		// Without a stuk on any other structure wereld gives null, so the list is empty.
		if (start.getStructure() instanceof LeegteBouwStructure || plek.stuk() == null) {
			BlockPos een = wereld(start, plek);
			return een == null ? List.of() : List.of(een);
		}
		Identifier stuk = Guhs.id(plek.stuk());
		List<BlockPos> out = new ArrayList<>();
		for (StructurePiece piece : start.getPieces()) {
			if (piece instanceof PoolElementStructurePiece pool && stuk.equals(PleinSlot.template(piece))) {
				out.add(pool.getPosition().offset(StructureTemplate.transform(plek.pos(), Mirror.NONE, pool.getRotation(), BlockPos.ZERO)));
			}
		}
		return out;
	}

	// ── the overlay-laag ──────────────────────────────────────────────────────

	/** Lays the overlay-laag [laag] of the structure [structuur] over its spot; false when it could not be placed. */
	public static boolean plaatsLaag(ServerLevel level, String structuur, String laag) {
		return laag(level, structuur, laag, false);
	}

	/** Clears the overlay-laag [laag]: every block of its template is placed as air, entities are skipped. */
	public static boolean ruimLaag(ServerLevel level, String structuur, String laag) {
		return laag(level, structuur, laag, true);
	}

	private static boolean laag(ServerLevel level, String structuur, String naam, boolean ruim) {
		Laag laag = blad(structuur).lagen().get(naam);
		BlockPos o = laag == null ? null : oorsprong(level, structuur);
		if (o == null) {
			return false;
		}
		return laag(level, laag, o.offset(laag.pos()), ruim);
	}

	/** Places the template of [laag] at [at]; false when the template is missing or its chunks aren't loaded. */
	public static boolean laag(ServerLevel level, Laag laag, BlockPos at, boolean ruim) {
		StructureTemplate template = level.getStructureManager().get(laag.template()).orElse(null);
		// The loaded check spans the sheet's grootte from the spot, not the template's own size.
		if (template == null || !level.hasChunksAt(at, at.offset(laag.grootte()))) {
			return false;
		}
		// Entities are skipped only when clearing; placing brings the template's entities along.
		StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(ruim);
		if (ruim) {
			settings.addProcessor(LUCHT);
		}
		// Flag 2 sends the changes to clients without neighbour updates.
		return template.placeInWorld(level, at, at, settings, level.getRandom(), 2);
	}

	/** Turns every block of a template into air. */
	private static final StructureProcessor LUCHT = new StructureProcessor() {
		@Override
		public StructureTemplate.StructureBlockInfo processBlock(
				LevelReader level, BlockPos targetPosition, BlockPos referencePos,
				StructureTemplate.StructureBlockInfo originalBlockInfo, StructureTemplate.StructureBlockInfo processedBlockInfo,
				StructurePlaceSettings settings
		) {
			// The position from the processed info is kept so rotation still applies; the block
			// entity data is dropped.
			return new StructureTemplate.StructureBlockInfo(processedBlockInfo.pos(), Blocks.AIR.defaultBlockState(), null);
		}

		@Override
		protected StructureProcessorType<?> getType() {
			return StructureProcessorType.NOP;
		}
	};
}
