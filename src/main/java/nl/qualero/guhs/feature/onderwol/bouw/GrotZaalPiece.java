package nl.qualero.guhs.feature.onderwol.bouw;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Een grote grotzaal: een holte met een golvend gewelf en een vloer die naar
 * de rand toe oploopt. De vorm wordt uit ruis berekend, zonder template.
 */
public class GrotZaalPiece extends StructurePiece {
	/** Midden, horizontaal. */
	private final int cx;
	private final int cz;
	/** Vloerhoogte in het midden; naar de rand loopt de vloer op. */
	private final int vloer;
	/** Halve assen van de holte. */
	private final int rx;
	private final int rz;
	/** Hoogte van het gewelf boven de vloer in het midden. */
	private final int hoog;
	/** Minimale laag tussen gewelf en oppervlak. */
	private final int dekking;
	/** Sterkte van de ruis op rand en gewelf. */
	private final float ruw;
	private final long zaad;

	public GrotZaalPiece(int middenX, int middenZ, int vloer, int rx, int rz, int hoog, float ruw, int dekking, long zaad) {
		super(OnderWolBouw.ZAAL.get(), 0, doos(middenX, middenZ, vloer, rx, rz, hoog, ruw));
		this.cx = middenX;
		this.cz = middenZ;
		this.vloer = vloer;
		// Clamped here, but doos above received the unclamped values.
		this.rx = Math.max(2, rx);
		this.rz = Math.max(2, rz);
		// At least 3, so hoog - 3 in plafond is never negative.
		this.hoog = Math.max(3, hoog);
		this.ruw = ruw;
		this.dekking = dekking;
		this.zaad = zaad;
	}

	public GrotZaalPiece(CompoundTag tag) {
		super(OnderWolBouw.ZAAL.get(), tag);
		this.cx = tag.getIntOr("cx", 0);
		this.cz = tag.getIntOr("cz", 0);
		this.vloer = tag.getIntOr("vloer", 0);
		this.rx = tag.getIntOr("rx", 4);
		this.rz = tag.getIntOr("rz", 4);
		this.hoog = tag.getIntOr("hoog", 6);
		this.ruw = tag.getFloatOr("ruw", 1f);
		this.dekking = tag.getIntOr("dekking", 6);
		this.zaad = tag.getLongOr("zaad", 0);
	}

	/** De holte plus ruimte voor de ruis en de vloerlaag eronder. */
	static BoundingBox doos(int cx, int cz, int vloer, int rx, int rz, int hoog, float ruw) {
		// golf lies in [-1, 1]. The radius and the vault each grow by at most 2 × ruw. Example:
		// ruw 1 gives w 4.
		int w = (int) Math.ceil(3 * ruw) + 1;
		// vloer - 3 covers the two floor layers, because bodem is never below vloer.
		return new BoundingBox(cx - rx - w, vloer - 3, cz - rz - w, cx + rx + w, vloer + hoog + w, cz + rz + w);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putInt("cx", cx);
		tag.putInt("cz", cz);
		tag.putInt("vloer", vloer);
		tag.putInt("rx", rx);
		tag.putInt("rz", rz);
		tag.putInt("hoog", hoog);
		tag.putFloat("ruw", ruw);
		tag.putInt("dekking", dekking);
		tag.putLong("zaad", zaad);
	}

	/**
	 * Superellips-afstand (macht 3) tot het midden, geschaald op de halve assen.
	 * 1 = precies aan de rand.
	 */
	public static double afstand(double dx, double dz, double rx, double rz) {
		double p = 3;
		// Squarer than an ellipse. Example: dx = 0.8 rx and dz = 0.8 rz give about 1.008, just
		// outside, where an ellipse would give about 1.13.
		return Math.pow(Math.pow(Math.abs(dx) / rx, p) + Math.pow(Math.abs(dz) / rz, p), 1 / p);
	}

	/**
	 * Het gewelf: hoog in het midden, lager naar de rand, met ruis.
	 */
	public int plafond(double d, double golf) {
		// Example with hoog 10: d 0 gives vloer + 10, and d 1 gives vloer + 3, both before the
		// noise term.
		double t = Math.max(0, 1 - Math.pow(Math.min(1, d), 4));
		return vloer + 3 + (int) Math.round((hoog - 3) * Math.sqrt(t) + golf * 2 * ruw);
	}

	/** De vloer: vlak tot d 0.8, daarna oplopend naar de wand. */
	public int vloerOp(double d) {
		// Between d 0.8 and 1 the floor rises by at most round(0.2 × 8) = 2 blocks.
		return d < 0.8 ? vloer : vloer + (int) Math.round((d - 0.8) * 8);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
							RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
		// Vaste ruis per stuk, zodat elke chunk dezelfde vorm ziet.
		SimplexNoise ruis = new SimplexNoise(new LegacyRandomSource(zaad));
		BoundingBox box = getBoundingBox();
		// Limits the loop to where the piece and the current chunk overlap.
		int x0 = Math.max(box.minX(), chunk.minX());
		int x1 = Math.min(box.maxX(), chunk.maxX());
		int z0 = Math.max(box.minZ(), chunk.minZ());
		int z1 = Math.min(box.maxZ(), chunk.maxZ());
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				// The edge noise uses scale 11. The vault noise uses scale 7 and shifted
				// coordinates, so the two do not line up.
				double golf = ruis.getValue(x / 11d, z / 11d);
				double d = afstand(x - cx, z - cz, rx + golf * 2 * ruw, rz + golf * 2 * ruw);
				if (d > 1) continue;
				int top = plafond(d, ruis.getValue(x / 7d + 31, z / 7d - 17));
				// Het gewelf blijft minstens `dekking` blokken onder het oppervlak.
				int berg = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
				int bodem = vloerOp(d);

				// Twee lagen laagsteen onder de vloer, waar nog geen vaste grond is.
				for (int y = bodem - 2; y < bodem; y++) {
					p.set(x, y, z);
					if (!chunk.isInside(p) || GrotSchilProcessor.vast(level.getBlockState(p))) continue;
					level.setBlock(p, GrotSchilProcessor.laagsteen(level, p, chunk), 2);
				}
				// Clamped after the floor layers, so those are written even where the vault ends
				// up at or below bodem and nothing is carved.
				top = Math.min(top, berg - dekking);

				// Uithollen tot het gewelf; vloeistof en blokken naast vloeistof worden laagsteen.
				for (int y = bodem; y < top; y++) {
					p.set(x, y, z);
					if (!chunk.isInside(p)) continue;
					BlockState s = level.getBlockState(p);
					if (s.isAir()) continue;
					// A solid block next to fluid keeps the liquid from flowing into the hollow.
					if (!s.getFluidState().isEmpty() || naastVloeistof(level, p, chunk)) {
						level.setBlock(p, GrotSchilProcessor.laagsteen(level, p, chunk), 2);
					} else {
						level.setBlock(p, Blocks.CAVE_AIR.defaultBlockState(), 2);
					}
				}
			}
		}
	}

	private static boolean naastVloeistof(WorldGenLevel level, BlockPos pos, BoundingBox chunk) {
		BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
		for (Direction dir : Direction.values()) {
			// Fluid below cannot flow upward into the cell, so DOWN is not checked.
			if (dir == Direction.DOWN) continue;
			q.setWithOffset(pos, dir);
			// Neighbours outside the chunk box are not checked.
			if (chunk.isInside(q) && !level.getFluidState(q).isEmpty()) return true;
		}
		return false;
	}
}
