package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.vormen.Mix;

/**
 * Het opties-paneel van een gereedschap: lezen en zetten van de
 * instellingen die per speler in de spelersdata staan.
 */
public final class Opties {

	/**
	 * Schrijft het paneel van g als tag: per optie de naam, de soort,
	 * de grenzen en de huidige waarde. Met alleen=null komen alle
	 * zichtbare opties mee. Is modus 0 of meer, dan wordt die waarde
	 * gebruikt om te bepalen welke opties zichtbaar zijn.
	 */
	public static CompoundTag schrijf(Gereedschap g, ServerPlayer p, BouwNiveau n, @Nullable Predicate<String> alleen, int modus) {
		CompoundTag t = BouwSpelers.van(p.level().getServer()).instelling(p.getUUID(), g);
		// This is a copy, so the modus override below only decides visibility and never lands in
		// the player's stored settings.
		CompoundTag zicht = t.copy();
		if (modus >= 0) zicht.putInt("modus", modus);
		Optie.Ctx ctx = new Optie.Ctx(p, n);
		CompoundTag uit = new CompoundTag();
		uit.putString("Gereedschap", g.id());
		uit.putInt("Niveau", n.nummer());
		ListTag lijst = new ListTag();
		for (Optie o : g.opties()) {
			if (alleen != null && !alleen.test(o.key())) continue;
			if (!o.zichtbaar().test(zicht)) continue;
			CompoundTag c = new CompoundTag();
			c.putString("Key", o.key());
			// Sent as the ordinal, so reordering Optie.Soort changes what the receiver reads.
			c.putInt("Soort", o.soort().ordinal());
			c.putInt("Min", o.min());
			c.putInt("Max", o.max().apply(n));
			switch (o.soort()) {
				case KEUZE -> {
					// Capped at the last index, so a shortened choice list still shows a real
					// choice. There is no lower bound.
					c.putInt("Waarde", Math.min(o.keuzes().size() - 1, o.waarde(t)));
					ListTag k = new ListTag();
					for (int i = 0; i < o.keuzes().size(); i++) {
						CompoundTag e = new CompoundTag();
						e.putString("Id", o.keuzes().get(i));
						String dicht = o.waarom(ctx, i);
						if (dicht != null) e.putString("Dicht", dicht);
						k.add(e);
					}
					c.put("Keuzes", k);
				}
				// Clamped to this level's range only for display; the stored value stays. For
				// example, a stored 12 with max 8 shows as 8.
				case GETAL -> c.putInt("Waarde", Math.max(o.min(), Math.min(o.max().apply(n), o.waarde(t))));
				case AAN_UIT -> c.putInt("Waarde", o.waarde(t));
				case BLOK, MIX -> {
					ListTag b = new ListTag();
					Mix.laad(t.getListOrEmpty(o.key())).blokken()
							.forEach(v -> b.add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(v.asItem()).toString())));
					c.put("Blokken", b);
				}
				// Falls back to the default text that Optie.tekst keeps as the first entry of
				// keuzes.
				case TEKST -> c.putString("Tekst", t.getStringOr(o.key(), o.keuzes().get(0)));
			}
			lijst.add(c);
		}
		uit.put("Opties", lijst);
		return uit;
	}

	/**
	 * Zet één waarde. Geeft false als de optie onbekend is, de keuze
	 * dicht is of er geen bruikbaar blok gekozen is.
	 */
	public static boolean zet(Gereedschap g, ServerPlayer p, BouwNiveau n, String key, int waarde, String tekst) {
		Optie o = g.optie(key);
		if (o == null) return false;
		BouwSpelers data = BouwSpelers.van(p.level().getServer());
		CompoundTag t = data.instelling(p.getUUID(), g);
		switch (o.soort()) {
			case KEUZE -> {
				// Wraps both ways. With 3 choices, -1 gives 2 and 3 gives 0, so stepping past
				// either end wraps round.
				int i = Math.floorMod(waarde, o.keuzes().size());
				if (o.waarom(new Optie.Ctx(p, n), i) != null) return false; // dicht
				t.putInt(key, i);
			}
			case GETAL -> t.putInt(key, Math.max(o.min(), Math.min(o.max().apply(n), waarde)));
			case AAN_UIT -> t.putInt(key, waarde != 0 ? 1 : 0);
			// Cut to 24 characters, the same limit as max in Optie.tekst.
			case TEKST -> t.putString(key, tekst.length() > 24 ? tekst.substring(0, 24) : tekst);
			case BLOK, MIX -> {
				// -2 wist, -1 neemt de tweede hand, 0 tot 8 een vak van de hotbar
				if (waarde == -2) { t.put(key, new ListTag()); break; }
				ItemStack st = waarde == -1 ? p.getOffhandItem()
						: (waarde >= 0 && waarde < 9 ? p.getInventory().getItem(waarde) : ItemStack.EMPTY);
				Block b = Mix.uitItem(st);
				if (b == null) return false;
				zetBlok(t, o, b);
			}
		}
		// Reached only on success; every false return leaves the data unmarked.
		data.veranderd();
		return true;
	}

	/** Zet een blok op een BLOK-optie, en voegt het toe aan het mengsel op een MIX-optie. */
	public static void zetBlok(CompoundTag t, Optie o, Block b) {
		Mix nu = Mix.laad(t.getListOrEmpty(o.key()));
		// BLOK replaces the whole entry with a single block, while MIX adds to the blocks already
		// there.
		t.put(o.key(), (o.soort() == Optie.Soort.MIX ? nu.met(b) : Mix.van(b)).opslaan());
	}

	/** Leest de opgeslagen waarde, of 0 als de optie onbekend is en niets is opgeslagen. */
	public static int waarde(Gereedschap g, CompoundTag t, String key) {
		Optie o = g.optie(key);
		// An unknown key still reads a stored int, with 0 as the default.
		return o == null ? t.getIntOr(key, 0) : o.waarde(t);
	}

	/** De instellingen van één gereedschap ophalen uit de spelersdata. */
	public static CompoundTag van(ServerPlayer p, Gereedschap g) {
		return BouwSpelers.van(p.level().getServer()).instelling(p.getUUID(), g);
	}

	/** Welke opties een keet-vorm heeft. */
	public static final List<String> KEET_VORMEN = List.of(
			"vorm", "b", "h", "d", "hol", "dikte", "wand", "rand", "tekst");
	public static final List<String> KEET_DAKEN = List.of(
			"dak", "b", "d", "overstek", "gevels", "wand", "rand");

	private Opties() {}

}
