package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.vadsrijk.kern.compat.ExtraVakken;

/**
 * De bouwkist: terwijl een speler in creative op z'n veld bouwt, worden z'n items,
 * extra vakken, effecten, levens, honger, xp, modus en lucht op de speler bewaard en
 * daarna teruggezet. Een kopie gaat ook naar LootjesData.
 */
public final class Bouwkist {
	private Bouwkist() {}

	/**
	 * The presence of this compound in the player's persistent data is what marks them as
	 * building.
	 */
	static final String SLEUTEL = "guhs_guhwinter_bouwkist";
	// Bij items uit extra vakken: de bron (Bron.id()) en de index binnen die bron
	private static final String EXTRA = "lt_extra";   // welk vak-bron (Bron.id())
	/**
	 * Every extra-slot item is encoded with the fixed slot EXTRA_SLOT. Its real position is kept
	 * under EXTRA and EXTRA_I.
	 */
	private static final String EXTRA_I = "lt_extra_i"; // welk vak van die bron
	// Items die bij terugzetten niet te lezen zijn, worden hier op de speler bewaard
	private static final String ONLEESBAAR = "guhs_guhwinter_onleesbaar";
	// Vaste slot-index voor alle items uit extra vakken
	private static final int EXTRA_SLOT = 250;

	/** Staat aan terwijl we zelf de modus en inventaris omzetten, zodat de event-handlers niet ingrijpen. */
	static boolean bezig;

	public static boolean bouwt(ServerPlayer player) {
		return player.getPersistentData().contains(SLEUTEL);
	}

	public static int veld(ServerPlayer player) {
		// Returns -1 when the player has no bouwkist.
		return player.getPersistentData().getCompoundOrEmpty(SLEUTEL).getIntOr("Veld", -1);
	}

	/** Bewaar de spullen van de speler in z'n bouwkist en zet hem op creative. */
	public static void begin(ServerPlayer player, int veld) {
		// Does nothing if a bouwkist already exists, so it cannot be overwritten by the creative
		// inventory. The hands are emptied into the inventory first, so the snapshot includes
		// them.
		if (bouwt(player)) return;
		handenLeeg(player, true); // z'n crafting-grid / muis naar zn tas, niet weg
		CompoundTag kist = pak(player);
		kist.putInt("Veld", veld);
		player.getPersistentData().put(SLEUTEL, kist);
		// The kist is stored on the player and backed up before anything is cleared. If a step
		// after this fails, the items still exist.
		LootjesData.get(player.level().getServer()).backup(player.getUUID(), kist);

		// Pas leegmaken NADAT alles in de kist zit
		leeg(player);
		// bezig is set so opModus ignores this switch to creative.
		bezig = true;
		try {
			player.setGameMode(GameType.CREATIVE);
		} finally {
			bezig = false;
		}
		sync(player);
	}

	/**
	 * Returns false when there is no bouwkist. The marker and backup are removed only after
	 * zetTerug has run.
	 */
	public static boolean herstel(ServerPlayer player) {
		Optional<CompoundTag> gevonden = player.getPersistentData().getCompound(SLEUTEL);
		if (gevonden.isEmpty()) return false;
		// The carried stack came from creative mode, so it is discarded rather than kept.
		handenLeeg(player, false); // de creatieve stapel in de muis: WEG, niet dupliceren
		bezig = true;
		try {
			zetTerug(player, gevonden.get());
		} finally {
			bezig = false;
		}
		player.getPersistentData().remove(SLEUTEL);
		LootjesData.get(player.level().getServer()).backup(player.getUUID(), null);
		sync(player);
		return true;
	}

	// ---------------------------------------------------------------- mechanisch

	/** Neem een momentopname van alles wat tastbaar is aan de speler. */
	public static CompoundTag pak(ServerPlayer p) {
		// Snapshot of copies, so later clearing does not touch the stored stacks. Empty slots are
		// skipped.
		CompoundTag kist = new CompoundTag();
		RegistryOps<Tag> ops = ops(p);
		Inventory inv = p.getInventory();

		// Elk niet-leeg vak met z'n slot bewaren
		ListTag items = new ListTag();
		for (int slot = 0; slot < inv.getContainerSize(); slot++) {
			ItemStack s = inv.getItem(slot);
			if (s.isEmpty()) continue;
			ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(slot, s.copy()))
				.result().ifPresent(items::add);
		}
		kist.put("Items", items);

		// Items uit de extra vakken (zie ExtraVakken), met bron en index
		ListTag extra = new ListTag();
		for (ExtraVakken.Bron bron : ExtraVakken.ALLE) {
			List<ExtraVakken.Vak> vakken = bron.vakken(p);
			for (int i = 0; i < vakken.size(); i++) {
				ItemStack s = vakken.get(i).get();
				if (s == null || s.isEmpty()) continue;
				final int n = i;
				ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(EXTRA_SLOT, s.copy()))
					.result().ifPresent(t -> {
						if (t instanceof CompoundTag ct) {
							ct.putString(EXTRA, bron.id());
							ct.putInt(EXTRA_I, n);
							extra.add(ct);
						}
					});
			}
		}
		kist.put("Extra", extra);
		kist.putInt("Sel", inv.getSelectedSlot());

		ListTag effecten = new ListTag();
		for (MobEffectInstance e : p.getActiveEffects()) {
			MobEffectInstance.CODEC.encodeStart(ops, e).result().ifPresent(effecten::add);
		}
		kist.put("Effecten", effecten);

		kist.putFloat("Health", p.getHealth());
		kist.putInt("Food", p.getFoodData().getFoodLevel());
		kist.putFloat("Sat", p.getFoodData().getSaturationLevel());
		kist.putInt("XpL", p.experienceLevel);
		kist.putFloat("XpP", p.experienceProgress);
		kist.putInt("XpT", p.totalExperience);
		kist.putString("Mode", p.gameMode.getGameModeForPlayer().getName());
		kist.putInt("Lucht", p.getAirSupply());
		return kist;
	}

	public static void leeg(ServerPlayer p) {
		// Extra slots that throw are skipped, so one bad source cannot stop the rest from being
		// cleared.
		p.getInventory().clearContent();
		// Ook de extra vakken leegmaken
		for (ExtraVakken.Bron bron : ExtraVakken.ALLE) {
			for (ExtraVakken.Vak v : bron.vakken(p)) {
				try {
					ItemStack s = v.get();
					if (s != null && !s.isEmpty()) v.set(ItemStack.EMPTY);
				} catch (RuntimeException ignored) {
					// een vak dat niet te legen is overslaan
				}
			}
		}
		p.removeAllEffects();

	}

	/** Zet een bewaard pakket terug: plekje eerst, rest achteraan. */
	public static void zetTerug(ServerPlayer p, CompoundTag kist) {
		// Clears first, so nothing obtained during creative building survives the restore.
		leeg(p);
		RegistryOps<Tag> ops = ops(p);
		Inventory inv = p.getInventory();

		List<ItemStack> later = new ArrayList<>(); // plekje bezet of weg -> achteraan, niet weg
		// Items waarvan de NBT niet te lezen is: niet weggooien maar op de speler bewaren
		List<CompoundTag> kapot = new ArrayList<>();
		for (Tag t : kist.getListOrEmpty("Items")) {
			Optional<ItemStackWithSlot> s = ItemStackWithSlot.CODEC.parse(ops, t).result();
			if (s.isEmpty() || s.get().stack().isEmpty()) {
				if (t instanceof CompoundTag ct) kapot.add(ct);
				continue;
			}
			int slot = s.get().slot();
			// An item goes back to its original slot only if that slot exists and is free;
			// otherwise it waits in later.
			if (slot >= 0 && slot < inv.getContainerSize() && inv.getItem(slot).isEmpty()) {
				inv.setItem(slot, s.get().stack());
			} else {
				later.add(s.get().stack()); // plekje bestaat niet of is bezet -> achteraan
			}
		}

		// Items uit extra vakken terug op hun bewaarde plek (EXTRA_I) bij hun bron;
		// lukt dat niet, dan achteraan
		for (Tag t : kist.getListOrEmpty("Extra")) {
			if (!(t instanceof CompoundTag ct)) continue;
			Optional<ItemStackWithSlot> s = ItemStackWithSlot.CODEC.parse(ops, ct).result();
			if (s.isEmpty() || s.get().stack().isEmpty()) {
				kapot.add(ct); // NBT niet te lezen -> bewaren
				continue;
			}
			// An unknown source gives an empty list, so the item ends up in later.
			ExtraVakken.Bron bron = ExtraVakken.van(ct.getStringOr(EXTRA, ""));
			List<ExtraVakken.Vak> vakken = bron == null ? List.of() : bron.vakken(p);
			int i = ct.getIntOr(EXTRA_I, -1);
			boolean gezet = false;
			if (i >= 0 && i < vakken.size()) {
				try {
					ItemStack nu = vakken.get(i).get();
					if (nu == null || nu.isEmpty()) { vakken.get(i).set(s.get().stack()); gezet = true; }
				} catch (RuntimeException ignored) {
					// vak niet bruikbaar -> achteraan
				}
			}
			if (!gezet) later.add(s.get().stack());
		}

		for (ItemStack s : later) {
			// placeItemBackInInventory fills free space and drops only what does not fit.
			inv.placeItemBackInInventory(s); // wat niet past, valt op de grond
		}

		if (!kapot.isEmpty()) {
			// Unreadable entries are appended to any already stored, so they pile up across
			// restores.
			ListTag bewaard = p.getPersistentData().getListOrEmpty(ONLEESBAAR).copy();
			kapot.forEach(bewaard::add);
			p.getPersistentData().put(ONLEESBAAR, bewaard);
		}

		// Clamped to the hotbar, 0 to 8.
		inv.setSelectedSlot(Math.max(0, Math.min(8, kist.getIntOr("Sel", 0))));
		for (Tag t : kist.getListOrEmpty("Effecten")) {
			MobEffectInstance.CODEC.parse(ops, t).result().ifPresent(p::addEffect);
		}

		// A missing or unknown mode name becomes survival.
		p.setGameMode(GameType.byName(kist.getStringOr("Mode", "survival"), GameType.SURVIVAL));

		// Levens: minstens 1, hoogstens het maximum
		float hp = kist.getFloatOr("Health", p.getMaxHealth());
		// Health is clamped: a saved 0 becomes 1, and a saved 40 with a maximum of 20 becomes 20.
		p.setHealth(Math.max(1f, Math.min(p.getMaxHealth(), hp)));
		p.getFoodData().setFoodLevel(kist.getIntOr("Food", 20));
		p.getFoodData().setSaturation(kist.getFloatOr("Sat", 5f));
		p.experienceProgress = kist.getFloatOr("XpP", 0f);
		p.totalExperience = kist.getIntOr("XpT", 0);
		p.setExperienceLevels(kist.getIntOr("XpL", 0));
		p.setAirSupply(kist.getIntOr("Lucht", p.getMaxAirSupply()));
		p.clearFire();
		p.fallDistance = 0;
		inv.setChanged();
	}

	// ---------------------------------------------------------------- handen

	/** Items in de muis en het crafting-grid terug in de inventaris, of weg als bewaren uit staat. */
	private static void handenLeeg(ServerPlayer p, boolean bewaren) {
		// Closes any open container first, so the carried stack and crafting grid read from
		// inventoryMenu.
		if (p.containerMenu != p.inventoryMenu) p.closeContainer();
		ItemStack cursor = p.inventoryMenu.getCarried();
		if (!cursor.isEmpty()) {
			p.inventoryMenu.setCarried(ItemStack.EMPTY);
			if (bewaren) p.getInventory().placeItemBackInInventory(cursor);
		}
		CraftingContainer grid = p.inventoryMenu.getCraftSlots();
		for (int i = 0; i < grid.getContainerSize(); i++) {
			ItemStack s = grid.removeItemNoUpdate(i);
			if (!s.isEmpty() && bewaren) p.getInventory().placeItemBackInInventory(s);
		}
	}

	// ---------------------------------------------------------------- hulpjes

	private static void sync(ServerPlayer p) {
		p.inventoryMenu.broadcastFullState();
		if (p.containerMenu != p.inventoryMenu) p.containerMenu.broadcastFullState();
	}

	/** De bewaarde modus van vóór de bouwkist, of null als die onbekend is. */
	@Nullable
	static GameType modus(CompoundTag kist) {
		// Returns null for an unknown name, but a missing "Mode" entry gives survival.
		return GameType.byName(kist.getStringOr("Mode", "survival"), null);
	}

	private static RegistryOps<Tag> ops(ServerPlayer p) {
		return p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
	}
}
