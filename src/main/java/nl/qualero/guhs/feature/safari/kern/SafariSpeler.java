package nl.qualero.guhs.feature.safari.kern;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkData;

/**
 * Alles over één speler: dex, foto's, geheimpjes, badges, quests, dagvoorraad en wachttijden.
 *
 * <p>De klant heeft er hetzelfde beeld van; die krijgt steeds een kopie via {@link SafariSync}. Wie
 * iets wil dat voor alle kanten klopt, zet het via hier — dan komt het de klant ook bij.
 */
public final class SafariSpeler {
	/** Een bord kopen kan een week per soort. */
	public static final long BORD_COOLDOWN = 7L * 24 * 60 * 60 * 1000;

	/** Eén dexregel: gezien of niet, de beste ster en de foto daarbij. */
	public record DexRegel(boolean gezien, int sterren, CompoundTag foto) {
	}

	/**
	 * Callers write into what this returns and then call veranderd, so the returned compound is
	 * the stored record itself.
	 */
	static CompoundTag tag(MinecraftServer server, UUID id) {
		return SafariData.speler(server, id);
	}

	/** Een wijziging opslaan en, als de speler online is, meteen naar zijn kant sturen. */
	private static void veranderd(MinecraftServer server, UUID id) {
		// The change is saved whether or not the player is online. Offline players get their state
		// when they log in, through SafariSync.bijInloggen.
		SafariData.vuil(server);
		ServerPlayer p = server.getPlayerList().getPlayer(id);
		if (p != null) {
			SafariSync.stuur(p);
		}
	}

	// -------------------------------------------------------------------------------------------
	// Dex
	// -------------------------------------------------------------------------------------------

	public static DexRegel dex(MinecraftServer server, UUID id, String soort) {
		// An unknown soort gives (false, 0, empty tag). The photo is copied, so changing the
		// returned tag leaves the stored one alone.
		CompoundTag d = tag(server, id).getCompoundOrEmpty("Dex").getCompoundOrEmpty(soort);
		return new DexRegel(d.getBooleanOr("Gezien", false), d.getIntOr("Sterren", 0), d.getCompoundOrEmpty("Foto").copy());
	}

	/** Alle soorten waarvan deze speler een foto heeft. */
	public static Set<String> gefotografeerd(MinecraftServer server, UUID id) {
		Set<String> uit = new LinkedHashSet<>();
		CompoundTag dex = tag(server, id).getCompoundOrEmpty("Dex");
		for (String s : dex.keySet()) {
			// Only a star counts as a photo. A species that is merely seen (Gezien) is left out.
			if (dex.getCompoundOrEmpty(s).getIntOr("Sterren", 0) > 0) {
				uit.add(s);
			}
		}
		return uit;
	}

	/**
	 * Aanwezig loggen: in de dex, maar nog geen foto. Levert zelf geen ster op; dat doet {@link
	 * #registreerFoto}.
	 */
	public static boolean spot(MinecraftServer server, UUID id, String soort) {
		CompoundTag d = SafariData.sub(SafariData.sub(tag(server, id), "Dex"), soort);
		// A repeat spot returns false and does not save or send anything.
		if (d.getBooleanOr("Gezien", false)) {
			return false;
		}
		d.putBoolean("Gezien", true);
		veranderd(server, id);
		return true;
	}

	/**
	 * De foto opslaan — en alleen als ie beter is dan wat er al staat.
	 *
	 * @return de oude ster (0 = nog geen foto)
	 */
	public static int registreerFoto(MinecraftServer server, UUID id, String soort, int sterren, CompoundTag foto) {
		// Stars are clamped to 1..3, so 0 becomes 1 and 5 becomes 3. Any call here therefore
		// counts as a photo.
		sterren = Math.max(1, Math.min(3, sterren));
		CompoundTag d = SafariData.sub(SafariData.sub(tag(server, id), "Dex"), soort);
		int was = d.getIntOr("Sterren", 0);
		d.putBoolean("Gezien", true);
		// An equal score keeps the old photo.
		if (sterren <= was) {
			return was;
		}
		// This must be measured before Sterren is written. Otherwise the new photo already counts,
		// the zone looks complete beforehand, and zoneCompleet never fires.
		boolean zoneWasCompleet = zoneCompleet(server, id, zoneVan(soort));
		d.putInt("Sterren", sterren);
		// The photo is stored as a copy, so the caller may reuse its tag. A null photo is stored
		// as an empty tag.
		d.put("Foto", foto == null ? new CompoundTag() : foto.copy());
		veranderd(server, id);
		// Events run after the save, so handlers read the updated dex.
		SafariEvents.dexNieuw(server, id, soort, sterren, was);
		String zone = zoneVan(soort);
		// The zone event fires only on the step from incomplete to complete. It never fires again
		// for later, better photos.
		if (!zoneWasCompleet && zone != null && zoneCompleet(server, id, zone)) {
			SafariEvents.zoneCompleet(server, id, zone);
		}
		return was;
	}

	/** De zone van een soort, of null als de soort onbekend is. */
	private static String zoneVan(String soort) {
		ParkData.Soort s = ParkData.get().soort(soort);
		return s == null ? null : s.zone();
	}

	/**
	 * Heeft de speler alle meetellende soorten van een zone op de foto? De entree telt nooit.
	 */
	public static boolean zoneCompleet(MinecraftServer server, UUID id, String zone) {
		// An unknown species has a null zone. Neither a null zone nor the entree can ever be
		// complete.
		if (zone == null || zone.equals("entree")) {
			return false;
		}
		Set<String> foto = gefotografeerd(server, id);
		boolean iets = false;
		for (ParkData.Soort s : ParkData.get().soorten.values()) {
			if (zone.equals(s.zone()) && telt(s.naam())) {
				iets = true;
				if (!foto.contains(s.naam())) {
					return false;
				}
			}
		}
		return iets; // een zone zonder meetellende soorten geeft geen badge
	}

	/**
	 * Telt deze soort mee voor de zonebadge? Alleen eigen dexsoorten met een zone buiten de entree,
	 * geen decor en geen gouden dikdik.
	 */
	public static boolean telt(String soort) {
		ParkData.Soort s = ParkData.get().soort(soort);
		// A species whose dexSoort points to another entry shares that entry and does not count on
		// its own.
		return s != null && s.zone() != null && !s.zone().isEmpty()
				&& !s.zone().equals("entree")
				&& !soort.equals("gouden_dikdik")
				&& !s.decor()
				&& s.dexSoort().equals(soort);
	}

	// -------------------------------------------------------------------------------------------
	// Geheimpjes, badges en vlaggen
	// -------------------------------------------------------------------------------------------

	public static boolean vindGeheimpje(MinecraftServer server, UUID id, String geheimpje) {
		CompoundTag g = SafariData.sub(tag(server, id), "Geheimpjes");
		// The event fires only the first time a geheimpje is found. Repeats return false without
		// saving.
		if (g.getBooleanOr(geheimpje, false)) {
			return false;
		}
		g.putBoolean(geheimpje, true);
		veranderd(server, id);
		SafariEvents.geheimpje(server, id, geheimpje);
		return true;
	}

	/** De gevonden geheimpjes van deze speler, als ids. */
	public static Set<String> geheimpjes(MinecraftServer server, UUID id) {
		// This is a new set of the keys, so callers may change it without touching the stored
		// data.
		return new LinkedHashSet<>(tag(server, id).getCompoundOrEmpty("Geheimpjes").keySet());
	}

	public static boolean claimBadge(MinecraftServer server, UUID id, String zone) {
		CompoundTag b = SafariData.sub(tag(server, id), "Badges");
		// Each zone badge can be claimed once. A second claim returns false.
		if (b.getBooleanOr(zone, false)) {
			return false;
		}
		b.putBoolean(zone, true);
		veranderd(server, id);
		return true;
	}

	public static boolean heeftBadge(MinecraftServer server, UUID id, String zone) {
		return tag(server, id).getCompoundOrEmpty("Badges").getBooleanOr(zone, false);
	}

	/** Een opgeslagen vlag van deze speler. */
	public static boolean vlag(MinecraftServer server, UUID id, String vlag) {
		return tag(server, id).getCompoundOrEmpty("Vlaggen").getBooleanOr(vlag, false);
	}

	public static void zetVlag(MinecraftServer server, UUID id, String vlag, boolean aan) {
		CompoundTag v = SafariData.sub(tag(server, id), "Vlaggen");
		// Setting a flag to the value it already has saves and sends nothing.
		if (v.getBooleanOr(vlag, false) == aan) {
			return;
		}
		if (aan) {
			v.putBoolean(vlag, true);
		} else {
			// Turning a flag off removes the key rather than storing false, because a missing key
			// already reads as off.
			v.remove(vlag);
		}
		veranderd(server, id);
	}

	// -------------------------------------------------------------------------------------------
	// Quests
	// -------------------------------------------------------------------------------------------

	/** De opgeslagen stand van een quest, of `""` als er niets staat. */
	public static String quest(MinecraftServer server, UUID id, String quest) {
		return tag(server, id).getCompoundOrEmpty("Quests").getStringOr(quest, "");
	}

	public static void zetQuest(MinecraftServer server, UUID id, String quest, String stand) {
		// This always saves and sends, even when the stand is unchanged.
		SafariData.sub(tag(server, id), "Quests").putString(quest, stand);
		veranderd(server, id);
	}

	// -------------------------------------------------------------------------------------------
	// Dagvoorraad
	// -------------------------------------------------------------------------------------------

	/** De stand van een dagteller voor vandaag. */
	public static int vandaag(MinecraftServer server, UUID id, String teller) {
		return dag(server, id).getIntOr(teller, 0);
	}

	/**
	 * Op de dagteller tellen, tot aan het plafond. Wat er niet meer bij past vervalt.
	 *
	 * @return wat er werkelijk bij gekomen is
	 */
	public static int telDag(MinecraftServer server, UUID id, String teller, int n, int max) {
		CompoundTag d = dag(server, id);
		int al = d.getIntOr(teller, 0);
		// Example: al=8, max=10, n=5 gives erbij=2. If al is already at or over max, or n is
		// negative, erbij is 0, so a counter never goes down.
		int erbij = Math.max(0, Math.min(n, max - al));
		if (erbij > 0) {
			d.putInt(teller, al + erbij);
			veranderd(server, id);
		}
		return erbij;
	}

	/** De dag-sub, en alvast op nul als het een nieuwe dag is. */
	private static CompoundTag dag(MinecraftServer server, UUID id) {
		CompoundTag t = tag(server, id);
		long nu = Klok.dag();
		// A record without DagNr reads Long.MIN_VALUE and is reset as a new day. The reset only
		// marks the data dirty. The client sees the cleared day with the next veranderd.
		if (t.getLongOr("DagNr", Long.MIN_VALUE) != nu) {
			t.putLong("DagNr", nu);
			// The whole Dag compound is replaced, so every counter resets at once.
			t.put("Dag", new CompoundTag());
			SafariData.vuil(server);
		}
		return SafariData.sub(t, "Dag");
	}

	// -------------------------------------------------------------------------------------------
	// Borden
	// -------------------------------------------------------------------------------------------

	/** Wanneer het bord weer mag — 0 = nu meteen. */
	public static long bordVrijOp(MinecraftServer server, UUID id, String soort) {
		// A sign that was never bought has no entry and reads 0.
		return tag(server, id).getCompoundOrEmpty("Bord").getLongOr(soort, 0L);
	}

	public static boolean kanBordKopen(MinecraftServer server, UUID id, String soort) {
		// The check is inclusive: at exactly the stored moment the sign may be bought again.
		return Klok.nu() >= bordVrijOp(server, id, soort);
	}

	/** Gekocht — de week begint te lopen. Zie {@link #kanBordKopen}. */
	public static void bordGekocht(MinecraftServer server, UUID id, String soort) {
		// The stored value is when the sign is free again, not when it was bought. Example: now
		// plus 604,800,000 ms, which is one week.
		SafariData.sub(tag(server, id), "Bord").putLong(soort, Klok.nu() + BORD_COOLDOWN);
		veranderd(server, id);
	}

	// -------------------------------------------------------------------------------------------
	// Gemak

	public static DexRegel dex(ServerPlayer p, String soort) {
		// These overloads look up the server and UUID from the player and pass them on.
		return dex(p.level().getServer(), p.getUUID(), soort);
	}

	public static int registreerFoto(ServerPlayer p, String soort, int sterren, CompoundTag foto) {
		return registreerFoto(p.level().getServer(), p.getUUID(), soort, sterren, foto);
	}

	public static boolean vlag(ServerPlayer p, String vlag) {
		return vlag(p.level().getServer(), p.getUUID(), vlag);
	}

	public static void zetVlag(ServerPlayer p, String vlag, boolean aan) {
		zetVlag(p.level().getServer(), p.getUUID(), vlag, aan);
	}

	/** Alle gegevens van deze speler wissen. */
	public static void wis(MinecraftServer server, UUID id) {
		// After wiping, an online player's client is sent the state as it now stands.
		SafariData.wis(server, id);
		veranderd(server, id);
	}

	private SafariSpeler() {
	}
}
