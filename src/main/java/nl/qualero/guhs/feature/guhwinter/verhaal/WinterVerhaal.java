/*
 * Defines the three winter story lines (sint, kerst and oudjaar) as Verhaallijn objects and wires
 * their rewards. register builds each line through the shared lijn builder, which turns the
 * server-wide winter phase and the player's step into a status key. It also adds per-step goals
 * that point at named anchors. The opStap hooks are added only after the three static fields are
 * set, because Hoofdstuk.lijn reads those fields. A line that crosses its last step calls beloon,
 * and the other winter classes are registered at the end.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterFase;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.world.ModDimensions;

/**
 * De drie verhaallijnen van de winter: sint, kerst en oudjaar. Elke lijn gaat open in haar eigen
 * fase en geeft bij afronding een blok en pepernoten.
 */
public final class WinterVerhaal {
	public static final String GROEP = "guhwinter";

	// sint-stappen
	public static final int S_INTOCHT = 0, S_OZOVADS = 1, S_PAKJES = 2, S_TERUG = 3, S_SCHOEN = 4, S_PAKJESAVOND = 5;
	// kerst-stappen
	public static final int K_BOOM = 0, K_SPARREN = 1, K_VERSIEREN = 2, K_WANDELING = 3, K_OPA = 4, K_DINER = 5;
	// oudjaar-stappen
	public static final int O_OLIEBOLLEN = 0, O_VOORNEMENS = 1;
	// pakjes nodig in de pakjes-stap
	public static final int PAKJES_NODIG = 5;
	/**
	 * These are the reward amounts; beloon's switch uses the same numbers 15, 15 and 10.
	 */
	public static final int NOTEN_SINT = 15;
	public static final int NOTEN_KERST = 15;
	public static final int NOTEN_OUDJAAR = 10;

	/** De hoofdstukken van de winter. */
	public enum Hoofdstuk {
		/**
		 * The second argument is the step count and matches the step constants: sint 0–5, kerst
		 * 0–5, oudjaar 0–1.
		 */
		SINT("guhwinter_sint", 6),
		KERST("guhwinter_kerst", 6),
		OUDJAAR("guhwinter_oudjaar", 2);

		public final String id;
		public final int stappen;

		Hoofdstuk(String id, int stappen) {
			this.id = id;
			this.stappen = stappen;
		}

		/** Is dit hoofdstuk al open voor deze fase? */
		public boolean open(GuhwinterFase fase) {
			// Outside an active winter nothing is open. The chapters build up over the phases: in
			// the oudjaar phase all three are open.
			if (!fase.bezig()) return false;
			return switch (this) {
				case SINT -> true;
				case KERST -> fase.kerst() || fase.oudjaar();
				case OUDJAAR -> fase.oudjaar();
			};
		}

		/** De verhaallijn van dit hoofdstuk. */
		public Verhaallijn lijn() {
			return switch (this) {
				case SINT -> WinterVerhaal.SINT;
				case KERST -> WinterVerhaal.KERST;
				case OUDJAAR -> WinterVerhaal.OUDJAAR;
			};
		}

		@Nullable
		public static Hoofdstuk van(String naam) {
			// Matches the enum name ignoring case, or the exact id. "kerst", "KERST" and
			// "guhwinter_kerst" all give KERST; anything else gives null.
			for (Hoofdstuk h : values()) if (h.name().equalsIgnoreCase(naam) || h.id.equals(naam)) return h;
			return null;
		}
	}

	/**
	 * These are assigned in register and are null before it runs, which is why lijn's reward
	 * lambda checks for null.
	 */
	public static Verhaallijn SINT;
	public static Verhaallijn KERST;
	public static Verhaallijn OUDJAAR;

	private WinterVerhaal() {
	}

	/**
	 * The order matters: blocks register first, then the three lines are assigned, and only then
	 * does the opStap loop run, since h.lijn() would still return null before that. At S_PAKJES
	 * the sint line lists the found packages against PAKJES_NODIG (5); other steps list nothing.
	 */
	public static void register(IEventBus modBus) {
		VerhaalBlokken.register(modBus);

		// sint: in de pakjes-stap telt de lijn de gevonden pakjes
		SINT = lijn(Hoofdstuk.SINT, "guhs:guhwinter_pakjesstapel",
				(p, fase) -> sleutelSint(p, fase), "5_wacht", "5_kort")
				.nodig((p, fase) -> fase == S_PAKJES ? List.of(
						Verhaallijn.nodig("guhs:guhwinter_pakjesstapel",
								"gui.guhs.verhalen.guhwinter_sint.nodig.pakjes",
								VerhaalStappen.pakjesGevonden(p), PAKJES_NODIG)) : List.of())
				.doel(WinterVerhaal::doelSint)
				.registreer();
		// Kerst and oudjaar use the plain step number as their key, so step 3 gives "3".
		KERST = lijn(Hoofdstuk.KERST, "guhs:guhwinter_kerststukje",
				(p, fase) -> String.valueOf(fase))
				.doel(WinterVerhaal::doelKerst)
				.registreer();
		OUDJAAR = lijn(Hoofdstuk.OUDJAAR, "guhs:guhwinter_oliebollenkraam",
				(p, fase) -> String.valueOf(fase))
				.doel(WinterVerhaal::doelOudjaar)
				.registreer();

		// Elke lijn die afrondt geeft zijn beloning.
		for (Hoofdstuk h : Hoofdstuk.values()) {
			h.lijn().opStap((p, oud, nieuw) -> {
				// Only the move across the last step pays out, for example kerst going from 5 to
				// 6. A move from 6 to 7, or any move back, does not.
				if (nieuw >= h.stappen && oud < h.stappen) beloon(p, h);
			});
		}
		WinterScenes.register();
		WinterGesprek.register();
		VerhaalStappen.register();
		Wandeling.register();
		Voornemens.register();
		WinterVerhaalCommando.register();
	}

	public static void payloads(PayloadRegistrar registrar) {
		WinterVerhaalPayloads.register(registrar);
	}

	/** Voegt de verhaalblokken toe aan het creative-tabblad. */
	public static void creative(Consumer<ItemStack> output) {
		VerhaalBlokken.creative(output);
	}

	// -- intern -------------------------------------------------------------------------------

	/** Gedeelde opbouw van een lijn: sleutels voor klaar, voorbij en wacht, en de beloning. */
	private static Verhaallijn.Builder lijn(Hoofdstuk h, String icoon,
	                                        BiFunction<ServerPlayer, Integer, String> sleutel,
	                                        String... extra) {
		// Every line gets "wacht" and "voorbij" first, then its own extras. For sint that gives
		// wacht, voorbij, 5_wacht, 5_kort.
		String[] alle = new String[extra.length + 2];
		alle[0] = "wacht";
		alle[1] = "voorbij";
		System.arraycopy(extra, 0, alle, 2, extra.length);
		// The reward counts as done once the line is klaar. The null check covers a call made
		// before the static field is assigned.
		return Verhaallijn.maak(h.id, GROEP).stappen(h.stappen).icoon(icoon).doelregel(true)
				.sleutel((p, fase) -> {
					// This check comes before the winter phase, so a finished line reads "klaar"
					// even after the winter. Otherwise "voorbij", "wacht" or the line's own key
					// follow, in that order.
					if (fase >= h.stappen) return "klaar";
					GuhwinterFase f = fase(p);
					if (!f.bezig()) return "voorbij";
					if (!h.open(f)) return "wacht";
					return sleutel.apply(p, fase);
				})
				.extraSleutels(alle)
				.beloningen(p -> List.of(Verhaallijn.beloning(icoon, h.lijn() != null && h.lijn().klaar(p))));
	}

	/** De sleutel van een sint-stap; de pakjesavond-stap hangt af van de fase. */
	private static String sleutelSint(ServerPlayer p, int stap) {
		// "Before the pakjesavond" relies on GuhwinterFase declaration order. Every step other
		// than 5 uses its own number.
		if (stap == S_PAKJESAVOND) {
			// Vóór de pakjesavond wacht de stap.
			if (fase(p).ordinal() < GuhwinterFase.PAKJESAVOND.ordinal()) return "5_wacht";
			// Buiten de sint-fase volgt de korte versie.
			if (!fase(p).sint()) return "5_kort";
		}
		return String.valueOf(stap);
	}

	public static GuhwinterFase fase(ServerPlayer p) {
		// The phase is taken from the server, so every player shares the same one.
		return Guhwinter.fase(p.level().getServer());
	}

	/** Is het hoofdstuk voor deze speler nu open? */
	public static boolean open(ServerPlayer p, Hoofdstuk h) {
		return h.open(fase(p));
	}

	/** Is de sint-fase voorbij? */
	public static boolean terugblik(MinecraftServer server) {
		GuhwinterFase f = Guhwinter.fase(server);
		return !f.sint();
	}

	@Nullable
	private static Doel plek(String anker, String sleutel) {
		GuhwinterAnkers.Anker a = GuhwinterAnkers.zoek(anker);
		// Returns null when the anchor is not found, in which case the step has no goal.
		return a == null ? null : Doel.plek(ModDimensions.GUHMENSION, a.pos(),
				Component.translatable("guhwinter.verhaal.doel." + sleutel));
	}

	/** Het doel per sint-stap. */
	@Nullable
	private static Doel doelSint(ServerPlayer p, int stap) {
		if (!open(p, Hoofdstuk.SINT)) return null;
		return switch (stap) {
			case S_INTOCHT -> plek("kade_boot", "plein");
			case S_OZOVADS -> plek("paard_verstop", "spoor");
			case S_PAKJES -> plek("plein_midden", "pakjes");
			case S_TERUG -> plek("kade_boot", "boot");
			case S_SCHOEN -> plek("schoorsteen_schoen", "schoen");
			// At step 5, once the sint phase is over, the goal is joost, in line with the "5_kort"
			// key; before that it is the house table.
			default -> terugblik(p.level().getServer())
					? plek("npc_joost", "joost") : plek("huis_tafel_midden", "huis");
		};
	}

	/** Het doel per kerst-stap. */
	@Nullable
	private static Doel doelKerst(ServerPlayer p, int stap) {
		if (!open(p, Hoofdstuk.KERST)) return null;
		return switch (stap) {
			case K_BOOM -> plek("npc_joost", "joost");
			case K_SPARREN -> plek("paard_verstop", "sparren");
			case K_VERSIEREN -> plek("kerstboom_voor", "boom");
			case K_WANDELING -> plek("wandel_0", "vijver");
			case K_OPA -> plek("npc_corine", "huis");
			default -> plek("huis_tafel_midden", "tafel");
		};
	}

	@Nullable
	private static Doel doelOudjaar(ServerPlayer p, int stap) {
		if (!open(p, Hoofdstuk.OUDJAAR)) return null;
		// Every step other than O_OLIEBOLLEN points to the board.
		return stap == O_OLIEBOLLEN ? plek("npc_lin", "lin") : plek("prikbord", "prikbord");
	}

	/** Elke afgeronde lijn: zijn blok en een zak pepernoten, eenmalig. */
	static void beloon(ServerPlayer p, Hoofdstuk h) {
		// Returns early unless eenmalig(p, "beloning") returns true, so the block and nuts depend
		// on that flag and not on how often opStap fires.
		if (!h.lijn().eenmalig(p, "beloning")) return;
		ItemStack blok = new ItemStack((ItemLike) switch (h) {
			case SINT -> VerhaalBlokken.PAKJESSTAPEL_ITEM.get();
			case KERST -> VerhaalBlokken.KERSTSTUKJE_ITEM.get();
			case OUDJAAR -> VerhaalBlokken.OLIEBOLLENKRAAM_ITEM.get();
		});
		// pepernoten per hoofdstuk
		int noten = switch (h) {
			case SINT -> 15;
			case KERST -> 15;
			case OUDJAAR -> 10;
		};
		// The name is read before add, since a successful add can empty the stack. If the
		// inventory is full, the block is dropped at the player instead.
		Component naam = blok.getHoverName();
		if (!p.getInventory().add(blok)) p.drop(blok, false);
		Guhwinter.geefPepernoten(p, noten);
		p.sendSystemMessage(Component.translatable("guhwinter.verhaal.klaar." + h.name().toLowerCase(Locale.ROOT),
				naam.copy().withStyle(ChatFormatting.LIGHT_PURPLE), noten).withStyle(ChatFormatting.GOLD));
		p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.3f);
	}
}
