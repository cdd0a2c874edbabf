package nl.qualero.guhs.feature.herinnering;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * De drie bubbels in de herinnering. Elke bubbel speelt een eigen filmpje; de laatste gaat pas
 * open als de andere twee gezien zijn.
 */
public final class HerinneringBellen {

	/**
	 * Een bel: plek relatief aan het herinneringseiland, straal, het filmpje en het anker waar het
	 * filmpje speelt (ook relatief aan het eiland).
	 */
	public record Bel(String id, BlockPos rel, double straal, Cutscene scene, BlockPos anker) {
		/**
		 * Converts the island-relative block centre to world coordinates, so every distance in bij
		 * is measured in world space.
		 */
		public Vec3 midden() { return DroomEilanden.wereld("herinnering", Vec3.atCenterOf(rel)); }
		public BlockPos ankerInWereld() { return BlockPos.containing(DroomEilanden.wereld("herinnering", Vec3.atLowerCornerOf(anker))); }
	}

	/**
	 * Order matters: the last entry becomes LAATSTE, the gated bubble. Because bij returns the
	 * first match, overlapping reaches go to the earlier entry. Knabbel and sterren are 5 blocks
	 * apart, and each reaches 2.4 + 1.3 = 3.7 when touched, so a point between them gives knabbel.
	 */
	public static final List<Bel> BELLEN = List.of(
			new Bel("knabbel", new BlockPos(-16, 4, -2), 2.4, HerinneringScenes.KNABBEL, new BlockPos(-11, 1, 2)),
			new Bel("blub", new BlockPos(9, 4, 10), 2.4, HerinneringScenes.BLUB, new BlockPos(2, 1, 14)),
			new Bel("sterren", new BlockPos(-12, 4, -5), 2.4, HerinneringScenes.STERREN, new BlockPos(-7, 4, -11)));

	/** Pas open als de andere twee bekeken zijn. */
	public static final Bel LAATSTE = BELLEN.get(BELLEN.size() - 1);

	/** Extra reikwijdte bij het aanraken van een bel. */
	public static final double AANRAAK = 1.3;
	/** Extra reikwijdte bij een klik op een blok rond een bel. */
	public static final double KLIK = 0.9;

	/**
	 * Holds the id of the bubble each player last touched or clicked, so standing inside a bubble
	 * does not retry it on every check. The entry is cleared on leaving all bubbles or through
	 * vergeet.
	 */
	private static final Map<UUID, String> LAATST = new ConcurrentHashMap<>();

	private HerinneringBellen() {
	}

	/** De bel waarvan {@code pos} (wereldcoördinaten) binnen de straal plus {@code extra} ligt, of null. */
	@Nullable
	public static Bel bij(Vec3 pos, double extra) {
		for (Bel b : BELLEN) {
			// The boundary is inclusive. A touch reaches 2.4 + 1.3 = 3.7 blocks from the centre,
			// and a click reaches 2.4 + 0.9 = 3.3.
			if (b.midden().distanceTo(pos) <= b.straal() + extra) {
				return b;
			}
		}
		return null;
	}

	/** Heeft deze speler het filmpje van deze bel al gezien. */
	public static boolean gezien(ServerPlayer p, Bel b) {
		return Cutscenes.gezien(p, b.scene().id());
	}

	/** Hoeveel bellen vóór {@link #LAATSTE} er al gezien zijn. */
	public static int gezienVoorLaatste(ServerPlayer p) {
		int n = 0;
		for (Bel b : BELLEN) {
			if (b != LAATSTE && gezien(p, b)) {
				n++;
			}
		}
		return n;
	}

	/** Is deze bel open (de laatste pas na de andere twee)? */
	public static boolean open(ServerPlayer p, Bel b) {
		// With three bubbles, the last opens after 2 others are seen. LAATSTE is excluded from the
		// count, so it never helps unlock itself.
		return b != LAATSTE || gezienVoorLaatste(p) >= BELLEN.size() - 1;
	}

	/**
	 * Toets tijdens het bewegen: raakt de speler een andere bel dan de vorige keer, dan wordt die
	 * geprobeerd. Buiten de bellen wordt de vorige vergeten.
	 */
	static void aanraken(ServerPlayer p) {
		if (Cutscenes.bezig(p)) {
			return;
		}
		// Measures from the middle of the player's height rather than the feet, so a bubble at
		// head level still registers.
		Bel b = bij(p.position().add(0, p.getBbHeight() / 2.0f, 0), AANRAAK);
		String vorige = LAATST.get(p.getUUID());
		// Forgetting here means re-entering the same bubble later tries it again.
		if (b == null) {
			LAATST.remove(p.getUUID());
			return;
		}
		if (!b.id().equals(vorige)) {
			LAATST.put(p.getUUID(), b.id());
			probeer(p, b, false);
		}
	}

	/** Een rechterklik op een blok rond de bubbels. Geeft of het een bubbel was. */
	static boolean klik(ServerPlayer p, BlockPos blok) {
		Bel b = bij(Vec3.atCenterOf(blok), KLIK);
		// During a cutscene, a bubble click is still reported as true, so the caller cancels it,
		// but nothing plays.
		if (b == null || Cutscenes.bezig(p)) {
			return b != null;
		}
		// Remembers the clicked bubble so the next touch check does not try it a second time.
		LAATST.put(p.getUUID(), b.id());
		probeer(p, b, true);
		return true;
	}

	/** Speelt het filmpje van de bel, tenzij die dicht is of al gezien en niet aangeklikt. */
	public static void probeer(ServerPlayer p, Bel b, boolean klik) {
		if (!open(p, b)) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.herinnering.bel_dicht").withStyle(ChatFormatting.LIGHT_PURPLE));
			bubbels(p, b, 6);
			return;
		}
		if (gezien(p, b) && !klik) {
			// Al gezien: alleen een klik speelt het filmpje opnieuw.
			p.sendOverlayMessage(Component.translatable("gui.guhs.herinnering.bel_gezien").withStyle(ChatFormatting.LIGHT_PURPLE));
			return;
		}
		bubbels(p, b, 24);
		p.sendOverlayMessage(Component.translatable("gui.guhs.herinnering.bel").withStyle(ChatFormatting.LIGHT_PURPLE));
		// The callback runs after the film. Progress is counted then, when this film is marked
		// seen.
		Cutscenes.speel(p, b.scene(), b.ankerInWereld(), Rotation.NONE, s -> na(s, b));
	}

	/** Na een bubbel: de voortgangsboodschap en, na de laatste, het stukje. */
	static void na(ServerPlayer p, Bel b) {
		// Includes the last bubble. With both others and the last seen, this gives 2 + 1 = 3.
		int gezien = gezienVoorLaatste(p) + (gezien(p, LAATSTE) ? 1 : 0);
		p.sendOverlayMessage(Component.translatable("gui.guhs.herinnering.voortgang", gezien).withStyle(ChatFormatting.LIGHT_PURPLE));
		if (b == LAATSTE) {
			stukje(p);
		}
	}

	/**
	 * Geeft het herinneringsstukje, maar niet meer na de finale. Geeft of dit het stukje was.
	 */
	public static boolean stukje(ServerPlayer p) {
		// After the finale, geef is not called. A false from geef also ends here, with no message,
		// particles or sound.
		if (DroomVoortgang.finaleKlaar(p) || !DroomVoortgang.geef(p, DroomVoortgang.Stukje.HERINNERING)) {
			return false;
		}
		p.sendSystemMessage(Component.translatable("gui.guhs.herinnering.stukje").withStyle(ChatFormatting.LIGHT_PURPLE));
		ServerLevel level = p.level();
		level.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.5, p.getZ(), 10, 0.6, 0.5, 0.6, 0.02);
		level.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
		return true;
	}

	private static void bubbels(ServerPlayer p, Bel b, int n) {
		Vec3 m = b.midden();
		p.level().sendParticles(ParticleTypes.BUBBLE_POP, m.x, m.y, m.z, n, b.straal() * 0.6, b.straal() * 0.6, b.straal() * 0.6, 0.02);
	}

	/** Vergeet de laatst aangeraakte bel van deze speler. */
	static void vergeet(ServerPlayer p) {
		LAATST.remove(p.getUUID());
	}
}
