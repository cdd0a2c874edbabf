/*
 * Runs the cannon-hall part. Players turn each needed cannon by standing next to it, and once
 * enough are turned a scripted salvo plays and the part reports itself finished. gedraaid holds
 * turning progress in ticks per cannon index and feeds klaar, om and the HUD. While cannons are
 * being turned, speel also fires timed hits at random players and summons helpers on separate
 * countdowns. Once salvo is non-negative, speel only advances the salvo script.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Deel 3: de kanonnenzaal. Spelers draaien de kanonnen om door ernaast te
 * staan; zijn er genoeg om, dan volgt het salvo.
 */
final class Kanonnenzaal extends RaidDeel {

	static final double BIJ = 3.2; // zo ver van een kanon om het te draaien

	/**
	 * Only indices below nodig ever get an entry, because speel skips the other cannons.
	 */
	private final Map<Integer, Integer> gedraaid = new HashMap<>();

	/**
	 * The value -1 means no salvo yet; otherwise salvo counts ticks since the salvo began.
	 */
	private int kaasCd, rijpCd, knechtCd, salvo = -1;
	int schoten;

	Kanonnenzaal() {
		super(3);
	}

	int nodig() {
		return Z8Schaal.kanonnen(n());
	}

	int klaar() {
		int k = 0;
		for (int v : gedraaid.values())
			k += v >= Z8Schaal.draaiTicks(n()) ? 1 : 0;
		return k;
	}

	boolean om(int i) {
		// A cannon counts as done once its progress reaches draaiTicks. Since speel skips done
		// cannons, a turned cannon never unwinds.
		return gedraaid.getOrDefault(i, 0) >= Z8Schaal.draaiTicks(n());
	}

	@Override
	protected void zetKlaar(ServerLevel sl) {
		gedraaid.clear();
		kaasCd = 100;
		rijpCd = 360;
		knechtCd = 240;
		salvo = -1;
		if (Z8RaidPlekken.testAnker == null)
			Z8RaidBouw.karton(sl, true);
		for (int i = 0; i < Z8RaidPlekken.KANONNEN.length; i++) {
			Vec3 v = Z8RaidPlekken.kanon(i);
			// Cannons beyond the needed count start rotated by 180 degrees, the same facing a
			// needed cannon reaches when speel has fully turned it.
			zet(sl, Z8RaidRegistry.KANON.get(), i, 100, v, naar(v) + (i < nodig() ? 0 : 180));
		}
	}

	private float naar(Vec3 v) {
		Vec3 m = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(3));
		// Gives the yaw from v towards the hall's middle in Minecraft's convention, where yaw
		// faces along (-sin, cos), so an unturned cannon aims at the centre.
		return (float) Math.toDegrees(Math.atan2(-(m.x - v.x), m.z - v.z));
	}

	@Override
	protected void start(ServerLevel sl) {
		zeg(sl, "knecht", "vadsrijk.z8raid.kanon.start.0");
		later(55 - 25, () -> zeg(sl, "knecht", "vadsrijk.z8raid.kanon.start.1"));
		later(123 - 63, () -> zeg(sl, "knecht", "vadsrijk.z8raid.kanon.start.2"));
	}

	@Override
	public void gebruikt(Z3Doel d, ServerPlayer p) {
		// Klikken draait een kanon niet; erbij blijven staan wel.
		Z8RaidBaas.meld(p, "vadsrijk.z8raid.kanon.blijf", ChatFormatting.GOLD);
	}

	@Override
	protected void speel(ServerLevel sl, List<ServerPlayer> l) {
		if (salvo >= 0) {
			salvoTick(sl);
			return;
		}
		int duur = Z8Schaal.draaiTicks(n());

		for (RaidDoel d : alle(sl, Z8RaidRegistry.KANON.get())) {
			int i = d.nummer;
			if (i >= nodig() || om(i))
				continue;
			int handen = 0;
			for (ServerPlayer p : l)
				if (p.distanceToSqr(d) <= BIJ * BIJ) {
					handen++;
					if (t % 5 == 0)
						Z8RaidBaas.meld(p, "vadsrijk.z8raid.kanon.draait", ChatFormatting.GOLD,
							Math.min(100, 100 * gedraaid.getOrDefault(i, 0) / duur));
				}
			int v = gedraaid.getOrDefault(i, 0);
			// Each tick adds one per nearby player, at most 3, and clamps at duur; with nobody
			// near, it loses one on odd ticks only. With duur 90, two players finish in 45 ticks
			// and four still need 30.
			v = handen > 0 ? Math.min(duur, v + Math.min(3, handen)) : Math.max(0, v - t % 2); // ontdraait langzaam zonder handen
			gedraaid.put(i, v);

			// Rotates the cannon from facing the centre to facing away in proportion to progress,
			// so it has turned 90 degrees at half.
			d.kijk(naar(d.position()) + 180F * v / duur);
			if (handen > 0 && t % 8 == 0)
				sl.playSound(null, d.blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, .5F, .7F);
			// This is true only on the tick the cannon completes, since om skips it afterwards.
			// klaar already counts it here, so the chosen line cycles with the number of cannons
			// done.
			if (v >= duur) {
				d.zetStand(1);
				Vfx.golf(sl, d.position(), 3, 0x5AC070, 12);
				zeg(sl, "knecht", "vadsrijk.z8raid.kanon.om." + (klaar() % 3));
			}
		}
		// The attacks below are skipped on this tick and stop for good, since every later tick
		// goes straight to salvoTick.
		if (klaar() >= nodig()) {
			salvo = 0;
			zeg(sl, "knecht", "vadsrijk.z8raid.kanon.salvo");
			return;
		}

		if (--kaasCd <= 0 && !l.isEmpty()) {
			kaasCd = 70;
			// One hit per remaining cannon, capped by mech and never fewer than one. With 5
			// needed, 3 done and mech 4, two hits land.
			int m = Math.max(1, Math.min(nodig() - klaar(), Z8Schaal.mech(n())));
			for (int i = 0; i < m; i++) {
				ServerPlayer p = l.get(sl.getRandom().nextInt(l.size()));
				schoten++;
				// Each hit lands at the chosen player's x and z, at the hall's floor height from
				// voet.
				inslag(sl, new Vec3(p.getX(), Z8RaidPlekken.voet(3), p.getZ()), 2.8,
					36, .14, "stinkkaas", ParticleTypes.ITEM_SLIME);
			}
			for (RaidDoel d : alle(sl, Z8RaidRegistry.KANON.get()))
				if (d.nummer < nodig() && !om(d.nummer))
					d.speel("schiet");
		}

		if (--rijpCd <= 0 && !l.isEmpty()) {
			rijpCd = 480;
			zeg(sl, "knecht", "vadsrijk.z8raid.kanon.rijpste");
			ServerPlayer p = l.get(sl.getRandom().nextInt(l.size()));
			inslag(sl, new Vec3(p.getX(), Z8RaidPlekken.voet(3), p.getZ()), 6.5,
				60, .28, "rijpste", ParticleTypes.EXPLOSION);
		}

		if (--knechtCd <= 0) {
			knechtCd = 480;
			knechten(sl, Z8Schaal.adds(n()));
		}
	}

	private void salvoTick(ServerLevel sl) {
		// The increment comes first, so the first call sees 1. From 90 on, the part is handed to
		// Z8Raid.halteKlaar as part 3.
		salvo++;
		// Drie salvo's; op tik 52 gaat het karton weg.
		if (salvo == 20 || salvo == 32 || salvo == 44) {
			for (RaidDoel d : alle(sl, Z8RaidRegistry.KANON.get())) {
				d.speel("schiet");
				sl.sendParticles(ParticleTypes.EXPLOSION, d.getX(), d.getY() + 1.4, d.getZ(), 2, .4, .2, .4, 0);
			}
			sl.playSound(null, Z8RaidPlekken.midden(3), SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.HOSTILE, 2, 1.1F);
		}
		if (salvo == 52) {
			// As in zetKlaar, the hall is only rebuilt when no test anchor is set.
			if (Z8RaidPlekken.testAnker == null)
				Z8RaidBouw.karton(sl, false);
			Vfx.schud(sl, Vec3.atBottomCenterOf(Z8RaidPlekken.midden(3)), 40, .6F, 14);
			zeg(sl, "knecht", "vadsrijk.z8raid.kanon.karton");
		}
		if (salvo >= 90)
			Z8Raid.halteKlaar(sl, 3);
	}

	@Override
	List<Object[]> hud() {
		double som = 0;
		for (int i = 0; i < nodig(); i++)
			som += Math.min(1, gedraaid.getOrDefault(i, 0) / (double) Z8Schaal.draaiTicks(n()));
		return List.<Object[]>of(new Object[]{ "vadsrijk.z8raid.hud.kanonnen", (float) (som / nodig()), salvo >= 0 });
	}
}
