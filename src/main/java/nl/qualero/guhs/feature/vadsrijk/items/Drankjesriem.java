package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumable;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.storage.Nbt;

/**
 * De drankjesriem: {@value #VAKKEN} vakken voor drinkbare items, bewaard in de
 * spelerdata en vanuit de riem direct te drinken.
 */
public final class Drankjesriem {

	public static final int VAKKEN = 3;
	static final String SLICE = "t_items";

	private Drankjesriem() {
	}

	/**
	 * Creates the "riem" compound on first use and puts it into the slice before returning it, so
	 * later writes through zet end up in the player data.
	 */
	private static CompoundTag riem(ServerPlayer p) {
		SpelerData d = Spelers.data(p);
		return d.extra(SLICE).getCompound("riem").orElseGet(() -> {
			CompoundTag t = new CompoundTag();
			d.extra(SLICE).put("riem", t);
			return t;
		});
	}

	/**
	 * Slot i is stored under the key "v" + i. A missing key reads as EMPTY. The stack is parsed
	 * fresh on each call, so changes to it are not stored until zet is called.
	 */
	public static ItemStack get(ServerPlayer p, int i) {
		return riem(p).getCompound("v" + i)
				.map(t -> Nbt.parseStack(p.registryAccess(), t)).orElse(ItemStack.EMPTY);
	}

	public static void zet(ServerPlayer p, int i, ItemStack s) {
		CompoundTag r = riem(p);
		// An empty stack removes the key instead of being saved, so get returns EMPTY for that
		// slot again.
		if (s.isEmpty()) r.remove("v" + i);
		else r.put("v" + i, Nbt.saveStack(p.registryAccess(), s));
	}

	public static List<ItemStack> alle(ServerPlayer p) {
		List<ItemStack> l = new ArrayList<>();
		for (int i = 0; i < VAKKEN; i++) l.add(get(p, i));
		return l;
	}

	/** Alleen items met de drink-animatie horen in de riem. */
	public static boolean isDrankje(ItemStack s) {
		Consumable c = s.isEmpty() ? null : s.get(DataComponents.CONSUMABLE);
		return c != null && c.animation() == ItemUseAnimation.DRINK;
	}

	/**
	 * Probeer een drankje op te bergen. Vult bestaande stapels eerst, daarna de
	 * eerste lege vakjes. Geeft wat overbleef terug.
	 */
	public static ItemStack leg(ServerPlayer p, ItemStack s) {
		if (!isDrankje(s)) return s;
		// Works on a copy, so the caller's stack is never changed.
		ItemStack rest = s.copy();
		// eerst aanvullen
		for (int i = 0; i < VAKKEN && !rest.isEmpty(); i++) {
			ItemStack v = get(p, i);
			if (v.isEmpty() || !ItemStack.isSameItemSameComponents(v, rest)
					|| v.getCount() >= v.getMaxStackSize()) continue;
			// Example: the slot holds 10 of a maximum 16 and 9 are offered. Then n = 6 moves in
			// and 3 remain.
			int n = Math.min(rest.getCount(), v.getMaxStackSize() - v.getCount());
			v.grow(n);
			rest.shrink(n);
			zet(p, i, v);
		}
		// dan de lege vakjes
		for (int i = 0; i < VAKKEN && !rest.isEmpty(); i++) {
			if (get(p, i).isEmpty()) {
				// The whole remainder goes into the first empty slot, and the loop then ends.
				zet(p, i, rest.copy());
				rest = ItemStack.EMPTY;
			}
		}
		return rest;
	}

	/**
	 * Bergt het drankje uit inventarisvak {@code index} (0-35) op in de riem.
	 * Geeft true als er iets bewaard werd; past er niets bij, dan volgt een
	 * melding.
	 */
	public static boolean legUitInventaris(ServerPlayer p, int index) {
		Inventory inv = p.getInventory();
		if (index < 0 || index >= 36 || !isDrankje(inv.getItem(index))) return false;
		ItemStack voor = inv.getItem(index);
		ItemStack rest = leg(p, voor);
		// When leg returns the same count, nothing was stored and the inventory slot is left
		// alone.
		if (rest.getCount() == voor.getCount()) { // riem zit vol
			p.sendOverlayMessage(Component.translatable("vadsrijk.items.riem.vol")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		// The remainder may be empty, which clears the inventory slot.
		inv.setItem(index, rest);
		inv.setChanged();
		stuur(p);
		return true;
	}

	/**
	 * Klik op een riem-vak: met een drankje op de muis aanvullen of wisselen,
	 * met een lege muis het vak naar de inventaris verplaatsen.
	 */
	public static boolean klik(ServerPlayer p, int i) {
		if (i < 0 || i >= VAKKEN) return false;
		ItemStack hand = p.containerMenu.getCarried();
		ItemStack v = get(p, i);
		if (!hand.isEmpty()) {
			if (!isDrankje(hand)) return false;
			if (v.isEmpty() || !ItemStack.isSameItemSameComponents(v, hand)) {
				// A different drink (or an empty slot) means a swap: the hand goes into the slot
				// and the old content, possibly EMPTY, goes onto the cursor.
				zet(p, i, hand.copy());
				p.containerMenu.setCarried(v); // evt. oud drankje na de muis
			} else {
				// If the slot is already full, n is 0 and nothing moves, but the click still
				// counts as handled.
				int n = Math.min(hand.getCount(),
						v.getMaxStackSize() - v.getCount());
				v.grow(n);
				hand.shrink(n);
				zet(p, i, v);
				p.containerMenu.setCarried(hand.isEmpty() ? ItemStack.EMPTY : hand);
			}
		} else {
			if (v.isEmpty()) return false;
			ItemStack k = v.copy();
			// Inventory.add shrinks k by whatever fit. If the count did not change, nothing fit
			// and the message below is shown.
			p.getInventory().add(k);
			zet(p, i, k); // wat niet paste, blijft in de riem
			if (k.getCount() == v.getCount())
				p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sieraad.vol")
						.withStyle(ChatFormatting.GRAY));
		}
		// Sends the changed cursor stack to the client.
		p.containerMenu.broadcastChanges();
		stuur(p);
		return true;
	}

	/** Drink het drankje in vak {@code i} — zie {@link #drinkZonderCheck}. */
	public static boolean drink(ServerPlayer p, int i) {
		if (!Vadsrijk.in(p) || p.isSpectator()) return false;
		return drinkZonderCheck(p, i);
	}

	/**
	 * Drink vak {@code i} leeg via {@code finishUsingItem}, met de gewone
	 * cooldown. Wat het drinken teruggeeft gaat naar de inventaris of op de
	 * grond; verbruikt het item zelf niets, dan gaat er er één af.
	 */
	static boolean drinkZonderCheck(ServerPlayer p, int i) {
		if (i < 0 || i >= VAKKEN) return false;
		ItemStack v = get(p, i);
		if (v.isEmpty()) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.items.riem.leeg", i + 1)
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		if (p.getCooldowns().isOnCooldown(v)) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.items.riem.wacht")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		int voor = v.getCount();
		// The returned stack can be a separate container item. It goes to the inventory or, if it
		// does not fit, onto the ground.
		ItemStack rest = v.finishUsingItem(p.level(), p);
		if (rest != v && !rest.isEmpty()
				&& !p.getInventory().add(rest))
			p.drop(rest, false);
		// If using the item did not lower the count, one is removed here. Players with infinite
		// materials keep it.
		if (v.getCount() == voor && !p.hasInfiniteMaterials()) v.shrink(1);
		zet(p, i, v.isEmpty() ? ItemStack.EMPTY : v);
		stuur(p);
		return true;
	}

	/**
	 * Stuur de riem naar de speler; buiten het Vadsrijk gaan er drie lege
	 * vakken mee.
	 */
	public static void stuur(ServerPlayer p) {
		// The fixed list has three entries to match VAKKEN.
		ItemsPayloads.stuurRiem(p, Vadsrijk.in(p) ? alle(p)
				: List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));
	}
}
