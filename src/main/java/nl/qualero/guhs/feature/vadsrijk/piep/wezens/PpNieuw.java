/*
 * Steps the members of one group per call for three behaviours: one flees fast players and drifts
 * toward calm ones by day, one sits on a ring around the group's home and hops out and back, and
 * one flies between points above the ground. Each member keeps its state in toestand, a countdown
 * in pauze, a target in doel and a timer in t, moves through PpBewoners.stap and pushes its
 * position to its display with zet. The only shared state is the per-player message time map.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Gedrag van de eenhoorn, de draak en de fee. */
final class PpNieuw {

	/** Laatste tijdstip per speler waarop de schrik-melding getoond werd. */
	private static final Map<UUID, Long> tipTimes = new HashMap<>();

	// toestanden van de eenhoorn
	private static final int RUST = 0;
	/**
	 * Both state sets reuse the values 0 to 2 in the same toestand field; which meaning applies
	 * depends only on the routine that drives the group.
	 */
	private static final int VLUCHT = 1;
	private static final int NADER = 2;
	// toestanden van de draak
	private static final int NEST = 0;
	private static final int ERUIT = 1;
	/**
	 * TERUG is reached through the default branch of the switch, so any value other than NEST or
	 * ERUIT sends a member back to its seat.
	 */
	private static final int TERUG = 2;

	private PpNieuw() {
	}

	/** Laat een lid van de speler wegvluchten, terug richting huis als het te ver weg is.
	 * De speler krijgt hoogstens eens per 600 ticks een melding. */
	static void vlucht(PpBewoners.Groep groep,
			PpBewoners.Lid lid, ServerPlayer speler) {
		Vec3 weg = lid.pos.subtract(speler.position()).multiply(1, 0, 1);
		// When the player stands almost exactly on the member, a fixed +z direction replaces the
		// near-zero vector, which could not be normalised.
		weg = weg.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : weg.normalize();
		// Outside the home radius a homeward pull of weight 1.2 is added. With the player due west
		// and home due north, the flight goes east 1 plus north 1.2 normalised, so mostly
		// north-east.
		if (lid.pos.distanceToSqr(groep.thuis) > groep.straal * groep.straal) {
			Vec3 thuis = groep.thuis.subtract(lid.pos).multiply(1, 0, 1).normalize();
			weg = weg.add(thuis.scale(1.2)).normalize();
		}
		lid.doel = lid.pos.add(weg.scale(9));
		lid.toestand = VLUCHT;
		lid.t = 50;
		lid.pauze = 0;
		long nu = speler.level().getGameTime();
		// The default of -10000 lets a player's first flight always show the message; after that
		// it shows at most once per 600 game ticks.
		if (nu - tipTimes.getOrDefault(speler.getUUID(), -10_000L) > 600) {
			tipTimes.put(speler.getUUID(), nu);
			speler.sendOverlayMessage(Component.translatable("vadsrijk.pp_wezens.schrik")
					.withStyle(ChatFormatting.LIGHT_PURPLE));
		}
	}

	/** Eenhoorns vluchten voor snelle spelers en naderen kalme spelers overdag. */
	static void eenhoorn(ServerLevel wereld, PpBewoners.Groep groep, RandomSource rand) {
		boolean nacht = PpBewoners.nacht(wereld);
		for (PpBewoners.Lid lid : groep.leden) {
			PpSoort soort = lid.d.soort();
			ServerPlayer speler = PpBewoners.dichtbij(wereld, lid.pos, 12);
			double afstand = speler == null ? 99 : Math.sqrt(speler.distanceToSqr(lid.pos));
			double spoed = speler == null ? 0 : PpBewoners.snelheid(speler);
			// Flight starts at a speed above 0.13 within 5.5 blocks, or above 0.25 within 10. A
			// speed of 0.2 at 8 blocks does not scare; 0.3 at 8 blocks does.
			if (lid.toestand != VLUCHT && speler != null
					&& ((spoed > 0.13 && afstand < 5.5) || (spoed > 0.25 && afstand < 10))) {
				vlucht(groep, lid, speler);
			}
			if (lid.toestand == VLUCHT) {
				int uit = PpBewoners.stap(wereld, lid, lid.doel, 0.2, 1.02);
				lid.d.anim("ren");
				lid.d.zet(lid.pos);
				// Any non-zero step result, or t running out after 50 calls, ends the flight with
				// a rest of 20 to 49 calls.
				if (uit != 0 || --lid.t <= 0) {
					lid.toestand = RUST;
					lid.pauze = 20 + rand.nextInt(30);
					lid.doel = PpBewoners.doel(groep, lid, rand, groep.straal * 0.5);
					lid.d.anim(soort.look.idle());
				}
				continue;
			}
			if (speler != null && PpBewoners.kalm(speler) > 50 && afstand < 11 && afstand > 2.1
					&& lid.pauze <= 0 && !nacht) {
				lid.toestand = NADER;
			} else if (lid.toestand == NADER) {
				lid.toestand = RUST;
				// afstand is 99 without a player, so this branch only runs with a player present.
				if (afstand <= 2.1) {
					lid.pauze = 120;
					lid.d.kijk(speler.position());
					lid.d.anim(soort.look.idle());
				}
			}
			if (lid.toestand == NADER) {
				// A negative step result ends the approach with a rest of 60 calls.
				if (PpBewoners.stap(wereld, lid, speler.position(), 0.05, 1.02) < 0) {
					lid.toestand = RUST;
					lid.pauze = 60;
					lid.d.anim(soort.look.idle());
				} else {
					lid.d.anim(soort.look.loop());
					lid.d.zet(lid.pos);
				}
				continue;
			}
			if (lid.pauze > 0) {
				lid.pauze--;
				// During a rest the display is snapped back if it drifted more than 0.01 blocks.
				if (lid.d.position().distanceToSqr(lid.pos) > 0.0001) {
					lid.d.setPos(lid.pos);
				}
				continue;
			}
			int uit = PpBewoners.stap(wereld, lid, lid.doel, 0.055, 1.02);
			if (uit == 0) {
				lid.d.anim(soort.look.loop());
				lid.d.zet(lid.pos);
				continue;
			}
			boolean slaapt = nacht && rand.nextInt(4) != 0;
			lid.d.anim(slaapt ? soort.look.slaap()
					: soort.look.rust().get(rand.nextInt(soort.look.rust().size())));
			// Sleep gets a fixed pause of 500 calls; an ordinary rest gets 60 to 199.
			lid.pauze = slaapt ? 500 : 60 + rand.nextInt(140);
			lid.doel = PpBewoners.doel(groep, lid, rand, groep.straal * 0.6);
		}
	}

	/** Zitplek op een ring rond het nest, verdeeld over de leden van de groep. */
	private static Vec3 zetel(ServerLevel wereld, PpBewoners.Groep groep, int i) {
		// Members sit evenly on a 1.7-block ring offset by 0.6 radians, and Math.max avoids
		// dividing by zero. With three members, member 1 sits at 2π/3 + 0.6 ≈ 2.69 radians.
		double hoek = Math.PI * 2 * i / Math.max(1, groep.leden.size()) + 0.6;
		double x = groep.thuis.x + Math.cos(hoek) * 1.7;
		double z = groep.thuis.z + Math.sin(hoek) * 1.7;
		double y = PpBewoners.vloer(wereld, x, groep.thuis.y, z, 2, 3);
		return Double.isNaN(y) ? groep.thuis : new Vec3(x, y, z);
	}

	/** Draakjes zitten op het nest, hoppen er soms uit, blazen bellen en keren terug. */
	static void draak(ServerLevel wereld, PpBewoners.Groep groep, RandomSource rand) {
		boolean nacht = PpBewoners.nacht(wereld);
		for (int i = 0; i < groep.leden.size(); i++) {
			PpBewoners.Lid lid = groep.leden.get(i);
			// t is set to 38 when a blowing animation starts. Counting down, t % 14 == 2 hits at
			// 30, 16 and 2, so each animation releases three bubbles.
			if (lid.t > 0 && --lid.t % 14 == 2) {
				blaas(wereld, lid, rand);
			}
			if (lid.d.bezig()) {
				continue;
			}
			// groep.t is 1 only on the group's first tick, which places every member on its own
			// seat.
			if (groep.t == 1) {
				// bij de eerste tik meteen op de eigen zitplek zetten
				lid.pos = zetel(wereld, groep, i);
				lid.d.setPos(lid.pos);
				lid.d.anim("zit");
			}
			switch (lid.toestand) {
				case NEST -> {
					lid.d.anim(nacht ? "slaap" : "zit");
					// At night pauze keeps falling below zero, so at daybreak the member decides
					// at once.
					if (--lid.pauze <= 0 && !nacht) {
						lid.pauze = 120 + rand.nextInt(160);
						if (rand.nextInt(3) == 0) {
							lid.toestand = ERUIT;
							lid.doel = PpBewoners.doel(groep, lid, rand, groep.straal * 0.8);
							lid.pauze = 0;
						} else if (PpBewoners.dichtbij(wereld, lid.pos, 24) != null) {
							lid.d.eenmalig("blaas_nest", 40, "zit");
							lid.t = 38;
						}
					}
				}
				case ERUIT -> {
					if (lid.pauze > 0) {
						lid.pauze--;
						// This continue moves on to the next member, not only out of the switch.
						continue;
					}
					if (PpBewoners.stap(wereld, lid, lid.doel, 0.06, 1.02) == 0) {
						lid.d.anim("hop");
						lid.d.zet(lid.pos);
					} else if (nacht || rand.nextInt(3) == 0) {
						lid.toestand = TERUG;
						lid.sprongT = 0;
					} else {
						lid.doel = PpBewoners.doel(groep, lid, rand, groep.straal * 0.7);
						lid.pauze = 60 + rand.nextInt(60);
						ServerPlayer speler = PpBewoners.dichtbij(wereld, lid.pos, 16);
						if (speler != null && rand.nextInt(2) == 0) {
							lid.d.kijk(speler.position());
							lid.d.eenmalig("blaas", 40, "idle");
							lid.t = 38;
						} else {
							lid.d.anim("idle");
						}
					}
				}
				default -> {
					Vec3 zetel = zetel(wereld, groep, i);
					int uit = PpBewoners.stap(wereld, lid, zetel, 0.07, 1.02);
					lid.d.anim("hop");
					lid.d.zet(lid.pos);
					// Arrival (result 1), or more than 400 homeward calls, snaps the member onto
					// its seat, and sprongT -1 marks it seated.
					if (uit == 1 || ++lid.sprongT > 400) {
						lid.pos = zetel;
						lid.d.setPos(zetel);
						lid.sprongT = -1;
						lid.toestand = NEST;
						lid.pauze = 160 + rand.nextInt(200);
					} else if (uit < 0) {
						// On a negative result the position is pushed 0.07 straight toward the
						// seat.
						lid.pos = lid.pos.add(zetel.subtract(lid.pos).normalize().scale(0.07));
					}
				}
			}
		}
	}

	/** Blaast een zeepbel vanuit de bek, in de kijkrichting van het dier. */
	private static void blaas(ServerLevel wereld, PpBewoners.Lid lid, RandomSource rand) {
		Vec3 voor = Vec3.directionFromRotation(0, lid.d.getYRot());
		float schaal = lid.d.schaal();
		// Pitch 0 gives a level facing. The mouth lies 0.72 × scale forward and 0.85 × scale up.
		Vec3 mond = lid.d.position().add(voor.scale(0.72 * schaal)).add(0, 0.85 * schaal, 0);
		if (PpZeepbel.blaas(wereld, mond, voor)) {
			wereld.playSound(null, lid.d.blockPosition(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
					SoundSource.NEUTRAL, 0.25F, 1.7F);
		}
	}

	/** Feeën zweven rond het huis en vliegen soms naar een kalme speler toe. */
	static void fee(ServerLevel wereld, PpBewoners.Groep groep, RandomSource rand) {
		for (PpBewoners.Lid lid : groep.leden) {
			if (lid.d.bezig()) {
				continue;
			}
			Vec3 naar = lid.doel.subtract(lid.pos);
			double len = naar.length();
			// A zero-length vector counts as done, so snel / len below never divides by zero.
			boolean klaar = len < 0.25;
			if (!klaar && lid.pauze <= 0) {
				// Speed swings between 0.055 and 0.095 with the group tick and the member's phase.
				// The Math.min(1, …) keeps the step from overshooting the target, and a small sine
				// adds a vertical bob.
				double snel = 0.075 + 0.02 * Math.sin(groep.t * 0.05 + lid.fase);
				Vec3 volgende = lid.pos.add(naar.scale(Math.min(1, snel / len)))
						.add(0, Math.sin(groep.t * 0.11 + lid.fase) * 0.012, 0);
				BlockPos positie = BlockPos.containing(volgende.x, volgende.y + 0.3, volgende.z);
				// The block 0.3 above the next point must have no collision and no fluid;
				// otherwise this flight leg counts as done.
				if (wereld.getBlockState(positie).getCollisionShape(wereld, positie).isEmpty()
						&& wereld.getFluidState(positie).isEmpty()) {
					lid.pos = volgende;
					lid.d.anim("vlieg");
				} else {
					klaar = true;
				}
			}
			// Once done, the pause counts down inside this test; at zero a new target is picked.
			// One time in three the target is near a calm (above 60) player within 9 blocks, on a
			// 1.5-block ring 1.1 to 1.6 up; otherwise it lies in a box of the home radius, 1 to 4
			// up.
			if (klaar && --lid.pauze <= 0) {
				ServerPlayer speler = PpBewoners.dichtbij(wereld, lid.pos, 9);
				if (speler != null && PpBewoners.kalm(speler) > 60 && rand.nextInt(3) == 0) {
					// nieuw doel op een kring rond de speler
					double hoek = rand.nextDouble() * Math.PI * 2;
					lid.doel = speler.position().add(Math.cos(hoek) * 1.5, 1.1 + rand.nextDouble() * 0.5,
							Math.sin(hoek) * 1.5);
				} else {
					lid.doel = groep.thuis.add((rand.nextDouble() * 2 - 1) * groep.straal,
							1 + rand.nextDouble() * 3,
							(rand.nextDouble() * 2 - 1) * groep.straal);
				}
				// One target in three starts with a wait of 40 to 99 calls before flying.
				lid.pauze = rand.nextInt(3) == 0 ? 40 + rand.nextInt(60) : 0;
				lid.d.anim("idle");
			} else if (lid.pauze > 0 && !klaar) {
				lid.pauze--;
				lid.d.anim("idle");
			}
			lid.d.zet(lid.pos);
			if (rand.nextInt(50) == 0) {
				wereld.sendParticles(ParticleTypes.END_ROD, lid.pos.x, lid.pos.y + 0.5, lid.pos.z,
						1, 0.1, 0.1, 0.1, 0.005);
			}
		}
	}
}
