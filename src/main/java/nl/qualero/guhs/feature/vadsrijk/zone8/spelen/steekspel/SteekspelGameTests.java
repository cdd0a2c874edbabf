package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Spelinvoer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.gametest.GuhTest;

/** Tournooi van de steekspel — de berekeningen, de moeilijkheid en het hele potje met een paard onder je. */
public class SteekspelGameTests {

	private static final String BATCH = "z8_steek";

	/**
	 * De rit, de ren en de berekeningen — zuiver tellen, zonder wereld.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void sommen(GameTestHelper helper) {
		// Halverwege de rit is de helft van de baan afgelegd.
		helper.assertTrue(Math.abs(SteekRit.afstand(55) - 44.0) < 1e-6, "half-way at the clash");
		// A run lasts 110 ticks and covers 88 blocks, so tick 55 is at 44.
		helper.assertTrue(SteekRit.afstand(0) == 0 && Math.abs(SteekRit.afstand(110) - 88.0) < 1e-6,
				"from end to end");
		double vorig = -1;
		for (int t = 0; t <= 110; t++) {
			double a = SteekRit.afstand(t);
			// Distance never goes back, and no single tick adds more than vMax.
			helper.assertTrue(a > vorig - 1e-9 && (t == 0 || a - vorig <= SteekRit.vMax() + 1e-6),
					"only forward, never faster than the top");
			vorig = a;
		}
		// De rit loopt langs de diagonaal van de baansnede.
		SteekVeld w = SteekVeld.van(new Vec3(-29.26, 64, -32.940000000000005), new Vec3(29.26, 64, 32.940000000000005));
		helper.assertTrue(
				w.richting().distanceTo(new Vec3(Math.sqrt(0.5), 0, Math.sqrt(0.5))) < 0.01,
				"the veld slice's diagonal: " + w.richting());
		helper.assertTrue(w.start(false, false).distanceTo(new Vec3(-29.26, 64, -32.940000000000005)) < 0.2,
				"lane A starts at its poi");
		for (boolean om : new boolean[] { false, true }) {
			// Op de midden-stip zijn ze even ver: dan treffen ze elkaar.
			Vec3 a = w.start(false, om).add(w.heen(false, om).scale(SteekRit.afstand(55)));
			Vec3 b = w.start(true, om).add(w.heen(true, om).scale(SteekRit.afstand(55)));
			// At the clash the lanes stay 5.2 apart, whichever way the field is turned.
			helper.assertTrue(Math.abs(a.distanceTo(b) - 5.2) < 0.01,
					"both in the middle at once: " + a.distanceTo(b));
			// Omdraaien: de volgende rit begint bij het eindpunt van de vorige.
			helper.assertTrue(
					w.start(false, om).add(w.heen(false, om).scale(88.0))
							.distanceTo(w.start(false, !om)) < 0.01,
					"the next run starts where this one ends");
		}

		// De slag: perfect, goed of gemist.
		helper.assertTrue(
				SteekRit.slag(0, SteekRit.SLAGEN[0]) == 2
						&& SteekRit.slag(1, SteekRit.SLAGEN[1] - 3) == 2
						&& SteekRit.slag(1, SteekRit.SLAGEN[1] + 6) == 1
						&& SteekRit.slag(2, SteekRit.SLAGEN[2] + 7) == 0,
				"perfect, good, missed");

		// Waar de lans het schild raakt, per mikpunt en per schild.
		int[][] verwacht = { { 3, 3, 1 }, { 2, 1, 2 }, { 1, 0, 0 }, { 0, 0, 0 } };
		// Each aim is {sideways, height}; the last is 2 blocks to the side and must hit nothing on
		// any shield.
		double[][] mik = { { 0, 3.85 }, { 0, 2.55 }, { 0, 1.55 }, { 2, 2.55 } };
		for (int m = 0; m < mik.length; m++)
			for (int s = 0; s < 3; s++) {
				int raak = SteekRit.trefpunt(mik[m][0], mik[m][1], s);
				helper.assertTrue(raak == verwacht[m][s], "aim " + m + " on shield " + s + ": " + raak);
			}

		// De schaal en de sterren.
		int max = 0;
		for (int raak = 0; raak < 4; raak++)
			for (int sl = 0; sl <= 3; sl++)
				max = Math.max(max, SteekRit.punten(raak, sl, true));
		// The best run scores 5, so three runs give at most 15, the same upper bound the full
		// match checks.
		helper.assertTrue(max == 5 && max * 3 == 15, "at most 15: " + max);
		// Stars need a win: 1 for winning, 2 from 9 points, 3 from 12; 12 against 13 still gives
		// 0.
		helper.assertTrue(SteekRit.sterren(5, 5) == 0 && SteekRit.sterren(5, 4) == 1
				&& SteekRit.sterren(9, 8) == 2 && SteekRit.sterren(12, 3) == 3
				&& SteekRit.sterren(12, 13) == 0, "stars: won, 9+, 12+");

		// Het mikpunt: recht op de buik, zes graden opzij, en weggekeken.
		Vec3 oog = new Vec3(0, 3, 0);
		Vec3 doel = new Vec3(0, 0, 16);
		// The eye is at 3 and the belly at 2.55, so the drop is 0.45 over 16 blocks; that pitch
		// must land the aim exactly on height 2.55 with no sideways offset.
		double[] m = SteekPotje.mikpunt(oog, 0, Math.toDegrees(Math.atan2(0.4500000000000002, 16.0)), doel);
		helper.assertTrue(Math.abs(m[0]) < 1e-6 && Math.abs(m[1] - 2.55) < 1e-6,
				"belly: " + m[1]);
		m = SteekPotje.mikpunt(oog, 6, 0, doel);
		// Turning six degrees at 16 blocks shifts the aim about 16 · tan 6° ≈ 1.68 sideways.
		helper.assertTrue(Math.abs(Math.abs(m[0]) - 16 * Math.tan(Math.toRadians(6))) < 1e-6,
				"six degrees beside: " + m[0]);
		helper.assertTrue(SteekPotje.mikpunt(oog, 120, 0, doel)[0] > 5, "looking away = nothing");

		// Het zwabberen blijft klein en groeit met de snelheid.
		for (int t = 0; t < 60; t++) {
			// The same seed at speed 0 and speed 3, so the two wobbles can be compared tick by
			// tick.
			double[] z0 = SteekRit.zwabber(77, t, 0);
			double[] z3 = SteekRit.zwabber(77, t, 3);
			helper.assertTrue(Math.abs(z3[0]) <= 1.6 && Math.abs(z3[1]) <= 1.6
					&& Math.abs(z0[0]) <= Math.abs(z3[0]) + 1e-9,
					"the wobble stays small, more with speed");
		}
		helper.succeed();
	}

	/**
	 * De moeilijkheid: wat de lat haalt en wat buiten bereik ligt.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void moeilijkheid(GameTestHelper helper) {
		// De winkans per stijl.
		double a = SteekRit.winkans(SteekRit.Stijl.MAKKELIJK, 2000, 11L);
		double b = SteekRit.winkans(SteekRit.Stijl.MIDDEN, 2000, 12L);
		double c = SteekRit.winkans(SteekRit.Stijl.MOEILIJK, 2000, 13L);
		helper.assertTrue(a >= 0.75 && a <= 0.90, "easy: 75-90 %, is " + a);
		helper.assertTrue(b >= 0.45 && b <= 0.60, "middle: 45-60 %, is " + b);
		helper.assertTrue(c >= 0.20 && c <= 0.35, "hard: 20-35 %, is " + c);

		// Een goede speler haalt geregeld drie sterren.
		java.util.Random r = new java.util.Random(4);
		int drie = 0;
		for (int i = 0; i < 2000; i++) {
			int[] u = SteekRit.speel(SteekRit.Stijl.MAKKELIJK, r, 1.0, 2.0);
			drie += SteekRit.sterren(u[0], u[1]) == 3 ? 1 : 0;
		}
		// More than 150 of 2000 means at least 7.5 % of games end with three stars.
		helper.assertTrue(drie > 150, "three stars can be done by a good player: " + drie + " of 2000");

		// De ladder: twaalf tegenstanders, drie per orde, met hun teksten, en steeds moeilijker.
		var taal = net.minecraft.locale.Language.getInstance();
		helper.assertTrue(SteekLadder.ALLE.size() == 12, "twelve opponents");
		for (String o : java.util.List.of("beer", "zwaan", "hert", "das"))
			helper.assertTrue(SteekLadder.ALLE.stream().filter(x -> x.orde().equals(o)).count() == 3,
					"three of " + o);
		int vorig = 0;
		for (SteekLadder.Ruiter x : SteekLadder.ALLE) {
			// Only riders of the das order need an extra ".na" text.
			helper.assertTrue(taal.has("vadsrijk.z8spelen.steek.r." + x.id())
					&& taal.has("vadsrijk.z8spelen.steek.r." + x.id() + ".zin")
					&& (!x.orde().equals("das") || taal.has("vadsrijk.z8spelen.steek.r." + x.id() + ".na")),
					"texts " + x.id());
			helper.assertTrue(x.niveau() >= vorig, "the ladder only gets harder");
			vorig = x.niveau();
		}
		// Veder, de elfde van de ladder, houdt zich aan haar rijm.
		SteekRit.Npc veder = SteekLadder.ALLE.get(10).rit(1, new java.util.Random(1));
		helper.assertTrue(SteekLadder.ALLE.get(10).id().equals("veder")
				&& veder.schild(0) == 0, "Jonkvrouw Veder keeps to her rhyme");
		helper.succeed();
	}

	// ---------------------------------------------------------------------------
	// Hulpjes voor de tests met een echte wereld: spelers, een veld en een robot.
	// ---------------------------------------------------------------------------
	private static net.minecraft.server.level.ServerPlayer speler(GameTestHelper helper) {
		var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
		p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
		var v = net.minecraft.world.phys.Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2)));
		p.snapTo(v.x, v.y, v.z);
		return p;
	}

	/**
	 * Zet een testveld neer op de testplek, met de baan langs de x-as.
	 */
	private static void veld(GameTestHelper helper) {
		// Direction (1, 0, 0) puts the lane along the x axis.
		SteekVeld.TEST = new SteekVeld(
				net.minecraft.world.phys.Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2))),
				new net.minecraft.world.phys.Vec3(1, 0, 0));
	}

	private static int paarden(net.minecraft.server.level.ServerLevel sl) {
		// Horses and riders within 60 blocks of the middle both count; every test expects 0 once
		// the game is over.
		var b = new net.minecraft.world.phys.AABB(SteekVeld.TEST.midden(), SteekVeld.TEST.midden()).inflate(60);
		return sl.getEntitiesOfClass(SteekpaardEntity.class, b).size()
				+ sl.getEntitiesOfClass(nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.RuiterEntity.class, b).size();
	}

	/**
	 * Tikt de beide paarden mee, laat de robot-speler op elke slag zwaaien en mikt hem op de buik van de tegenstander.
	 */
	private static void robot(SteekPotje w, net.minecraft.server.level.ServerPlayer p) {
		Deelnemer d = w.deelnemer(p);
		if (d == null)
			return;
		for (SteekpaardEntity e : new SteekpaardEntity[] { w.paard(d), w.paardVanAnder(d) })
			if (e != null) {
				e.tick();
				e.getPassengers().forEach(e::positionRider);
			}
		int t = w.ritTik();
		boolean klop = false;
		for (int s : SteekRit.SLAGEN)
			klop |= t + 1 == s;
		Spelinvoer.test(p, new net.minecraft.world.entity.player.Input(klop, false, true, false, false, false, false));
		SteekpaardEntity o = w.paardVanAnder(d);
		// Aims only once the run clock is at zero or more.
		if (o != null && t >= 0) {
			// Aims 2.55 above the opposing horse's feet, the same belly height the aim test
			// checks.
			net.minecraft.world.phys.Vec3 naar = o.position().add(0, 2.55, 0)
					.subtract(p.getEyePosition());
			// The yaw uses atan2(-x, z) and the pitch is negated, so a target lower than the eye
			// gives a positive pitch.
			p.setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
			p.setXRot((float) -Math.toDegrees(Math.atan2(naar.y, naar.horizontalDistance())));
		}
	}

	/**
	 * Een heel potje tegen de eerste van de ladder, gewonnen of niet.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_heel", timeoutTicks = 900)
	public static void heelPotje(GameTestHelper helper) {
		veld(helper);
		var p = speler(helper);
		SteekLadder.vergeet(p);
		java.util.List<String> meld = new java.util.ArrayList<>();
		nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.MeldHaak haak = (q, soort, waarde) -> {
			if (q == p && soort.equals("z8spel"))
				meld.add(waarde);
		};
		nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.MELD.add(haak);

		// The fast flag is on only for this start call and is switched off straight away, so later
		// starts run at normal speed.
		Z8SpelKern.snel = true;
		helper.assertTrue(Z8SpelKern.start(p, "steek", false), "starts");
		Z8SpelKern.snel = false;
		SteekPotje w = (SteekPotje) Z8SpelKern.potje(p);
		Deelnemer d = w.deelnemer(p);
		helper.assertTrue(w.tweedeKant.npc == nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekLadder.ALLE
				.get(0) && p.getVehicle() == w.paard(d)
				&& Z8SpelKern.bezig(p), "on a horse against the first of the ladder");
		helper.assertTrue(w.paardVanAnder(d).getFirstPassenger() instanceof nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.RuiterEntity,
				"his opponent rides too");
		// With shift held and stopRiding called, the player must still be mounted.
		p.setShiftKeyDown(true);
		p.stopRiding();
		helper.assertTrue(p.getVehicle() != null, "no sneaking off");
		p.setShiftKeyDown(false);

		// Counted on tick 55, the clash tick of a 110-tick run; the horses must then be 5.2 apart,
		// give or take 0.6.
		int[] gezien = new int[2]; // [botsingen, beide in het midden]
		helper.onEachTick(() -> {
			if (Z8SpelKern.potje(p) != w)
				return;
			robot(w, p);
			if (w.ritTik() == 55) {
				SteekpaardEntity a = w.paard(d), b = w.paardVanAnder(d);
				gezien[0]++;
				gezien[1] += Math.abs(a.position().distanceTo(b.position())
						- 5.2) < 0.6 ? 1 : 0;
			}
		});

		helper.succeedWhen(() -> {
			helper.assertTrue(Z8SpelKern.potje(p) == null && !Z8SpelKern.bezig(p), "over");
			helper.assertTrue(w.fase() == nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje.Fase.KLAAR
					&& meld.contains("steek:gespeeld"), "played: " + meld);
			// Drie botsingen, elke keer in het midden.
			helper.assertTrue(gezien[0] == 3 && gezien[1] == 3,
					"three clashes, both in the middle: " + gezien[0] + "/" + gezien[1]);
			// Een robot die op de buik mikt, scoort.
			helper.assertTrue(d.score > 3 && d.score <= 15 && d.invoer,
					"a robot that aims at the belly scores: " + d.score);
			helper.assertTrue(p.getVehicle() == null && paarden(helper.getLevel()) == 0,
					"no horse, no rider left");

			// Gewonnen: een trede op de ladder en een ster.
			SteekPotje.Staat s = (SteekPotje.Staat) d.staat;
			// The ladder rises by one and the first star is reported only when the game was won.
			helper.assertTrue(SteekLadder.aantal(p) == (s.gewonnen ? 1 : 0)
					&& meld.contains("steek:ster1") == s.gewonnen,
					"won = up the ladder + a star (" + s.ik + "-" + s.hij + ")");

			// succeedWhen reruns this block until no assertion throws, so the hook is removed and
			// TEST cleared only on the pass where everything holds.
			nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.MELD.remove(haak);
			SteekVeld.TEST = null;
		});
	}

	/** Ruiter tegen ruiter; dan logt een van de twee uit en tellen de gereden ritten van de ander. */
	@GuhTest(template = "empty", batch = BATCH + "_duel", timeoutTicks = 500)
	public static void duelEnWeg(GameTestHelper helper) {
		veld(helper);
		var p = speler(helper);
		var q = speler(helper);
		SteekPotje w = (SteekPotje) Z8SpelKern.nieuw(Steekspel.SOORT, helper.getLevel(),
				java.util.List.of(p, q), false);
		w.begin();
		Deelnemer dp = w.deelnemer(p);
		Deelnemer dq = w.deelnemer(q);
		helper.assertTrue(p.getVehicle() == w.paard(dp) && q.getVehicle() == w.paard(dq)
				&& w.paard(dp) != w.paard(dq) && w.paardVanAnder(dp) == w.paard(dq), "each his own lane");

		boolean[] weg = new boolean[1];
		int[] stand = new int[1];
		helper.onEachTick(() -> {
			if (Z8SpelKern.potje(p) != w)
				return;
			robot(w, p);
			// After q has left he is no longer driven, so only p's input reaches the game.
			if (!weg[0])
				robot(w, q);
			// Points are recorded mid-run, one tick 20 of run 1; after q leaves, p's score must
			// stay at exactly this value.
			if (!weg[0] && w.rit() == 1 && w.ritTik() == 20) {
				stand[0] = w.punten(dp)[0];
				weg[0] = true;
				Z8SpelKern.stop(q, Stopreden.UITGELOGD);
				helper.assertTrue(q.getVehicle() == null && !Z8SpelKern.bezig(q),
						"the one who left is free at once");
			}
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(weg[0] && w.fase() == nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje.Fase.KLAAR,
					"over after he left");
			helper.assertTrue(dp.score == stand[0] && p.getVehicle() == null && !Z8SpelKern.bezig(p),
					"the ridden runs count: " + dp.score + " / " + stand[0]);
			helper.assertTrue(paarden(helper.getLevel()) == 0, "nothing left");
			SteekVeld.TEST = null;
		});
	}

	/** Drie spelers: twee rijden, de derde wacht, tot het toernooi klaar is. */
	@GuhTest(template = "empty", batch = BATCH + "_drie", timeoutTicks = 1400)
	public static void knockout(GameTestHelper helper) {
		veld(helper);
		java.util.List<net.minecraft.server.level.ServerPlayer> l =
				java.util.List.of(speler(helper), speler(helper), speler(helper));
		SteekPotje w = (SteekPotje) Z8SpelKern.nieuw(Steekspel.SOORT, helper.getLevel(), l, false);
		w.begin();
		// Twee zitten te paard, de derde wacht.
		int rijden = 0;
		for (var p : l)
			rijden += p.getVehicle() instanceof SteekpaardEntity ? 1 : 0;
		helper.assertTrue(rijden == 2, "two ride, one waits: " + rijden);
		helper.onEachTick(() -> {
			for (var p : l)
				if (Z8SpelKern.potje(p) == w)
					robot(w, p);
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(w.fase() == nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje.Fase.KLAAR,
					"the tournament ends");
			// Twee duels met elk twee deelnemers.
			int duels = 0;
			for (Deelnemer d : w.deelnemers())
				duels += d.staat instanceof SteekPotje.Staat s ? s.duels : 0;
			// With three players there are two duels; each participant counts his own, so the sum
			// is 4.
			helper.assertTrue(duels == 4, "two duels of two: " + duels);
			for (var p : l)
				helper.assertTrue(p.getVehicle() == null && !Z8SpelKern.bezig(p), "everyone is free");
			helper.assertTrue(paarden(helper.getLevel()) == 0, "nothing left");
			SteekVeld.TEST = null;
		});
	}

	/**
	 * Elke stopreden behalve KLAAR: daarna is de speler vrij en staat er geen paard meer.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_stop")
	public static void stopredenen(GameTestHelper helper) {
		veld(helper);
		// TEST is cleared even when an assertion throws inside the loop.
		try {
			for (Stopreden r : Stopreden.values()) {
				if (r == Stopreden.KLAAR)
					continue;
				var p = speler(helper);
				SteekPotje w = (SteekPotje) Z8SpelKern.nieuw(Steekspel.SOORT, helper.getLevel(),
						java.util.List.of(p), false);
				// Starts a single player's game at once so there is a horse to stop.
				w.meteen();
				helper.assertTrue(p.getVehicle() instanceof SteekpaardEntity, "riding before " + r);
				Z8SpelKern.stop(p, r);
				helper.assertTrue(p.getVehicle() == null && !Z8SpelKern.bezig(p) && Z8SpelKern.potje(p) == null,
						"free after " + r);
				// Advances the game once so its cleanup has run before the count.
				w.stapVoorTest();
				helper.assertTrue(paarden(helper.getLevel()) == 0 && w.dingen() == 0,
						"nothing left after " + r);
				// Each stop reason gets a fresh player.
				p.discard();
			}
		} finally {
			SteekVeld.TEST = null;
		}
		helper.succeed();
	}

}
