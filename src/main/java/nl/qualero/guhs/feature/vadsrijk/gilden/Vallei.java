package nl.qualero.guhs.feature.vadsrijk.gilden;

import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;

import org.slf4j.Logger;

/**
 * The Bondenvallei: a fenced cell grid with one stamped plot per bond, south of
 * a stamped plaza, plus the teleports and tick handling around it.
 */
public final class Vallei {
	private static final Logger LOG = LogUtils.getLogger();

	/** Anchor of the valley; the plaza lies around it. */
	public static final int X0 = -12000;
	public static final int Z0 = 12000;
	public static final int Y = 120;

	public static final int KOLOMMEN = 6;
	public static final int CEL = 72;
	public static final int WEG = 8;
	public static final int KAVEL = CEL - WEG;       // 64
	public static final int PLEIN = 28;
	public static final int ONDER = 16;              // depth below Y at which templates are stamped

	/** Column for each cell%6, filling the middle columns first. */
	static final int[] VOLGORDE = {2, 3, 1, 4, 0, 5};

	/** SANDBOX: when set, Vallei vervallen naar deze wereld (niet de Vadsrijk). */
	@Nullable
	static volatile ServerLevel TEST;

	private Vallei() {}

	@Nullable
	public static ServerLevel wereld(MinecraftServer s) {
		return TEST != null ? TEST : Vadsrijk.level(s);
	}

	// --- the pure grid ---

	/** Column of a cell. */
	public static int kolom(int cel) {
		// VOLGORDE maps a cell's index within its row to a column, so each row fills from the
		// middle outward. For example, cells 0..5 land in columns 2, 3, 1, 4, 0, 5, and cell 7
		// lands in column 3 of row 1.
		return VOLGORDE[Math.floorMod(cel, KOLOMMEN)];
	}

	public static int rij(int cel) {
		return cel / KOLOMMEN;
	}

	/**
	 * This is the inverse of kolom and rij, giving -1 for a column outside 0..5 or a negative row.
	 * For example, cel(3, 1) finds column 3 at index 1 and returns 7.
	 */
	public static int cel(int kolom, int rij) {
		if (kolom < 0 || kolom >= KOLOMMEN || rij < 0) {
			return -1;
		}
		for (int i = 0; i < KOLOMMEN; i++) {
			if (VOLGORDE[i] == kolom) {
				return rij * KOLOMMEN + i;
			}
		}
		return -1;
	}

	/** NW outer corner of a cell. */
	public static BlockPos celHoek(int cel) {
		// The grid is 6 × 72 = 432 blocks wide and centred on X0, running from X0-216 to X0+216.
		// Row 0 starts at Z0+28, just south of the plaza. For example, cell 0 (column 2) has its
		// corner at (-12072, 120, 12028).
		return new BlockPos(X0 - KOLOMMEN / 2 * CEL + kolom(cel) * CEL, Y, Z0 + PLEIN + rij(cel) * CEL);
	}

	/** NW corner of the buildable 64-square. */
	public static BlockPos kavelHoek(int cel) {
		// The 8-block road runs along the north and west of each cell, and 8 + 64 fills the
		// 72-block cell.
		return celHoek(cel).offset(WEG, 0, WEG);
	}

	/** The cell under a column, -1 off the grid. */
	public static int celOp(double x, double z) {
		// Floor division keeps positions west of the grid negative, so cel() rejects them. For
		// example, x = X0+216 gives column 6, which returns -1.
		int kx = (int) Math.floor((x - (X0 - KOLOMMEN / 2 * CEL)) / CEL);
		int rz = (int) Math.floor((z - (Z0 + PLEIN)) / CEL);
		if (z < Z0 + PLEIN) {
			return -1;
		}
		return cel(kx, rz);
	}

	public static boolean opKavel(int cel, BlockPos pos) {
		BlockPos h = kavelHoek(cel);
		return pos.getX() >= h.getX() && pos.getX() < h.getX() + KAVEL
				&& pos.getZ() >= h.getZ() && pos.getZ() < h.getZ() + KAVEL
				&& pos.getY() >= Y - 1 && pos.getY() < Y + 100;
	}

	// --- the valley's area ---

	/** True inside the valley's area. */
	public static boolean in(double x, double z) {
		// These bounds must match gebied(). The area is wider than the grid so that it also covers
		// the plaza and the north gateway at Z0-22.
		return x >= X0 - 256 && x < X0 + 256
				&& z >= Z0 - 68 && z < 32000;
	}

	public static Gebieden.Gebied gebied() {
		return new Gebieden.Gebied("bondenvallei", X0 - 256, Z0 - 68,
				X0 + 256, 32000, 1, 60, true);
	}

	/** Arrival point on the plaza. */
	public static BlockPos pleinAankomst() {
		// The player arrives between the plaza centre and the gateway; yaw 180 faces north, toward
		// the gateway.
		return new BlockPos(X0, Y + 1, Z0 - 14);
	}

	/** The north gateway; standing in it sends the player to the Hoogvads. */
	public static boolean inPoort(double x, double y, double z) {
		return Math.abs(x - (X0 + 0.5)) <= 1.6
				&& z >= Z0 - 23 && z <= Z0 - 21
				&& y >= Y + 0.5 && y < Y + 4;
	}

	/** The staartpark prieel marker, with a fixed fallback position. */
	public static BlockPos hoogvadsPoort() {
		BlockPos b = Z5WereldPlekken.plek("staartpark_prieel");
		return b != null ? b : new BlockPos(2880, 203, -502);
	}

	// --- the stamper ---

	static Optional<StructureTemplate> sjabloon(ServerLevel sl, String naam) {
		return sl.getStructureManager().get(Guhs.id("vadsrijk/gilden/" + naam));
	}

	/** Stamp a template at hoek after loading the chunks it covers; false when the
	 *  template is missing or placement fails. */
	static boolean stempel(ServerLevel sl, String naam, BlockPos hoek) {
		var t = sjabloon(sl, naam);
		if (t.isEmpty()) {
			LOG.warn("[vadsrijk gilden] structure {} missing", naam);
			return false;
		}
		laad(sl, hoek, t.get().getSize().getX(), t.get().getSize().getZ());
		StructurePlaceSettings s = new StructurePlaceSettings().setIgnoreEntities(true).setKnownShape(false);
		// Flag 2 sends the block changes to clients without neighbour updates.
		return t.get().placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 2);
	}

	/** Load every chunk a (dx, dz) block span at hoek touches. */
	static void laad(ServerLevel sl, BlockPos hoek, int dx, int dz) {
		// The arithmetic shift floors negative coordinates to the correct chunk. The bound is
		// inclusive, so the chunk one block past the span is loaded too.
		for (int cx = hoek.getX() >> 4; cx <= (hoek.getX() + dx) >> 4; cx++) {
			for (int cz = hoek.getZ() >> 4; cz <= (hoek.getZ() + dz) >> 4; cz++) {
				sl.getChunk(cx, cz);
			}
		}
	}

	/** The plaza is stamped once. */
	static void zorgVoorPlein(ServerLevel sl, Bonden d) {
		if (d.plein) {
			return;
		}
		if (stempel(sl, "plein", new BlockPos(X0 - PLEIN, Y - ONDER, Z0 - PLEIN))) {
			// The flag is set only on success, so a failed stamp is retried on the next call.
			d.plein = true;
			d.setDirty();
		}
	}

	/** Stamp every cell up to and including {cel} (at least cell 1), in order. */
	static void zorgVoorKavel(ServerLevel sl, Bonden d, int cel) {
		zorgVoorPlein(sl, d);
		cel = Math.max(cel, 1);
		// gestempeld counts stamped cells. Cells are stamped strictly in index order, so cell c
		// exists exactly when c < gestempeld.
		while (d.gestempeld <= cel) {
			int c = d.gestempeld;
			BlockPos h = celHoek(c);
			if (!stempel(sl, "kavel", new BlockPos(h.getX(), Y - ONDER, h.getZ()))) {
				// gestempeld is left unchanged, so the next call retries this same cell.
				return;   // stamping failed — stop here
			}
			// The counter is advanced before the fences are refreshed, so the neighbours'
			// bestaat() already sees this cell.
			d.gestempeld = c + 1;
			d.setDirty();
			randen(sl, d, c);
			// Refresh the fences of already stamped neighbours.
			for (int[] n : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
				// Neighbours off the grid come back as -1 and are skipped.
				int nb = cel(kolom(c) + n[0], rij(c) + n[1]);
				if (nb >= 0 && nb < d.gestempeld) {
					randen(sl, d, nb);
				}
			}
		}
	}

	static boolean bestaat(Bonden d, int kolom, int rij) {
		int c = cel(kolom, rij);
		return c >= 0 && c < d.gestempeld;
	}

	/** Cherry fences around a cell, left open on sides facing a stamped cell
	 *  (or, in row 0, the plaza). */
	static void randen(ServerLevel sl, Bonden d, int cel) {
		BlockPos h = celHoek(cel);
		int k = kolom(cel), r = rij(cel);
		// In row 0 the north side opens only if the cell overlaps the plaza's x span, X0-28 to
		// X0+28, which holds for columns 2 and 3.
		boolean noord = r == 0 ? (h.getX() + CEL > X0 - PLEIN && h.getX() < X0 + PLEIN) : bestaat(d, k, r - 1);
		boolean west = bestaat(d, k - 1, r);
		boolean oost = bestaat(d, k + 1, r);
		boolean zuid = bestaat(d, k, r + 1);
		for (int i = 0; i < CEL; i++) {
			// north: in row 0 only the stretch facing the plaza is open
			boolean open = noord && (r > 0 || (h.getX() + i >= X0 - PLEIN && h.getX() + i < X0 + PLEIN));
			hek(sl, h.offset(i, 1, 0), !open);
			hek(sl, h.offset(0, 1, i), !west);
		}
		// The east and south fences cover only the 8 blocks at the road end of those sides.
		for (int j = 0; j < WEG; j++) {
			hek(sl, h.offset(CEL - 1, 1, j), !oost);
			hek(sl, h.offset(j, 1, CEL - 1), !zuid);
		}
	}

	private static void hek(ServerLevel sl, BlockPos p, boolean aan) {
		BlockState st = sl.getBlockState(p);
		if (aan) {
			// A fence is set only into air above a non-air block, and removal touches only cherry
			// fences, so other blocks are never overwritten.
			if (st.isAir() && !sl.getBlockState(p.below()).isAir()) {
				var f = Block.updateFromNeighbourShapes(Blocks.CHERRY_FENCE.defaultBlockState(), sl, p);
				sl.setBlock(p, f, 3);
			}
		} else if (st.is(Blocks.CHERRY_FENCE)) {
			sl.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
		}
	}

	// --- teleports ---

	/** Teleport: dismount, load chunks, particles, chime. */
	static void zet(ServerPlayer p, BlockPos pos, float yaw) {
		// Every destination, the Hoogvads gateway included, is reached in the level returned by
		// wereld().
		ServerLevel sl = wereld(p.level().getServer());
		if (sl == null) {
			return;
		}
		if (p.isPassenger()) {
			p.stopRiding();
		}
		laad(sl, pos.offset(-8, 0, -8), 16, 16);
		p.teleportTo(sl, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(), yaw, 0f, true);
		sl.sendParticles(ParticleTypes.CHERRY_LEAVES, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
				40, 0.6, 0.8, 0.6, 0.02);
		sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
	}

	public static void naarVallei(ServerPlayer p) {
		MinecraftServer s = p.level().getServer();
		ServerLevel sl = wereld(s);
		if (sl == null) {
			return;
		}
		Bonden d = Bonden.get(s);
		zorgVoorPlein(sl, d);
		zet(p, pleinAankomst(), 180f);
		p.sendSystemMessage(Component.translatable("vadsrijk.gilden.vallei.welkom").withStyle(ChatFormatting.LIGHT_PURPLE));
		Tips.toon(p, "vadsrijk.gilden.tip.vallei");
	}

	public static void naarHoogvads(ServerPlayer p) {
		BlockPos g = hoogvadsPoort();
		zet(p, g.offset(0, 0, 3), 180f);
	}

	/** The arrival at a bond's plot: the castle's aankomst marker, null without a plot. */
	@Nullable
	static BlockPos kasteelAankomst(Bond b) {
		if (b.kavel < 0) {
			return null;
		}
		int[] a = Kasteel.markers(Math.max(1, b.kasteel)).aankomst();
		return kavelHoek(b.kavel).offset(a[0], a[1], a[2]);
	}

	/** Server tick: catch players falling out of the valley, the north gateway
	 *  and the portal particles. */
	static void tik(MinecraftServer s, long t) {
		ServerLevel sl = wereld(s);
		// This runs every 10 ticks; the particle block below runs every 20.
		if (sl == null || t % 10 != 0) {
			return;
		}
		for (ServerPlayer p : sl.players()) {
			if (!in(p.getX(), p.getZ())) {
				continue;
			}
			// Players more than 30 blocks below Y are returned to the plaza, except spectators.
			if (p.getY() < Y - 30 && !p.isSpectator()) {
				zet(p, pleinAankomst(), 180f);
				p.sendSystemMessage(Component.translatable("vadsrijk.gilden.vallei.gevangen").withStyle(ChatFormatting.LIGHT_PURPLE));
				// A rescued player is not also checked against the gateway in the same tick.
				continue;
			}
			// the north gateway leads to the Hoogvads
			if (inPoort(p.getX(), p.getY(), p.getZ())) {
				naarHoogvads(p);
			}
		}
		if (t % 20 == 0) {
			BlockPos g = hoogvadsPoort();
			// The particles are skipped in unloaded chunks, so the tick never loads chunks itself.
			if (sl.isLoaded(g)) {
				for (int i = 0; i < 8; i++) {
					// There are eight particles spaced an eighth turn apart, forming a 1.2-block
					// circle in the x-y plane, 2.5 blocks south of the marker.
					double a = (t / 20.0 + i / 8.0) * Math.PI * 2;
					sl.sendParticles(ParticleTypes.END_ROD, g.getX() + 0.5 + Math.cos(a) * 1.2,
							g.getY() + 1.5 + Math.sin(a) * 1.2, g.getZ() + 2.5, 1, 0, 0, 0, 0);
				}
			}
			if (sl.isLoaded(new BlockPos(X0, Y, Z0 - 22))) {
				sl.sendParticles(ParticleTypes.PORTAL, X0 + 0.5, Y + 2.2, Z0 - 22 + 0.5,
						20, 0.8, 1, 0.2, 0.2);
			}
		}
	}
}
