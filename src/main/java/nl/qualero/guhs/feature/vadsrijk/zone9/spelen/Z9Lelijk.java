/*
 * Two zone-9 activities: hatching an egg by clicking a brood block, and getting swan wings near a
 * mirror. init links the BROEDEI block to broed. broed checks a quest gate, then starts a Z9Rit
 * task at the brood spot. That task counts down BROEDTIJD ticks with messages and sounds, and at
 * arrival marks "koor" as played and tells the day's outcome. tick checks all players once every
 * ten ticks and hands wings through vleugels to those standing near the mirror.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Effect;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Rit;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;

/** Lelijk eendje — broedtijd en vleugels ophalen. */
public final class Z9Lelijk {

	/** Duur van het broeden in tikken. */
	public static final int BROEDTIJD = 300;
	/** Duur van de zwanenvleugels in tikken. */
	public static final int VLEUGELTIJD = 1200; // ≈ 1 minuut.

	/** Aantal mogelijke uitkomsten van het broeden, één per dag. */
	public static final int UITKOMSTEN = 9;

	private Z9Lelijk() {}

	/**
	 * Must run before any BROEDEI click is handled; another put for the same kind would replace
	 * this handler.
	 */
	static void init() {
		SpelBlok.KLIKS.put(SpelBlok.Soort.BROEDEI, (speler, p, blok) -> broed(speler));
	}

	public static boolean broed(ServerPlayer speler) {
		// If the gate fails, the player only gets "broed.nog" and the result is false; otherwise
		// the result is whatever Z9Taak.start returns.
		if (!Z9Dag.na(speler, "z9_le1_koor")) {
			Z9Taak.balk(speler, "broed.nog");
			return false;
		}
		Vec3 stal = Z9Plek.nodig("z9_09_broeden");
		// The brood spot goes to Z9Rit three times, once raised by 0.15 as the single entry of the
		// path list.
		boolean ok = Z9Taak.start(speler, new Z9Rit("broeden", List.of(stal.add(0, 0.15, 0)),
				0.0, BROEDTIJD, stal, Z9Plek.yaw("z9_09_broeden"), stal)
				.elkeTik(s -> {
					Z9Taak t = Z9Taak.van(s);
					// A task that is not a Z9Rit counts as tick 0, so it passes the check below
					// and shows "broed.warm".
					int tt = t instanceof Z9Rit r ? r.tikken() : 0;
					// Messages and sounds come once every 20 ticks.
					if (tt % 20 != 0) return;
					// From tick 240 (BROEDTIJD - 60) the cracking text and sound take over; the
					// number is whole seconds left, e.g. tick 260 gives (300 - 260) / 20 = 2.
					Z9Taak.balk(s, tt >= BROEDTIJD - 60 ? "broed.krak" : "broed.warm",
							Integer.valueOf((BROEDTIJD - tt) / 20));
					Z9Taak.geluid(s, tt >= BROEDTIJD - 60
							? SoundEvents.TURTLE_EGG_CRACK : SoundEvents.WOOL_STEP, 0.6f, 1.2f);
				})
				.aangekomen(s -> {
					Z9Taak.geluid(s, SoundEvents.TURTLE_EGG_HATCH, 0.9f, 1.3f);
					Z9Taak.vonk(s, ParticleTypes.POOF, s.position().add(0, 0.5, 0), 10, 0.4, 0.02);
					Z9Dag.gespeeld(s, "koor");
					// The story key ends in the index from Z9Dag.vandaag("ei", UITKOMSTEN).
					Z9Vraag.vertel(s, "vadsrijk.npc.verteller",
							List.of("vadsrijk.z9spelen.broed.uit." + Z9Dag.vandaag("ei", UITKOMSTEN)));
				})
				.vroeg(s -> Z9Taak.balk(s, "broed.koud")));
		// The start message only follows a task that really started.
		if (ok) Z9Taak.balk(speler, "broed.begin");
		return ok;
	}

	/** De spiegel — wie er dichtbij staat krijgt vleugels. */
	static void tick(MinecraftServer server) {
		// Only ticks whose count mod 10 is 6 pass, e.g. 6, 16, 26.
		if (server.getTickCount() % 10 != 6) return;
		ServerLevel level = Vadsrijk.level(server);
		Vec3 spiegel = Z9Plek.van("z9_09_spiegel_plank");
		if (level == null || spiegel == null) return;
		for (ServerPlayer speler : level.players()) {
			if (speler.isSpectator()) continue;
			// Squared distances are compared, so the reach is 2.2 blocks.
			if (speler.position().distanceToSqr(spiegel) < 2.2 * 2.2) vleugels(speler);
		}
	}

	public static void vleugels(ServerPlayer speler) {
		// An existing "zwaan" effect is only extended once Z9Effect.over drops below 30; standing
		// at the mirror keeps refreshing it.
		if (Z9Effect.heeft(speler, "zwaan")) {
			if (Z9Effect.over(speler, "zwaan") < 30) Z9Effect.verleng(speler, "zwaan");
			return;
		}
		// Any "pak" effect is stopped first.
		Z9Effect.stop(speler, "pak", Z9Stop.ZELF);
		Z9Effect.start(speler, new Z9Leen("zwaan", VLEUGELTIJD,
				List.of(List.of("leen:zwanenvleugels", "vleugel:pluis")), -1));
		// One of three messages, "zwaan.0" to "zwaan.2", at random.
		Z9Taak.balk(speler, "zwaan." + speler.getRandom().nextInt(3));
		Z9Taak.geluid(speler, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.4f);
		Z9Taak.vonk(speler, ParticleTypes.END_ROD, speler.position().add(0, 1.2, 0), 14, 0.6, 0.02);
	}
}
