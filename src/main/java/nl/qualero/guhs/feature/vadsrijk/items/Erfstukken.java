package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Erfstuk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * De regels achter de levende uitrusting: vertrouwd, doorgroei, overvads en
 * polijsten.
 */
public final class Erfstukken {

	/** xp-drempels voor vertrouwdheidsniveau 1-5. */
	public static final int[] DREMPELS = {40, 120, 280, 560, 1000};
	public static final int MAX_VERTROUWD = DREMPELS.length;

	private Erfstukken() {
	}

	/** De vertrouwdheid 0 t/m 5. */
	public static int vertrouwd(int xp) {
		// Example: xp 300 passes 40, 120 and 280 but not 560, giving 3. Any xp of 1000 or more
		// gives 5.
		int l = 0;
		while (l < MAX_VERTROUWD && xp >= DREMPELS[l]) l++;
		return l;
	}

	public static int vertrouwd(Uitrusting u) {
		return vertrouwd(u.erf().xp());
	}

	/**
	 * De groeifactor van een stuk: elke vertrouwd-stap draagt
	 * {@code vertrouwd_per_level} bij aan de factor. Op niveau 0 is de factor 1.
	 */
	public static double factor(Uitrusting u) {
		int l = vertrouwd(u);
		// Example with the default 0.02: level 3 gives a factor of 1.06.
		return l == 0 ? 1D : 1D + ItemsBalans.get("vertrouwd_per_level") * l;
	}

	/** De xp voor een verslagen vijand, naar soort. */
	public static int xpVoor(boolean elite, boolean baas) {
		int x = baas ? 15 : (elite ? 3 : 1);
		// A boss gives 15, an elite 3 and anything else 1. The max keeps the reward at least 1
		// even with a small scale.
		return Math.max(1, (int) Math.round(x * ItemsBalans.get("vertrouwd_xp_schaal")));
	}

	public static Uitrusting metXp(Uitrusting u, int x) {
		if (vertrouwd(u) >= MAX_VERTROUWD) return u; // al vertrouwd: af
		// Xp is capped at the last threshold (1000), so stored xp never goes past it. A piece that
		// is already fully trusted is returned unchanged.
		return u.metErf(u.erf().metXp(Math.min(DREMPELS[MAX_VERTROUWD - 1], u.erf().xp() + x)));
	}

	/** De xp voor elke helper na een verslagen vijand. */
	static void verslagen(Haken.Verslagen v) {
		// Alleen spelers in het Vadsrijk krijgen xp.
		boolean baas = v.mob() instanceof VadsrijkBaas;
		int x = xpVoor(v.mob().elite(), baas);
		for (ServerPlayer p : v.helpers())
			if (Vadsrijk.in(p)) geefXp(p, x);
	}

	/** Geef xp aan het wapen in de hand, de gedragen uitrusting en de sieraden. */
	public static void geefXp(ServerPlayer p, int x) {
		ItemStack hand = p.getMainHandItem();
		// Only a held item whose base type is a weapon grows. Any rolled armour piece grows.
		if (Rollen.van(hand) != null && Rollen.van(hand).basisType() != null
				&& Rollen.van(hand).basisType().slot() == Slot.WAPEN)
			groei(p, hand, x);
		for (EquipmentSlot es : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
				EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			ItemStack s = p.getItemBySlot(es);
			if (Rollen.van(s) != null) groei(p, s, x);
		}
		// Sieraden: groei op een kopie en zet die terug.
		boolean sieraad = false;
		for (Slot sl : Slot.SIERADEN) {
			ItemStack s = Sieraden.get(p, sl);
			if (Rollen.van(s) != null) {
				// Jewellery is grown on a copy and written back with Sieraden.zet. Hand and armour
				// stacks are changed in place through s.set.
				ItemStack k = s.copy();
				if (groei(p, k, x)) {
					Sieraden.zet(p, sl, k);
					sieraad = true;
				}
			}
		}
		if (sieraad) Sieraden.stuur(p);
	}

	/** Groei een stuk; meldt het als het een vertrouwdheids-stap omhoog gaat. */
	private static boolean groei(ServerPlayer p, ItemStack s, int x) {
		Uitrusting u = Rollen.van(s);
		// False means nothing grew. True means the component was updated, even without a level-up.
		if (u == null || u.verpluisd() || vertrouwd(u) >= MAX_VERTROUWD) return false;
		int voor = vertrouwd(u);
		Uitrusting na = metXp(u, x);
		s.set(KernRegistry.UITRUSTING.get(), na);
		int lv = vertrouwd(na);
		if (lv > voor) {
			p.sendSystemMessage(Component.translatable("vadsrijk.items.vertrouwd.omhoog",
					s.getHoverName(), lv).withStyle(lv >= MAX_VERTROUWD
					? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
			p.level().playSound(null, p.blockPosition(),
					SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1F, 1.2F + 0.1F * lv);
		}
		return true;
	}

	/** Kan dit stuk doorgroeien? Geeft de vertaalsleutel van de reden, of leeg als het mag. */
	public static String kanDoorgroeien(Uitrusting u) {
		if (u.verpluisd()) return "vadsrijk.items.doorgroei.verpluisd";
		// The checks run in order: verpluisd, then rarity, then the ilvl cap, then trust.
		// Legendarisch stops after 2 doorgroeien, guhddelijk has no such limit here, and every
		// other rarity is refused.
		if (u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) {
			if (u.erf().groei() >= 2) return "vadsrijk.items.doorgroei.op";
		} else if (u.zeldzaamheid() != Zeldzaamheid.GUHDDELIJK) {
			return "vadsrijk.items.doorgroei.zeldzaamheid";
		}
		if (u.level() >= 100) return "vadsrijk.items.doorgroei.cap";
		if (vertrouwd(u) < MAX_VERTROUWD) return "vadsrijk.items.doorgroei.vertrouwd";
		return "";
	}

	/** Het nieuwe ilvl na doorgroei (+{@code doorgroei_levels}, max 100). */
	public static int nieuwLevel(Uitrusting u) {
		// Example: level 95 plus 10 gives 100 because of the cap.
		return Math.min(100, u.level() + (int) ItemsBalans.get("doorgroei_levels"));
	}

	/** Aantal groeipluizen voor een doorgroei: 1, +1 per eerdere doorgroei. */
	public static int groeipluis(Uitrusting u) {
		return 1 + u.erf().groei();
	}

	/** Doorgroeiprijs (guhddelijk kost het dubbele). */
	public static long doorgroeiPrijs(Uitrusting u) {
		// Example: level 95 grows by 5 levels, 5 × 400 = 2000, and guhddelijk pays 4000. The max
		// keeps the price at one level's worth or more when the cap leaves no room to grow.
		long p = (long) ItemsBalans.get("doorgroei_prijs")
				* Math.max(1, nieuwLevel(u) - u.level());
		return u.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK ? p * 2 : p;
	}

	/**
	 * Voer de doorgroei uit: de bonussen verplaatsen naar het nieuwe ilvl, het
	 * level gaat omhoog, het stuk wordt gebonden en de erf-xp begint opnieuw
	 * met één doorgroei meer. De kosten rekent de aanroeper af.
	 */
	public static Uitrusting doorgroei(Uitrusting u) {
		int nl = nieuwLevel(u);
		double schaal = ItemsBalans.get("doorgroei_roll");
		List<Bonus> b = new ArrayList<>();
		for (Bonus x : u.bonussen())
			b.add(new Bonus(x.stat(), verplaats(x.stat(), x.waarde(), u.level(), nl, schaal)));
		// Erf xp goes back to 0, the growth count goes up by one and pity is kept.
		return u.metBonussen(b).metLevel(nl).metGebonden(true)
				.metErf(new Erfstuk(0, u.erf().groei() + 1, u.erf().pity()));
	}

	/** De plek van een waarde in het bereik op een level (0-1). */
	public static double plek(Stat s, double waarde, int van) {
		double[] a = Bonussen.bereik(s, van);
		// A range with no width gives 1. Otherwise the place is clamped to 0-1. Example: range
		// [2,10] with value 6 gives 0.5.
		return a[1] <= a[0] ? 1D : Math.max(0D, Math.min(1D, (waarde - a[0]) / (a[1] - a[0])));
	}

	/**
	 * Verplaats een bonus naar een ander ilvl met dezelfde plek in het bereik,
	 * geschaald met {@code schaal}.
	 */
	public static double verplaats(Stat s, double waarde, int van, int naar, double schaal) {
		double[] b = Bonussen.bereik(s, naar);
		// Example: place 0.5 in a new range [4,20] with scale 0.95 gives 4 + 16 × 0.475 = 11.6
		// before rounding.
		return Bonussen.rond(s, b[0] + (b[1] - b[0]) * plek(s, waarde, van) * schaal, b);
	}

	/* ---------- overvads ---------- */

	/**
	 * Kan bonus {@code i} van {@code offer} naar {@code doel}? {@code j}:
	 * negatief voor een nieuwe plek (als er plek is), anders de bonus-index die
	 * overschreven wordt. Leeg = mag.
	 */
	public static String kanOvervadsen(Uitrusting doel, Uitrusting offer, int i, int j) {
		if (doel.verpluisd() || offer.verpluisd())
			return "vadsrijk.items.overvads.verpluisd";
		if (i < 0 || i >= offer.bonussen().size())
			return "vadsrijk.items.overvads.kies";
		// An index past the end is refused. A negative j (a new bonus) is allowed only while the
		// piece is below maxBonus.
		if (j >= doel.bonussen().size()
				|| (j < 0 && doel.bonussen().size() >= doel.zeldzaamheid().maxBonus))
			return "vadsrijk.items.overvads.vol";
		Stat s = offer.bonussen().get(i).stat();
		Slot slot = doel.basisType() == null ? null : doel.basisType().slot();
		if (!Bonussen.mag(s, slot)) return "vadsrijk.items.overvads.past_niet";
		// The bonus at j is skipped because it is the one being replaced.
		for (int k = 0; k < doel.bonussen().size(); k++)
			if (k != j && doel.bonussen().get(k).stat() == s)
				return "vadsrijk.items.overvads.dubbel"; // geen dubbele stats
		return "";
	}

	/**
	 * Voer de overvads uit: de waarde wordt op z'n plek-in-bereik verplaatst
	 * naar het doel-ilvl; met {@code lief} op 0,7 daarvan.
	 */
	public static Uitrusting overvads(Uitrusting doel, Uitrusting offer, int i, int j, boolean lief) {
		Bonus b = offer.bonussen().get(i);
		double v = verplaats(b.stat(), b.waarde(), offer.level(), doel.level(),
				lief ? 0.7 : 1D);
		List<Bonus> l = new ArrayList<>(doel.bonussen());
		// The index is not checked here. Call kanOvervadsen first.
		if (j < 0) l.add(new Bonus(b.stat(), v));
		else l.set(j, new Bonus(b.stat(), v));
		return doel.metBonussen(l);
	}

	public static long overvadsPrijs(Uitrusting doel) {
		// Example: ilvl 50 gives 300 + 1000 = 1300.
		return (long) ItemsBalans.get("overvads_prijs") + 20L * doel.level();
	}

	/**
	 * Polijst bonus {@code j}: de waarde wordt opnieuw gerold op het huidige
	 * ilvl. Geeft null bij een ongeldige index of een verpluisd stuk.
	 */
	@Nullable
	public static Uitrusting polijst(Uitrusting u, int j, RandomSource r) {
		if (j < 0 || j >= u.bonussen().size() || u.verpluisd()) return null;
		List<Bonus> l = new ArrayList<>(u.bonussen());
		Stat s = l.get(j).stat();
		l.set(j, new Bonus(s, Bonussen.waarde(s, u.level(), u.zeldzaamheid(), r)));
		return u.metBonussen(l);
	}

	public static long polijstPrijs(Uitrusting u) {
		// Example: ilvl 50 gives 25 + 300 = 325.
		return (long) ItemsBalans.get("polijst_prijs") + 6L * u.level();
	}
}
