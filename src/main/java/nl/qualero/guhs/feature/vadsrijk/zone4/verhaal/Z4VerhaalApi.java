package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Haken en API van het zone-4-verhaal: vlaggen voor zone 4, de zeilboot, de zone-5-luchtschiplijn
 * en de Knuffeltij-teller.
 */
public final class Z4VerhaalApi {

	private Z4VerhaalApi() {}

	/** Handlers die eenmalig worden aangeroepen wanneer zone 4 voor het eerst klaar is. */
	public static final List<Consumer<ServerPlayer>> ZONE4_KLAAR = new CopyOnWriteArrayList<>();

	/** De zone-5-luchtschiplijn staat open (vlag {@code "z5_luchtschip_open"}). */
	public static boolean luchtschipNaarHoogvads(ServerPlayer p) { return Questlog.vlag(p, "z5_luchtschip_open"); }

	/** De zeilboot is uitgereikt. */
	public static boolean heeftZeilboot(ServerPlayer p) { return Questlog.vlag(p, "z4_zeilboot"); }

	/** Hoe veel van de twaalf Knuffeltij-knuffels zijn opgevrolijkt. */
	public static int knuffeltij(ServerPlayer p) { return Z4Haken.knuffeltijTeller(p); }

	/** Opent de luchtschiplijn en zet, als dat nog niet gebeurd is, zone 4 op klaar en roept de haken aan. */
	static void zetZone4Klaar(ServerPlayer p) {
		// The airship flag is set before the early return, so every call opens the line, even when
		// zone 4 was already done.
		Questlog.zetVlag(p, "z5_luchtschip_open", true);
		// The zone4_klaar flag is checked and then set before the handlers run, so each handler
		// fires at most once per player however often this is called.
		if (zone4Klaar(p)) return;
		Questlog.zetVlag(p, "zone4_klaar", true);
		// Iteration over a CopyOnWriteArrayList works on a snapshot, so a handler that registers
		// another handler does not throw.
		ZONE4_KLAAR.forEach(h -> h.accept(p));
	}

	/** Is zone 4 al klaar? */
	public static boolean zone4Klaar(ServerPlayer p) { return Questlog.vlag(p, "zone4_klaar"); }
}
