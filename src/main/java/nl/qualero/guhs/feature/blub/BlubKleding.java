package nl.qualero.guhs.feature.blub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;

/** De kleding van BlubGuh: strikjes in elke verfkleur (getint, altijd vrij) en kledingstukken per plek
 *  die eerst ontgrendeld moeten worden. Elk stuk is een id, een plek, een renderkleur en een naam.
 */
public final class BlubKleding {

	/** Waar een stuk op BlubGuh zit. */
	public enum Plek {
		STRIK,
		HOOFD,
		NEK,
		LIJF,
		OGEN;

		public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

		public net.minecraft.network.chat.Component naam() {
			return net.minecraft.network.chat.Component.translatable("gui.guhs.blubguh.kast.plek." + id());
		}
	}

	/**
	 * Tinted stukken are the ribbons. They are never locked and all share one bone, coloured by
	 * kleur.
	 */
	public record Stuk(String id, Plek plek, int kleur, net.minecraft.network.chat.Component naam, boolean getint) {
		// getinte stukken delen het strik-bot; de rest heeft een eigen "kl_"-bot
		public String bone() { return getint ? "strik" : "kl_" + id; }

		public boolean opSlot() { return !getint; }
	}

	private static final java.util.Map<String, Stuk> ALLES = new java.util.LinkedHashMap<>();

	/** De kledingstukken die als item bestaan en ontgrendeld moeten worden. */
	public static final java.util.List<String> KLEDING = java.util.List.of(
			"slaapmutsje", "sjaaltje", "sterrenkroontje", "bubbelhelm",
			"pyjamaatje", "slaapmaskertje", "bloemenkransje", "brilletje");

	public static final java.util.Set<String> DOORZICHTIG = java.util.Set.of("bubbelhelm");

	/**
	 * An existing id is replaced but keeps its original position in the map.
	 */
	public static void voegToe(Stuk stuk) { ALLES.put(stuk.id(), stuk); }

	static {
		// Every dye colour gets a free ribbon with the id "strik_<colour>". The mask keeps the low
		// 24 RGB bits and drops alpha.
		for (DyeColor kleur : DyeColor.values()) voegToe(new Stuk(
				"strik_" + kleur.getName(), Plek.STRIK, kleur.getTextureDiffuseColor() & 0xFFFFFF,
				net.minecraft.network.chat.Component.translatable("gui.guhs.blubguh.kast.strik",
						net.minecraft.network.chat.Component.translatable("color.minecraft." + kleur.getName())), true));
		// These ids must match BlubKleding.KLEDING one for one, because each id there gets an item
		// that looks up its Stuk here.
		kleding("slaapmutsje", Plek.HOOFD, 0x96BAEE);
		kleding("sjaaltje", Plek.NEK, 0xEE708C);
		kleding("sterrenkroontje", Plek.HOOFD, 0xF0C450);
		kleding("bubbelhelm", Plek.HOOFD, 0xC4E6FC);
		kleding("pyjamaatje", Plek.LIJF, 0xB0CEF6);
		kleding("slaapmaskertje", Plek.OGEN, 0xBCA0E2);
		kleding("bloemenkransje", Plek.HOOFD, 0xFAF6DE);
		kleding("brilletje", Plek.OGEN, 0x9C7046);
	}

	private static void kleding(String id, Plek plek, int kleur) {
		voegToe(new Stuk(id, plek, kleur,
				net.minecraft.network.chat.Component.translatable("gui.guhs.blubguh.kast.kleding." + id), false));
	}

	private BlubKleding() {}

	@Nullable
	public static Stuk stuk(String id) { return ALLES.get(id); }

	/**
	 * The list follows insertion order, so ribbons come before kleding, and it is a new list on
	 * every call.
	 */
	public static List<Stuk> van(Plek plek) {
		List<Stuk> out = new ArrayList<>();
		for (Stuk s : ALLES.values()) if (s.plek() == plek) out.add(s);
		return Collections.unmodifiableList(out);
	}

	/** Vrije stukken mogen altijd; in creative mag alles; anders alleen als de speler het stuk ontgrendeld heeft. */
	public static boolean mag(Player player, Stuk stuk) {
		// Free stukken are checked first, so they never touch the saved player data.
		return !stuk.opSlot() || player.isCreative() || BlubKledingUnlocks.heeft(player, stuk.id());
	}

	/** De ontgrendelde stukken zoals de client ze kent. */
	public static final class Client {
		public static final java.util.Set<String> ONTGRENDELD = new java.util.HashSet<>();
		private Client() {}
		/**
		 * This mirrors mag() on the client without the creative check. It only knows what has been
		 * put into ONTGRENDELD.
		 */
		public static boolean heeft(Stuk stuk) { return !stuk.opSlot() || ONTGRENDELD.contains(stuk.id()); }
	}
}
