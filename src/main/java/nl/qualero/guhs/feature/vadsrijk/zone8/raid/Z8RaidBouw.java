package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import nl.qualero.guhs.Guhs;

/**
 * Plaatst de raid-burcht uit 24 structure-stukken ("burcht_0_0" ..
 * "burcht_5_3") en beheert de halte-poorten en het kartonnen decor.
 */
public final class Z8RaidBouw {

	/**
	 * Compared with the stored bouwVersie; raising it makes the fortress rebuild once.
	 */
	public static final int VERSIE = 1;

	/** hoek van het eerste stuk, relatief aan het anker */
	static final BlockPos MIN = new BlockPos(-130, -24, -96);

	/** stukgrootte en raster (NX x NZ stukken) */
	static final int STUK = 48, NX = 6, NZ = 4;

	/** dicht hek voor de halte-poorten */
	public static final BlockState HEK = Blocks.IRON_BARS.defaultBlockState()
			.setValue(net.minecraft.world.level.block.IronBarsBlock.NORTH, true)
			.setValue(net.minecraft.world.level.block.IronBarsBlock.SOUTH, true);

	/** blok van het kartonnen decor */
	public static final BlockState KARTON = Blocks.WHITE_TERRACOTTA.defaultBlockState();

	private static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();
	private static int volgende = -1; // -1 = niet bezig, anders het stuk dat nu op de beurt is

	private Z8RaidBouw() {
	}

	/** registreert de halte-poorten en het karton als deuren */
	static void deuren() {
		// Gates exist only for stops 2 to 5.
		for (int h = 2; h <= 5; h++) {
			var l = Z8RaidPlekken.poort(h);
			nl.qualero.guhs.feature.vadsrijk.zone8.Z8Deuren.voeg("z8raid_poort_" + h,
					l[0], l[l.length - 1], "raid: halte " + h + " gehaald (z8raid halte "
					+ (h + 1) + ")", false);
		}
		BlockPos a = Z8RaidPlekken.anker();
		nl.qualero.guhs.feature.vadsrijk.zone8.Z8Deuren.voeg("z8raid_karton",
				a.offset(-28, 33, -12), a.offset(-28, 40, 12),
				"raid: alle kanonnen omgedraaid (alleen versiering, ervoor kun je gewoon staan)", false);
	}

	/** gebouwd in de huidige versie, of een test-anker actief */
	public static boolean klaar(ServerLevel sl) {
		// An active test anchor counts as built, so the real fortress is never placed during a
		// test.
		return Z8RaidPlekken.testAnker != null
				|| Z8RaidData.get(sl.getServer()).bouwVersie >= VERSIE;
	}

	/** bouwt de burcht stuk voor stuk (één per tick) zodra een speler in de buurt komt */
	static void tick(ServerLevel sl) {
		if (Z8RaidPlekken.testAnker != null || klaar(sl)) {
			volgende = -1;
			return;
		}
		if (volgende < 0) {
			// Checks every 40 ticks (2 s) for a player within 200 blocks of the start or inside
			// the raid area.
			if (sl.getGameTime() % 40 != 0) return;
			BlockPos s = Z8RaidPlekken.start();
			for (ServerPlayer p : sl.players())
				if (p.blockPosition().distSqr(s) < 200 * 200 || Z8RaidPlekken.in(p.getX(), p.getY(), p.getZ())) {
					volgende = 0;
					break;
				}
			return;
		}
		// One piece per tick spreads the load. After piece 23 the build is marked done.
		stuk(sl, volgende++);
		if (volgende >= NX * NZ) af(sl);
	}

	private static void af(ServerLevel sl) {
		volgende = -1;
		Z8RaidData d = Z8RaidData.get(sl.getServer());
		d.zet(() -> d.bouwVersie = VERSIE);
		LOG.info("Z8-RAID: rijdende burcht v{} placed at {}", VERSIE, Z8RaidPlekken.anker().toShortString());
	}

	/** plaatst alle stukken in één keer; false als er geen templates zijn */
	public static boolean plaats(ServerLevel sl) {
		int n = 0;
		for (int i = 0; i < NX * NZ; i++) n += stuk(sl, i) ? 1 : 0;
		// Partial sets still count as placed; only a fully missing set returns false.
		if (n == 0) {
			LOG.warn("Z8-RAID: no templates vadsrijk/zone8/raid/burcht_*: run tools/vadsrijk/zone8/raid/burcht_rijdend.py");
			return false;
		}
		af(sl);
		return true;
	}

	/** plaatst één stuk; false als de template ontbreekt */
	private static boolean stuk(ServerLevel sl, int i) {
		// Index to grid: i=9 gives x=2, z=1, so burcht_2_1. The indices run 0..23.
		int x = i / NZ, z = i % NZ;
		var t = sl.getStructureManager().get(Guhs.id("vadsrijk/zone8/raid/burcht_" + x + "_" + z));
		if (t.isEmpty()) return false;
		// Corner x = anchor -130 + 48·x; for x=5 that is anchor +110.
		BlockPos hoek = Z8RaidPlekken.anker().offset(MIN).offset(x * STUK, 0, z * STUK);
		// alle chunks onder het stuk laden
		Vec3i maat = t.get().getSize();
		// Block to chunk coordinates with >>4. Chunks are loaded first so placement does not land
		// in unloaded chunks.
		for (int cx = hoek.getX() >> 4; cx <= (hoek.getX() + maat.getX()) >> 4; cx++)
			for (int cz = hoek.getZ() >> 4; cz <= (hoek.getZ() + maat.getZ()) >> 4; cz++)
				sl.getChunk(cx, cz);
		StructurePlaceSettings s = new StructurePlaceSettings()
				.setIgnoreEntities(true).setKnownShape(true);
		// Flag 2 sends changes to clients without neighbour updates.
		t.get().placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 2);
		// template uit het geheugen halen
		sl.getStructureManager().remove(Guhs.id("vadsrijk/zone8/raid/burcht_" + x + "_" + z));
		return true;
	}

	/** zet het hek van een halte-poort (2-5) dicht of haalt het weg */
	public static void poort(ServerLevel sl, int halte, boolean dicht) {
		if (halte < 2 || halte > 5) return;
		BlockPos[] l = Z8RaidPlekken.poort(halte);
		for (BlockPos b : l) {
			if (!sl.hasChunkAt(b)) sl.getChunk(b);
			BlockState nu = sl.getBlockState(b);
			// Only air becomes bars and only bars become air; other blocks in the gate are left as
			// they are.
			if (dicht && nu.isAir()) sl.setBlock(b, HEK, 2);
			else if (!dicht && nu.is(Blocks.IRON_BARS)) sl.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
		}
		// confetti en geluid bij het openen
		if (!dicht) {
			// Uses the sixth gate position for effects, so each gate needs at least 6 positions.
			BlockPos m = l[5];
			nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl,
					nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.CONFETTI,
					net.minecraft.world.phys.Vec3.atCenterOf(m), 40, 0xFFD86A, 1.2, 0.08);
			sl.playSound(null, m, net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN,
					net.minecraft.sounds.SoundSource.BLOCKS, 2f, 0.7f);
		}
	}

	public static boolean poortOpen(ServerLevel sl, int halte) {
		// A gate counts as open when its first position is air.
		return sl.getBlockState(Z8RaidPlekken.poort(halte)[0]).isAir();
	}

	/** zet het karton terug (heel) of haalt het weg; geeft het aantal gewijzigde blokken */
	public static int karton(ServerLevel sl, boolean heel) {
		BlockPos a = Z8RaidPlekken.anker();
		int n = 0;
		for (int y = 33; y <= 40; y++)
			for (int z = -12; z <= 12; z++) {
				BlockPos b = a.offset(-28, y, z);
				BlockState nu = sl.getBlockState(b);
				// Restoring fills only air; removing clears only white terracotta.
				if (heel && nu.isAir() || !heel && nu.is(Blocks.WHITE_TERRACOTTA)) {
					sl.setBlock(b, heel ? KARTON : Blocks.AIR.defaultBlockState(), 2);
					n++;
					// Puff particles on roughly one block in three, for z negative as well, since
					// the remainder is still 0.
					if (!heel && (y + z) % 3 == 0)
						sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
								b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
				}
			}
		return n;
	}

	/** alle poorten dicht en, buiten de test, het karton terug */
	static void reset(ServerLevel sl) {
		for (int h = 2; h <= 5; h++) poort(sl, h, true);
		// During a test the cardboard is left as it is.
		if (Z8RaidPlekken.testAnker == null) karton(sl, true);
	}
}
