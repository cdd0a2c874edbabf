package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Appels;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Ritme9;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Z9Potjes;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak.Schaak;

/** De losse potjes aan hun eigen NPC — en de dagelijkse klets. */
public final class Z9Praatjes {

	/**
	 * These are pool sizes for dagpraat; each line key ends in an index from Z9Dag.vandaag.
	 */
	public static final int SPIEGEL = 14;
	public static final int GROOTSPRAAK = 10;
	public static final int SMOEZEN = 10;
	/** Aantal namen in de naampool. */
	public static final int NAMEN = 42;
	/** Aantal namen dat de muur laat zien. */
	public static final int MUUR = 8;

	/** Vertaalsleutel van de goede naam bij het raden. */
	private static final String GOED = "vadsrijk.z9spelen.raad.goede_naam";

	private Z9Praatjes() {}

	static void init() {
		// Options are added to each NPC in this order, and z9_repelguhtje gets two.
		SpelBlok.KLIKS.put(SpelBlok.Soort.NAAMMUUR, (s, p, b) -> muur(s));
		// Elk potje wordt een extra optie bij een bestaande NPC.
		bij("z9_vlechtje", "roetsj", s -> true, s -> Z9Ritten.roetsj(s, false));
		bij("z9_doornguhsje", "dutje", s -> Z9Dag.na(s, Z9Ids.LAATSTE.get("doorn")), Z9Heg::dutje);
		bij("z9_wolfbed", "soep", s -> Z9Dag.vanaf(s, "z9_ro2_lepel"), Z9Keuken::soep);
		bij("z9_spiegel", "spiegel", s -> Z9Dag.na(s, Z9Ids.LAATSTE.get("blubs")),
				s -> dagpraat(s, "z9_spiegel", "spiegel", SPIEGEL, "bedjes"));
		bij("z9_grootspraak", "grootspraak", s -> Z9Dag.na(s, Z9Ids.LAATSTE.get("laars")),
				s -> dagpraat(s, "z9_grootspraak", "grootspraak", GROOTSPRAAK, null));
		bij("z9_optijd", "smoes", s -> Z9Dag.na(s, Z9Ids.LAATSTE.get("toren")),
				s -> dagpraat(s, "z9_optijd", "smoes", SMOEZEN, null));
		bij("z9_kikkerblub", "kus", s -> Z9Dag.na(s, Z9Ids.LAATSTE.get("kikker")), Z9Kikker::kus);
		bij("z9_hoedenguh", "thee", s -> true, Z9Alice::thee);
		bij("z9_remise", "schaak", Schaak::open, Schaak::menu);
		bij("z9_links", "linksom", s -> Z9Dag.vanaf(s, "z9_la1_linksom"), Z9Linksom::start);
		bij("z9_reiger", "koor", s -> Z9Potjes.open(s, Ritme9.KOOR), s -> Z9Potjes.ritme(s, Ritme9.KOOR));
		bij("z9_guhcinderella", "dans", s -> true, s -> Z9Potjes.ritme(s, Ritme9.DANS));
		bij("z9_vlasje", "spin", s -> Z9Potjes.open(s, Ritme9.SPINNEN), s -> Z9Potjes.ritme(s, Ritme9.SPINNEN));
		bij("z9_guhbin", "appel", s -> Z9Dag.vanaf(s, "z9_gu1_bende"), Appels::start);
		bij("z9_repelguhtje", "vuur", s -> Z9Potjes.open(s, Ritme9.VUURDANS), s -> Z9Potjes.ritme(s, Ritme9.VUURDANS));
		bij("z9_repelguhtje", "raad", s -> Z9Dag.na(s, Z9Ids.LAATSTE.get("repel")), Z9Praatjes::raad);
	}

	/** Voegt een extra gespreksoptie toe aan een NPC; alleen zichtbaar als er geen taak bezig is. */
	private static void bij(String npc, String wat, Predicate<ServerPlayer> zichtbaar, Consumer<ServerPlayer> doe) {
		// Each call appends, so registering the same option twice shows it twice.
		QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>()).add(
				new QuestMotor.ExtraOptie("vadsrijk.z9spelen.optie." + wat,
						s -> !Z9Taak.bezig(s) && zichtbaar.test(s), doe));
	}

	// ——— Dagelijkse klets ———

	/** Eén regel per dag uit de pool, voorspelbaar. */
	static void dagpraat(ServerPlayer s, String npc, String pool, int aantal, @Nullable String spel) {
		// Only the spiegel passes a game ("bedjes") to mark as played.
		if (spel != null) Z9Dag.gespeeld(s, spel);
		Z9Vraag.vertel(s, Z9Vraag.npc(npc), List.of("vadsrijk.z9spelen." + pool + "." + Z9Dag.vandaag(pool, aantal)));
	}

	/** Drie verschillende namen uit de pool, vast per dag. */
	static int[] namen() {
		// The seed depends only on the day, so every player and every call that day gets the same
		// three names. NAMEN must be at least 3, or the reroll loops never end.
		var rnd = net.minecraft.util.RandomSource.create(Z9Dag.dag() * 7919L + 13);
		int eerste = rnd.nextInt(NAMEN);
		int tweede, derde;
		do tweede = rnd.nextInt(NAMEN); while (tweede == eerste);
		do derde = rnd.nextInt(NAMEN); while (derde == eerste || derde == tweede);
		return new int[]{eerste, tweede, derde};
	}

	/** Repelguhtje: drie namen plus de goede. Een verkeerde gok komt op de muur en telt als de poging van vandaag. */
	public static void raad(ServerPlayer s) {
		if (Z9Dag.vandaagGedaan(s, "raad")) {
			Z9Vraag.vertel(s, Z9Vraag.npc("z9_repelguhtje"), List.of("vadsrijk.z9spelen.raad.morgen"));
			return;
		}
		int[] namen = namen();
		// floorMod keeps the slot in 0..3 even for a negative day; day 10 gives slot 2. Inserting
		// into the three names yields four options, with the right one at that slot.
		int goedePlek = (int) Math.floorMod(Z9Dag.dag(), 4L); // de goede plek draait mee met de dag

		List<String> opties = new ArrayList<>();
		for (int n : namen) {
			opties.add("vadsrijk.z9spelen.naam." + n);
		}
		opties.add(goedePlek, GOED);

		Z9Vraag.stel(s, Z9Vraag.npc("z9_repelguhtje"), "vadsrijk.z9spelen.raad.vraag", new Object[0], opties, keuze -> {
			// Picking the right name, or an index past the list, only gives "oeps" and leaves
			// today's attempt unused.
			if (keuze != goedePlek && keuze < opties.size()) {
				Z9Dag.zetGedaan(s, "raad");
				String naam = opties.get(keuze);

				// Muur vol? Dan valt de oudste eraf.
				List<String> muur = muurNamen(s);
				// A name already on the wall moves to the front instead of appearing twice, so the
				// newest comes first.
				muur.remove(naam);
				muur.add(0, naam);
				// Storage keeps up to NAMEN entries, while MUUR only limits what muur shows.
				// Entries are joined with ';', so keys must not contain it.
				Z9Dag.data(s).putString("namen",
						String.join(";", muur.subList(0, Math.min(muur.size(), NAMEN))));

				Z9Dag.gespeeld(s, "raad");
				Z9Taak.geluid(s, SoundEvents.VILLAGER_CELEBRATE, 0.8f, 1.3f);
				Z9Vraag.vertel(s, Z9Vraag.npc("z9_repelguhtje"),
						List.of("vadsrijk.z9spelen.raad.mis." + Z9Dag.vandaag("mis", 4)));
			} else {
				Z9Vraag.vertel(s, "vadsrijk.npc.verteller", List.of("vadsrijk.z9spelen.raad.oeps"));
			}
		});
	}

	static List<String> muurNamen(ServerPlayer s) {
		List<String> r = new ArrayList<>();
		// A missing or empty string yields an empty list.
		for (String n : Z9Dag.data(s).getStringOr("namen", "").split(";")) {
			if (!n.isEmpty()) r.add(n);
		}
		return r;
	}

	/** Zijn er al namen op de muur? Zo ja, voeg ze samen op één regel. */
	static void muur(ServerPlayer s) {
		List<String> namen = muurNamen(s);
		net.minecraft.network.chat.MutableComponent rij = net.minecraft.network.chat.Component.empty();
		// Shows only the MUUR newest names, but the count passed along is the full total.
		for (int i = 0; i < Math.min(MUUR, namen.size()); i++) {
			rij.append(i == 0 ? "" : ", ")
					.append(net.minecraft.network.chat.Component.translatable(namen.get(i)));
		}
		Z9Vraag.vertel(s, "vadsrijk.npc.verteller",
				List.of("vadsrijk.z9spelen." + (namen.isEmpty() ? "muur.leeg" : "muur")),
				namen.size(), rij);
	}
}
