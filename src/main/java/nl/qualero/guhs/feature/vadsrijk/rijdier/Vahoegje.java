package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

public final class Vahoegje {

	/**
	 * Stage 0 and stage 1 as returned by stadium().
	 */
	public static final int KLEIN = 0;
	public static final int MIDDEL = 1;
	public static final String VLAG_ZONE5 = "zone5_klaar";
	public static final String VLAG_KEIZER = "keizer_verslagen";
	public static final String ID = "vahoegje";

	/** Een raid die het diertje een stadium laat groeien zodra hij gehaald is. */
	public record Raid(String sleutel, Predicate<ServerPlayer> gehaald) {}

	/**
	 * Each entry adds one stage once cleared, but the total is capped through GEPLANDE_RAIDS, not
	 * by the size of this list.
	 */
	public static final List<Raid> RAIDS = new java.util.concurrent.CopyOnWriteArrayList<>();
	static {
		// Only the "clear" flag is read, so clearing the same raid again adds nothing.
		RAIDS.add(new Raid("z6raid", p -> Spelers.data(p).extra("z6raid").getBooleanOr("clear", false)));
		RAIDS.add(new Raid("z7raid", p -> Spelers.data(p).extra("z7raid").getBooleanOr("clear", false)));
		RAIDS.add(new Raid("z8raid", p -> Spelers.data(p).extra("z8raid").getBooleanOr("clear", false)));
	}

	/** Hoeveel raids voorzien zijn; dit bepaalt het hoogste stadium vóór de Keizer. */
	public static final int GEPLANDE_RAIDS = 4;

	/**
	 * The arrival step plus one per planned raid. With 4 planned this is 5, and the Keizer stage
	 * is 6, so SCHAAL needs 7 entries.
	 */
	public static int maxVoorKeizer() { return 1 + GEPLANDE_RAIDS; }
	/* Boven de raid-stadia staat nog één stadium: dat van de Keizer. */
	public static int keizerStadium() { return maxVoorKeizer() + 1; }

	/* =================================================================
	 *  GROEI-STADIA – uit de voortgang, niet uit een teller.
	 *
	 *    0  aankomst (klein)
	 *    1  zone 5 klaar
	 *    n  + elke gehaalde raid
	 *    +  de Keizer verslagen
	 * ================================================================= */

	/* Schaal van het diertje per stadium. */
	public static final float[] SCHAAL = { 1.00f, 1.55f, 1.80f, 2.08f, 2.40f, 2.75f, 3.20f };

	private Vahoegje() {}

	/* ================= STADIUM ================= */

	/** Het stadium dat de speler nu heeft, uit zijn voortgang (of de dev-override). */
	public static int stadium(ServerPlayer p) {
		// A dev value of 0 or more replaces the real progress and is capped at the Keizer stage.
		// An absent key reads as -1, which means off.
		int dev = Spelers.data(p).extra("huisdieren").getIntOr("vahoegje_dev", -1);
		if (dev >= 0) return Math.min(keizerStadium(), dev);

		/* De Keizer slaat alle stadia over. */
		if (keizer(p)) return keizerStadium();

		int trede = 0;
		// A flag lookup that throws counts as not set.
		try { if (Questlog.vlag(p, VLAG_ZONE5)) trede = 1; } catch (RuntimeException ignore) { }
		for (var g : GROEI) if (g.test(p)) trede = 1;
		/* Elke gehaalde raid telt een stadium op. */
		int r = raids(p);
		// Any cleared raid implies the zone 5 step, even without its flag. For example, zone 5
		// plus two raids gives 1 + 2 = 3.
		if (r > 0) trede = 1;
		return Math.min(maxVoorKeizer(), trede + r);
	}

	/** Extra verhaaltredes die het diertje naar stadium 1 tillen. */
	public static final java.util.List<Predicate<ServerPlayer>> GROEI = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Hoeveel voorziene raids de speler gehaald heeft. */
	public static int raids(ServerPlayer p) {
		int n = 0;
		// A raid whose check throws counts as not cleared.
		for (var raid : RAIDS) try { if (raid.gehaald().test(p)) n++; } catch (RuntimeException ignore) { }
		return n;
	}
	/**
	 * Either the quest flag or the seen marker is enough, and the marker still answers when the
	 * flag lookup throws.
	 */
	public static boolean keizer(ServerPlayer p) {
		try { if (Questlog.vlag(p, VLAG_KEIZER)) return true; } catch (RuntimeException ignore) { }
		return Spelers.data(p).gezien.contains(ID + ":keizer");
	}

	/* ================= STAT-GROEI ================= */

	/** De groeifactor voor een stadium. */
	public static double groei(int stadium) {
		// The Keizer stage jumps to a fixed 1.6 instead of continuing the 0.12 steps.
		if (stadium >= keizerStadium()) return 1.6;
		// Stages 0 and 1 give 1.0, and each later stage adds 0.12, so stage 3 is 1.24 and stage 5
		// is 1.48.
		return 1.0 + 0.12 * Math.max(0, stadium - 1);
	}

	public static double groei(ServerPlayer p) {
		return groei(stadium(p));
	}

	/** De schaal voor een stadium, begrensd op de tabel. */
	public static float schaal(int stadium) {
		// Clamping keeps negative or dev-forced stages from indexing outside the table.
		return SCHAAL[Math.max(0, Math.min(SCHAAL.length - 1, stadium))];
	}

	/* ================= DEV-OVERRIDE ================= */

	/** Forceer een stadium – <0 = uit, terug naar de echte voortgang. */
	public static void zetDev(ServerPlayer p, int stadium) {
		// The key is removed rather than set to -1, so stadium() reads its default and falls back
		// to progress.
		if (stadium < 0) Spelers.data(p).extra("huisdieren").remove("vahoegje_dev");
		else Spelers.data(p).extra("huisdieren").putInt("vahoegje_dev", stadium);
	}

}
