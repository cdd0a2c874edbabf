/*
 * One game test that checks the Guhwinter NPC setup from start to end. It first checks the
 * date-to-phase boundaries and which NPCs belong to which phase. It then spawns every name from
 * GuhwinterNpcs.namen() at one shared spot and checks lookup by name, type, and line counts per
 * phase. After that it checks some NPCs' size and clothes. Last, it makes Joost walk, waits for
 * him to arrive, and removes every NPC again.
 */
package nl.qualero.guhs.feature.guhwinter.npc;

import java.time.LocalDateTime;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Probeert het hele Guhwinter-bezoek: de fases op datum, dat elke NPC te maken en op naam te vinden is,
 * de juiste vorm, kleren en regels heeft, en dat lopen werkt.
 */
public class GuhwinterNpcGameTests {
	private static final String BATCH_NAME = "guhwinter_npc";

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void allemaalTeMaken(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// All NPCs spawn on this one point; zet only discards an earlier instance of the same
		// name, so every NPC stays alive for the later lookups.
		Vec3 bij = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));

		helper.assertTrue(NpcFaseBron.opDatum(java.time.LocalDateTime.of(2026, 11, 24, 12, 0)) == NpcFase.SINT,
				"before the Sint leaves: SINT");
		// Together with the next check this pins the switch to midnight: 5 Dec 23:59 is still
		// SINT, 6 Dec 00:00 is KERST.
		helper.assertTrue(NpcFaseBron.opDatum(java.time.LocalDateTime.of(2026, 12, 5, 23, 59)) == NpcFase.SINT,
				"pakjesavond is still Sint");
		helper.assertTrue(NpcFaseBron.opDatum(java.time.LocalDateTime.of(2026, 12, 6, 0, 0)) == NpcFase.KERST,
				"6 Dec: KERST");
		helper.assertTrue(NpcFaseBron.opDatum(java.time.LocalDateTime.of(2026, 12, 26, 0, 0)) == NpcFase.OUDJAAR,
				"26 Dec: OUDJAAR");
		helper.assertTrue(NpcFaseBron.opDatum(java.time.LocalDateTime.of(2027, 1, 3, 0, 0)) == NpcFase.WEG,
				"3 Jan: gone");

		// Opa komt pas met Kerst, de Sint's eigen gevolg gaat weg op 6 december.
		helper.assertTrue(!NpcDefs.van("wijnand").in(NpcFase.SINT) && NpcDefs.van("wijnand").in(NpcFase.KERST),
				"opa from KERST on");
		helper.assertTrue(NpcDefs.van("sint").in(NpcFase.SINT) && !NpcDefs.van("sint").in(NpcFase.KERST)
				&& !NpcDefs.van("ozovads").in(NpcFase.KERST) && !NpcDefs.van("pakjesguh_0").in(NpcFase.KERST),
				"the Sint's company leaves on 6 Dec");

		for (String naam : GuhwinterNpcs.namen()) {
			// Bij het eind is iedereen weg.
			helper.assertFalse(NpcDefs.van(naam).in(NpcFase.WEG), naam + " is gone at the end");
			Entity e = GuhwinterNpcs.zet(level, naam, bij, 0f);
			// get goes through the name-to-UUID map, so this passes only if zet registered the new
			// entity under its name.
			helper.assertTrue(e != null && GuhwinterNpcs.get(level, naam) == e,
					naam + " spawns and is found by name");
			helper.assertTrue(naam.equals(GuhwinterNpcs.naamVan(e)) && GuhwinterNpcs.isNpc(e),
					naam + " knows its name");
			if (naam.startsWith("ozovads")) {
				helper.assertTrue(e instanceof Horse h && h.isInvulnerable()
						&& h.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0,
						"Ozovads: a still horse");
			} else {
				helper.assertTrue(e instanceof WinterGuh, naam + " is a WinterGuh");
			}
			for (NpcFase f : new NpcFase[] { NpcFase.SINT, NpcFase.KERST, NpcFase.OUDJAAR }) {
				if (NpcDefs.van(naam).in(f)) {
					// Line counts are checked only for phases the NPC belongs to, because other
					// phases may have no lines.
					int n = NpcPraat.aantal(naam, f);
					helper.assertTrue(n >= 3 && n <= 6, naam + " has 3-6 lines in " + f + ", found " + n);
				}
			}
		}

		WinterGuh evi = (WinterGuh) GuhwinterNpcs.get(level, "evi");
		WinterGuh liv = (WinterGuh) GuhwinterNpcs.get(level, "liv");
		WinterGuh niels = (WinterGuh) GuhwinterNpcs.get(level, "niels");
		helper.assertTrue(evi.getScale() > 1.05f && liv.getScale() < 0.7f, "Evi is tall, Liv is small");
		helper.assertTrue(niels.getClothes(GuhClothes.Slot.EYES) == GuhClothes.BIEB_LEESBRIL
				&& niels.getHaarkleur() >= 0, "Niels: glasses and dyed hair");
		// Dressed for KERST explicitly, since the spawn phase depends on the server's current
		// phase, not on a fixed date.
		evi.kleed(NpcDefs.van("evi"), NpcFase.KERST);
		helper.assertTrue(evi.getClothes(GuhClothes.Slot.HEAD) == GuhClothes.SANTA_HAT
				&& evi.getClothes(GuhClothes.Slot.NECK) == GuhClothes.JAPAN_STRIKJE,
				"Evi at Christmas: santa hat, still her bow");

		// Lopen: Joost loopt drie blokken en moet daarna stilstaan.
		Vec3 doel = bij.add(3, 0, 0);
		helper.assertTrue(GuhwinterNpcs.walkTo(level, "joost", doel, 1.0)
				&& GuhwinterNpcs.isWalking(level, "joost"), "Joost walks");
		// succeedWhen retries this check every tick until it stops throwing, so wisAlles runs only
		// after Joost has stopped, and clears the registry for later tests.
		helper.succeedWhen(() -> {
			helper.assertFalse(GuhwinterNpcs.isWalking(level, "joost"), "Joost arrived");
			GuhwinterNpcs.wisAlles(level);
		});
	}
}
