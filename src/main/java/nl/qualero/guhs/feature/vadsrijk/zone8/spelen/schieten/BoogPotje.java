/*
 * Runs one archery game per participant. Each participant gets a lane, a borrowed bow and a target
 * prop whose position is recomputed every tick from Schijf. Releasing the bow fires a Schoten
 * shot. The shot's per-tick trail tests Schijf.raak against the target plane and adds side wind.
 * The first result, or the shot's end, is scored through tel, which starts the HERLAAD countdown.
 * When that countdown runs out, tik moves on to the next arrow, and after Schijf.PIJLEN arrows the
 * participant is finished.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;

/**
 * Boogschieten: vijftien pijlen op stilstaande en bewegende doelen,
 * vanaf de tweede ronde met zijwind.
 */
public class BoogPotje extends Potje {

	public static final int DUUR = 3000;
	/**
	 * Draw ticks needed for full power: losgelaten passes ticks / VOL, capped at 1, so 10 ticks
	 * gives kracht 0.5.
	 */
	public static final int VOL = 20;
	public static final int TRIL = 80;
	/** Wachttijd in ticks na een schot voordat de volgende pijl komt. */
	public static final int HERLAAD = 20;

	/**
	 * Launch speed is 0.8 + (SNEL - 0.8) * kracht, so kracht 0.5 gives 2.0 and full draw gives
	 * SNEL.
	 */
	static final double SNEL = 3.2, ZWAARTE = 0.04;

	/**
	 * Per-participant state kept in Deelnemer.staat. pijl runs from 0 up to Schijf.PIJLEN, punten
	 * can go negative from guh body hits, wacht is the reload countdown and vliegt is set while a
	 * shot is in flight.
	 */
	static final class Baan {
		Vec3 plek = Vec3.ZERO; // standpunt van de baan
		int pijl, punten, wacht;
		boolean vliegt;
		@Nullable SpelProp schijf;
		@Nullable Schoten.Schot schot;
	}

	public BoogPotje(SpelSoort soort, ServerLevel level, long seed) {
		super(soort, level, seed);
	}

	/**
	 * Any other kind of state is replaced by a fresh Baan, so the first call for a participant
	 * creates it.
	 */
	static Baan baan(Deelnemer d) {
		if (!(d.staat instanceof Baan)) d.staat = new Baan();
		return (Baan) d.staat;
	}

	@Override
	protected int duur() { return DUUR; }

	@Override
	protected boolean plaats(Deelnemer d, ServerPlayer p) {
		Baan b = baan(d);
		b.plek = SpelPlekken.baan(d.baan);
		naar(d, p, b.plek, 180f, 0f);
		toonDoel(b);
		return leen(d, p, Z8SpelenRegistry.BOOG.get());
	}

	@Override
	protected void start() {
		elk((d, p) -> p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.boog.uitleg")
				.withStyle(ChatFormatting.YELLOW)));
	}

	// --- Omrekenen tussen baan-ruimte (z = afstand vanaf het standpunt) en wereld -----

	static Vec3 wereld(Vec3 plek, Vec3 r) { return new Vec3(plek.x + r.x, plek.y + r.y, plek.z - r.z); }

	/**
	 * Inverse of wereld: lane z grows as world z shrinks, so plek z 100 and world z 70 give lane z
	 * 30.
	 */
	static Vec3 eigen(Vec3 plek, Vec3 w) { return new Vec3(w.x - plek.x, w.y - plek.y, plek.z - w.z); }

	private static String model(Schijf.Vorm v) {
		return switch (v) {
			case SCHIJF, DRAAIBORD -> "schijf";
			case GUH -> "houtguh";
			case APPEL -> "appel";
		};
	}

	private void toonDoel(Baan b) {
		weg(b.schijf);
		b.schijf = null;
		// Once all arrows are used, the old prop is removed and no new one is shown.
		if (b.pijl >= Schijf.PIJLEN) return;
		String m = model(Schijf.doel(b.pijl).vorm());
		b.schijf = maak(SpelProp.nieuw(level, b.plek, 0f, "vr_z8_spel_" + m,
				"textures/vadsrijk/z8spelen/" + m + ".png", "", 1f));
		volg(b);
	}

	/** Zet het doel op zijn plek voor deze tick; het draaibord draait daarbij mee. */
	private void volg(Baan b) {
		if (b.schijf == null) return;
		Vec3 m = Schijf.midden(b.pijl, tikken(), seed);
		// The guh prop is placed at the lane's centre line at ground level, while midden gives the
		// knabbel height used for scoring.
		if (Schijf.doel(b.pijl).vorm() == Schijf.Vorm.GUH) m = new Vec3(0, 0, m.z);
		Vec3 w = wereld(b.plek, m);
		b.schijf.setPos(w.x, w.y, w.z);
		// Rolls 6 degrees per tick, one full turn every 60 ticks.
		if (Schijf.doel(b.pijl).vorm() == Schijf.Vorm.DRAAIBORD) b.schijf.rol(tikken() * 6 % 360);
	}

	@Override
	protected void tik(int t) {
		for (Deelnemer d : actief()) {
			Baan b = baan(d);
			volg(b);
			// Counts down only while positive; the arrow advances exactly on the tick the count
			// reaches zero.
			if (b.wacht > 0 && --b.wacht == 0) {
				b.pijl++;
				// A negative total is stored as score 0.
				if (b.pijl >= Schijf.PIJLEN) { d.score = Math.max(0, b.punten); klaar(d); continue; }
				toonDoel(b);
				// After arrows 5 and 10 this announces rounds 2 and 3, using the key suffix pijl /
				// RONDE + 1.
				if (b.pijl % Schijf.RONDE == 0) {
					ServerPlayer p = speler(d);
					if (p != null) p.sendSystemMessage(Component.translatable(
							"vadsrijk.z8spelen.boog.ronde." + (b.pijl / Schijf.RONDE + 1))
							.withStyle(ChatFormatting.GOLD));
				}
			}
			ServerPlayer p = speler(d);
			// Lends the bow again every 20 ticks while the participant is not klaar.
			if (p != null && t % 20 == 0 && !d.klaar) leen(d, p, Z8SpelenRegistry.BOOG.get());
		}
	}

	@Override
	protected void losgelaten(Deelnemer d, ServerPlayer p, LeenItem item, int ticks) {
		Baan b = baan(d);
		// Ignores the release while a shot flies, during reload, after the last arrow, or when
		// drawn for under 4 ticks.
		if (b.vliegt || b.wacht > 0 || b.pijl >= Schijf.PIJLEN || ticks < 4) return;
		// Alleen schieten vanaf de streep.
		Vec3 oog = eigen(b.plek, p.getEyePosition());
		// Measured in lane space: more than 1.5 down the lane or more than 2.6 sideways counts as
		// past the line.
		if (oog.z > 1.5 || Math.abs(oog.x) > 2.6) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.boog.streep")
					.withStyle(ChatFormatting.RED));
			return;
		}
		Vec3 richting = p.getLookAngle();
		if (ticks > 80) { // te lang gespannen: de boog trilt
			// Each axis gets up to ±0.025 of jitter before the direction is normalized again.
			double e = 0.05;
			richting = richting.add((p.getRandom().nextDouble() - 0.5) * e, (p.getRandom().nextDouble() - 0.5) * e,
					(p.getRandom().nextDouble() - 0.5) * e).normalize();
		}
		schiet(d, b, p, p.getEyePosition().add(0, -0.1, 0), richting, Math.min(1.0, ticks / (double) VOL));
	}

	/** Vuurt een pijl af die onderweg het doel controleert en zijwind meekrijgt. */
	void schiet(Deelnemer d, Baan b, ServerPlayer p, Vec3 van, Vec3 richting, double kracht) {
		b.vliegt = true;
		// Captured so the trail scores against the target active at firing, even after b.pijl
		// moves on.
		final int pijl = b.pijl;
		final double wind = Schijf.wind(pijl, seed);
		Schoten.Schot s = Schoten.vuur(level, p.getUUID(), van,
				richting.scale(0.8 + (SNEL - 0.8) * kracht));
		b.schot = s;
		s.spel = true;
		s.zwaartekracht = ZWAARTE;
		s.maxLeeftijd = 70;
		s.doelen = List::of; // raakt geen entiteiten
		// A one-element array so both lambdas share the flag, which makes sure tel runs at most
		// once per shot.
		boolean[] geteld = {false};
		s.spoor = (sl, a, c, leeftijd) -> {
			if (!geteld[0]) {
				Integer n = Schijf.raak(pijl, eigen(b.plek, a), eigen(b.plek, c), tikken(), seed);
				// A plane crossing that misses scores 0 but lets the shot fly on; a hit or a guh
				// body hit stops it.
				if (n != null) { geteld[0] = true; tel(d, b, n, c); if (n != 0) s.stop(); }
			}
			// Lane x equals world x, so the wind is added to x velocity on each trail call.
			s.snelheid = s.snelheid.add(wind, 0, 0); // wind duwt zijwaarts
			sl.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 1, 0, 0, 0, 0);
		};
		// A shot that ends without crossing the target plane counts as a miss.
		s.opEinde = (x, waar, blok) -> { if (!geteld[0]) { geteld[0] = true; tel(d, b, 0, waar); } };
		Schoten.metBeeld(s, "minecraft:arrow", 0.7f, true);
		level.playSound(null, van.x, van.y, van.z, SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS,
				0.7f, 0.9f + 0.3f * (float) kracht);
	}

	private void tel(Deelnemer d, Baan b, int n, Vec3 waar) {
		// Results arriving outside the BEZIG phase or after the participant left are dropped.
		if (fase() != Fase.BEZIG || d.weg) return;
		b.vliegt = false;
		b.schot = null;
		b.punten += n;
		b.wacht = HERLAAD;
		d.score = Math.max(0, b.punten);
		ServerPlayer p = speler(d);
		if (p == null) return;
		String sleutel = n < 0 ? "boog.guh" : n == 0 ? "boog.mis" : n == 10 ? "boog.roos" : "boog.raak";
		p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen." + sleutel, n)
				.withStyle(n < 0 ? ChatFormatting.RED
						: n == 0 ? ChatFormatting.GRAY : ChatFormatting.GOLD));
		geluid(p, n <= 0 ? SoundEvents.NOTE_BLOCK_BASS : SoundEvents.NOTE_BLOCK_BELL,
				0.9f, n <= 0 ? 0.6f : 0.8f + n * 0.06f);
		if (n > 0) {
			// The particle count equals the points scored.
			level.sendParticles(p, n == 10 ? ParticleTypes.FIREWORK : ParticleTypes.HAPPY_VILLAGER,
					true, true, waar.x, waar.y, waar.z, n, 0.3, 0.3, 0.3, 0.05);
		}
	}

	@Override
	protected void hud(Deelnemer d, CompoundTag tag) {
		Baan b = baan(d);
		regel(tag, Component.translatable("vadsrijk.z8spelen.boog.hud",
				Math.min(Schijf.PIJLEN, b.pijl + 1), Schijf.PIJLEN,
				b.pijl < Schijf.PIJLEN ? (int) Schijf.doel(b.pijl).ver() : 0));
		double w = b.pijl < Schijf.PIJLEN ? Schijf.wind(b.pijl, seed) : 0;
		if (w != 0) {
			// Wind comes in steps of 0.0035, so strength 1 shows one arrow and strength 2 (0.007)
			// shows two.
			int n = Math.abs(w) > 0.005 ? 2 : 1;
			regel(tag, Component.translatable("vadsrijk.z8spelen.boog.wind", (w > 0 ? "→" : "←").repeat(n))
					.withStyle(ChatFormatting.AQUA));
		}
	}

	@Override
	protected void verlaat(Deelnemer d, @Nullable ServerPlayer p, Stopreden r) {
		Baan b = baan(d);
		weg(b.schijf);
		b.schijf = null;
		if (b.schot != null) {
			// Clears the callbacks before stopping, so neither can reach tel after the participant
			// has left.
			b.schot.opEinde = null;
			b.schot.spoor = null;
			b.schot.stop();
		}
	}
}
