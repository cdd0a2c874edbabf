package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Leesbrug naar het zone 6-verhaal: vragen over questlog-vlaggen en -doelen, en haken waar
 * andere lagen zich op kunnen aansluiten.
 */
public final class Z6VerhaalApi {

	/** Luisteraars voor het klaar zijn van zone 6. */
	public static final List<Consumer<ServerPlayer>> ZONE6_KLAAR = new CopyOnWriteArrayList<>();
	/** Vuurt zodra je voor het eerst een Ringeling-vriend wordt. */
	public static final List<Consumer<ServerPlayer>> RINGELING = new CopyOnWriteArrayList<>();
	/** Haken die de kerkerstart kunnen overnemen; {@link #startKerker} vraagt ze eerst. */
	public static final List<Predicate<ServerPlayer>> KERKER = new CopyOnWriteArrayList<>();

	/** Naam en vermomming van de spiegelvizier. */
	public static final String SPIEGELVIZIER = "Meester Glans";
	public static final String SPIEGELVIZIER_VERMOMMING = "Meester Glans, de spiegelpoetser";

	private Z6VerhaalApi() {}

	/** Is zone 6 klaar gespeeld? */
	public static boolean zone6Klaar(ServerPlayer p) {
		return Questlog.vlag(p, "zone6_klaar");
	}

	/** Is de toren open? Dat is zo zodra zone 6 klaar is. */
	public static boolean torenOpen(ServerPlayer p) {
		// The tower has no flag of its own, so it always follows zone6Klaar.
		return zone6Klaar(p);
	}

	/** Is Lijn E open? */
	public static boolean lijnEOpen(ServerPlayer p) {
		return Questlog.vlag(p, "z6_lijn_e_open");
	}

	/** Het slot van Lijn E voor deze speler. */
	public static String lijnESlot(ServerPlayer p) {
		return Z6Verhaal.slot(p);
	}

	/** Stuurt de speler naar Zijdeland. */
	public static void naarZijdeland(ServerPlayer p) {
		Z6Verhaal.vlieg(p);
	}

	/** Markeert opvrolijken als geslaagd; vuurt RINGELING alleen de eerste keer. */
	public static void ringelingOpgevrolijkt(ServerPlayer p) {
		// The flag is read before Z6Verhaal.ringeling runs, so this check reflects the state from
		// before this call; reading it afterwards could change what counts as the first time.
		boolean nieuw = !Questlog.vlag(p, "z6_ringeling_vriend");
		Z6Verhaal.ringeling(p);
		// Listeners run in registration order; one that throws stops the rest.
		if (nieuw) RINGELING.forEach(h -> h.accept(p));
	}

	/** Ben je een Ringeling-vriend? */
	public static boolean ringelingVriend(ServerPlayer p) {
		return Questlog.vlag(p, "z6_ringeling_vriend");
	}

	/** Geeft de speler het kompas. */
	public static void kompasGevonden(ServerPlayer p) {
		Z6Verhaal.kompas(p);
	}

	/** Hoeveel bakens heb je al? */
	public static int bakens(ServerPlayer p) {
		return Z6Puzzels.aantal(p);
	}

	/** Is de spiegelzaal-quest klaar, of doel 2 daarvan gehaald? */
	public static boolean ontmaskerd(ServerPlayer p) {
		// Either the finished quest or objective 2 alone is enough.
		return Questlog.klaar(p, "z6_hq09_spiegelzaal") || Z6Haken.doelKlaar(p, "z6_hq09_spiegelzaal", 2);
	}

	/** Is de moederoase-quest klaar, of doel 4 daarvan gehaald? */
	public static boolean bronWakker(ServerPlayer p) {
		return Questlog.klaar(p, "z6_hq10_moederoase") || Z6Haken.doelKlaar(p, "z6_hq10_moederoase", 4);
	}

	/** Probeert de kerker te starten. Geeft TRUE als een KERKER-haak de start overneemt;
	 *  anders valt hij terug op de start van Z6Bazen via reflectie. */
	static boolean startKerker(ServerPlayer p) {
		// Hooks are asked in registration order over a snapshot of the list; the first that
		// returns true wins, and the later hooks and the fallback are skipped.
		for (Predicate<ServerPlayer> s : KERKER) {
			if (s.test(p)) return true;
		}
		// Only reached when no hook took over.
		return Z6Verhaal.reflectie(p, "sterrenwacht", "zone6.wezens.baas.Z6Bazen#start");
	}
}
