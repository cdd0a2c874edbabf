package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;

/** Loslopende piep-wezens: per dag en per rastercel wordt bepaald of er wezens staan,
 * en rond spelers worden die cellen gevuld. */
final class PpLosse {

	/** Zijde van een rastercel in blokken. */
	static final int CEL = 24;
	/** Straal rond een speler waarbinnen cellen gevuld worden. */
	static final int ZIEN = 66;
	/**
	 * WEG has no reader in this class; the spawn radius ZIEN is 66.
	 */
	static final int WEG = 92;
	/** Maximaal aantal loslopende wezens tegelijk. */
	static final int MAX = 120;

	static final int STAP = 2;

	/** Eén op de zoveel bezette cellen krijgt een bubbelaar. */
	static final int BLUB_OP = 10;

	/** Een bezette cel: rastercoördinaten, plek in de wereld, soort en aantal. */
	record Cel(int cx, int cz, double x, double z, PpSoort soort, int aantal) {

		/**
		 * Each grid cell has exactly one key, so cells from two nearby players collide on purpose.
		 * beheer and the wait timers use it to fill a cell only once.
		 */
		String sleutel() {
			return "piep:" + cx + ":" + cz;
		}
	}

	private PpLosse() {
	}

	/**
	 * The same cell and day always give the same 64 bits, so a cell's content is fixed for a whole
	 * day. Separate bit ranges feed the x offset (0-7), z offset (8-15), chance (16-25), bubbler
	 * pick (26-41) and count (42 and up).
	 */
	private static long hash(int cx, int cz, long dag) {
		long h = cx * 341873128712L + cz * 132897987541L + dag * 2654435761L + 23063L;
		h = (h ^ (h >>> 31)) * 9202493588570546565L;
		h = (h ^ (h >>> 27)) * -9089707755183418291L;
		return h ^ (h >>> 33);
	}

	/** Deterministische, gladde waarderuis. */
	private static double ruis(double x, double z) {
		int ix = Mth.floor(x);
		int iz = Mth.floor(z);
		double fx = x - ix;
		double fz = z - iz;
		// The smoothstep 3f² - 2f³ gives a zero slope at the integer corners, so the interpolated
		// noise has no visible creases. With corners in 0..1 the result also stays in 0..1.
		fx = fx * fx * (3 - 2 * fx);
		fz = fz * fz * (3 - 2 * fz);
		double boven = Mth.lerp(fx, punt(ix, iz), punt(ix + 1, iz));
		double onder = Mth.lerp(fx, punt(ix, iz + 1), punt(ix + 1, iz + 1));
		return Mth.lerp(fz, boven, onder);
	}

	private static double punt(int x, int z) {
		// vaste zaadwaarde 77, los van de dag
		return (hash(x, z, 77L) & 0xFFFFL) / 65535.0;
	}

	/** Bepaalt voor een cel en dag of er wezens staan; {@code null} als de cel leeg blijft. */
	@Nullable
	static Cel cel(int cx, int cz, long dag) {
		long h = hash(cx, cz, dag);
		// The point stays between 18% and 82% of the cell, i.e. 4.32 to 19.68 blocks from the
		// cell's low corner. Low byte 255 in cell 2 gives (2 + 0.82) * 24 = 67.68.
		double x = (cx + 0.18 + 0.64 * ((h & 0xFF) / 255.0)) * CEL;
		double z = (cz + 0.18 + 0.64 * (((h >>> 8) & 0xFF) / 255.0)) * CEL;
		// Only the basin test uses this point, pushed 3% away from (4950, -1380). x = 5950 is
		// tested as 5980; the creature itself stays at x.
		double bx = x + (x - 4950) * 0.03;
		double bz = z + (z + 1380) * 0.03;
		if (!PpPlaatsen.inBekken(bx, bz) || druk(x, z)) {
			return null;
		}
		// kans lies between 0.52 and 1.12. Where the noise is above 0.8 every cell in the basin is
		// occupied.
		double kans = 0.52 + 0.6 * ruis(cx / 2.6 + 40.0, cz / 2.6 + 40.0);
		if (((h >>> 16) & 0x3FF) / 1023.0 > kans) {
			return null;
		}
		// About one in ten occupied cells is a bubbler. It gets two members when bits 42-44 are
		// all zero, one time in eight.
		if (((h >>> 26) & 0xFFFF) % BLUB_OP == 0) {
			return new Cel(cx, cz, x, z, PpSoort.BLUB, ((h >>> 42) & 7) == 0 ? 2 : 1);
		}
		// Four bits give 0..15: counts 1, 2, 3, 4 with odds 6, 5, 3 and 2 in 16.
		int nummer = (int) ((h >>> 42) & 0xF);
		return new Cel(cx, cz, x, z, PpSoort.MUISJE,
				nummer < 6 ? 1 : nummer < 11 ? 2 : nummer < 14 ? 3 : 4);
	}

	/** Of de plek binnen (de straal plus 9 van) een vaste muisjes-thuis ligt. */
	static boolean druk(double x, double z) {
		for (PpPlaatsen.Thuis thuis : PpPlaatsen.ALLE) {
			if (thuis.soort() == PpSoort.MUISJE) {
				BlockPos plek = thuis.plek();
				double reikwijdte = thuis.straal() + 9;
				double dx = plek.getX() - x;
				double dz = plek.getZ() - z;
				if (dx * dx + dz * dz < reikwijdte * reikwijdte) {
					return true;
				}
			}
		}
		return false;
	}

	static List<Cel> rond(double x, double z, double straal, long dag) {
		List<Cel> lijst = new ArrayList<>();
		// ZIEN 66 gives bereik 3, a 7 x 7 block of cells. The corners are then cut to a circle by
		// the distance test.
		int bereik = Mth.ceil(straal / CEL);
		int ox = Mth.floor(x / CEL);
		int oz = Mth.floor(z / CEL);
		for (int cx = ox - bereik; cx <= ox + bereik; cx++) {
			for (int cz = oz - bereik; cz <= oz + bereik; cz++) {
				Cel kandidaat = cel(cx, cz, dag);
				if (kandidaat != null && afstand2(kandidaat, x, z) < straal * straal) {
					lijst.add(kandidaat);
				}
			}
		}
		// Nearest first, so the 8-per-call and MAX caps in beheer spend themselves on the closest
		// cells.
		lijst.sort(Comparator.comparingDouble(c -> afstand2(c, x, z)));
		return lijst;
	}

	private static double afstand2(Cel c, double x, double z) {
		return (c.x() - x) * (c.x() - x) + (c.z() - z) * (c.z() - z);
	}

	/**
	 * Counts only members of piep groups.
	 */
	static int aantal() {
		int totaal = 0;
		for (PpBewoners.Groep groep : PpBewoners.GROEPEN) {
			totaal += groep.piep ? groep.leden.size() : 0;
		}
		return totaal;
	}

	/** Zachte bodem: aarde, mos of gras, maar geen grove aarde en geen weg. */
	static boolean zacht(Level wereld, double x, double y, double z) {
		// 0.2 below the feet hits the block being stood on. Coarse dirt is excluded separately
		// from the DIRT tag check.
		BlockState blok = wereld.getBlockState(BlockPos.containing(x, y - 0.2, z));
		return (blok.is(BlockTags.DIRT) || blok.is(Blocks.MOSS_BLOCK) || blok.is(Blocks.GRASS_BLOCK))
				&& !blok.is(Blocks.COARSE_DIRT) && !RijdierSoort.isWeg(blok);
	}

	/** Vult cellen rond de spelers, hoogstens 8 per aanroep en tot het maximum. */
	static void beheer(ServerLevel wereld, List<ServerPlayer> spelers, long nu) {
		// A day is 24000 ticks, so cells change at the day boundary.
		long dag = nu / 24000L;
		int nieuw = 0;
		for (ServerPlayer speler : spelers) {
			for (Cel cel : rond(speler.getX(), speler.getZ(), ZIEN, dag)) {
				// The return ends the whole call for all players. Checking the group size before
				// spawning keeps the total at or below MAX.
				if (nieuw >= 8 || aantal() + cel.aantal() > MAX) {
					return;
				}
				if (PpBewoners.heeft(wereld, cel.sleutel()) || PpBewoners.wacht(cel.sleutel(), nu)) {
					continue;
				}
				if (maak(wereld, cel)) {
					nieuw++;
				} else {
					// A cell that found no spot is retried after 400 ticks, not every call.
					PpBewoners.wachtTot(cel.sleutel(), nu + 400);
				}
			}
		}
	}

	private static boolean maak(ServerLevel wereld, Cel cel) {
		RandomSource rand = wereld.getRandom();
		// The first try uses the exact cell point, the others up to 6 blocks around it. Columns
		// that are not loaded are skipped rather than loaded.
		for (int i = 0; i < 6; i++) {
			double x = cel.x() + (i == 0 ? 0 : (rand.nextDouble() - 0.5) * 12.0);
			double z = cel.z() + (i == 0 ? 0 : (rand.nextDouble() - 0.5) * 12.0);
			if (!wereld.isLoaded(BlockPos.containing(x, 64, z))) {
				continue;
			}
			double y = wereld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					Mth.floor(x), Mth.floor(z));
			double vloerY = PpBewoners.vloer(wereld, x, y, z, 0, 1);
			if (!Double.isNaN(vloerY) && zacht(wereld, x, vloerY, z)) {
				// The first soft floor decides; a null from maakPiep is not retried at another
				// spot.
				return PpBewoners.maakPiep(wereld, cel.sleutel(), cel.soort(),
						new Vec3(x, vloerY, z), 8, cel.aantal()) != null;
			}
		}
		return false;
	}

	/** Zoekt een bloem of gras in de buurt; {@code null} als er niets gevonden wordt. */
	@Nullable
	private static Vec3 bloem(ServerLevel wereld, Vec3 rond, RandomSource rand, double straal) {
		for (int i = 0; i < 5; i++) {
			// Snapped to the block centre.
			double x = Mth.floor(rond.x + (rand.nextDouble() * 2 - 1) * straal) + 0.5;
			double z = Mth.floor(rond.z + (rand.nextDouble() * 2 - 1) * straal) + 0.5;
			double y = PpBewoners.vloer(wereld, x, rond.y, z, 1, 2);
			if (Double.isNaN(y)) {
				continue;
			}
			// Flowers and grass stand in the block just above the floor.
			BlockState blok = wereld.getBlockState(BlockPos.containing(x, y + 0.1, z));
			if (blok.is(BlockTags.FLOWERS) || blok.is(Blocks.SHORT_GRASS) || blok.is(Blocks.TALL_GRASS)) {
				return new Vec3(x, y, z);
			}
		}
		return null;
	}

	/** Beweegt één loslopende groep: schrikken, lopen, rusten en terug naar huis. */
	static void beweeg(ServerLevel wereld, PpBewoners.Groep groep, RandomSource rand, int tikken) {
		boolean nacht = PpBewoners.nacht(wereld);
		// A nearby player is only looked up while the group is close to one. Otherwise afstand is
		// 99 and no player reactions fire.
		ServerPlayer speler = groep.dichtst < 20
				? PpBewoners.dichtbij(wereld, groep.thuis, CEL) : null;
		for (PpBewoners.Lid lid : groep.leden) {
			PpSoort soort = lid.d.soort();
			boolean muis = soort.gedrag == PpSoort.Gedrag.MUIS;
			double afstand = speler == null ? 99 : Math.sqrt(speler.distanceToSqr(lid.pos));
			// een muis die een snel naderende speler ziet, schiet weg, liefst naar een bloem
			if (muis && afstand < 5 && PpBewoners.snelheid(speler) > 0.13 && lid.toestand == 0 && !lid.d.bezig()) {
				Vec3 weg = lid.pos.subtract(speler.position()).multiply(1, 0, 1);
				// A player exactly on the mouse would give a zero vector. +x avoids normalizing
				// it.
				weg = weg.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : weg.normalize();
				Vec3 bloemPos = bloem(wereld, lid.pos.add(weg.scale(3.5)), rand, 2.5);
				lid.doel = bloemPos != null ? bloemPos : lid.pos.add(weg.scale(3.5));
				lid.toestand = 1;
				lid.pauze = 0;
			}
			if (lid.pauze > 0) {
				lid.pauze -= tikken;
				// tijdens de rust af en toe naar een nabije speler kijken, behalve in slaap
				if (afstand < 7 && !lid.d.bezig() && rand.nextInt(6) == 0) {
					if (!lid.d.anim().equals(soort.look.slaap())) {
						lid.d.kijk(speler.position());
					}
				}
				continue;
			}
			// The per-tick speed is multiplied by tikken, so the distance moved matches the ticks
			// this call covers.
			double snelheid = (lid.toestand == 1 ? 0.12 : (muis ? 0.07 : 0.045)) * tikken;
			int uit = PpBewoners.stap(wereld, lid, lid.doel, snelheid, 1.02);
			lid.d.zet(lid.pos);
			// 0 from stap means still under way; any other value ends the walk.
			if (uit == 0) {
				lid.d.anim(soort.look.loop());
				continue;
			}
			if (speler != null && afstand < 9) {
				lid.d.kijk(speler.position());
			}
			boolean slaapt = nacht && rand.nextInt(3) != 0;
			List<String> rust = soort.look.rust();
			lid.d.anim(lid.toestand == 1 && muis ? "zit"
					: slaapt ? soort.look.slaap() : rust.get(rand.nextInt(rust.size())));
			// Sleep lasts 500-899 ticks, a normal rest 80-259.
			lid.pauze = slaapt ? 500 + rand.nextInt(400) : 80 + rand.nextInt(180);
			lid.toestand = 0;
			// Members more than 8 blocks (64 = 8²) from home choose their next goal around home,
			// which pulls strays back.
			Vec3 middel = lid.pos.distanceToSqr(groep.thuis) > 64 ? groep.thuis : lid.pos;
			// Mice look for a flower two times in five.
			Vec3 bloemPos = muis && rand.nextInt(5) < 2 ? bloem(wereld, middel, rand, 4) : null;
			if (bloemPos != null) {
				lid.doel = bloemPos;
				continue;
			}
			// If all three tries fail, doel stays as it was.
			for (int i = 0; i < 3; i++) {
				double x = middel.x + (rand.nextDouble() * 2 - 1) * 5;
				double z = middel.z + (rand.nextDouble() * 2 - 1) * 5;
				double y = PpBewoners.vloer(wereld, x, middel.y, z, 1, 2);
				if (!Double.isNaN(y) && zacht(wereld, x, y, z)) {
					lid.doel = new Vec3(x, y, z);
					break;
				}
			}
		}
	}
}
