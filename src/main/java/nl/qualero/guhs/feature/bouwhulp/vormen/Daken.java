package nl.qualero.guhs.feature.bouwhulp.vormen;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.StairsShape;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;

/**
 * De vormen van het dak: zadel, schild, tent en zadel met oortjes.
 * <p>
 * Na het plaatsen van de blokken krijgt elke trap de vorm die bij zijn buren past.
 * </p>
 */
public final class Daken {
	public enum Dak {
		ZADEL,
		/** Loopt aan alle kanten af. */
		SCHILD,
		/** Een kegel met een bliksemafleider op de spits. */
		TENT,
		/** Een zadeldak met oortjes op de nok. */
		OORTJES;
		
		public static Dak van(int i) {
			// floorMod maps any int to a shape: -1 gives OORTJES and 4 gives ZADEL.
			return values()[Math.floorMod(i, values().length)];
		}
		
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
	
	/**
	 * Het dak voor dit niveau, begrensd op de maximale vorm.
	 */
	public static Ontwerp maak(VormInstelling v, BouwNiveau niveau) {
		return Ontwerp.van(blokken(v.begrensd(niveau.maxVorm)));
	}
	
	/** De blokken volgens de instelling. */
	public static Map<BlockPos, BlockState> blokken(VormInstelling v) {
		var mat = v.wand().eerste(standaard());
		var gevel = v.rand().eerste(Blocks.WHITE_TERRACOTTA);
		// Zonder rand worden de oortjes roze wol.
		return blokken(v.dak(), v.b(), v.d(), v.overstek(), v.gevels(), mat, gevel,
				v.rand().isLeeg() ? Blocks.PINK_WOOL : gevel);
	}
	
	/**
	 * De blokken.
	 *
	 * @param dak      de dakvorm
	 * @param b        de breedte
	 * @param d        de diepte
	 * @param overstek hoever het dak aan elke kant uitsteekt
	 * @param gevels   of de gevels worden dichtgezet
	 * @param mat      het materiaal van het dak
	 * @param gevel    het blok voor de gevels
	 * @param oor      het blok voor de oortjes
	 */
	public static Map<BlockPos, BlockState> blokken(Dak dak, int b, int d, int overstek, boolean gevels, Block mat,
			Block gevel, Block oor) {
		// De overstek komt aan beide kanten bij de maat.
		int w = b + 2 * overstek;
		int l = d + 2 * overstek;
		var f = Familie.van(mat);
		var uit = switch (dak) {
		case ZADEL, OORTJES -> zadel(w, l, overstek, gevels, f, gevel, dak == Dak.OORTJES ? oor : null);
		case SCHILD -> schild(w, l, f);
		case TENT -> tent(w, l, f);
		};
		trapvormen(uit);
		return uit;
	}
	
	private static Block standaard() {
		var blok = Familie.blok("guhs:dakpan_roze");
		// This falls back to spruce planks when the block is not found.
		return blok != null ? blok : Blocks.SPRUCE_PLANKS;
	}
	
	/**
	 * Een zadeldak, met de nok langs de langste kant.
	 *
	 * @param w      de breedte
	 * @param l      de lengte
	 * @param gevels of de gevels worden dichtgezet
	 * @param oor    het blok voor de oortjes, of null
	 */
	private static Map<BlockPos, BlockState> zadel(int w, int l, int overstek, boolean gevels, Familie f, Block gevel,
			Block oor) {
		// De nok loopt langs de langste kant.
		boolean langsZ = l > w;
		// len loopt langs de nok, breed dwars erop.
		int len = langsZ ? l : w;
		int breed = langsZ ? w : l;
		var uit = new LinkedHashMap<BlockPos, BlockState>();
		// Height is the distance to the nearest eave. For breed 7, top is 3 and the middle row s=3
		// is a slab at y=3. For breed 6 there is no slab, and rows 2 and 3 both sit at y=2.
		int top = (breed - 1) / 2;
		for (int a = 0; a < len; a++)
			for (int s = 0; s < breed; s++) {
				int k = Math.min(s, breed - 1 - s);
				BlockState st;
				if (breed % 2 == 1 && s == top)
					st = f.plaat() != null ? f.plaat().defaultBlockState() : f.vol().defaultBlockState();
				else if (f.trap() != null)
					st = f.trap().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
							s < breed / 2.0 ? Direction.SOUTH : Direction.NORTH);
				else
					st = f.vol().defaultBlockState();
				zet(uit, langsZ, a, k, s, st);
				// Gevels op de eerste en laatste rij binnen de overstek.
				if (gevels && (a == overstek || a == len - 1 - overstek) && s >= overstek && s < breed - overstek)
					for (int y = 0; y < k; y++)
						zet(uit, langsZ, a, y, s, gevel.defaultBlockState());
			}
		if (oor != null) {
			// De hoogte van de nok.
			int ty = (breed % 2 == 1) ? top : top - 1;
			int mid = (breed - 1) / 2;
			
			// Bij elk uiteinde een oor, drie blokken hoog boven de nok.
			for (int a : new int[] { Math.min(len - 1, overstek + 1), Math.max(0, len - 2 - overstek) }) {
				zet(uit, langsZ, a, ty + 1, mid, oor.defaultBlockState());
				zet(uit, langsZ, a, ty + 2, mid, oor.defaultBlockState());
				zet(uit, langsZ, a, ty + 3, mid, oor.defaultBlockState());
				if (mid > 0)
					zet(uit, langsZ, a, ty + 1, mid - 1, oor.defaultBlockState());
				if (mid + 1 < breed) {
					zet(uit, langsZ, a, ty + 1, mid + 1, oor.defaultBlockState());
					if (breed % 2 == 0) {
						zet(uit, langsZ, a, ty + 2, mid + 1, oor.defaultBlockState());
						zet(uit, langsZ, a, ty + 3, mid + 1, oor.defaultBlockState());
					}
				}
			}
		}
		return uit;
	}
	
	/**
	 * Zet een blok neer. Langs Z worden de assen gewisseld en trappen gedraaid.
	 */
	private static void zet(Map<BlockPos, BlockState> uit, boolean langsZ, int a, int y, int s, BlockState st) {
		if (!langsZ) {
			uit.put(new BlockPos(a, y, s), st);
			return;
		}
		if (st.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			var f = st.getValue(BlockStateProperties.HORIZONTAL_FACING);
			// After the swap, s becomes x, so a stair facing +s (SOUTH) must face +x (EAST).
			st = st.setValue(BlockStateProperties.HORIZONTAL_FACING,
					f == Direction.SOUTH ? Direction.EAST : f == Direction.NORTH ? Direction.WEST : f);
		}
		uit.put(new BlockPos(s, y, a), st);
	}
	
	/**
	 * Een schilddak: elke ring naar binnen een laag hoger, trappen naar de dichtste rand.
	 */
	private static Map<BlockPos, BlockState> schild(int w, int l, Familie f) {
		var uit = new LinkedHashMap<BlockPos, BlockState>();
		// For w=7 and l=9, max is 3 and the centre line x=3, z=3 to 5 becomes slabs. With an even
		// short side there is no slab.
		int max = (Math.min(w, l) - 1) / 2;
		for (int x = 0; x < w; x++)
			for (int z = 0; z < l; z++) {
				int dx0 = x, dx1 = w - 1 - x, dz0 = z, dz1 = l - 1 - z;
				int k = Math.min(Math.min(dx0, dx1), Math.min(dz0, dz1));
				boolean nok = k == max && Math.min(w, l) % 2 == 1;
				BlockState st;
				if (nok || f.trap() == null) {
					st = nok && f.plaat() != null ? f.plaat().defaultBlockState() : f.vol().defaultBlockState();
				} else {
					// Ties go to the z edges first. Corners therefore face a z edge, and
					// trapvormen later gives them their corner shape.
					Direction op = k == dz0 ? Direction.SOUTH
							: k == dz1 ? Direction.NORTH : k == dx0 ? Direction.EAST : Direction.WEST;
					st = f.trap().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, op);
				}
				uit.put(new BlockPos(x, k, z), st);
			}
		return uit;
	}
	
	/**
	 * Een tentdak: ringen die per laag krimpen, met een spits.
	 */
	private static Map<BlockPos, BlockState> tent(int w, int l, Familie f) {
		var uit = new LinkedHashMap<BlockPos, BlockState>();
		double cx = (w - 1) / 2.0, cz = (l - 1) / 2.0;
		double r0 = Math.min(w, l) / 2.0;
		// For w=l=7, r0 is 3.5 and there are 5 layers. Layer 0 covers distances from 2.3 up to 3.5
		// from the centre at (3,3).
		int lagen = (int) Math.ceil(r0) + 1;
		for (int y = 0; y < lagen; y++) {
			double r = r0 - y;
			double binnen = r - 1.2;
			for (int x = 0; x < w; x++)
				for (int z = 0; z < l; z++) {
					double dx = x - cx, dz = z - cz;
					double afstand = Math.sqrt(dx * dx + dz * dz);
					if (afstand <= r && afstand > binnen) {
						BlockState st;
						// Kleine ringen worden vol.
						if (f.trap() == null || r < 1.5)
							st = f.vol().defaultBlockState();
						else {
							// Stairs face the centre along the axis with the larger offset.
							Direction op = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
									: (dz > 0 ? Direction.NORTH : Direction.SOUTH);
							st = f.trap().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, op);
						}
						uit.put(new BlockPos(x, y, z), st);
					}
				}
		}
		// Math.round rounds .5 up, so on an even side the spire sits just past the middle.
		var spits = new BlockPos((int) Math.round(cx), lagen - 1, (int) Math.round(cz));
		uit.put(spits, f.vol().defaultBlockState());
		// Een bliksemafleider op de spits.
		uit.put(spits.above(), Blocks.LIGHTNING_ROD.defaultBlockState());
		return uit;
	}
	
	/**
	 * Geeft elke trap de vorm (recht, binnen- of buitenhoek) die bij zijn buren past.
	 */
	public static void trapvormen(Map<BlockPos, BlockState> m) {
		// This must run after all blocks are placed, because shapes depend on neighbours. Only the
		// shape changes, never facing or half, so iteration order does not matter.
		for (var e : m.entrySet()) {
			BlockState s = e.getValue();
			if (!(s.getBlock() instanceof StairBlock))
				continue;
			e.setValue(s.setValue(BlockStateProperties.STAIRS_SHAPE, vorm(s, m, e.getKey())));
		}
	}
	
	private static StairsShape vorm(BlockState s, Map<BlockPos, BlockState> m, BlockPos p) {
		Direction dir = s.getValue(BlockStateProperties.HORIZONTAL_FACING);
		// A stair in front turned sideways gives an outer corner, and one behind gives an inner
		// corner. A missing neighbour counts as no stair.
		BlockState voor = m.get(p.relative(dir));
		if (trap(voor) && voor.getValue(BlockStateProperties.HALF) == s.getValue(BlockStateProperties.HALF)) {
			Direction d1 = voor.getValue(BlockStateProperties.HORIZONTAL_FACING);
			if (d1.getAxis() != dir.getAxis() && kan(s, m, p, d1.getOpposite()))
				return d1 == dir.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
		}
		BlockState achter = m.get(p.relative(dir.getOpposite()));
		if (trap(achter) && achter.getValue(BlockStateProperties.HALF) == s.getValue(BlockStateProperties.HALF)) {
			Direction d2 = achter.getValue(BlockStateProperties.HORIZONTAL_FACING);
			if (d2.getAxis() != dir.getAxis() && kan(s, m, p, d2))
				return d2 == dir.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
		}
		return StairsShape.STRAIGHT;
	}
	
	/** Of de buur aan deze kant geen gelijk gerichte trap op dezelfde helft is. */
	private static boolean kan(BlockState s, Map<BlockPos, BlockState> m, BlockPos p, Direction kant) {
		BlockState n = m.get(p.relative(kant));
		// This blocks a corner when the side neighbour continues the same straight run.
		return !trap(n) || n.getValue(BlockStateProperties.HORIZONTAL_FACING) != s
				.getValue(BlockStateProperties.HORIZONTAL_FACING)
				|| n.getValue(BlockStateProperties.HALF) != s.getValue(BlockStateProperties.HALF);
	}
	
	private static boolean trap(BlockState s) {
		return s != null && s.getBlock() instanceof StairBlock;
	}
	
	/** Een plaat, of een vol blok als de familie geen plaat heeft. */
	static BlockState plaat(Familie f) {
		return f.plaat() != null ? f.plaat().defaultBlockState() : f.vol().defaultBlockState();
	}
	
	static boolean isPlaat(BlockState s) {
		return s.getBlock() instanceof SlabBlock;
	}
	
	private Daken() {
	}
}
