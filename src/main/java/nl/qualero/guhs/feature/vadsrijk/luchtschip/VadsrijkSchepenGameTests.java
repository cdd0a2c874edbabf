package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de luchtschepen: de havens op de kaart en het instappen via de loopplank.
 */
public class VadsrijkSchepenGameTests {
	private static final String BATCH = "vadsrijk_schepen";

	/** Elke gewone lijn vliegt, en elk van de 12 havens ligt op een POI van de kaart. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void havensOpDeKaart(GameTestHelper h) {
		int n = 0;
		for (Lijnen.Lijn l : Lijnen.ALLE) {
			// Test lines are skipped, so only the regular lines count towards the twelve harbours
			// checked below.
			if (l.test()) continue;
			h.assertTrue(l.actief(), "line " + l.letter() + " flies (its two harbour POIs exist)");
			for (Lijnen.Haven v : new Lijnen.Haven[]{l.a(), l.b()}) {
				BlockPos poi = Lijnen.zoek(v.id());
				h.assertTrue(poi != null, v.id() + ": a pier-tip POI on the map (not the placeholder)");
				h.assertTrue(poi.equals(v.plek()), v.id() + ": plek() is the POI");
				// Het dok ligt 10 blokken recht UIT vanaf het midden van de tip, op dekhoogte.
				Vec3 steiger = v.dok().subtract(poi.getX() + 0.5, poi.getY(), poi.getZ() + 0.5);
				// The dock must sit at the tip's deck height, exactly 10 blocks away horizontally,
				// and in the uit direction; a dot product above 0.999 allows about 2.5 degrees of
				// drift.
				h.assertTrue(Math.abs(steiger.y) < 1.0e-6
							 && Math.abs(steiger.horizontalDistance() - 10.0) < 1.0e-6
							 && steiger.normalize().dot(v.uit()) > 0.999,
						v.id() + ": the dock lies UIT straight out from the tip at deck height");
				n++;
			}
		}
		// Six regular lines with two harbours each give 12; adding or removing a line changes this
		// number.
		h.assertTrue(n == 12, "12 harbours (lines 0, A-E): " + n);
		h.succeed();
	}

	/**
	 * De loopplank zelf, echt geklikt: een eigen testlijn tussen twee tips in bouwlucht, met
	 * het schip aangemeerd aan haven a.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_pier", timeoutTicks = 100)
	public static void loopplank(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		BlockPos o = h.absolutePos(new BlockPos(1, 1, 1));

		// Twee steigers van steen: een pier rond de tip van a en een kort stuk onder de tip van b.
		for (int dx = -4; dx <= 0; dx++)
			for (int dz = -2; dz <= 2; dz++)
				level.setBlock(o.offset(dx, 2, dz), Blocks.STONE.defaultBlockState(), 3);
		for (int dx = 30; dx <= 32; dx++)
			level.setBlock(o.offset(dx, 2, 0), Blocks.STONE.defaultBlockState(), 3);

		Lijnen.Haven a = new Lijnen.Haven("haven_t5_t6_vertrek", o.above(3), 270f, "t5");
		Lijnen.Haven b = new Lijnen.Haven("haven_t6_t5_vertrek", o.offset(31, 3, 0), 90f, "t6");
		// De fase zo gekozen dat schip 0 nu aan a ligt.
		int duur = 2000;
		// The phase stays in 0..2*duur-1 while the tick count is non-negative.
		int fase = (level.getServer().getTickCount() + 600) % (2 * duur);
		// Putting the current tick count in the id gives each run's test line its own id.
		Lijnen.Lijn L = new Lijnen.Lijn("test_plank_" + level.getServer().getTickCount(), "P", a, b,
				List.of(new Vec3(o.getX() + 15.5, o.getY() + 12, o.getZ() + 0.5)), fase, 200, duur, true);
		// The line is added to ALLE so lookups can find it; the finally block below takes it out
		// again.
		Lijnen.ALLE.add(L);

		int g = Dienstregeling.schipAan(L, a, Tijd.nu(level, L));
		LuchtschipEntity schip = Luchtschepen.schipNu(level, L, 0);

		h.runAfterDelay(5, () -> {
			// The cleanup runs even when an assertion throws, so a failed run leaves no ship and
			// no stray line in ALLE.
			try {
				pier(h, level, L, a, g, schip);
			} finally {
				Luchtschepen.ruimOp(level, L);
				Lijnen.ALLE.remove(L);
			}
			h.succeed();
		});
	}

	private static void pier(GameTestHelper h, ServerLevel level,
							 Lijnen.Lijn L, Lijnen.Haven a, int g, LuchtschipEntity schip) {
		h.assertTrue(g == 0, "ship 0 lies at a: " + g);
		h.assertTrue(schip != null && !schip.vliegt(), "ship spawned, docked");
		BlockPos tip = a.plek();
		Vec3 voet = new Vec3(tip.getX() + 0.5, tip.getY(), tip.getZ() + 0.5);
		// Het schip ligt op zijn dok.
		h.assertTrue(schip.position().distanceTo(a.dok()) < 0.01,
				"the ship lies at its dock: " + schip.position() + " vs " + a.dok());
		// Het oog 1.62 boven de voet: de kortste afstand tot een klikvak van het schip.
		Vec3 oog = voet.add(0, 1.62, 0);
		double dichtbij = 1.0e9;
		for (SchipDeel bak : schip.delen()) {
			net.minecraft.world.phys.AABB d = bak.getBoundingBox();
			// het kortste pad van het oog naar het klikvak, component voor component
			double dx = Math.max(Math.max(d.minX - oog.x, 0), oog.x - d.maxX);
			double dy = Math.max(Math.max(d.minY - oog.y, 0), oog.y - d.maxY);
			double dz = Math.max(Math.max(d.minZ - oog.z, 0), oog.z - d.maxZ);
			dichtbij = Math.min(dichtbij, Math.sqrt(dx * dx + dy * dy + dz * dz));
		}
		h.assertTrue(dichtbij <= 1.5, "a click box within 1.5 of the eye on the tip (survival reach 3): " + dichtbij);
		// de achterkant van het schip valt precies op de buitenrand van de tip
		double kiel = a.dok().x - 9.5;
		h.assertTrue(Math.abs(kiel - (tip.getX() + 1)) < 0.01, "the props end exactly on the tip's outer edge: " + kiel);

		// --- Instappen: de speler klikt op de tip. ---------------------
		ServerPlayer wie = GuhMockPlayer.of(h);
		wie.setGameMode(GameType.SURVIVAL);
		// This stands one block back on the pier, which runs from dx -4 to 0; the clicked
		// tip.below() is its stone.
		wie.snapTo(voet.x - 1.0, voet.y, voet.z);
		h.assertTrue(Loopplank.klik(wie, tip.below()), "click on the tip boards");
		h.assertTrue(wie.getVehicle() == schip, "on board after the tip click");

		// Uitstappen toestaan; daarna instappen door op het schip te stappen.
		schip.uitstappen = true;
		wie.stopRiding();
		schip.uitstappen = false;
		ServerPlayer z = GuhMockPlayer.of(h);
		z.setGameMode(GameType.SURVIVAL);
		// This spot is 0.9 outward and 1 to the side of the tip centre, over the docked ship
		// rather than the pier.
		z.snapTo(voet.x + 0.9, voet.y, voet.z + 1.0);
		h.assertTrue(Loopplank.stap(level, z, L, a), "the step was handled");
		h.assertTrue(z.getVehicle() == schip, "on board after stepping onto the ship");

		// Zonder schip aan de tip: een val vlak naast de tip wordt opgevangen.
		schip.uitstappen = true;
		z.stopRiding();
		schip.uitstappen = false;
		Luchtschepen.ruimOp(level, L);
		h.assertTrue(Loopplank.aangemeerd(level, L, a) == null, "the ship is gone");
		ServerPlayer val = GuhMockPlayer.of(h);
		val.setGameMode(GameType.SURVIVAL);
		// Mislukte sprong: 1.2 blokken onder de tip en 1.4 ernaast.
		val.snapTo(voet.x + 1.4, voet.y - 1.2, voet.z);
		// A non-zero fall distance makes this look like a fall; the catch must reset it to 0.
		val.fallDistance = 1.2f;
		h.assertTrue(Loopplank.stap(level, val, L, a), "the drop was caught");
		h.assertTrue(val.position().distanceTo(voet) < 0.6 && val.fallDistance == 0f,
				"back on the tip: " + val.position());

		// Gewoon over de pier lopen doet niets.
		val.snapTo(voet.x - 2.0, voet.y, voet.z);
		// Two blocks back on solid pier, stap must report that it handled nothing.
		h.assertTrue(!Loopplank.stap(level, val, L, a), "nothing happens on the pier");
	}
}
