package nl.qualero.guhs.feature.onderwol.bouw;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.eilanden.EilandenFeature;
import nl.qualero.guhs.feature.eilanden.WolkenliftBlock;
import nl.qualero.guhs.feature.eilanden.WolkenstroomBlock;

/**
 * Een verticale schacht: een ladder, een wolkenstroom omhoog en een omlaag,
 * met wolkenlift-paden op de bodem. Tot {@link #voeringTot} worden de wanden
 * rond de schacht bekleed, met af en toe een lamp.
 */
public class GrotSchachtPiece extends StructurePiece {
	/** De schachtas. */
	private final int x;
	private final int z;
	private final int onder;
	private final int boven;
	/** Tot en met deze hoogte krijgen de wanden bekleding. */
	private final int voeringTot;
	private final Direction richting;

	public GrotSchachtPiece(int x, int z, int onder, int boven, int voeringTot, Direction richting) {
		super(OnderWolBouw.SCHACHT.get(), 0, doos(x, z, onder, boven, richting));
		this.x = x;
		this.z = z;
		this.onder = onder;
		this.boven = boven;
		this.voeringTot = voeringTot;
		// The ladder's FACING only takes horizontal directions, and getClockWise fails on UP and
		// DOWN, so a vertical direction becomes SOUTH.
		this.richting = richting.getAxis().isHorizontal() ? richting : Direction.SOUTH;
	}

	public GrotSchachtPiece(CompoundTag tag) {
		super(OnderWolBouw.SCHACHT.get(), tag);
		// A missing key reads as 0. For richting, 0 maps to SOUTH, the same fallback the other
		// constructor uses.
		this.x = tag.getIntOr("x", 0);
		this.z = tag.getIntOr("z", 0);
		this.onder = tag.getIntOr("onder", 0);
		this.boven = tag.getIntOr("boven", 0);
		this.voeringTot = tag.getIntOr("voeringTot", 0);
		Direction d = Direction.from2DDataValue(tag.getIntOr("richting", 0));
		this.richting = d.getAxis().isHorizontal() ? d : Direction.SOUTH;
	}

	static BoundingBox doos(int x, int z, int onder, int boven, Direction richting) {
		// Twee blokken rond de as, en één laag onder en boven de schacht.
		return BoundingBox.fromCorners(
			new BlockPos(x - 2, onder - 1, z - 2),
			new BlockPos(x + 2, boven + 1, z + 2));
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putInt("x", x);
		tag.putInt("z", z);
		tag.putInt("onder", onder);
		tag.putInt("boven", boven);
		tag.putInt("voeringTot", voeringTot);
		tag.putInt("richting", richting.get2DDataValue());
	}

	/** Blok uit het mod-register, met een terugval als het blok ontbreekt. */
	private static BlockState blok(String id, Block anders) {
		Block b = BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
		// The block registry returns air for an unknown id, so air here means the mod block is not
		// registered.
		return (b == Blocks.AIR ? anders : b).defaultBlockState();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
							RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
		// Dwars op de schachtas: de as loopt in `richting`, de breedte in `dwars`.
		Direction dwars = richting.getClockWise();
		BlockState steen = blok("viltsteen_bakstenen", Blocks.STONE_BRICKS);
		BlockState wol = blok("pastelbaksteen_roze", Blocks.PINK_TERRACOTTA);
		BlockState lamp = blok("guh_kristal_lamp", Blocks.GLOWSTONE);
		BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, richting);
		// Liftpaden op de bodem, stromen daarboven; elk in een op- en een neerwaartse uitvoering.
		BlockState padOp = EilandenFeature.WOLKENLIFT.get().defaultBlockState()
			.setValue(WolkenliftBlock.FACING, richting).setValue(WolkenliftBlock.DOWN, false);
		// Derived from padOp, so both path variants share the same FACING.
		BlockState padNeer = padOp.setValue(WolkenliftBlock.DOWN, true);
		BlockState stroomOp = EilandenFeature.WOLKENSTROOM.get().defaultBlockState()
			.setValue(WolkenstroomBlock.FACING, richting).setValue(WolkenstroomBlock.DOWN, false);
		BlockState stroomNeer = stroomOp.setValue(WolkenstroomBlock.DOWN, true);

		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = onder; y <= boven; y++) {
			// Voeringlaag rond de doorloop.
			if (y <= voeringTot) {
				for (int zijwaarts = -2; zijwaarts <= 2; zijwaarts++) {
					for (int diepte = -1; diepte <= 1; diepte++) {
						// This skips the three passage cells on the axis row. That leaves a ring
						// of 15 - 3 = 12 cells per lined layer.
						if (diepte == 0 && zijwaarts >= -1 && zijwaarts <= 1) {
							continue; // de doorloop blijft open
						}
						p.set(x + dwars.getStepX() * zijwaarts + richting.getStepX() * diepte, y,
							z + dwars.getStepZ() * zijwaarts + richting.getStepZ() * diepte);
						// postProcess runs once per chunk, and each call writes only the part
						// inside that chunk's box.
						if (chunk.isInside(p)) {
							BlockState s = level.getBlockState(p);
							// Alleen blokken of vloeistof bekleden; lucht blijft lucht.
							if (s.isAir() && s.getFluidState().isEmpty()) {
								continue;
							}
							// Om de zeven lagen een lamp in de wand; vanaf y 62 roze baksteen.
							boolean lampje = Math.floorMod(y - onder, 7) == 4 && diepte == -1 && zijwaarts == 0;
							// The 62 matches GrotSchilProcessor.VILT_Y. Flag 2 sends the change to
							// clients without neighbour updates.
							level.setBlock(p, lampje ? lamp : y >= 62 ? wol : steen, 2);
						}
					}
				}
			}

			// De schachtruimte: ladder, stroom omhoog en stroom omlaag, met op de bodem
			// steen onder de ladder en liftpaden onder de stromen.
			for (int zijwaarts = -1; zijwaarts <= 1; zijwaarts++) {
				// Along dwars, -1 is the ladder, 0 the upward column and +1 the downward column.
				p.set(x + dwars.getStepX() * zijwaarts, y, z + dwars.getStepZ() * zijwaarts);
				if (chunk.isInside(p)) {
					BlockState s;
					if (zijwaarts == -1) {
						// The bottom cell of the ladder column is stone, not ladder.
						s = y == onder ? steen : ladder;
					} else if (zijwaarts == 0) {
						s = y == onder ? padOp : stroomOp;
					} else {
						s = y == onder ? padNeer : stroomNeer;
					}
					level.setBlock(p, s, 2);
				}
			}
			// Achter de ladder een steunblok, alleen waar nog geen vaste grond is.
			p.set(x - dwars.getStepX() - richting.getStepX(), y, z - dwars.getStepZ() - richting.getStepZ());
			// At y == onder the ladder column holds stone, so no support is needed there.
			if (y > onder && chunk.isInside(p) && !GrotSchilProcessor.vast(level.getBlockState(p))) {
				level.setBlock(p, y >= 62 ? wol : steen, 2);
			}
		}

		// Eén ladderblok boven de schacht, als het daar leeg is.
		p.set(x - dwars.getStepX(), boven + 1, z - dwars.getStepZ());
		// Written only over plain air, never over fluid or blocks.
		if (chunk.isInside(p) && level.getBlockState(p).isAir()) {
			level.setBlock(p, ladder, 2);
		}
	}

	public int onder() {
		return onder;
	}

	public int boven() {
		return boven;
	}

	/** De as van de schacht; {@link Direction#getClockWise()} geeft de breedte. */
	public Direction richting() {
		return richting;
	}
}
