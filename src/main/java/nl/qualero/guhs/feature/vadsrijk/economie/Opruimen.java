/*
 * Lets a player in Vadsrijk dismantle, sell, lock and smelt gear held in the 36 main inventory
 * slots, and builds the data for the NPC screen that drives these actions. doe receives a screen
 * action and dispatches it to ontmantel, verkoop, vergrendel, omsmelt or their bulk variants. Each
 * of these returns a two-element array of message key and argument, and stuur then resends the
 * whole screen with that message. magWeg is the shared gate for removing gear, oordeel compares a
 * piece with what is worn, and slechtere combines both to pick bulk candidates. In doe, only the
 * smid context unlocks selling and smelting.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.GearVergelijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.opslag.Materiaaltas;
import nl.qualero.guhs.taal.Tekst;

/**
 * Static-only holder; init must run once so the material value rules and the quest action are
 * registered.
 */
public final class Opruimen {
	private Opruimen() {}

	public static final String INVENTARIS = "inventaris";
	public static final String SMID = "smid";
	/**
	 * Prefix for every message key this screen returns, e.g. K + "bevestig".
	 */
	public static final String K = "vadsrijk.economie.opruim.";

	static final long WAARDE_STOFJE = 2L;
	static final long WAARDE_SPLINTER = 10L;
	static final long WAARDE_KRISTAL = 40L;
	/**
	 * Returned by oordeel when no comparison is possible; slechtere only collects pieces whose
	 * oordeel is exactly -1, so this value never qualifies.
	 */
	public static final int GEEN_OORDEEL = -9;
	/**
	 * Returned by oordeel when the comparison call flags the matching worn slot as empty.
	 */
	public static final int LEEG = 9;

	/**
	 * Registers three hooks: a value rule returning 2, 10 or 40 per smithing material and 0 for
	 * anything else, a material-bag rule accepting those same three items, and a quest action.
	 */
	static void init() {
		// Waarde en materiaaltas voor smeedmateriaal, plus de quest-actie voor oude spullen.
		Waarde.EXTRA.add(s -> s.is(EcoSpul.SMEEDSTOFJE.get()) ? 2
				: s.is(EcoSpul.SMEEDSPLINTER.get()) ? 10
				: s.is(EcoSpul.SMEEDKRISTAL.get()) ? 40 : 0);
		Materiaaltas.regel(s -> s.is(EcoSpul.SMEEDSTOFJE.get())
				|| s.is(EcoSpul.SMEEDSPLINTER.get())
				|| s.is(EcoSpul.SMEEDKRISTAL.get()));
		// The quest action ignores its argument and always gives the starter weapons.
		QuestMotor.ACTIES.put("opruimspullen", (p, arg) -> geefOudeSpullen(p));
	}

	/** Smeedmateriaal dat ontmantelen oplevert, per zeldzaamheid. */
	public static Item materiaal(Zeldzaamheid z) {
		return switch (z) {
			case GEWOON -> EcoSpul.SMEEDSTOFJE.get();
			case ONGEWOON -> EcoSpul.SMEEDSPLINTER.get();
			case ZELDZAAM, EPISCH, LEGENDARISCH, GUHDDELIJK -> EcoSpul.SMEEDKRISTAL.get();
		};
	}

	/** Opbrengst: basis per zeldzaamheid plus een deel van level en sterren. */
	public static int aantal(Uitrusting u) {
		// ONGEWOON and ZELDZAAM share the lowest base of 1; GEWOON gets 2.
		int basis = switch (u.zeldzaamheid()) {
			case GEWOON -> 2;
			case ONGEWOON, ZELDZAAM -> 1;
			case EPISCH -> 2;
			case LEGENDARISCH -> 4;
			case GUHDDELIJK -> 8;
		};
		int lv = Math.max(1, u.level());
		// From ZELDZAAM upward the level bonus divides by 25 instead of 20. Example: EPISCH, level
		// 60, 3 stars gives 2 + 60/25 = 2 + 3/2 = 1, so 5. GEWOON, level 45, no stars gives 2 + 2
		// + 0 = 4.
		int roll = u.zeldzaamheid().ordinal() >= Zeldzaamheid.ZELDZAAM.ordinal() ? lv / 25 : lv / 20;
		int sterren = Math.max(0, u.sterren()) / 2;
		return basis + roll + sterren;
	}

	public static ItemStack opbrengst(Uitrusting u) {
		return new ItemStack(materiaal(u.zeldzaamheid()), aantal(u));
	}

	public static boolean vergrendeld(ItemStack s) {
		// A missing component reads as null and so counts as unlocked.
		return Boolean.TRUE.equals(s.get(KernRegistry.VERGRENDELD.get()));
	}

	static boolean heeftKristal(Uitrusting u) {
		// Any non-empty socket string counts as a crystal.
		for (String k : u.sokjes()) {
			if (!k.isEmpty()) return true;
		}
		return false;
	}

	/** Episch of hoger, met sterren of met kristal: ontmantelen vraagt dan bevestiging. */
	public static boolean kostbaar(Uitrusting u) {
		return u.zeldzaamheid().ordinal() >= Zeldzaamheid.EPISCH.ordinal()
				|| u.sterren() > 0 || heeftKristal(u);
	}

	/**
	 * The selected hotbar index, which is the main-hand slot; magWeg treats it as worn.
	 */
	static int hand(ServerPlayer p) {
		return p.getInventory().getSelectedSlot();
	}

	@Nullable
	static Uitrusting gedragen(ServerPlayer p, Uitrusting u, boolean[] leeg) {
		var bt = u.basisType();
		if (bt == null) return null;
		return GearVergelijk.gedragen(u, p.getMainHandItem(), p::getItemBySlot,
				s -> Vadsrijk.in(p) ? Rollen.van(Sieraden.get(p, s)) : null,
				klasse(p, bt), leeg);
	}

	private static String klasse(ServerPlayer p, BasisType bt) {
		// Weapons are compared by the weapon's own class; all other slots use the player's class
		// id.
		return bt.slot() == Slot.WAPEN ? Spelers.wapenKlasse(bt) : Spelers.klasse(p).id();
	}

	public static int oordeel(ServerPlayer p, Uitrusting u) {
		var bt = u.basisType();
		// Gear that is verpluisd is never compared.
		if (bt == null || u.verpluisd()) return GEEN_OORDEEL;
		boolean[] leeg = {false};
		var old = gedragen(p, u, leeg);
		if (leeg[0]) return LEEG;
		// An identical worn piece gives no verdict, so a piece never judges against itself.
		if (old == null || old.equals(u)) return GEEN_OORDEEL;
		return GearVergelijk.vergelijk(u, old, klasse(p, bt)).oordeel();
	}

	public static String magWeg(ServerPlayer p, int slot) {
		// An empty string means removal is allowed; anything else is a message key. Slots outside
		// 0..35 report the same key as the held slot.
		if (slot < 0 || slot >= 36) return K + "gedragen";
		ItemStack s = p.getInventory().getItem(slot);
		if (Rollen.van(s) == null) return K + "geen_uitrusting";
		if (slot == hand(p)) return K + "gedragen";
		// Both locked stacks and gear whose type is in Rollen.GRAP are refused.
		if (vergrendeld(s) || Rollen.GRAP.contains(Rollen.van(s).type())) {
			return K + "vergrendeld";
		}
		return "";
	}

	/** Slots met weggooibare uitrusting zonder sterren of kristal die slechter is dan wat gedragen wordt. */
	public static List<Integer> slechtere(ServerPlayer p) {
		var slots = new ArrayList<Integer>();
		for (int i = 0; i < 36; i++) {
			ItemStack s = p.getInventory().getItem(i);
			Uitrusting u = Rollen.van(s);
			if (u == null || !magWeg(p, i).isEmpty()) continue;
			// Stars, crystals and verpluisd exclude a piece even when it is worse, so bulk actions
			// never take those.
			if (u.sterren() > 0 || heeftKristal(u) || u.verpluisd()) continue;
			if (oordeel(p, u) == -1) slots.add(i);
		}
		return slots;
	}

	public static CompoundTag samenvatting(ServerPlayer p, List<Integer> slots) {
		var t = new CompoundTag();
		// Counts per rarity, indexed by ordinal.
		int[] per = new int[Zeldzaamheid.values().length];
		long waarde = 0;
		int stof = 0;
		int splinter = 0;
		int kristal = 0;
		for (int slot : slots) {
			Uitrusting u = Rollen.van(p.getInventory().getItem(slot));
			if (u == null) continue;
			per[u.zeldzaamheid().ordinal()]++;
			waarde += Waarde.gear(u);
			// Material counts are split the same way materiaal picks items: GEWOON to dust,
			// ONGEWOON to splinters, everything else to crystals.
			switch (u.zeldzaamheid()) {
				case GEWOON -> stof += aantal(u);
				case ONGEWOON -> splinter += aantal(u);
				default -> kristal += aantal(u);
			}
		}
		// aantal is the number of slots passed in, including any slot skipped above because it
		// held no gear.
		t.putInt("aantal", slots.size());
		t.putIntArray("per", per);
		t.putLong("waarde", waarde);
		t.putInt("stofjes", stof);
		t.putInt("splinters", splinter);
		t.putInt("kristallen", kristal);
		return t;
	}

	/** @return [meldingsleutel, argument]. */
	public static String[] ontmantel(ServerPlayer p, int slot, boolean bevestigd) {
		String waarom = magWeg(p, slot);
		if (!waarom.isEmpty()) return new String[] {waarom, ""};
		ItemStack s = p.getInventory().getItem(slot);
		var u = Rollen.van(s);
		// Costly gear without confirmation returns early with the inventory unchanged, so the
		// client can ask and resend with ok set.
		if (kostbaar(u) && !bevestigd) return new String[] {K + "bevestig", ""};
		// The yield is computed from the decoded gear before the slot is cleared.
		ItemStack opbr = opbrengst(u);
		p.getInventory().setItem(slot, ItemStack.EMPTY);
		// The "Nx name" text is built from the yield stack before it is handed to geefOfBewaar.
		String naam = Tekst.alsString(Component.literal(opbr.getCount() + "x ").append(opbr.getHoverName()));
		EcoUtil.geefOfBewaar(p, opbr);
		p.level().sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 1.2, p.getZ(),
				14, 0.4, 0.4, 0.4, 0.15);
		EcoUtil.geluid(p, SoundEvents.SMITHING_TABLE_USE, 0.7f, 1.4f);
		meld(p, "ontmanteld");
		return new String[] {K + "ontmanteld", naam};
	}

	public static String[] ontmantelSlechtere(ServerPlayer p) {
		var slots = slechtere(p);
		// Nothing is removed when no slot qualifies.
		if (slots.isEmpty()) return new String[] {K + "geen_slechtere", ""};
		var s = samenvatting(p, slots);
		for (int slot : slots) {
			Uitrusting u = Rollen.van(p.getInventory().getItem(slot));
			p.getInventory().setItem(slot, ItemStack.EMPTY);
			EcoUtil.geefOfBewaar(p, opbrengst(u));
		}
		EcoUtil.geluid(p, SoundEvents.SMITHING_TABLE_USE, 0.8f, 1.2f);
		meld(p, "ontmanteld");
		// The count in the message comes from the summary, which equals the number of slots
		// cleared.
		return new String[] {K + "ontmanteld_alle", String.valueOf(s.getIntOr("aantal", 0))};
	}

	public static String[] verkoop(ServerPlayer p, int slot) {
		if (slot < 0 || slot >= 36) return new String[] {"", ""};
		ItemStack s = p.getInventory().getItem(slot);
		// Non-gear items skip magWeg, so they can be sold from the held slot; only a lock stops
		// them.
		boolean gear = Rollen.van(s) != null;
		if (gear) {
			String waarom = magWeg(p, slot);
			if (!waarom.isEmpty()) return new String[] {waarom, ""};
		} else if (vergrendeld(s)) {
			return new String[] {K + "vergrendeld", ""};
		}
		long v = Waarde.verkoop(s);
		// Items with no positive value produce an empty message and stay in the slot.
		if (v <= 0) return new String[] {"", ""};
		p.getInventory().setItem(slot, ItemStack.EMPTY);
		Spelers.geefMunten(p, v);
		EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.8f);
		if (gear) meld(p, "verkocht");
		return new String[] {"vadsrijk.economie.winkel.verkocht", Spelers.munten(v)};
	}

	public static String[] verkoopSlechtere(ServerPlayer p) {
		var slots = slechtere(p);
		if (slots.isEmpty()) return new String[] {K + "geen_slechtere", ""};
		long som = 0;
		// Values are summed first and paid out in a single geefMunten call.
		for (int slot : slots) {
			ItemStack s = p.getInventory().getItem(slot);
			som += Waarde.gear(Rollen.van(s));
			p.getInventory().setItem(slot, ItemStack.EMPTY);
		}
		Spelers.geefMunten(p, som);
		EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.8f);
		meld(p, "verkocht");
		return new String[] {"vadsrijk.economie.winkel.verkocht", Spelers.munten(som)};
	}

	/** Wisselt de vergrendeling; ongeldige slots geven een lege melding. */
	public static String[] vergrendel(ServerPlayer p, int slot) {
		// Accepts slots up to 40, capped by the container size, which is wider than the 36 slots
		// the other actions accept.
		if (slot < 0 || slot >= Math.min(41, p.getInventory().getContainerSize())) {
			return new String[] {"", ""};
		}
		ItemStack s = p.getInventory().getItem(slot);
		if (Rollen.van(s) == null) return new String[] {K + "geen_uitrusting", ""};
		boolean nu = !vergrendeld(s);
		// Locking stores true; unlocking removes the component rather than storing false, and
		// vergrendeld treats both absence and false as unlocked.
		if (nu) s.set(KernRegistry.VERGRENDELD.get(), true);
		else s.remove(KernRegistry.VERGRENDELD.get());
		// The stack is changed in place, so the inventory is marked changed explicitly.
		p.getInventory().setChanged();
		EcoUtil.geluid(p, nu ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_TRAPDOOR_OPEN, 0.6f, 1.5f);
		return new String[] {K + (nu ? "op_slot" : "van_slot"), Tekst.alsString(s.getHoverName())};
	}

	/** Omsmeltrecept: n stuks van in worden een stack uit. */
	public record Omsmelt(String id, Supplier<? extends Item> in, int n, Supplier<ItemStack> uit) {}

	/**
	 * The id links a recipe between the screen data in stuur and the omsmelt action; the uit
	 * supplier makes a fresh stack on each call.
	 */
	public static final List<Omsmelt> OMSMELTEN = List.of(
			new Omsmelt("stofje_steentje", EcoSpul.SMEEDSTOFJE, 3, () -> new ItemStack(EcoSpul.VERBETERSTEENTJE.get())),
			new Omsmelt("splinter_steentje", EcoSpul.SMEEDSPLINTER, 1, () -> new ItemStack(EcoSpul.VERBETERSTEENTJE.get())),
			new Omsmelt("splinter_draad", EcoSpul.SMEEDSPLINTER, 1, () -> new ItemStack(EcoSpul.PLUISDRAAD.get())),
			new Omsmelt("kristal_gruis", EcoSpul.SMEEDKRISTAL, 2, () -> Materialen.stack("glinstergruis", 0, 1)),
			new Omsmelt("kristal_knabbel", EcoSpul.SMEEDKRISTAL, 3, () -> new ItemStack(EcoSpul.HERROLKNABBEL.get())));

	/** Onbekend id geeft een lege melding. */
	public static String[] omsmelt(ServerPlayer p, String id) {
		for (var o : OMSMELTEN) {
			if (!o.id().equals(id)) continue;
			// Counting before taking means a short supply removes nothing. Example: kristal_gruis
			// with one crystal returns te_weinig.
			if (EcoUtil.tel(p.getInventory(), o.in().get()) < o.n()) {
				return new String[] {K + "te_weinig", ""};
			}
			EcoUtil.neem(p.getInventory(), o.in().get(), o.n());
			ItemStack uit = o.uit().get();
			String naam = Tekst.alsString(uit.getHoverName());
			EcoUtil.geefOfBewaar(p, uit);
			EcoUtil.geluid(p, SoundEvents.ANVIL_USE, 0.5f, 1.6f);
			return new String[] {K + "omgesmolten", naam};
		}
		return new String[] {"", ""};
	}

	private static void meld(ServerPlayer p, String wat) {
		NpcApi.meld(p, "opruimen", wat);
	}

	/** Geeft twee gewone level-1-wapens van de eigen klasse, anders kussenzwaarden. */
	public static void geefOudeSpullen(ServerPlayer p) {
		BasisType bt = null;
		String k = Spelers.data(p).klasse;
		// Takes the first weapon base type, in the order BasisTypes.alle returns them, whose
		// klasse equals the player's.
		for (var b : BasisTypes.alle()) {
			if (b.slot() == Slot.WAPEN && k.equals(b.klasse())) {
				bt = b;
				break;
			}
		}
		if (bt == null) bt = BasisTypes.van("kussenzwaard");
		// When the fallback type is also missing, nothing is given and no tip is shown.
		if (bt == null) return;
		for (int i = 0; i < 2; i++) {
			// Each of the two pieces gets its own random value from the player's RNG.
			Uitrusting u = new Uitrusting(bt.id(), Zeldzaamheid.GEWOON, 1, List.of(),
					bt.element(), 0, 0, false, false, p.getRandom().nextLong());
			EcoUtil.geefOfBewaar(p, Rollen.stack(u));
		}
		Tips.toon(p, "vadsrijk.npc.tip.opruimen");
	}

	// --- NPC-scherm --------------------------------------------------------

	public static void open(ServerPlayer p, String context) {
		// Outside Vadsrijk no screen is sent.
		if (Vadsrijk.in(p)) stuur(p, context, "", "");
	}

	static void stuur(ServerPlayer p, String context, String melding, String arg) {
		var d = new CompoundTag();
		var items = new ArrayList<ItemStack>();
		// Both the verkoopt and smelt flags follow this single context check.
		boolean smid = SMID.equals(context);
		d.putString("context", context);
		d.putBoolean("verkoopt", smid);
		d.putBoolean("smelt", smid);
		d.putLong("munten", Spelers.data(p).munten);
		d.putString("melding", melding);
		d.putString("meldingArg", arg);
		var gear = new ListTag();
		for (int i = 0; i < 36; i++) {
			ItemStack s = p.getInventory().getItem(i);
			Uitrusting u = Rollen.van(s);
			if (u == null) continue;
			var t = new CompoundTag();
			t.putInt("slot", i);
			// item and opbrengst are indexes into the items list sent alongside the tag. Each gear
			// entry adds two stacks, so the first gear piece gets 0 and 1 and the next gets 2 and
			// 3.
			t.putInt("item", items.size());
			// A copy is sent, so the client list does not share the live inventory stack.
			items.add(s.copy());
			t.putLong("waarde", Waarde.gear(u));
			t.putInt("oordeel", oordeel(p, u));
			t.putBoolean("hand", i == hand(p));
			t.putBoolean("slot_op", vergrendeld(s));
			t.putBoolean("kostbaar", kostbaar(u));
			// De opbrengst gaat als icoon mee.
			t.putInt("opbrengst", items.size());
			items.add(opbrengst(u));
			gear.add(t);
		}
		d.put("gear", gear);
		// The bulk summary uses the same slechtere selection that the bulk actions use.
		d.put("slechter", samenvatting(p, slechtere(p)));
		d.putInt("stofjes", EcoUtil.tel(p.getInventory(), EcoSpul.SMEEDSTOFJE.get()));
		d.putInt("splinters", EcoUtil.tel(p.getInventory(), EcoSpul.SMEEDSPLINTER.get()));
		d.putInt("kristallen", EcoUtil.tel(p.getInventory(), EcoSpul.SMEEDKRISTAL.get()));
		if (smid) {
			var sm = new ListTag();
			for (var o : OMSMELTEN) {
				var t = new CompoundTag();
				t.putString("id", o.id());
				t.putInt("n", o.n());
				t.putInt("in", items.size());
				items.add(new ItemStack(o.in().get()));
				t.putInt("uit", items.size());
				items.add(o.uit().get());
				// kan tells the client whether the recipe's count check in omsmelt would pass
				// right now.
				t.putBoolean("kan", EcoUtil.tel(p.getInventory(), o.in().get()) >= o.n());
				sm.add(t);
			}
			d.put("omsmelten", sm);
		}
		EcoPayloads.open(p, "opruim", context, d, items);
	}

	static void doe(ServerPlayer p, String context, String actie, CompoundTag a) {
		if (!Vadsrijk.in(p)) return;
		boolean smid = SMID.equals(context);
		// A missing slot becomes -1, which fails every range check, giving the gedragen key for
		// ontmantel and an empty message for vergrendel.
		int slot = a.getIntOr("slot", -1);
		String[] r = switch (actie) {
			case "ontmantel" -> ontmantel(p, slot, a.getBooleanOr("ok", false));
			case "ontmantelslechter" -> ontmantelSlechtere(p);
			case "vergrendel" -> vergrendel(p, slot);
			// Outside the smid context these actions do nothing and just resend the screen.
			case "verkoop" -> smid ? verkoop(p, slot) : new String[] {"", ""};
			case "verkoopslechter" -> smid ? verkoopSlechtere(p) : new String[] {"", ""};
			case "omsmelt" -> smid ? omsmelt(p, a.getStringOr("id", "")) : new String[] {"", ""};
			case "terug" -> {
				if (smid) {
					Smid.open(p);
					// Yielding null skips the resend below, so the smith screen opened here is not
					// replaced.
					yield null;
				}
				yield new String[] {"", ""};
			}
			default -> new String[] {"", ""};
		};
		if (r != null) stuur(p, context, r[0], r[1]);
	}
}
