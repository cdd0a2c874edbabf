package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;

/**
 * De finale van het verhaal in zone 5, in een vaste volgorde: eerst
 * Zilverstaart (de spion), daarna de Grauwe Droom.
 */
public final class Z5Finale {
	private Z5Finale() {
	}

	public static final String BAAS_SPION = "guhs:vr_z5_baas_zilverstaart";

	public static final String BAAS_DROOM = "guhs:vr_z5_baas_grauwe_droom";

	/** Welke finale-beurt aan is. */
	public enum Fase {
		SPION, DROOM
	}

	/**
	 * Starter voor een beurt. Geeft true als hij startte; anders valt
	 * {@link #start(ServerPlayer)} terug op de andere wegen. Overschrijven mag.
	 */
	@FunctionalInterface
	public interface Start {
		boolean start(ServerPlayer p);
	}

	private static final Map<Fase, Start> STARTS = new ConcurrentHashMap<>();

	/** Gametime waarop de finale per speler het laatst gestart is. */
	private static final Map<UUID, Long> GESTART = new ConcurrentHashMap<>();

	/** Zolang (in ticks) na een start geldt de finale als bezig. */
	static final int OPNIEUW_NA = 900;

	/** Registreert de starter voor `fase`. */
	public static void registreer(Fase fase, Start s) {
		STARTS.put(fase, s);
	}

	/** Voor gametests: wist de geregistreerde starters. */
	static void vergeetAlles() {
		// Clears only the starters; start times in GESTART stay.
		STARTS.clear();
	}

	/** Welke finale-beurt nu aan is, of null als geen van beide (nog). */
	@Nullable
	public static Fase volgende(ServerPlayer p) {
		// Needs the quest active with goal 0 done. Goal 1 (the spy) comes before goal 2 (the
		// droom); with both done there is no turn.
		if (!Z5Haken.actief(p, "z5_hq08_wolkwaldroom") || !Z5Haken.doelKlaar(p, "z5_hq08_wolkwaldroom", 0))
			return null;
		if (!Z5Haken.doelKlaar(p, "z5_hq08_wolkwaldroom", 1)) return Fase.SPION;
		if (!Z5Haken.doelKlaar(p, "z5_hq08_wolkwaldroom", 2)) return Fase.DROOM;
		return null;
	}

	/** Start het gevecht voor de nu aan zijnde beurt (indien die er is). */
	public static void start(ServerPlayer p) {
		var f = volgende(p);
		if (f == null) return;
		// Recorded before any starter runs, so bezig holds even when only the last fallback fires.
		GESTART.put(p.getUUID(), p.level().getGameTime());
		String arg = f.name().toLowerCase(Locale.ROOT);
		// 1. Een registratie krijgt voorrang.
		var s = STARTS.get(f);
		// A starter that returns false lets the other routes try.
		if (s != null && s.start(p)) return;
		// 2. De finale-rol van de NPC's.
		if (NpcRollen.doe("z5_finale", p, arg)) return;
		// 3. De bazen, via reflectie.
		if (Z5Verhaal.reflectie(p, arg, "zone5.wezens.Z5Bazen#start", "zone5.bazen.Z5Bazen#start")) return;
		// 4. Laatste redmiddel, zodat de quest nooit blijft hangen.
		Z5Verhaal.droom(p, f);
	}

	/** Is de finale voor deze speler kort geleden gestart? */
	static boolean bezig(ServerPlayer p) {
		var t = GESTART.get(p.getUUID());
		// For example, a start at game time 1000 keeps bezig true through 1899 (900 ticks, 45 s at
		// 20 ticks per second).
		return t != null && p.level().getGameTime() - t < OPNIEUW_NA;
	}

	/** Wist de startregistratie van deze speler. */
	static void vergeet(ServerPlayer p) {
		GESTART.remove(p.getUUID());
	}

	/** Zilverstaart is verslagen; is de Grauwe Droom aan de beurt, dan start die. */
	public static void spionVerslagen(ServerPlayer p) {
		NpcApi.meld(p, "z5_zilverstaart", "verslagen");
		// Clears the spy's start time; if the droom is next, start records a fresh one.
		GESTART.remove(p.getUUID());
		if (volgende(p) == Fase.DROOM) start(p);
	}

	/** De Grauwe Droom is opgevrolijkt. */
	public static void droomOpgevrolijkt(ServerPlayer p) {
		NpcApi.meld(p, "z5_droom", "opgevrolijkt");
		GESTART.remove(p.getUUID());
	}
}
