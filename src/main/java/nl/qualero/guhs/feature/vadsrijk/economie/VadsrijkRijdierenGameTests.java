package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De rijdieren: eigendom + keuze per speler (+ persistentie-vorm), het rooster,
 * de snelheid- en springkrommen, de stap-hoogte, de afstijg-regels en de
 * Pluimstal-poort.
 */
public class VadsrijkRijdierenGameTests {

	private static final String BATCH = "vadsrijk_rijdieren";

	/** Een mock-speler bezit niets, kiest een rijdier, de zelfde kleur mint
	 *  niet twee keer, en dat alles per speler opgeslagen. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void eigendomEnKeuze(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		helper.assertTrue(Rijdieren.actief(p) == null, "no mount yet");
		for (RijdierSoort s : RijdierSoort.values()) {
			helper.assertTrue(!Rijdieren.heeft(p, s), "nothing owned: " + s.id());
		}

		// Eerst een eerste rijdier: daarvoor verkoopt de stal niets.
		Spelers.data(p).munten = 1_000_000;
		// Before any mount is owned, the stall refuses every purchase and takes no coins.
		helper.assertTrue(Stal.koop(p, RijdierSoort.WOLKENSCHAAPJE, null).equals("vadsrijk.economie.stal.eerst_starter")
				&& !Rijdieren.heeft(p, RijdierSoort.WOLKENSCHAAPJE) && Spelers.data(p).munten == 1_000_000,
				"no buying before the first mount");

		// Een begin-rijdier geven; het eerste wordt direct actief.
		helper.assertTrue(Rijdieren.geef(p, RijdierSoort.WOLKENSCHAAPJE) && !Rijdieren.geef(p, RijdierSoort.WOLKENSCHAAPJE), "given once");
		// Only the first mount given becomes active; later gifts leave the active slot alone.
		helper.assertTrue(Rijdieren.actief(p) == RijdierSoort.WOLKENSCHAAPJE, "the first mount becomes active");
		helper.assertTrue(Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.MINT) && !Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.MINT),
				"mint once");
		helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.PLUIMGUH) && Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.MINT)
				&& !Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.ROZE), "pluimguh in mint only");
		helper.assertTrue(Rijdieren.actief(p) == RijdierSoort.WOLKENSCHAAPJE, "a new mount does not steal the active slot");

		// Het actieve dier wisselt; alleen wat je bezit kan gekozen worden.
		helper.assertTrue(!Rijdieren.kies(p, RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.ROZE), "no riding a colour you lack");
		helper.assertTrue(!Rijdieren.kies(p, RijdierSoort.SLAKKIE, null), "no riding a mount you lack");
		helper.assertTrue(Rijdieren.kies(p, RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.MINT), "pick the mint pluimguh");
		helper.assertTrue(Rijdieren.actief(p) == RijdierSoort.PLUIMGUH
				&& Rijdieren.kleur(p, RijdierSoort.PLUIMGUH) == RijdierSoort.PluimKleur.MINT, "active + colour");

		// Persistentie-vorm: de bezitsboom onder 'rijdieren' in de 'economie'-tak.
		helper.assertTrue(Spelers.data(p).extra("economie").getCompoundOrEmpty("rijdieren").contains("pluimguh"), "stored per player");

		// Geen munten, geen beest; beest in bezit, geen tweede; quest-dieren en
		// baas-kleuren staan niet in de stal.
		Spelers.data(p).munten = 0;
		helper.assertTrue(Stal.koop(p, RijdierSoort.SLAKKIE, null).equals("vadsrijk.economie.smid.te_weinig")
				&& !Rijdieren.heeft(p, RijdierSoort.SLAKKIE), "no money, no snail");
		// Giving 7 more than the price lets the test prove that exactly the price is taken off.
		Spelers.data(p).munten = RijdierSoort.SLAKKIE.prijs + 7;
		helper.assertTrue(Stal.koop(p, RijdierSoort.SLAKKIE, null).equals("vadsrijk.economie.stal.gekocht")
				&& Rijdieren.heeft(p, RijdierSoort.SLAKKIE) && Spelers.data(p).munten == 7, "bought for exactly its price");
		helper.assertTrue(Stal.koop(p, RijdierSoort.WOLKENSCHAAPJE, null).equals("vadsrijk.economie.rijdier.al"), "not twice");
		// An empty result means the item is not for sale at all, as opposed to a refusal message.
		helper.assertTrue(Stal.koop(p, RijdierSoort.KNUFFELHERT, null).isEmpty() && !Rijdieren.heeft(p, RijdierSoort.KNUFFELHERT),
				"quest mounts are not sold");
		helper.assertTrue(Stal.koop(p, RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.STERRENNACHT).isEmpty(),
				"boss colours are not sold");
		// …wel de andere begin-kleuren.
		Spelers.data(p).munten = RijdierSoort.PluimKleur.ROZE.prijs;
		helper.assertTrue(Stal.koop(p, RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.ROZE).equals("vadsrijk.economie.stal.gekocht")
				&& Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.ROZE), "another starter colour for sale once you have a pluimguh");

		// Quest-API: een dier bij id.
		helper.assertTrue(Rijdieren.geef(p, "guhwolf") && Rijdieren.heeft(p, RijdierSoort.GUHWOLF) && !Rijdieren.geef(p, "guhwolf"),
				"quest API by id");
		// Colours can be given by an id of the form "pluimguh:<colour>"; an unknown id returns
		// false.
		helper.assertTrue(Rijdieren.geef(p, "pluimguh:honing") && Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.HONING)
				&& !Rijdieren.geef(p, "bestaatniet"), "colour by id, unknown id refused");

		// dev alles: alle dieren + alle kleuren, heen en terug.
		Rijdieren.alles(p);
		for (RijdierSoort s : RijdierSoort.values()) {
			// The entity type of each kind must map back to that same kind.
			helper.assertTrue(Rijdieren.heeft(p, s) && EcoSpul.soort(EcoSpul.type(s)) == s, "alle + type: " + s.id());
		}
		for (RijdierSoort.PluimKleur k : RijdierSoort.PluimKleur.values()) {
			helper.assertTrue(Rijdieren.heeftKleur(p, k), "alle colours: " + k.id());
		}
		Rijdieren.reset(p);
		helper.assertTrue(Rijdieren.actief(p) == null && !Rijdieren.heeft(p, RijdierSoort.PLUIMGUH), "reset");
		helper.succeed();
	}

	/** De gratis starter-keuze opent precies één keer, die kleur rijdt direct,
	 *  de quest-haak vuurt één keer, en daarna verkoopt de stal de andere
	 *  begin-kleuren. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void starterKeuze(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		AtomicInteger gekozen = new AtomicInteger();
		java.util.function.BiConsumer<ServerPlayer, RijdierSoort.PluimKleur> haak = (q, k) -> {
			// The hook list is global, so only calls for this player are counted.
			if (q == p) gekozen.incrementAndGet();
		};
		Rijdieren.STARTER_GEKOZEN.add(haak);
		try {
			helper.assertTrue(!Rijdieren.heeftStarter(p), "no starter yet");
			Spelers.data(p).munten = 1_000_000;

			// Nog geen vrije keuze → de stal verkoopt nog niets.
			helper.assertTrue(Stal.koop(p, RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.MINT).equals("vadsrijk.economie.stal.eerst_starter")
					&& !Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.MINT), "no buying a starter colour before the free choice");
			// Honey is not a starter colour, so it is refused even as a free pick.
			helper.assertTrue(!Rijdieren.geefStarter(p, RijdierSoort.PluimKleur.HONING), "honey is no starter");

			// The free choice opens only once; a second call returns false further down.
			helper.assertTrue(Rijdieren.kiesStarter(p), "the choice opens");
			helper.assertTrue(Rijdieren.geefStarter(p, RijdierSoort.PluimKleur.LAVENDEL), "pick lavender");
			helper.assertTrue(Rijdieren.heeftStarter(p) && Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.LAVENDEL)
					&& !Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.ROZE) && !Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.MINT),
					"only lavender for free");
			helper.assertTrue(Rijdieren.actief(p) == RijdierSoort.PLUIMGUH
					&& Rijdieren.kleur(p, RijdierSoort.PLUIMGUH) == RijdierSoort.PluimKleur.LAVENDEL, "the starter is ridden at once");
			helper.assertTrue(gekozen.get() == 1, "the quest hook fired once");

			// Daarna: eenmalig, en het deurtje is dicht.
			helper.assertTrue(!Rijdieren.geefStarter(p, RijdierSoort.PluimKleur.MINT) && !Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.MINT),
					"only one free starter");
			helper.assertTrue(!Rijdieren.kiesStarter(p), "the choice does not open again");
			helper.assertTrue(gekozen.get() == 1, "no second hook");

			// De andere begin-kleuren: te koop in de stal.
			long voor = Spelers.data(p).munten;
			helper.assertTrue(Stal.koop(p, RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.MINT).equals("vadsrijk.economie.stal.gekocht")
					&& Spelers.data(p).munten == voor - RijdierSoort.PluimKleur.MINT.prijs, "the other starters at the stal");

			// Dev-reset: ook de keuze wordt vergeten.
			Rijdieren.reset(p);
			helper.assertTrue(!Rijdieren.heeftStarter(p), "dev reset forgets the choice");
		} finally {
			// Removed in finally so the hook never stays registered after this test, even when an
			// assertion fails.
			Rijdieren.STARTER_GEKOZEN.remove(haak);
		}
		helper.succeed();
	}

	/** Het rooster: Hoedhupper en Klodderros zijn weg (geen entity, geen item);
	 *  oud bezit laadt schoon (de HUD valt terug op "geen rijdier"); de
	 *  quest-beloning geeft het Wolkenschaapje, of munten als je het al had. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void rooster(GameTestHelper helper) {
		java.util.List<String> ids = java.util.Arrays.stream(RijdierSoort.values()).map(RijdierSoort::id).toList();
		// Only the first eight ids are compared, so kinds added later do not break this check. The
		// roster must therefore hold at least eight, or subList throws.
		helper.assertTrue(ids.subList(0, 8).equals(java.util.List.of("pluimguh", "knuffelhert", "guhwolf", "wolkenschaapje",
				"slakkie", "duinhupper", "wolkwalkalfje", "zwamzwijntje")), "the roster: " + ids);
		helper.assertTrue(RijdierSoort.van("hoedhupper") == null && RijdierSoort.van("klodderros") == null, "the two are gone");

		// Een speler met oude bezit/actief ('hoedhupper') laadt: geen rijdier,
		// geen crash, en in de stal-lijst alleen de bestaande soorten.
		ServerPlayer p = GuhMockPlayer.of(helper);
		Rijdieren.reset(p);
		// This builds saved data that still names kinds RijdierSoort.van no longer resolves, both
		// as owned entries and as the active one.
		net.minecraft.nbt.CompoundTag eco = Spelers.data(p).extra("economie");
		net.minecraft.nbt.CompoundTag oud = new net.minecraft.nbt.CompoundTag();
		net.minecraft.nbt.CompoundTag m = new net.minecraft.nbt.CompoundTag();
		m.putInt("level", 7);
		m.putLong("xp", 3L);
		// Each entry gets its own copy, so the two parents never share one tag.
		oud.put("hoedhupper", m.copy());
		oud.put("klodderros", m.copy());
		eco.put("rijdieren", oud);
		eco.putString("actief", "hoedhupper");
		helper.assertTrue(Rijdieren.actief(p) == null && !Rijdieren.heeftEen(p), "old mounts are ignored: no active mount");
		// Een roep-toets zonder rijdier crasht niet.
		Rijdieren.toets(p);
		// The first HUD field is 0 with no mount, 2 while riding and 4 while scared during a
		// cooldown.
		helper.assertTrue(Rijdieren.hudStaat(p)[0] == 0, "HUD: no mount");
		net.minecraft.nbt.CompoundTag dat = Stal.data(p, true);
		helper.assertTrue(dat.getListOrEmpty("rijdieren").size() == RijdierSoort.values().length, "the screen lists only the 5");

		// Oude id's kunnen niet meer gegeven worden; een echt dier neemt het over.
		helper.assertTrue(!Rijdieren.geef(p, "hoedhupper") && !Rijdieren.geef(p, "klodderros"), "can't be given any more");
		helper.assertTrue(Rijdieren.geef(p, RijdierSoort.GUHWOLF) && Rijdieren.actief(p) == RijdierSoort.GUHWOLF,
				"a real mount takes over");
		// De quest-beloning geeft het Wolkenschaapje; had je het al, dan krijg
		// je de prijs in munten terug.
		helper.assertTrue(Rijdieren.questBeloning(p) && Rijdieren.heeft(p, RijdierSoort.WOLKENSCHAAPJE), "quest gives the Wolkenschaapje");
		long voor = Spelers.data(p).munten;
		// A second quest reward pays out exactly the Wolkenschaapje price in coins.
		helper.assertTrue(Rijdieren.questBeloning(p) && Spelers.data(p).munten == voor + RijdierSoort.WOLKENSCHAAPJE.prijs,
				"already had it: money back");

		// De dode items en entities bestaan niet meer in de registry.
		helper.assertTrue(BuiltInRegistries.ITEM.getOptional(Guhs.id("vr_item_zadel_klodderros")).isEmpty()
				&& BuiltInRegistries.ENTITY_TYPE.getOptional(Guhs.id("vr_eco_hoedhupper")).isEmpty(), "items + entities removed");
		Rijdieren.reset(p);
		helper.succeed();
	}

	/** Basis-snelheden per soort, spronghoogtes die de snelheden balanceren,
	 *  een beperkte groei tot het max-level, en de balans-schaal. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void snelheden(GameTestHelper helper) {
		// Snelheid op level 1 als procent van de standaard 0.1.
		int[][] pct = new int[][]{
				{RijdierSoort.PLUIMGUH.ordinal(), 350},
				{RijdierSoort.KNUFFELHERT.ordinal(), 320},
				{RijdierSoort.GUHWOLF.ordinal(), 370},
				{RijdierSoort.WOLKENSCHAAPJE.ordinal(), 300},
				{RijdierSoort.SLAKKIE.ordinal(), 85}
		};
		for (int[] x : pct) {
			RijdierSoort s = RijdierSoort.values()[x[0]];
			// Speed at level 1 is checked as a percentage of 0.1, rounded to a whole number so
			// floating-point noise cannot fail the check. For example, a speed of 0.35 gives 0.35
			// / 0.1 * 100 = 350.
			helper.assertTrue(Math.round(s.snelheid(1) / 0.1 * 100) == x[1], s.id() + ": " + s.snelheid(1));
		}
		// Springen: het hert springt het hoogst, dan de pluim, dan de wolf; de
		// groei per level blijft onder een blok.
		double hert = RijdierSoort.springHoogte(RijdierSoort.KNUFFELHERT.sprong(1));
		double pluim = RijdierSoort.springHoogte(RijdierSoort.PLUIMGUH.sprong(1));
		double wolf = RijdierSoort.springHoogte(RijdierSoort.GUHWOLF.sprong(1));
		helper.assertTrue(hert > pluim && pluim > wolf,
				"jumps balance the speeds: hert " + hert + " > pluim " + pluim + " > wolf " + wolf);
		helper.assertTrue(hert > 4.5 && hert < 5.6 && wolf > 2.0 && wolf < 2.8,
				"hert ~5 blocks, wolf ~2.4: " + hert + " / " + wolf);
		for (RijdierSoort s : RijdierSoort.values()) {
			double groei = s.snelheid(10) / s.snelheid(1);
			// Going from level 1 to 10 must add more than 5% and less than 20% speed.
			helper.assertTrue(groei > 1.05 && groei < 1.2, s.id() + ": max level not absurd (x" + groei + ")");
			helper.assertTrue(RijdierSoort.springHoogte(s.sprong(10)) - RijdierSoort.springHoogte(s.sprong(1)) < 1.0,
					s.id() + ": jump growth");
			// Exact double equality is intended: above the max level of 10 the speed is clamped,
			// not just close.
			helper.assertTrue(s.snelheid(99) == s.snelheid(10), "capped at the max level");
		}
		// Balans-waarden gelden direct; daarna terug naar de standaard.
		try {
			RijdierSoort.Balans.zet(2.0, 1.0, 0.0, 0.0);
			// With the first balance value at 2.0 and both growth values at 0.0, a level-5
			// Pluimguh must move at exactly twice its level-1 speed: 0.175 * 4 = 0.7, which is 2 x
			// 0.35.
			helper.assertTrue(Math.abs(RijdierSoort.PLUIMGUH.snelheid(5) - 0.175 * 4) < 1e-9, "x2, no growth");
		} finally {
			// The balance values are shared by every mount and every later test in the batch. This
			// restore must match the defaults, or the speed checks elsewhere will see a changed
			// curve.
			RijdierSoort.Balans.zet(1.0, 1.0, 0.015, 0.01);
		}
		helper.succeed();
	}

	/** Een rijdier stapt zonder springen een richel van twee blokken op, maar
	 *  geen muur van tweeënhalf blok (STEP_HEIGHT 2.0). */
	@GuhTest(template = "empty", batch = BATCH)
	public static void stapHoogte(GameTestHelper helper) {
		net.minecraft.server.level.ServerLevel sl = helper.getLevel();
		// Gecombineerde bak: vloer op y=1, lucht erboven.
		for (int x = 0; x < 12; x++) {
			for (int z = 0; z < 12; z++) {
				helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
				for (int y = 4; y < 9; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
				}
			}
		}
		// Richel vanaf x>=5: twee blokken steen, in z 7..11 met een halve plaat erop.
		for (int x = 5; x < 12; x++) {
			for (int z = 0; z < 12; z++) {
				// Columns z=5 and z=6 stay open so the ledge lane (z below 5) and the wall lane (z
				// 7 to 11) are separate.
				if (z == 5 || z == 6) continue; // goot open laten
				helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE.defaultBlockState());
				helper.setBlock(new BlockPos(x, 3, z), Blocks.STONE.defaultBlockState());
				// Two stone blocks plus a bottom slab make this lane 2.5 blocks high. The other
				// lane is exactly 2, the step height.
				if (z >= 7) helper.setBlock(new BlockPos(x, 4, z), Blocks.STONE_SLAB.defaultBlockState());
			}
		}
		// The stone floor sits at relative y=1, so standing on it puts an entity's feet at the
		// absolute y of relative layer 2.
		double vloer = helper.absolutePos(new BlockPos(0, 2, 0)).getY();
		net.minecraft.core.BlockPos o0 = helper.absolutePos(new BlockPos(0, 2, 0));
		net.minecraft.core.BlockPos o1 = helper.absolutePos(new BlockPos(1, 2, 0));
		// o0 and o1 are one block apart in x, so dir is the unit vector (1, 0, 0).
		net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(o1.getX() - o0.getX(), 0, o1.getZ() - o0.getZ());
		// This measures how far a mount has moved along dir from the centre of column x=0. A mount
		// spawned at x=2 starts at about 2.0, and the ledge face at x=5 lies at about 4.5.
		java.util.function.ToDoubleFunction<RijdierEntity> verder = e ->
				(e.getX() - (o0.getX() + 0.5)) * dir.x + (e.getZ() - (o0.getZ() + 0.5)) * dir.z;

		RijdierEntity a = stapper(helper, sl, 2, 2); // voor de richel van 2 blokken
		RijdierEntity b = stapper(helper, sl, 2, 9); // voor de muur van 2,5 blokken
		try {
			for (var r : new RijdierEntity[]{a, b}) {
				helper.assertTrue(r.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT) == 2.0, "step height attribute 2.0");
				// A small downward move settles the 0.1 spawn offset, so the mount is on the
				// ground before stepping.
				r.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0, -0.2, 0)); // landen
				helper.assertTrue(r.onGround() && Math.abs(r.getY() - vloer) < 0.01, "on the floor: " + r.getY());
				for (int i = 0; i < 25; i++) {
					// 25 moves of 0.25 push up to 6.25 blocks along x. The small downward part of
					// each move keeps the mount grounded, which step-up needs, since no ticks
					// apply gravity here.
					r.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(dir.x * 0.25, -0.08, dir.z * 0.25));
				}
			}
			// a staat boven op de richel, b blijft beneden voor de muur.
			helper.assertTrue(Math.abs(a.getY() - (vloer + 2.0)) < 0.01 && verder.applyAsDouble(a) > 5.0,
					"walks up a 2-block ledge without jumping: y " + a.getY() + " (floor " + vloer + "), x " + verder.applyAsDouble(a));
			helper.assertTrue(Math.abs(b.getY() - vloer) < 0.01 && verder.applyAsDouble(b) < 5.0,
					"but no climbing a 2.5-block wall: y " + b.getY() + ", x " + verder.applyAsDouble(b));
		} finally {
			// Discarded in finally so the two mounts never linger in the level, even when an
			// assertion fails.
			a.discard();
			b.discard();
		}
		helper.succeed();
	}

	private static RijdierEntity stapper(GameTestHelper helper, net.minecraft.server.level.ServerLevel sl, int x, int z) {
		RijdierEntity r = EcoSpul.type(RijdierSoort.WOLKENSCHAAPJE).create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
		net.minecraft.core.BlockPos o = helper.absolutePos(new BlockPos(x, 2, z));
		// Spawning 0.1 above the floor keeps the mount out of the stone. A yaw of -90 faces +x,
		// toward the ledge.
		r.snapTo(o.getX() + 0.5, o.getY() + 0.1, o.getZ() + 0.5, -90, 0);
		// With no AI the mount only moves through the test's own move calls.
		r.setNoAi(true);
		sl.addFreshEntity(r);
		return r;
	}

	/** De afstijg-regels: een klap, flauwvallen, de arena en de Vadsrijk-grens
	 *  doen je van het beest af, in de stad blijf je rijden. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void afstijgRegels(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.ROZE); // een gekleurde pluimguh
		RijdierEntity r = Rijdieren.roep(p, RijdierSoort.PLUIMGUH);
		helper.assertTrue(r != null && p.getVehicle() == r && r.kleur() == RijdierSoort.PluimKleur.ROZE,
				"summoned and seated, in its colour");
		helper.assertTrue(Rijdieren.hudStaat(p)[0] == 2, "HUD: riding");

		// Klap → eraf + bange cooldown.
		Rijdieren.geraakt(p);
		helper.assertTrue(!r.isAlive() && p.getVehicle() == null, "a hit: off it goes");
		helper.assertTrue(Rijdieren.cooldown(p) > 0 && Rijdieren.hudStaat(p)[0] == 4, "HUD: scared, cooldown");

		// Flauwvallen (Haken.FLAUW) ruimt 'm ook op.
		RijdierEntity r2 = Rijdieren.roep(p, RijdierSoort.PLUIMGUH);
		helper.assertTrue(r2 != null && p.getVehicle() == r2, "seated again");
		nl.qualero.guhs.feature.vadsrijk.kern.Haken.FLAUW.forEach(h -> h.accept(p));
		helper.assertTrue(!r2.isAlive() && p.getVehicle() == null, "fainting: off");

		// Arena: binnen de straal van een baas-arena → eraf; buiten de straal
		// blijf je rijden.
		Arena a = null;
		// This takes the first arena id that resolves, since Arenas.van can return null.
		for (String id : Arenas.ids()) { a = Arenas.van(id); if (a != null) break; }
		helper.assertTrue(a != null, "there are boss arenas");
		net.minecraft.core.BlockPos c = a.centrum();
		// The first argument is true here, meaning inside the Vadsrijk; only the arena rule
		// applies.
		helper.assertTrue("arena".equals(Rijdieren.afReden(true, c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5)), "in an arena: off");
		// A point 40 blocks past the arena radius in x must not trigger a dismount.
		helper.assertTrue(Rijdieren.afReden(true, c.getX() + a.straal() + 40, c.getY(), c.getZ()) == null, "outside the arena: keep riding");

		// In de stad (markt) blijf je rijden, buiten het Vadsrijk niet.
		net.minecraft.core.BlockPos stad = EconomiePlekken.MARKT;
		helper.assertTrue(Rijdieren.afReden(true, stad.getX() + 0.5, stad.getY(), stad.getZ() + 0.5) == null, "in town: keep riding");
		// Being outside the Vadsrijk gives the reason "rijk", even at an arbitrary spot.
		helper.assertTrue("rijk".equals(Rijdieren.afReden(false, 0, 64, 0)), "outside the Vadsrijk: off");
		// A hit is reused here only to leave the player unmounted for later tests.
		Rijdieren.geraakt(p); // opruimen
		helper.succeed();
	}

	/** Elk rijdier is pas rijdbaar na de Pluimstal (zone 3); creative negeert
	 *  de eis; een dier krijgen mag wel eerder. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void rijdenNaPluimstal(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		// Dropping the economie branch clears ownership, the active mount and the starter choice
		// left over from earlier tests.
		Spelers.data(p).extra.remove("economie");
		nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
		try {
			// De twee rijdier-quests zijn vanaf L12 open, ook zonder rijdier.
			nl.qualero.guhs.feature.vadsrijk.npc.Quest schaap = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van("rijdier_hoedhupper");
			nl.qualero.guhs.feature.vadsrijk.npc.Quest hert = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van("rijdier_knuffelhert");
			helper.assertTrue(schaap != null && hert != null, "the return quests exist");
			// Eerst de hoofd-quests van zone 1 voltooien, tot en met hq06_zwamzoet.
			for (String na : new String[]{"hq06_zwamzoet"}) {
				nl.qualero.guhs.feature.vadsrijk.npc.Quest q = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van(na);
				for (var v : nl.qualero.guhs.feature.vadsrijk.npc.Quests.alle().values()) {
					if (v.hoofd() && nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken.zoneVan(v.id()) == 1)
						nl.qualero.guhs.feature.vadsrijk.npc.Questlog.voltooi(p, v);
					if (v == q) break;
				}
			}
			// Level 12 is the level at which both mount quests must be offered.
			nl.qualero.guhs.feature.vadsrijk.kern.Spelers.zetLevel(p, 12);
			helper.assertTrue(!Rijdieren.heeftEen(p), "no mount yet");
			helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.npc.Questlog.beschikbaar(p, schaap)
					&& nl.qualero.guhs.feature.vadsrijk.npc.Questlog.beschikbaar(p, hert),
					"Wolkenschaapje and Knuffelhert quests are offered without a mount");
			// De 'eerst-een-rijdier'-teaser is weg.
			helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.npc.RijdierQuests.teaser(p, schaap.gever()) == null,
					"no 'you need a mount first' teaser any more");
			helper.assertTrue(Rijdieren.geef(p, RijdierSoort.KNUFFELHERT) && Rijdieren.heeft(p, RijdierSoort.KNUFFELHERT),
					"the drop/reward is added to the collection");

			// Met een dier in bezit rijd je toch pas na de Pluimstal.
			helper.assertTrue(!Rijdieren.magRijden(p), "no riding before the zone-3 Pluimstal");
			// Choosing the starter is what counts as passing the Pluimstal, and it unlocks riding.
			helper.assertTrue(Rijdieren.geefStarter(p, RijdierSoort.PluimKleur.ROZE) && Rijdieren.magRijden(p),
					"after the Pluimstal (starter chosen): riding allowed");
			// Wat je al had blijft — de gate blokkeert alleen het rijden.
			helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.KNUFFELHERT), "the earlier mount is still there");

			// Creative-dev: de eis is er niet.
			Spelers.data(p).extra.remove("economie");
			p.setGameMode(GameType.CREATIVE);
			helper.assertTrue(Rijdieren.magRijden(p), "creative: always");
		} finally {
			// This puts back a clean economy, quest log and level 1 so later tests start fresh.
			Spelers.data(p).extra.remove("economie");
			nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
			nl.qualero.guhs.feature.vadsrijk.kern.Spelers.zetLevel(p, 1);
		}
		helper.succeed();
	}

}
