/*
 * Adds one passive bonus node per class to the skill tree rows and hooks freeze-themed spec
 * effects into the damage pipeline. It also registers a particle ceremony for step 3. `init` must
 * run first: it puts the nodes into their rows and adds `voorKlap`, `naKlap` and `ceremonie` to
 * the shared hook lists. `naKlap` keeps two maps keyed by player UUID. `SCHOTEN` counts ranged
 * basic hits for the ice star, and `ECHO` holds the last game tick an echo was scheduled. Freezing
 * itself goes through `Bevroren`.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.Fx;
import nl.qualero.guhs.feature.vadsrijk.klassen.Later;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.ridder.Knuffelridder;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/**
 * Advancement 3: een knoop per klasse met passieve bonussen, de bijbehorende
 * spec-effecten rond bevriezen en de ceremonie.
 */
public final class Advancement3 {
	private Advancement3() {}

	/** Niveau van advancement 3. */
	public static final int LEVEL = 30;

	/** Knopen van advancement 3 voor de boomrij. */
	public static List<BoomKnoop> knopen() {
		// Every call rebuilds the three nodes, and through `adv` each call also writes their icons
		// into `Bomen.ICOON`.
		return List.of(
				adv("knuffelridder", "r_adv3", Stats.van(Stat.KRACHT, 6, Stat.VERDEDIGING, 8, Stat.VADS, 150)),
				adv("pluisjager", "j_adv3", Stats.van(Stat.BEHENDIGHEID, 6, Stat.KRITIEK, 5)),
				adv("vadsmagier", "m_adv3", Stats.van(Stat.WIJSHEID, 6, Stat.ELEMENTSCHADE, 10))
		);
	}

	private static BoomKnoop adv(String klasse, String id, Stats bonus) {
		// Every node gets the same amethyst cluster icon, keyed by its node id; repeated calls
		// just overwrite the same value.
		Bomen.ICOON.put(id, "minecraft:amethyst_cluster");
		return new BoomKnoop(id, klasse, 0, List.of(), -1, 2, bonus, id);
	}

	/** Registreert de knopen, handlers en de ceremonie. */
	static void init() {
		// Each node becomes its own single-node row under its class.
		for (BoomKnoop k : knopen()) {
			Boomrijen.voegToe(k.klasse(), List.of(k));
		}
		Advancement.CEREMONIE.add(Advancement3::ceremonie);
		Schade.VOOR_KLAP.add(Advancement3::voorKlap);
		Schade.NA_KLAP.add(Advancement3::naKlap);
		Haken.LEVEL_OP.add((p, wat) -> {
			String tak = wat.substring(0, Math.max(0, wat.lastIndexOf(':')));
		});
	}

	/**
	 * Delegates the node check to `Spelers.heeftKnoop`.
	 */
	static boolean heeft(ServerPlayer p, String id) {
		return Spelers.heeftKnoop(p, id);
	}

	// --- schildridder: blokkeren bevriest de aanvaller, kussenklap op bevroren doelen ---

	static double voorKlap(Schade.Klap klap, double schade) {
		// Only a blocking player with the shield knight spec at level 2 triggers this; the
		// attacking mob stays frozen for 60 ticks, 3 seconds at 20 ticks per second.
		if (klap.doel() instanceof ServerPlayer speler && klap.bron() instanceof VadsrijkMob mob
				&& Specs.heeft(speler, Spec.SCHILDRIDDER, 2)
				&& Knuffelridder.blokt(speler)) {
			// een geblokte mob-aanval bevriest de aanvaller
			Bevroren.geef(mob, 60, speler);
		}
		// This bonus applies only to the kussenklap skill; for example, 100 damage on a frozen
		// target becomes 140.
		if (klap.bron() instanceof ServerPlayer speler && "kussenklap".equals(klap.skillId())
				&& Bevroren.heeft(klap.doel()) && Specs.heeft(speler, Spec.SCHILDRIDDER, 2)) {
			schade *= 1.4D; // bevroren doelwit → +40%
		}
		return schade;
	}

	// --- strikkenzetter en sterrenwever: ijsster en spiegelecho ---

	private static final Map<UUID, Long> ECHO = new HashMap<>();

	static void naKlap(Schade.Uitkomst uitkomst) {
		var klap = uitkomst.klap();
		// Only hits by a player on a `VadsrijkMob` that dealt positive damage go on.
		if (uitkomst.schade() <= 0D || !(klap.bron() instanceof ServerPlayer p) || !(klap.doel() instanceof VadsrijkMob mob)) {
			return;
		}
		// A null skill id becomes empty so the `equals` checks below cannot throw.
		String id = klap.skillId() == null ? "" : klap.skillId();

		// elke 5e basisklap op afstand schiet een ijsster
		if (id.equals("basis") && klap.soort() == Schade.Soort.AFSTAND && Specs.heeft(p, Spec.STRIKKENZETTER, 2)) {
			// `merge` starts at 1 and adds 1 per hit; hits 1 to 4 do nothing, the 5th resets to 0
			// and fires. The count is per player, not per target.
			int n = SCHOTEN.merge(p.getUUID(), 1, Integer::sum);
			if (n >= 5) {
				SCHOTEN.put(p.getUUID(), 0);
				ijsster(p, mob);
			}
		}
		// sterrenschot bevriest het doelwit
		if (id.equals("sterrenschot") && Specs.heeft(p, Spec.STRIKKENZETTER, 2)) {
			Bevroren.geef(mob, 80, p); // ~4s
		}

		if (id.equals("roze_vuurbal") && Specs.heeft(p, Spec.STERRENWEVER, 2)) {
			// status nagaan voordat opnieuw bevroren wordt
			boolean was = Bevroren.heeft(mob);
			// The `was` check comes before this call, so a first fireball only freezes, and a hit
			// on an already frozen mob also schedules an echo.
			Bevroren.geef(mob, 30, p);

			long nu = p.level().getGameTime();
			// With no stored tick, `equals(null)` is false, so the first echo always passes.
			if (was && !Long.valueOf(nu).equals(ECHO.get(p.getUUID()))) {
				// hoogstens één echo per tick, op de positie van nu
				ECHO.put(p.getUUID(), nu);
				// The position is captured now, so the echo lands where the mob was even if it
				// moves during the 4 tick delay.
				Vec3 mobPos = mob.position();
				Later.na(4, () -> echo(p, mobPos));
			}
		}
	}

	private static void ijsster(ServerPlayer p, LivingEntity doel) {
		// The ice star hit uses the id `z2_ijsster`, not `basis`, so it never adds to `SCHOTEN`.
		if (!(p.level() instanceof ServerLevel level)) return;
		Fx.lijn(level, ParticleTypes.SNOWFLAKE, p.getEyePosition(),
				doel.position().add(0, doel.getBbHeight() * 0.5D, 0), 0.6D);
		level.sendParticles(ParticleTypes.END_ROD,
				doel.getX(), doel.getY() + doel.getBbHeight() * 0.5D, doel.getZ(), 12, 0.3D, 0.3D, 0.3D, 0.05D);
		Fx.geluid(level, doel.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.6f);
		// wapenschade op afstand, daarna bevriezen
		Schade.doe(new Schade.Klap(
				p, doel, Spelers.wapenSchade(p),
				Spelers.wapenElement(p),
				Schade.Soort.AFSTAND, true, "z2_ijsster"));
		Bevroren.geef(doel, 40, p);
	}

	private static void echo(ServerPlayer p, Vec3 mobPos) {
		// The echo runs 4 ticks later, so it stops if the player is gone by then.
		if (!(p.level() instanceof ServerLevel level) || p.isRemoved()) return;
		level.sendParticles(ParticleTypes.SNOWFLAKE,
				mobPos.x, mobPos.y + 0.8D, mobPos.z, 60, 1.5D, 0.8D, 1.5D, 0.1D);
		level.sendParticles(ParticleTypes.END_ROD,
				mobPos.x, mobPos.y + 0.8D, mobPos.z, 20, 1.2D, 0.6D, 1.2D, 0.08D);
		Fx.ring(level, ParticleTypes.SNOWFLAKE, mobPos.add(0, 0.2D, 0), 3.0D, 24);
		Fx.geluid(level, mobPos, SoundEvents.GLASS_BREAK, 1.2f, 1.3f);
		Fx.geluid(level, mobPos, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.9f);
		// For example, weapon damage 50 gives 60 to each mob within 3 blocks; the id
		// `z2_spiegelecho` cannot start a new echo.
		double schade = Spelers.wapenSchade(p) * 1.2D;
		for (LivingEntity doel : Fx.mobsBij(level, mobPos, 3.0D)) {
			Schade.doe(new Schade.Klap(
					p, doel, schade, Spelers.wapenElement(p),
					Schade.Soort.MAGIE, true, "z2_spiegelecho"));
		}
	}

	// --- ceremonie bij stap 3: een opstijgende spiraal rond de speler ---

	static void ceremonie(ServerPlayer speler, int stap) {
		if (stap != 3 || !(speler.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 top = speler.position();
		// t runs 0, 6, …, 114, which gives 20 scheduled bursts.
		for (int t = 0; t < 120; t += 6) {
			final int tt = t;
			Later.na(t, () -> {
				// spiraal die smaller wordt en stijgt
				double straal = 4.5D - (tt / 40D);
				for (int i = 0; i < 8; i++) {
					// Eight points 45 degrees apart, the whole ring turning 0.05 radians per tick.
					double a = i * (Math.PI / 4D) - tt * 0.05D;
					Vec3 p = top.add(Math.cos(a) * straal, tt / 30D, Math.sin(a) * straal);
					level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 2, 0.05D, 0.2D, 0.05D, 0.01D);
					level.sendParticles(Fx.stof(0x9AD8FF, 1.6f), p.x, p.y + 0.4D, p.z, 1, 0.05D, 0.1D, 0.05D, 0D);
				}
				// Sounds play at tt 0, 24, 48, 72 and 96, with pitch rising from 0.8 to 1.44.
				if (tt % 24 == 0) {
					Fx.geluid(level, top, SoundEvents.AMETHYST_CLUSTER_PLACE, 1f, 0.8f + tt / 150f);
				}
			});
		}
		// A single burst of snowflakes halfway through the 120 tick spiral.
		Later.na(60, () -> {
			level.sendParticles(ParticleTypes.SNOWFLAKE, top.x, top.y + 2.0D, top.z, 150, 2.0D, 2.0D, 2.0D, 0.15D);
			Fx.geluid(level, top, SoundEvents.GLASS_BREAK, 1.2f, 0.7f);
		});
	}

	/** Teller van afstandsschoten per speler voor de ijsster. */
	private static final Map<UUID, Integer> SCHOTEN = new HashMap<>();
}
