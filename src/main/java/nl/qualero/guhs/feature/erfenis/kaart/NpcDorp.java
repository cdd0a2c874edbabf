/*
 * Holds one village's identity, owner, colour, position, timestamps and its ordered list of
 * KaartGebouw buildings, and converts it to and from a CompoundTag. The two scoring methods hand
 * the current plan to NpcBouwer and keep no result of their own. load restores missing fields with
 * defaults and returns null when no Id can be read.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Een NPC-dorp met zijn bouwplan. */
public final class NpcDorp {
	public final UUID id;
	public String naam;
	public String eigenaar;
	public int kleur;
	public final int cx, cz;
	/**
	 * The list itself is final and is filled in place: load appends to it, and callers change the
	 * plan by mutating it.
	 */
	public final List<KaartGebouw> plan = new ArrayList<>();
	public long gesticht;
	public long gegroeid;
	@Nullable public UUID volgt;
	public int afwijking;

	public NpcDorp(UUID id, String naam, String eigenaar, int kleur, int cx, int cz) {
		this.id = id;
		this.naam = naam;
		this.eigenaar = eigenaar;
		this.kleur = kleur;
		this.cx = cx;
		this.cz = cz;
	}

	public int hoeveLevel() {
		return NpcBouwer.hoeveLevel(plan);
	}

	public int punten() {
		return NpcBouwer.knusheid(plan);
	}

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.store("Id", UUIDUtil.CODEC, id);
		t.putString("Naam", naam);
		t.putString("Eigenaar", eigenaar);
		t.putInt("Kleur", kleur);
		t.putInt("Cx", cx);
		t.putInt("Cz", cz);
		t.putLong("Gesticht", gesticht);
		t.putLong("Gegroeid", gegroeid);
		// Volgt is written only when set; load reads an absent key back as null, so a null value
		// survives a save and load.
		if (volgt != null) t.store("Volgt", UUIDUtil.CODEC, volgt);
		t.putInt("Afwijking", afwijking);
		ListTag l = new ListTag();
		for (KaartGebouw g : plan) l.add(g.save());
		t.put("Plan", l);
		return t;
	}

	@Nullable
	public static NpcDorp load(CompoundTag t) {
		UUID id = t.read("Id", UUIDUtil.CODEC).orElse(null);
		// Without a readable Id no village is built at all, so callers of load must handle null.
		if (id == null) return null;
		// Missing text fields become "?", and a missing Kleur falls back to the first PALET entry
		// in NpcNamen.
		NpcDorp d = new NpcDorp(id, t.getStringOr("Naam", "?"), t.getStringOr("Eigenaar", "?"),
			t.getIntOr("Kleur", 0xFFF58BB0), t.getIntOr("Cx", 0), t.getIntOr("Cz", 0));
		d.gesticht = t.getLongOr("Gesticht", 0L);
		d.gegroeid = t.getLongOr("Gegroeid", 0L);
		d.volgt = t.read("Volgt", UUIDUtil.CODEC).orElse(null);
		d.afwijking = t.getIntOr("Afwijking", 0);
		// Entries that are not compounds, or that KaartGebouw.load rejects, are skipped, so the
		// loaded plan can be shorter than the saved list.
		for (Tag e : t.getListOrEmpty("Plan")) {
			if (e instanceof CompoundTag c) {
				KaartGebouw g = KaartGebouw.load(c);
				if (g != null) d.plan.add(g);
			}
		}
		return d;
	}
}
