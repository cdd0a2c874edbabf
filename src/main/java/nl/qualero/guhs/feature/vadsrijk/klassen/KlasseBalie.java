/*
 * Runs the server side of the class counter screen: opening it, choosing a first class, switching
 * class, handing out starter weapons and potions, and answering button actions from the client.
 * Three per-player maps keyed by UUID hold shared state: the session (position and game time when
 * opened), the last mode sent, and the class tab being viewed. Every screen refresh goes through
 * stuur, which records the mode and sends the full state tag built by staat. actie reads that
 * recorded mode to decide which screen to resend, and vergeet drops all three entries for a
 * player.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/**
 * De server-kant van het Klassetempeltje.
 */
public final class KlasseBalie {
	/** Wat een startwapen kost voor wie dat van die klasse al eerder kreeg. */
	public static final long WAPEN_PRIJS = 30;

	/** Waar en wanneer iemand voor het laatst aan de balie stond. */
	private record Sessie(Vec3 pos, long tijd) {}

	/** Wie waar en wanneer de balie opende. */
	private static final Map<UUID, Sessie> SESSIES = new HashMap<>();

	/** Wat iemand net te zien kreeg. Hiermee kiest actie het volgende scherm. */
	private static final Map<UUID, String> MODUS = new HashMap<>();

	/** Welke klassetab iemand bekijkt. */
	private static final Map<UUID, String> TAB = new HashMap<>();

	/** Hoeveel kleine VADSdrankjes een nieuwe speler krijgt. */
	public static final int START_DRANKJES = 5;

	private KlasseBalie() {
	}

	/** Opent de balie en onthoudt waar en wanneer. */
	public static void open(ServerPlayer p) {
		// Stores the opening position and game time; aanBalie later measures walked distance and
		// elapsed ticks against this entry, so reopening resets both.
		SESSIES.put(p.getUUID(), new Sessie(p.position(), p.level().getGameTime()));
		// Clearing the tab makes bekeken fall back to the player's active class on a fresh visit.
		TAB.remove(p.getUUID());
		stuur(p, "balie");
		Tips_.toon(p, "balie");
	}

	/** Toont de kiesbak, tenzij er al een klasse gekozen is. */
	public static boolean kiesEerste(ServerPlayer p) {
		// Only the first choice goes through here; once the gekozen flag is set, the player gets a
		// message and false instead of the chooser screen.
		if (gekozen(p)) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.kies.al")
					.withStyle(ChatFormatting.LIGHT_PURPLE));
			return false;
		}
		stuur(p, "kies");
		return true;
	}

	/**
	 * The requested tab is remembered only when Klassen knows the id. An unknown id keeps the
	 * previous tab, and the spec screen is still sent for whatever bekeken resolves to.
	 */
	public static void vraagSpec(ServerPlayer p, String klasse) {
		if (Klassen.van(klasse) != null) {
			TAB.put(p.getUUID(), klasse);
		}
		stuur(p, "spec");
	}

	public static void boom(ServerPlayer p) {
		if (!Vadsrijk.in(p)) {
			return;
		}
		TAB.remove(p.getUUID());
		// A player still within the counter session gets the counter screen rather than the bare
		// tree.
		stuur(p, aanBalie(p) ? "balie" : "boom");
		Tips_.toon(p, "boom");
	}

	/** Heeft deze speler ooit een klasse gekozen. */
	public static boolean gekozen(ServerPlayer p) {
		// Reads the flag from the player's klassen extra tag; a player without the key counts as
		// not having chosen.
		return Spelers.data(p).extra("klassen").getBooleanOr("gekozen", false);
	}

	/**
	 * Geeft het startwapen van een klasse: gratis de eerste keer, daarna
	 * voor de gegeven prijs.
	 */
	public static boolean geefStartwapen(ServerPlayer p, String klasse, long prijs) {
		if (Klassen.van(klasse) == null) {
			return false;
		}
		CompoundTag extra = Spelers.data(p).extra("klassen");
		// Free when this class's start flag is not set, or when the price is zero or negative.
		// Example: flag already true and prijs 30 means 30 coins must be taken; if that fails,
		// nothing changes and false is returned.
		boolean gratis = !extra.getBooleanOr("start_" + klasse, false) || prijs <= 0;
		if (!gratis && !Spelers.neemMunten(p, prijs)) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.wapen.te_duur",
					Spelers.munten(prijs)).withStyle(ChatFormatting.GRAY));
			return false;
		}
		// Clearing the flag is required because startwapen returns early while it is true, so a
		// paid weapon would otherwise never be handed out; startwapen sets it back to true after
		// giving the item.
		extra.putBoolean("start_" + klasse, false);
		startwapen(p, klasse);
		return true;
	}

	/**
	 * Wisselt naar een andere klasse en geeft zo nodig het startwapen.
	 */
	public static boolean wissel(ServerPlayer p, String klasse) {
		Klasse gevonden = Klassen.van(klasse);
		SpelerData data = Spelers.data(p);
		// Refuses unknown ids and a switch to the class that is already active.
		if (gevonden == null || klasse.equals(data.klasse)) {
			return false;
		}

		Spelers.wisselKlasse(p, klasse);
		// Switching also counts as having chosen, so kiesEerste and the kies action refuse
		// afterwards.
		data.extra("klassen").putBoolean("gekozen", true);
		Basisaanval.vergeet(p.getUUID());
		// Gives the starter weapon only if this class never had one.
		startwapen(p, klasse);
		Spelers.sync(p);
		return true;
	}

	/**
	 * Geeft het startwapen van een klasse, zolang de speler dat van die
	 * klasse nog niet heeft gekregen.
	 */
	static void startwapen(ServerPlayer p, String klasse) {
		CompoundTag extra = Spelers.data(p).extra("klassen");
		if (extra.getBooleanOr("start_" + klasse, false)) {
			return;
		}

		// Any class id other than the two named ones gets the sword base type, unknown ids
		// included.
		String type = switch (klasse) {
			case "vadsmagier" -> "rozenstaf";
			case "pluisjager" -> "pluisboog";
			default -> "kussenzwaard";
		};
		BasisType bt = BasisTypes.van(type);
		if (bt == null) {
			return;
		}
		// Rolls a level 1 common item of that base type with the player's random source and marks
		// it bound.
		Uitrusting u = Rollen.rol(bt, 1, Zeldzaamheid.GEWOON, p.getRandom()).metGebonden(true);

		ItemStack stack = Rollen.stack(u);
		// If the base type is missing or the rolled stack is empty, the method returns before the
		// flag is set, so a later call tries again.
		if (stack.isEmpty()) {
			return;
		}
		// When the inventory cannot take the stack, it is dropped at the player.
		if (!p.getInventory().add(stack)) {
			p.drop(stack, false);
		}
		// The flag is set only after the item was added or dropped.
		extra.putBoolean("start_" + klasse, true);
	}

	/**
	 * Geeft eenmalig een stapel kleine VADSdrankjes.
	 */
	public static void startDrankjes(ServerPlayer p) {
		CompoundTag extra = Spelers.data(p).extra("klassen");
		// Guarded by its own flag, so the potions are handed out at most once per player data.
		if (extra.getBooleanOr("start_drankjes", false)) {
			return;
		}
		ItemStack drankjes = new ItemStack(EcoSpul.KLEIN_VADSDRANKJE.get(), START_DRANKJES);
		if (!p.getInventory().add(drankjes)) {
			p.drop(drankjes, false);
		}
		extra.putBoolean("start_drankjes", true);
	}

	/** Heeft de speler de balie onlangs geopend en is hij niet te ver gelopen. */
	public static boolean aanBalie(ServerPlayer p) {
		Sessie s = SESSIES.get(p.getUUID());
		// All four must hold: a session exists, the player is in Vadsrijk, fewer than 20 * 30 * 20
		// = 12000 game ticks have passed (ten minutes at 20 ticks per second), and the player is
		// within 12 blocks of the opening spot. Example: opened at tick 1000 and now at tick 12999
		// gives 11999 < 12000, so the player is still at the counter; at tick 13000 the player is
		// not.
		return s != null
				&& Vadsrijk.in(p)
				&& p.level().getGameTime() - s.tijd() < 20 * 30 * 20
				&& p.position().distanceTo(s.pos()) <= 12;
	}

	/** Welke klasse iemand in het scherm bekijkt. */
	static String bekeken(ServerPlayer p) {
		String t = TAB.get(p.getUUID());
		// A stored tab counts only while it still names a known class; otherwise the active class
		// id is used.
		return t != null && Klassen.van(t) != null ? t : Spelers.klasse(p).id();
	}

	// --- acties uit het scherm -----------------------------------------------

	static void actie(ServerPlayer p, String soort, String arg) {
		if (!Vadsrijk.in(p)) {
			return;
		}
		ServerLevel wereld = p.level();
		// This is the mode last sent by stuur; a player with no recorded mode is treated as being
		// on the tree screen.
		String modus = MODUS.getOrDefault(p.getUUID(), "boom");

		// tab, koop, respec and wapen fall out of the switch to the resend at the end. All other
		// cases return by themselves, and an unknown kind does nothing.
		switch (soort) {
			case "tab" -> {
				if (Klassen.van(arg) == null) {
					return;
				}
				// Only the tab changes here; the resend after the switch shows it.
				TAB.put(p.getUUID(), arg);
			}

			case "koop" -> {
				// Gelukt: geluid en deeltjes als bevestiging.
				String nee = Boom.koop(p, bekeken(p), arg);
				// Boom.koop returns null on success, otherwise a reason that becomes the suffix of
				// the translation key.
				if (nee == null) {
					Fx.geluid(wereld, p.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.4f);
					Fx.geluid(wereld, p.position(), SoundEvents.PLAYER_LEVELUP, 0.4f, 1.8f);
					wereld.sendParticles(ParticleTypes.CHERRY_LEAVES,
							p.getX(), p.getY() + 1.5, p.getZ(), 16, 0.5, 0.4, 0.5, 0.02);
				} else {
					p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.boom.nee." + nee)
							.withStyle(ChatFormatting.GRAY));
				}
			}

			case "respec" -> {
				// Respec needs the counter session; away from it the request is ignored with no
				// refresh.
				if (!aanBalie(p)) {
					return;
				}
				SpelerData data = Spelers.data(p);
				// The respec timer uses wall-clock milliseconds, not game time; on failure the
				// value from respecOver is formatted by tijd.
				String nee = Boom.respec(data, bekeken(p), System.currentTimeMillis());
				if (nee == null) {
					// Player data is synced only after a successful respec.
					Spelers.sync(p);
					Fx.geluid(wereld, p.position(), SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f);
					Fx.geluid(wereld, p.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 1f, 1.2f);
					p.sendSystemMessage(Component.translatable("vadsrijk.klassen.respec.klaar")
							.withStyle(ChatFormatting.LIGHT_PURPLE));
				} else {
					p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.respec.nee." + nee,
							tijd(Boom.respecOver(data, System.currentTimeMillis())))
							.withStyle(ChatFormatting.GRAY));
				}
			}

			case "wapen" -> {
				// The counter check and the weapon grant must both succeed before effects play;
				// geefStartwapen already shows its own message when coins are short.
				if (!aanBalie(p) || !geefStartwapen(p, arg, WAPEN_PRIJS)) {
					return;
				}
				Fx.geluid(wereld, p.position(), SoundEvents.ARMOR_EQUIP_GOLD.value(), 1f, 1f);
				wereld.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1.0, p.getZ(),
						20, 0.4, 0.8, 0.4, 0.05);
				p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.wapen.gekregen",
						Component.translatable(Klassen.ofRidder(arg).naamKey()))
						.withStyle(ChatFormatting.LIGHT_PURPLE));
			}

			case "kies" -> {
				// Ignored once a class has been chosen or when the id is unknown, so this path
				// works only for the first choice.
				if (gekozen(p) || Klassen.van(arg) == null) {
					return;
				}
				SpelerData data = Spelers.data(p);
				// Unlike wissel, this sets the class directly on the data, and it sets vads and
				// energie to -1 before the sync.
				data.klasse = arg;
				data.vads = -1;
				data.energie = -1;
				data.extra("klassen").putBoolean("gekozen", true);

				// The starter weapon and the potions each check their own flags, then a single
				// sync sends the changed data.
				startwapen(p, arg);
				startDrankjes(p);
				Spelers.sync(p);

				// Fanfare bij de keuze.
				Fx.geluid(wereld, p.position(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
				wereld.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
						p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.5, 0.8, 0.5, 0.3);
				RijkScenes.titel(p,
						Component.translatable("vadsrijk.klassen.kies.titel",
								Component.translatable(Spelers.klasse(p).naamKey()))
								.withStyle(ChatFormatting.LIGHT_PURPLE),
						Component.translatable("vadsrijk.klassen.kies.onder." + arg),
						70, 0xFF7AC8);

				Tips_.toon(p, "gekozen");

				// De tip over de knuffelsprong volgt twaalf seconden later.
				Later.na(12 * 20, () -> Tips.toon(p, "vadsrijk.kern.tip.knuffelsprong"));
				// Returns without the screen resend at the end of actie.
				return;
			}

			case "spec_scherm" -> {
				stuur(p, "spec");
				return;
			}

			case "spec_kies" -> {
				Spec spec = Spec.van(arg);
				// The spec must belong to the class currently being viewed.
				if (spec == null || !spec.klasse.equals(bekeken(p))) {
					return;
				}
				String nee = Specs.kies(p, spec);
				// Only a failure resends the spec screen, together with the reason message.
				if (nee != null) {
					p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.spec.nee." + nee)
							.withStyle(ChatFormatting.GRAY));
					stuur(p, "spec");
				}
				return;
			}

			case "spec_wissel" -> {
				String kl = bekeken(p);
				long nu = System.currentTimeMillis();
				// Whether the player stands at the counter is passed on so Specs.wissel can take
				// it into account.
				String nee = Specs.wissel(p, kl, aanBalie(p), nu);
				if (nee == null) {
					Spec spec = Specs.spec(p, kl);
					Fx.geluid(wereld, p.position(), SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f);
					Fx.geluid(wereld, p.position(), SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.3f);
					wereld.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
							p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.5, 0.8, 0.5, 0.3);
					p.sendSystemMessage(Component.translatable("vadsrijk.klassen.spec.gewisseld",
							Component.translatable(spec.naamKey()))
							.withStyle(ChatFormatting.LIGHT_PURPLE));
				} else {
					p.sendOverlayMessage(Component.translatable("vadsrijk.klassen.spec.nee." + nee,
							tijd(Specs.wisselOver(p, nu))).withStyle(ChatFormatting.GRAY));
				}
				// The spec screen is resent after both success and failure.
				stuur(p, "spec");
				return;
			}

			case "adv" -> {
				// Three checks must pass: the player is at the counter, VIA_BALIE is enabled, and
				// kanDoen allows the viewed class.
				if (!aanBalie(p) || !Advancement.VIA_BALIE || !Advancement.kanDoen(p, bekeken(p))) {
					return;
				}
				Advancement.doe(p, bekeken(p));
				return;
			}

			default -> {
				return;
			}
		}

		// Resends the previous screen. The counter screen is sent only while aanBalie still holds;
		// the chooser or spec screen is sent if that was last shown, and the tree in every other
		// case. Example: mode balie after walking 15 blocks away gives boom.
		stuur(p, modus.equals("balie") && aanBalie(p) ? "balie" : modus.equals("kies") ? "kies" : modus.equals("spec") ? "spec" : "boom");
	}

	static String tijd(long sec) {
		// Integer division drops the remainder: 125 gives 2 min and 59 gives 59 s.
		return sec >= 60 ? (sec / 60) + " min" : sec + " s";
	}

	// --- sync ----------------------------------------------------------------

	static void stuur(ServerPlayer p, String modus) {
		// The mode is recorded before sending so that the next actie knows which screen to resend.
		MODUS.put(p.getUUID(), modus);
		KernPayloads.stuur(p, new KlassenPayloads.Staat(staat(p, modus)));
	}

	public static CompoundTag staat(ServerPlayer p, String modus) {
		SpelerData data = Spelers.data(p);
		Klasse k = Klassen.ofRidder(bekeken(p));
		CompoundTag tag = new CompoundTag();
		tag.putString("modus", modus);

		// Wat er bekeken wordt.
		tag.putString("klasse", k.id());
		tag.putString("actief", Spelers.klasse(p).id());

		// Levels, punten en gekochte knopen.
		tag.putInt("level", data.level(k.id()));
		tag.putInt("generiek", data.level());
		tag.putInt("punten", Spelers.skillpunten(p, k.id()));
		// Bought nodes are joined into one comma-separated string.
		tag.putString("knopen", String.join(",", Boom.knopen(data, k.id())));
		tag.putString("titel", Advancement.titelKey(p, k.id(), Advancement.stap(p, k.id())));

		// De gekozen spec van deze klasse en de wisseltimer.
		Spec sp = Specs.spec(p, k.id());
		long nuMs = System.currentTimeMillis();
		// No chosen spec is written as an empty string, as is a missing reason in specWisselNee
		// below.
		tag.putString("spec", sp == null ? "" : sp.id);
		tag.putBoolean("specOpen", Specs.open(p, k.id()));
		tag.putLong("specWissel", Specs.wisselOver(p, nuMs));
		// Waarom wisselen nu niet kan; of je aan de balie staat telt mee.
		String wisselNee = Specs.waaromGeenWissel(p, k.id(), aanBalie(p), nuMs);
		tag.putString("specWisselNee", wisselNee == null ? "" : wisselNee);

		// Titel en uitleg per advancementstap.
		for (int s = 1; s <= 3; s++) {
			tag.putString("adv_titel_" + s, Advancement.titelKey(p, k.id(), s));
			tag.putString("adv_uitleg_" + s, sp != null
					? "vadsrijk.klassen.adv.uitleg." + sp.id + "." + s
					: "vadsrijk.klassen.adv.uitleg.geen." + s);
		}

		// Per klasse.
		CompoundTag extra = data.extra("klassen");
		// Per-class entries are keyed by suffixing the class id, such as lv_ and start_, for every
		// class that Klassen.alle returns.
		for (Klasse kl : Klassen.alle()) {
			tag.putInt("lv_" + kl.id(), data.level(kl.id()));
			tag.putInt("adv_" + kl.id(), Advancement.stap(p, kl.id()));
			tag.putString("titel_" + kl.id(), Advancement.titelKey(p, kl.id(), Advancement.stap(p, kl.id())));
			tag.putBoolean("start_" + kl.id(), extra.getBooleanOr("start_" + kl.id(), false));
		}

		tag.putLong("prijs", WAPEN_PRIJS);
		tag.putLong("respec", Boom.respecOver(data, System.currentTimeMillis()));
		tag.putBoolean("kanAdv", Advancement.kanDoen(p, k.id()));
		tag.putBoolean("advBalie", Advancement.VIA_BALIE);
		tag.putInt("max", 100);
		return tag;
	}

	/** Vergeet alle baliegegevens van een speler. */
	static void vergeet(UUID id) {
		// After this, actie falls back to the tree mode and aanBalie returns false until open is
		// called again.
		SESSIES.remove(id);
		MODUS.remove(id);
		TAB.remove(id);
	}

	/** Tips met het voorvoegsel van de klassen. */
	static final class Tips_ {
		private Tips_() {
		}

		static void toon(ServerPlayer p, String id) {
			// Prefixes the id with the klassen tip namespace, so balie becomes
			// vadsrijk.klassen.tip.balie.
			Tips.toon(p, "vadsrijk.klassen.tip." + id);
		}
	}
}
