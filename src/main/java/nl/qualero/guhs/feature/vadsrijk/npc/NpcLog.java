package nl.qualero.guhs.feature.vadsrijk.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.taal.Tekst;

/** Bouwt de logboek-samenvatting die naar de client gaat: de actieve quests met hun doelen en wie ze
 *  inneemt, de afgeronde quests, de hoofdlijn, de klassenquest en de verzamelingen. */
public final class NpcLog {
	private NpcLog() {}

	/** Het logboek van deze speler als tag. */
	public static CompoundTag bouw(ServerPlayer speler) {
		CompoundTag t = new CompoundTag();
		ListTag actief = new ListTag();
		ListTag af = new ListTag();
		for (Quest q : Quests.alle().values()) {
			// Any status other than 1 or 2 leaves the quest out of both lists.
			int staat = Questlog.status(speler, q.id());
			// 1 = bezig, 2 = afgerond
			if (staat == 1) {
				CompoundTag e = new CompoundTag();
				e.putString("Id", q.id());
				e.putString("Soort", q.soort().name());
				e.putBoolean("Klaar", Questlog.allesKlaar(speler, q));
				NpcDef wie = Npcs.van(q.inleveren());
				// With no NPC for the hand-in id, "Bij" is an empty string rather than missing, so
				// the key is always present.
				e.putString("Bij", wie == null ? "" : wie.naamKey());
				ListTag doelen = new ListTag();
				for (int i = 0; i < q.doelen().size(); i++) {
					CompoundTag d = new CompoundTag();
					// Per goal: K is the text key, V the current value, N the target; V=3 with N=5
					// means three of five done.
					d.putString("K", q.doelKey(i));
					d.putInt("V", Questlog.waarde(speler, q, i));
					d.putInt("N", q.doelen().get(i).n());
					doelen.add(d);
				}
				e.put("Doelen", doelen);
				// De volgende stap van deze quest gaat mee op de tag.
				QuestStap stap = QuestStap.van(speler, q);
				Tekst.put(e, "Wat", stap.wat());
				Tekst.put(e, "Waar", stap.waar());
				actief.add(e);
			} else if (staat == 2) {
				CompoundTag e = new CompoundTag();
				e.putString("Id", q.id());
				e.putString("Soort", q.soort().name());
				af.add(e);
			}
		}
		// De hoofdlijn: de huidige stap van het hoofdverhaal.
		QuestStap hoofd = QuestStap.hoofdlijn(speler);
		if (hoofd != null) {
			CompoundTag h = new CompoundTag();
			h.putString("Id", hoofd.quest());
			// The main-line step is sent even when its quest is not active; "Actief" tells the
			// client which case applies.
			h.putBoolean("Actief", Questlog.actief(speler, hoofd.quest()));
			Tekst.put(h, "Wat", hoofd.wat());
			Tekst.put(h, "Waar", hoofd.waar());
			// "Extra" is only written when present, so a missing key means no extra line.
			if (hoofd.extra() != null) Tekst.put(h, "Extra", hoofd.extra());
			t.put("Hoofd", h);
		}
		// De klassenquest, zolang die nog niet actief is: de volgende die de speler kan oppakken.
		Quest klasse = NpcVolg.klasseQuest(speler);
		if (klasse != null && !Questlog.actief(speler, klasse.id())) {
			CompoundTag k = new CompoundTag();
			k.putString("Id", klasse.id());
			k.putString("Soort", klasse.soort().name());
			// Always true here: this entry is only sent while the class quest is not yet active.
			k.putBoolean("Volgende", true);
			QuestStap stap = QuestStap.van(speler, klasse);
			Tekst.put(k, "Wat", stap.wat());
			Tekst.put(k, "Waar", stap.waar());
			if (stap.extra() != null) Tekst.put(k, "Extra", stap.extra());
			t.put("Klasse", k);
		}
		// De afgeronde quests van de hoofdlijn.
		ListTag geschiedenis = new ListTag();
		for (Quest q : QuestStap.hoofdGedaan(speler))
			geschiedenis.add(StringTag.valueOf(q.id()));
		t.put("Geschiedenis", geschiedenis);
		t.putString("Pin", NpcVolg.pin(speler));
		t.putBoolean("VolgUit", Questlog.vlag(speler, "volg_uit"));
		t.putBoolean("StraalUit", Questlog.vlag(speler, "straal_uit"));
		t.put("Actief", actief);
		t.put("Af", af);
		// Found items are counted as keys in the flag map against the size of the place list, e.g.
		// 4 keys and 12 places give 4 of 12.
		t.putInt("Knuffels", Questlog.map(speler, "knuffels").size());
		t.putInt("KnuffelsMax", NpcPlekken.KNUFFEL.size());
		t.put("Aanwijzingen", ids(Questlog.map(speler, "aanwijzingen")));
		// De verzamelingen: wat gevonden is en het maximum.
		t.putInt("AanwijzingenMax", NpcPlekken.AANWIJZING.size());
		t.put("Schatten", ids(Questlog.map(speler, "schatten")));
		t.putInt("SchattenMax", NpcPlekken.SCHAT.size());
		// Per wezensoort het aantal.
		ListTag wezens = new ListTag();
		CompoundTag wl = Questlog.map(speler, "wezens");
		for (String t2 : wl.keySet()) {
			CompoundTag w = new CompoundTag();
			w.putString("T", t2);
			// A key that holds no int counts as 0.
			w.putInt("N", wl.getIntOr(t2, 0));
			wezens.add(w);
		}
		t.put("Wezens", wezens);
		t.putBoolean("Zone1", NpcApi.zone1Klaar(speler));
		return t;
	}

	/**
	 * Only the keys are sent, in key-set order; the values in the map are ignored.
	 */
	private static ListTag ids(CompoundTag flags) {
		ListTag l = new ListTag();
		for (String id : flags.keySet()) l.add(StringTag.valueOf(id));
		return l;
	}
}
