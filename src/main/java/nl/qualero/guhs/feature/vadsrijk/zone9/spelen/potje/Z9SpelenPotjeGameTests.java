/*
 * Game tests for the zone-9 solo games: the rhythm floors, apple shooting, stopping and cleanup,
 * and the score boards. Most tests build a survival mock player with speler, move named places
 * next to the test origin with verhuis, and record meld events through a hook added by luister.
 * They drive a game by calling stapVoorTest step by step and end with klaar. Z9Dag.allesOpen, the
 * Z9Plek test positions and the NpcApi.MELD hook list are static and shared, so a test must remove
 * its hook and call klaar, or the next test inherits them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.RitmeSpel;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9Spelen;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Rit;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class Z9SpelenPotjeGameTests {

	/**
	 * Batch name shared by every test here.
	 */
	private static final String BATCH = "z9_spelen_potje";

	/**
	 * Must be paired with klaar, which undoes the inventory-independent global flag set here.
	 */
	private static ServerPlayer speler(GameTestHelper h) {
		ServerPlayer p = GuhMockPlayer.of(h);
		p.setGameMode(GameType.SURVIVAL);
		p.getInventory().clearContent();
		// Static and global; klaar puts it back to false.
		Z9Dag.allesOpen = true;
		return p;
	}

	/**
	 * Stops any running game before the player is discarded, then drops all place overrides so
	 * later tests see the real map.
	 */
	private static void klaar(GameTestHelper h, ServerPlayer p) {
		Z8SpelKern.stop(p, Stopreden.ZELF);
		p.discard();
		Z9Plek.testWeg();
		Z9Dag.allesOpen = false;
		h.succeed();
	}

	/** Schuif een rij plekken samen naar {@code naar}; de eerste komt daar, de rest houdt zijn afstand. */
	private static void verhuis(Vec3 naar, String... ids) {
		// The first id is the anchor: every place keeps its offset from it. Example: anchor at
		// (100,0,100), second at (103,0,100), naar (10,2,10) gives (10,2,10) and (13,2,10).
		Vec3 o = Z9Plek.nodig(ids[0]);
		List<Vec3> l = new ArrayList<>();
		for (String id : ids) l.add(Z9Plek.nodig(id).subtract(o).add(naar));
		// All new positions are computed from unmoved places before any override is set.
		for (int i = 0; i < ids.length; i++) Z9Plek.test(ids[i], l.get(i));
	}

	/** Schuif een hele vloer mee. */
	private static void verhuis(Vec3 naar, Ritme9.Vloer v) {
		// Maps a floor id to its tile places plus its game place; any id not listed falls back to
		// "z9_vuur" alone.
		List<String> l = new ArrayList<>();
		switch (v.id()) {
			// The first tone tile becomes the anchor, so the tiles land at the origin and the game
			// place keeps its distance.
			case "z9_koor" -> { for (int i = 1; i <= 8; i++) l.add("z9_09_toon_" + i); l.add("z9_09_koor_spel"); }
			case "z9_dans" -> { for (int i = 1; i <= 12; i++) l.add("z9_05_tegel_" + i); l.add("z9_05_balzaal"); }
			case "z9_spin" -> l.add("z9_13_spin");
			default -> l.add("z9_vuur");
		}
		verhuis(naar, l.toArray(String[]::new));
	}

	/**
	 * Counts slots holding a loan item, not the size of their stacks.
	 */
	private static int leen(ServerPlayer p) {
		int n = 0;
		for (var i = 0; i < p.getInventory().getContainerSize(); i++)
			n += p.getInventory().getItem(i).getItem() instanceof LeenItem ? 1 : 0;
		return n;
	}

	/**
	 * The hook is handed back through haak[0] so the caller can remove it from the static MELD
	 * list; it keeps only events for this player, as "s:w".
	 */
	private static List<String> luister(ServerPlayer p, NpcApi.MeldHaak[] haak) {
		List<String> l = new ArrayList<>();
		haak[0] = (x, s, w) -> { if (x == p) l.add(s + ":" + w); };
		NpcApi.MELD.add(haak[0]);
		return l;
	}

	/**
	 * Exact string matches only.
	 */
	private static long keer(List<String> l, String s) {
		return l.stream().filter(s::equals).count();
	}

	// === proefterrein ===

	@GuhTest(template = "empty", batch = BATCH)
	public static void vloeren(GameTestHelper h) {
		// Per floor: one tone per tile, every tile inside a tale (radius 2), every beat a valid
		// tile index, and each move reachable in time.
		for (Ritme9.Vloer v : Ritme9.ALLE) {
			List<Vec3> l = v.tegels().get();
			h.assertTrue(l.size() == v.toon().length, v.id() + ": a tone for every tile");
			for (Vec3 t : l)
				h.assertTrue(Z9WereldPlekken.sprookje((int) t.x, (int) t.z, 2) != null,
						v.id() + ": a tile outside its tale " + t);
			for (int i = 0; i < v.wijs().length; i++) {
				h.assertTrue(v.wijs()[i] >= 0 && v.wijs()[i] < l.size(), v.id() + ": beat " + i);
				if (i > 0) {
					// The move length minus 1.5 times the radius must take under 0.2 blocks a
					// tick. Example: tiles 4 apart, radius 1, 20 ticks gives 2.5 / 20 = 0.125,
					// which passes.
					double ver = l.get(v.wijs()[i]).distanceTo(l.get(v.wijs()[i - 1]))
							- 1.5 * v.straal();
					h.assertTrue(ver / v.tel() < 0.2, v.id() + ": beat " + i + " asks "
							+ ver + " blocks in " + v.tel()
							+ " ticks (walking does 0.216 a tick)");
				}
			}
			// A perfect beat scores 2, so star bounds lie between 1 and twice the number of beats.
			h.assertTrue(java.util.Arrays.stream(v.grenzen())
					.allMatch(g -> g > 0 && g <= v.wijs().length * 2), v.id() + ": star bounds");
		}
		// Apple 0 at tick 0 must be within 14 blocks of the shooting spot; apples 2 to 5 at tick
		// 33 within 18.
		h.assertTrue(Appels.appel(0, 0).distanceTo(Z9Plek.nodig("z9_04_appelschot")) < 14,
				"Tukje's apple is near enough");
		for (int k = 2; k < 6; k++)
			h.assertTrue(Appels.appel(k, 33).distanceTo(Z9Plek.nodig("z9_04_appelschot")) < 18,
					"apple " + k);
		h.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void teksten(GameTestHelper h) {
		// Both language files are read from the classpath; an IOException becomes an
		// IllegalStateException.
		for (String taal : List.of("nl_nl", "en_us")) {
			JsonObject t;
			try (var r = new InputStreamReader(Z9SpelenPotjeGameTests.class.getResourceAsStream(
					"/assets/guhs/lang/" + taal + ".json"), StandardCharsets.UTF_8)) {
				t = JsonParser.parseReader(r).getAsJsonObject();
			} catch (IOException ex) { throw new IllegalStateException(ex); }
			for (Ritme9.Vloer v : Ritme9.ALLE) {
				h.assertTrue(t.has(Ritme9.soort(v).naamKey()), taal + ": " + v.id());
				// A help text is only required when the floor has a quest.
				h.assertTrue(v.quest().isEmpty() || t.has("vadsrijk.z9spelen.hulp." + v.id()),
						taal + ": help of " + v.id());
			}
			h.assertTrue(t.has(Appels.soort().naamKey())
					&& t.has("vadsrijk.z9spelen.hulp.z9_appel"), taal + ": apples");
			Borden.ALLE.values().forEach(s -> h.assertTrue(t.has(s.naamKey()), taal + ": " + s.id()));
		}
		// Each of these names must be a registered start.
		for (String s : List.of("koor", "bal", "spin", "dansen", "appelschieten"))
			h.assertTrue(Z9Spelen.starts().containsKey(s), "no game " + s);
		h.succeed();
	}

	// === het hart: de maat ===

	@GuhTest(template = "empty", batch = BATCH)
	public static void opDeMaat(GameTestHelper h) {
		ServerPlayer p = speler(h);
		NpcApi.MeldHaak[] haak = new NpcApi.MeldHaak[1];
		List<String> l = luister(p, haak);
		// Ribbons and cup standing are taken before play and must be unchanged after every floor.
		int lint = Lintjes.aantal(p);
		int[] beker = Z8SpelData.get(h.getLevel().getServer()).stand();

		// Elk ritme één keer perfect. Geen lintje, geen beker.
		for (Ritme9.Vloer v : Ritme9.ALLE) {
			// Every floor goes to the same origin; the next verhuis replaces these overrides.
			verhuis(h.absoluteVec(new Vec3(2.5, 2, 2.5)), v);
			l.clear();
			h.assertTrue(Z9Potjes.ritme(p, v), v.id() + " starts");
			Potje w = Z8SpelKern.potje(p);
			h.assertTrue(w instanceof Ritme9, v.id() + " runs on the core");
			h.assertTrue(p.position().distanceTo(v.tegels().get().get(v.wijs()[0])) < 0.5,
					v.id() + ": on the first tile");
			w.meteen();
			Deelnemer d = w.deelnemer(p);
			RitmeSpel r = ((Ritme9) w).ritme(d);
			// Snaps the player each step onto the tile of the upcoming beat; at most 3000 steps,
			// so a game that never ends fails instead of hanging.
			for (int n = 0; Z8SpelKern.bezig(p) && n++ < 3000; ) {
				p.snapTo(v.tegels().get().get(v.wijs()[r.komend()]));
				w.stapVoorTest();
			}
			// Example: a floor with 10 beats must end with 10 hits and score 20.
			h.assertTrue(r.geraakt() == v.wijs().length && d.score == v.wijs().length * 2,
					v.id() + ": all of them, perfect: " + r.geraakt() + " / " + d.score);
			h.assertTrue(keer(l, "z9spel:" + v.gespeeld() + ":gespeeld") == 1, v.id() + ": " + l);
			// A story meld is expected once only when the floor has a story; otherwise no "z9:"
			// meld may appear.
			h.assertTrue(v.verhaal().isEmpty() ? l.stream().noneMatch(x -> x.startsWith("z9:"))
					: keer(l, "z9:" + v.verhaal()) == 1, v.id() + ": " + l);
			h.assertTrue(!Z8SpelKern.bezig(p) && Z8SpelKern.potje(p) == null,
					v.id() + ": free again");
			// The best score of the day is kept per floor id.
			h.assertTrue(Z9Dag.best(p, v.id()) == v.wijs().length * 2,
					v.id() + ": remembered");
			// One more step after the game ends, before the world objects are checked.
			w.stapVoorTest();
			h.assertTrue(w.dingen() == 0, v.id() + ": nothing left");
		}
		NpcApi.MELD.remove(haak[0]);
		h.assertTrue(Lintjes.aantal(p) == lint
				&& java.util.Arrays.equals(beker, Z8SpelData.get(h.getLevel().getServer()).stand()),
				"no ribbons, no cup points");
		klaar(h, p);
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void drieKeerMis(GameTestHelper h) {
		// Standing on the middle of the choir floor for the whole game.
		ServerPlayer p = speler(h);
		Ritme9.Vloer v = Ritme9.KOOR;
		verhuis(h.absoluteVec(new Vec3(2.5, 2, 2.5)), v);
		NpcApi.MeldHaak[] haak = new NpcApi.MeldHaak[1];
		List<String> l = luister(p, haak);
		Questlog.neemAan(p, Quests.van("z9_le1_koor"));

		// Three games on the choir floor with the quest accepted; the "z9:koor" meld must be
		// absent after the first two and appear once after the third.
		for (int keer = 1; keer <= 3; keer++) {
			h.assertTrue(Z9Potjes.ritme(p, v), "starts");
			Potje w = Z8SpelKern.potje(p);
			w.meteen();
			for (int n = 0; Z8SpelKern.bezig(p) && n < 3000; n++) {
				p.snapTo(v.midden());
				w.stapVoorTest();
			}
			h.assertTrue(keer(l, "z9:koor") == (keer == 3 ? 1 : 0), "time " + keer + ": " + l);
		}
		h.assertTrue(keer(l, "z9spel:koor:gespeeld") == 3, "played three times");
		NpcApi.MELD.remove(haak[0]);
		klaar(h, p);
	}

	// === appels schieten ===

	@GuhTest(template = "empty", batch = BATCH)
	public static void appels(GameTestHelper h) {
		// Afstand van een punt tot het stuk a-b, ook naast, boven en voorbij het eind.
		Vec3 a = new Vec3(0, 0, 0), b = new Vec3(0, 0, -10);
		// Distance from a point to the segment a-b: 0.4 beside it, 3 above it, 2 past its end.
		h.assertTrue(Appels.langs(a, b, new Vec3(0.4, 0, -5)) < 0.41
				&& Appels.langs(a, b, new Vec3(0, 3, -5)) > 2.9
				&& Appels.langs(a, b, new Vec3(0, 0, -12)) > 1.9, "passing a point");

		ServerPlayer p = speler(h);
		verhuis(h.absoluteVec(new Vec3(2.5, 2, 2.5)),
				"z9_04_appelschot", "z9_04_tukje", "z9_04_schijf_1", "z9_04_schijf_2",
				"z9_04_schijf_3", "z9_04_schijf_4");
		NpcApi.MeldHaak[] haak = new NpcApi.MeldHaak[1];
		List<String> l = luister(p, haak);
		// Starting hands over exactly one loan bow.
		h.assertTrue(Appels.start(p) && leen(p) == 1, "a loan bow");
		h.assertTrue(Z9SpelenRegistry.BOOG.get()
				.spelen.contains(Z8SpelKern.spel(p)), "the bow belongs to this game");
		Appels w = (Appels) Z8SpelKern.potje(p);
		w.meteen();
		Deelnemer d = w.deelnemer(p);

		for (int k = 0; k < 6; k++) {
			w.stapVoorTest();
			// Recht op de appel is raak, erover niet.
			Vec3 oog = p.getEyePosition(), m = Appels.appel(k, w.tikken());
			h.assertTrue(w.raak(d, oog, oog.add(m.subtract(oog).scale(1.1))), "straight at apple " + k);
			h.assertTrue(!w.raak(d, oog, oog.add(m.subtract(oog).scale(1.1).add(0, 3, 0))),
					"over apple " + k);
			// The first two apples add nothing to the world count; from apple 2 on there is one.
			h.assertTrue(w.dingen() == (k < 2 ? 0 : 1), "apple " + k + " in the world: " + w.dingen());
			// Five hits, which the end check expects as a score of 5.
			w.tel(d, k != 1); // alleen appel 1 is mis
			// Up to 18 steps to reach the next apple or the end.
			for (int i = 0; i < 18 && Z8SpelKern.bezig(p); i++) w.stapVoorTest();
		}
		// After the sixth apple the game is over and the bow has been taken back.
		h.assertTrue(!Z8SpelKern.bezig(p) && leen(p) == 0, "over, the bow is gone");
		// Na de volgende stap is alles opgeruimd.
		w.stapVoorTest();
		h.assertTrue(w.dingen() == 0, "no apples left");
		h.assertTrue(keer(l, "z9:appelschot") == 1 && keer(l, "z9spel:appelschieten:gespeeld") == 1
				&& d.score == 5, "melds: " + l + " " + d.score);
		NpcApi.MELD.remove(haak[0]);
		klaar(h, p);
	}

	// === opruimen ===

	@GuhTest(template = "empty", batch = BATCH)
	public static void opruimen(GameTestHelper h) {
		// Each reason ends the game another way; each is run once with the spider floor and once
		// with the apples, eight runs in all.
		record Reden(String naam, Consumer<ServerPlayer> doe) {}
		List<Reden> redenen = List.of(
				new Reden("log-out", sp -> net.neoforged.neoforge.common.NeoForge.EVENT_BUS
						.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent
								.PlayerLoggedOutEvent(sp))),
				new Reden("faint", sp -> Haken.FLAUW.forEach(x -> {
					// A failing faint hook is skipped so the other hooks still run.
					try { x.accept(sp); } catch (RuntimeException ignored) {}
				})),
				new Reden("dimension", sp -> Z8SpelKern.stop(sp, Stopreden.DIMENSIE)),
				// Ver weg: het potje merkt het bij de volgende stap.
				new Reden("teleport", sp -> {
					// 40 blocks along x; the game only sees this at its next step, hence the call
					// below.
					sp.snapTo(sp.getX() + 40, sp.getY(), sp.getZ());
					Z8SpelKern.potje(sp).stapVoorTest();
				}));
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		for (var r : redenen)
			for (boolean ritme : new boolean[]{true, false}) {
				ServerPlayer p = speler(h);
				// Both sets of places are moved so either game can start at the same origin.
				verhuis(o, Ritme9.SPINNEN);
				verhuis(o, "z9_04_appelschot", "z9_04_tukje", "z9_04_schijf_1",
						"z9_04_schijf_2", "z9_04_schijf_3", "z9_04_schijf_4");
				h.assertTrue(ritme ? Z9Potjes.ritme(p, Ritme9.SPINNEN) : Appels.start(p),
						r.naam() + ": starts");
				Potje w = Z8SpelKern.potje(p);
				w.meteen();
				w.stapVoorTest();
				w.stapVoorTest();
				// Twee spelen tegelijk gaat niet.
				h.assertTrue(!Z9Taak.start(p, new Z9Rit("kabel",
						List.of(o, o.add(1, 0, 0)), 0.5, 0, o, 0, null)), "one game at a time");
				// While a game runs, starting a ride task above must be refused.
				r.doe().accept(p);
				h.assertTrue(!Z8SpelKern.bezig(p) && Z8SpelKern.potje(p) == null && leen(p) == 0,
						r.naam() + " (" + ritme + "): cleaned up");
				// As above, world objects are checked one step after the stop.
				w.stapVoorTest();
				h.assertTrue(w.dingen() == 0, r.naam() + ": nothing in the world");
				p.discard();
				Z9Plek.testWeg();
			}
		// Een volle tas: geen boog, geen potje.
		ServerPlayer p = speler(h);
		// Fills slots 0 to 35 with sticks; the apple game must refuse and leave all 36.
		for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new net.minecraft.world.item.ItemStack(Items.STICK));
		verhuis(o, "z9_04_appelschot", "z9_04_tukje");
		h.assertTrue(!Appels.start(p) && !Z8SpelKern.bezig(p)
				&& p.getInventory().countItem(Items.STICK) == 36, "a full bag: refused, nothing lost");
		klaar(h, p);
	}

	// === borden en knoppen ===

	@GuhTest(template = "empty", batch = BATCH)
	public static void borden(GameTestHelper h) {
		// De bordplekken liggen op de kaart, en ergens anders nergens.
		for (String[] x : new String[][]{
				{"z9_03_bord", "niesbaan"}, {"z9_12_testrondje", "linksom"},
				{"z9_07_blubs", "bedjes"}, {"z9_10_klim_start", "klim"}})
			h.assertTrue(Borden.hier(BlockPos.containing(Z9Plek.nodig(x[0])).offset(2, 0, 1))
					.equals(x[1]), x[0]);
		// Each board place, offset by (2,0,1), names its game; the origin names none.
		h.assertTrue(Borden.hier(BlockPos.ZERO).isEmpty(), "nowhere else");

		// Het beste blijft, en staat maar één keer op het bord.
		ServerPlayer p = speler(h);
		Z8SpelData d = Z8SpelData.get(h.getLevel().getServer());
		// Each board: 50 first, then a worse score that must not replace it, then a better one
		// that must. For lower-is-better boards 70 is worse and 40 better; otherwise 30 and 60.
		for (String s : Borden.ALLE.keySet()) {
			boolean lager = Borden.ALLE.get(s).lagerIsBeter();
			Borden.zet(p, s, 50);
			Borden.zet(p, s, lager ? 70 : 30); // erger: blijft
			h.assertTrue(d.beste(p.getUUID(), "z9_" + s) == 50, s + ": the best stays");
			Borden.zet(p, s, lager ? 40 : 60); // beter
			h.assertTrue(d.beste(p.getUUID(), "z9_" + s) == (lager ? 40 : 60), s + ": a better one");
			// The player appears in both orderings of the top list, and only once in the one
			// ordered with false.
			h.assertTrue(d.top("z9_" + s, true).stream().anyMatch(r -> r.speler().equals(p.getUUID()))
					&& d.top("z9_" + s, false).stream().filter(r -> r.speler().equals(p.getUUID())).count() == 1,
					s + ": one line on the boards");
			// Het toernooibord ziet ze niet.
			h.assertTrue(Z8SpelKern.soorten().stream().noneMatch(k -> k.id().startsWith("z9_")),
					"the tournament's own boards don't know them");
		}
		// Opens the board at the sneeze track place; it only has to run without error.
		Borden.open(p, BlockPos.containing(Z9Plek.nodig("z9_03_bord")));
		klaar(h, p);
	}
}
