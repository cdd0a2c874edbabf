/*
 * Runs the machine-room part over three rounds. Each round a set of bands is chosen, a lever click
 * sets one band running for a limited window, and the round ends when every chosen band runs at
 * once. banden holds the current choice and wandelt holds the running bands with their remaining
 * ticks. kijk is the only place that advances a round, and it is called after each click and each
 * elf action. Between rounds both collections stay empty until a delayed kies refills them, while
 * speel counts the windows down, pushes players on the belt strips and fires steam hits and helper
 * waves.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Deel 2: de machinekamer. Met een hendel loopt de band erbij een tijd; lopen
 * alle gekozen banden tegelijk, dan volgt de volgende ronde.
 */
final class Machinekamer extends RaidDeel {

	/**
	 * WINDOW is the number of speel calls a clicked band keeps running; RONDES is the number of
	 * completed rounds that finishes the part.
	 */
	static final int WINDOW = 160, RONDES = 3;

	private final List<Integer> banden = new ArrayList<>();
	/** Band naar resterende looptijd in ticks. */
	private final Map<Integer, Integer> wandelt = new HashMap<>();

	private int ronde, stoomCd, knechtCd;
	/**
	 * Set in start when any raid member carries the z8_elf quest flag, and reset in zetKlaar.
	 */
	boolean elf;
	/**
	 * Counts accepted clicks only; rejected clicks return before the increment.
	 */
	int geklikt;

	Machinekamer() {
		super(2);
	}

	int ronde() {
		return ronde;
	}

	List<Integer> banden() {
		return banden;
	}

	int wandelen() {
		return wandelt.size();
	}

	@Override
	protected void zetKlaar(ServerLevel sl) {
		ronde = 0;
		stoomCd = 100;
		knechtCd = 200;
		elf = false;
		for (int i = 0; i < Z8RaidPlekken.BANDEN.length; i++) {
			zet(sl, Z8RaidRegistry.LOPER.get(), i, 100, Z8RaidPlekken.band(i), 90);
			zet(sl, Z8RaidRegistry.HENDEL.get(), i, 100, Z8RaidPlekken.hendel(i), -90);
		}
		kies(sl);
	}

	@Override
	protected void start(ServerLevel sl) {
		zeg(sl, "loper", "vadsrijk.z8raid.machine.start.0");
		later(60 - 10, () -> zeg(sl, "loper", "vadsrijk.z8raid.machine.start.1"));
		for (ServerPlayer p : Z8Raid.leden(sl))
			elf |= Questlog.vlag(p, "z8_elf");
		if (elf)
			later(160 - 80, () -> elfHelpt(sl));
	}

	private void kies(ServerLevel sl) {
		banden.clear();
		wandelt.clear();
		int n = Z8Schaal.banden(n());
		// Elke ronde schuift de keuze twee banden op.
		for (int i = 0; i < n; i++)
			banden.add((i + ronde * 2) % Z8RaidPlekken.BANDEN.length);
		for (int i = 0; i < Z8RaidPlekken.BANDEN.length; i++)
			stand(sl, i, banden.contains(i) ? 0 : 1);
	}

	private void stand(ServerLevel sl, int i, int s) {
		for (EntityType<RaidDoel> type : List.of(Z8RaidRegistry.LOPER.get(), Z8RaidRegistry.HENDEL.get()))
			for (RaidDoel d : alle(sl, type))
				if (d.nummer == i)
					d.zetStand(s);
	}

	/** De elf zet de eerste gekozen band van de ronde blijvend aan het lopen. */
	void elfHelpt(ServerLevel sl) {
		// Between rounds banden is empty, so a call that lands in the pause does nothing.
		if (!actief || ronde >= RONDES || banden.isEmpty())
			return;
		int b = banden.get(0);
		stand(sl, b, 1);
		// MAX_VALUE marks the band as never expiring, and speel skips it. kijk may end the round
		// at once if the other chosen bands already run.
		wandelt.put(b, Integer.MAX_VALUE);
		zeg(sl, "elf", "vadsrijk.z8raid.machine.elf." + Math.min(2, ronde));
		kijk(sl);
	}

	@Override
	public void gebruikt(Z3Doel d, ServerPlayer p) {
		if (!(d.level() instanceof ServerLevel sl))
			return;
		if (!begonnen() || d.getType() != Z8RaidRegistry.HENDEL.get())
			return;
		klik(sl, d.nummer, p);
	}

	void klik(ServerLevel sl, int i, ServerPlayer p) {
		// This also rejects the elf's band, which is already in wandelt, and every lever during
		// the pause between rounds.
		if (!banden.contains(i) || wandelt.containsKey(i)) {
			Z8RaidBaas.meld(p, "vadsrijk.z8raid.machine.al", ChatFormatting.GRAY);
			return;
		}
		geklikt++;
		wandelt.put(i, WINDOW);
		stand(sl, i, 1);
		sl.playSound(null, p.blockPosition(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1, .7F);
		Vfx.golf(sl, Z8RaidPlekken.hendel(i), 2.5, 0x5AC070, 10);
		// Iedereen ziet de voortgang.
		for (ServerPlayer q : spelers(sl))
			Z8RaidBaas.meld(q, "vadsrijk.z8raid.machine.wandelt", ChatFormatting.GREEN,
				wandelt.size(), banden.size());
		kijk(sl);
	}

	private void kijk(ServerLevel sl) {
		// Only running entries count, and speel removes expired ones, so all chosen bands must be
		// started within one window of each other.
		if (wandelt.size() < banden.size())
			return;
		ronde++;
		sl.playSound(null, Z8RaidPlekken.midden(2), SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 2, .6F);
		zeg(sl, "loper", "vadsrijk.z8raid.machine.ronde." + Math.min(3, ronde));

		wandelt.clear();
		banden.clear();
		// The part is finished after the third round; otherwise the next choice waits for the
		// pause below.
		if (ronde >= RONDES) {
			Z8Raid.halteKlaar(sl, 2);
			return;
		}
		later(58 - 18, () -> { // de pauze tussen twee rondes
			kies(sl);
			knechten(sl, Z8Schaal.adds(n()));
			if (elf)
				later(40, () -> elfHelpt(sl));
		});
	}

	@Override
	protected void speel(ServerLevel sl, List<ServerPlayer> l) {
		// The keys are copied because entries are removed while looping.
		for (Integer i : List.copyOf(wandelt.keySet())) {
			int r = wandelt.get(i);
			if (r == Integer.MAX_VALUE)
				continue; // de band van de elf blijft lopen
			// A band set to 160 is counted down once per call and removed on the call that reads
			// 1, so it runs for 160 calls.
			if (r <= 1) {
				wandelt.remove(i);
				stand(sl, i, 0);
				Vec3 v = Z8RaidPlekken.band(i);
				sl.playSound(null, v.x, v.y, v.z, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 1, .6F);
			} else {
				wandelt.put(i, r - 1);
			}
		}

		// De banden duwen wie erop staat mee.
		Vec3 a = Vec3.atBottomCenterOf(Z8RaidPlekken.anker());
		for (ServerPlayer p : l) {
			double dx = p.getX() - a.x, dz = p.getZ() - a.z;
			if (t % 3 == 0 && p.onGround())
				if (dx > -24 && dx < 15.5 && Math.abs(dz) >= 4.5 && Math.abs(dz) < 8.5) {
					p.setDeltaMovement(p.getDeltaMovement().add(dz < 0 ? .14 : -.14, 0, 0));
					// Setting hurtMarked makes the server send the changed motion to the player's
					// client.
					p.hurtMarked = true;
				}
		}

		if (--stoomCd <= 0 && !l.isEmpty()) {
			stoomCd = 110;
			for (int i = 0; i < Z8Schaal.mech(n()); i++) {
				ServerPlayer p = l.get(sl.getRandom().nextInt(l.size()));
				inslag(sl, new Vec3(p.getX(), Z8RaidPlekken.voet(2), p.getZ()), 3, 34, .13,
					"stoom", ParticleTypes.CAMPFIRE_COSY_SMOKE);
			}
		}
		if (--knechtCd <= 0) {
			knechtCd = 600;
			knechten(sl, Z8Schaal.adds(n()));
		}
		if (t % 400 == 0)
			zeg(sl, "loper", "vadsrijk.z8raid.machine.tussen." + (t / 400 % 3));
	}

	@Override
	List<Object[]> hud() {
		return List.of(
			new Object[]{ "vadsrijk.z8raid.hud.rondes", ronde / (float) RONDES, false },
			new Object[]{ "vadsrijk.z8raid.hud.wandelen", banden.isEmpty() ? 0F : (float) wandelt.size() / banden.size(), false });
	}
}
