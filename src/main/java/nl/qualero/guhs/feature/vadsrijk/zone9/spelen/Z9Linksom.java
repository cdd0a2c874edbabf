/*
 * A timed walk past eight points on a circle, in a fixed order. Clicking the boot chest or the NPC
 * option starts a Ronde task once the quest gate passes. punt places each point; the first point
 * is the test spot, which is also where the task starts. Ronde.stap moves on whenever the player
 * gets close to the current target, and stops after the walk returns to the first point. klaar
 * then saves the time. Running out of TIJD ticks either counts as a helped win or ends with a
 * dizzy message.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Borden;

/** Linksom lopen — acht lampjes, steeds in de goede volgorde. */
public final class Z9Linksom {

	public static final int PUNTEN = 8;
	public static final int TIJD = 1200; // ≈ 1 minuut.
	/** Straal van de cirkel met punten. */
	public static final double STRAAL = 8.0;
	public static final float TREK = 32.0f;

	private Z9Linksom() {}

	static void init() {
		SpelBlok.KLIKS.put(SpelBlok.Soort.LAARZENKIST, (speler, p, blok) -> start(speler));
	}

	public static boolean start(ServerPlayer speler) {
		// Without the gate the player only gets "linksom.nog" and false.
		if (!Z9Dag.vanaf(speler, "z9_la1_linksom")) { Z9Taak.balk(speler, "linksom.nog"); return false; }
		return Z9Taak.start(speler, new Ronde());
	}

	/** Positie van punt i op de cirkel rond het veld. */
	static Vec3 punt(int i) {
		// The centre lies STRAAL along -z from the test spot, so point 0 (angle 0, offset
		// 0,0,STRAAL) is the test spot itself.
		Vec3 c = Z9Plek.nodig("z9_12_testrondje").add(0, 0, -STRAAL);
		// Points are 45 degrees apart; i = 2 gives π/2, an offset of +8 on x from the centre.
		double hoek = i * 2 * Math.PI / PUNTEN;
		return c.add(Math.sin(hoek) * STRAAL, 0, Math.cos(hoek) * STRAAL);
	}

	static final class Ronde extends Z9Taak {
		/** Index van het volgende punt; begint bij 1 en eindigt weer bij punt 0. */
		int volgende = 1;

		Ronde() {
			super("linksom", Z9Plek.nodig("z9_12_testrondje").add(0, 0, -STRAAL), 20.0);
		}

		@Override protected void begin(ServerPlayer speler) {
			// State 1 while running; klaar sets it back to 0.
			Z9SpelPayloads.staat(speler, 1);
			zeg(speler, "linksom.uitleg");
			geluid(speler, SoundEvents.ARMOR_EQUIP_LEATHER, 1.0f, 0.8f);
		}

		@Override protected boolean stap(ServerPlayer speler) {
			// volgende starts at 1, so point 0 comes last: volgende 8 gives 8 % 8 = 0.
			Vec3 doel = punt(volgende % PUNTEN);
			if (tik % 4 == 0) {
				vonk(speler, ParticleTypes.HAPPY_VILLAGER, doel.add(0, 0.7, 0), 3, 0.35, 0.0);
				vonk(speler, ParticleTypes.END_ROD, doel.add(0, 1.6, 0), 1, 0.1, 0.0);
			}
			double dx = speler.getX() - doel.x, dz = speler.getZ() - doel.z;
			// Only x and z count, within 2.4 blocks.
			if (dx * dx + dz * dz < 2.4 * 2.4) {
				volgende++;
				// Pitch rises with each point: reaching point 1 gives 1.0, and the final point
				// gives 1.7 (volgende 9).
				geluid(speler, SoundEvents.NOTE_BLOCK_CHIME, 0.7f, 0.8f + volgende * 0.1f);
				// volgende passes 8 only after the return to point 0.
				if (volgende > PUNTEN) return true;
			}
			if (tik % 10 == 0) {
				// Shows points done (volgende - 1) out of 8, plus the time so far.
				balk(speler, "linksom.tijd", Integer.valueOf(volgende - 1),
						Integer.valueOf(PUNTEN), tijd(tik));
			}
			// This comes after the reach check, so reaching the last point on tick 1200 still
			// finishes.
			if (tik >= TIJD) {
				verloren(speler);
				// Stopping with ZELF skips both branches in klaar, so only the messages from
				// verloren appear.
				Z9Taak.stop(speler, Z9Stop.ZELF);
			}
			return false;
		}

		private void verloren(ServerPlayer speler) {
			// Help is given only while the quest is active and Z9Dag.mislukt returns true.
			if (Questlog.actief(speler, "z9_la1_linksom") && Z9Dag.mislukt(speler, "linksom")) {
				zeg(speler, "linksom.hulp");
				gewonnen(speler); // Met hulp telt het als gelopen.
			} else {
				zeg(speler, "linksom.duizelig");
			}
		}

		/**
		 * Used by both the helped timeout and the normal finish; only the normal finish also saves
		 * a board entry and a record.
		 */
		private void gewonnen(ServerPlayer speler) {
			Z9Dag.gelukt(speler, "linksom");
			Z9Dag.verhaal(speler, "linksom");
			Z9Dag.gespeeld(speler, "linksom");
			geluid(speler, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.4f);
		}

		@Override protected void klaar(ServerPlayer speler, Z9Stop waarom) {
			Z9SpelPayloads.staat(speler, 0);
			if (waarom == Z9Stop.KLAAR) {
				gewonnen(speler);
				// tik is the finishing time in ticks, used for the board, the record and the
				// message.
				Borden.zet(speler, "linksom", tik);
				boolean best = Z9Dag.record(speler, "linksom", tik, true);
				zeg(speler, best ? "linksom.best" : "linksom.klaar", tijd(tik),
						tijd(Z9Dag.best(speler, "linksom")));
			} else if (waarom == Z9Stop.WEG) {
				balk(speler, "linksom.weg");
			}
		}
	}
}
