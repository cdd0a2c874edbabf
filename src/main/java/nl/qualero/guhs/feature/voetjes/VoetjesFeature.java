/*
 * Wires the foot clothing into the game. It first registers where each shoe comes from, then
 * listens on the game bus for entity ticks, entity interactions and item tooltips. On the server,
 * each guh tick refreshes its pathfinding penalties once per second. For a guh wearing
 * liquid-walking shoes, the tick also keeps it on walkable fluid through Voetjes and puts out its
 * fire there. Handing magma cream to a tailor villager starts the upgrade: ownership and
 * requirements are checked with mist and tel, then neem consumes the inputs and GuhQuests gives
 * Lavalopers.
 */
package nl.qualero.guhs.feature.voetjes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.kleding.KledingKleermaker;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Voetjes-kleding: bronnen voor de schoentjes, het lopen over vloeistof voor guhs, en het opwaarderen
 * van kaassauslopers naar Lavalopers bij de kleermaker met magmacrème en een vahoege vads.
 */
public final class VoetjesFeature {
	/**
	 * Prices passed to the source registrations in register, each paired with the currency key
	 * used there.
	 */
	public static final int PRIJS_SLOFJES = 6;
	public static final int PRIJS_REGENLAARSJES = 8;
	public static final int PRIJS_GOLFSCHOENTJES = 12;
	/**
	 * Upgrade costs. Both mist and neem read these constants, so the amount the message names is
	 * the amount taken.
	 */
	public static final int MAGMA = 4;
	public static final int VADS = 1;

	public static void register(IEventBus modBus) {
		KledingBronnen.bron(GuhClothes.PLUISSLOFJES, "kleermaker", KledingBronnen.prijs("gui.guhs.kleding.prijs.munt.smaragden", PRIJS_SLOFJES));
		KledingBronnen.bron(GuhClothes.REGENLAARSJES, "kleermaker", KledingBronnen.prijs("gui.guhs.kleding.prijs.munt.smaragden", PRIJS_REGENLAARSJES));
		// Items that are not bought get a hint key instead of a numeric price.
		KledingBronnen.bron(GuhClothes.LAVALOPERS, "kleermaker", KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.lavalopers_opwaarderen"));
		KledingBronnen.bron(GuhClothes.GOLFSCHOENTJES, "golf", KledingBronnen.prijs("gui.guhs.kleding.prijs.munt.golfballetjes", PRIJS_GOLFSCHOENTJES));
		KledingBronnen.bron(GuhClothes.MIJNWERKERSLAARSJES, "loot_mijnschacht", KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.kisten_in_de_kaasmijnschacht"));
		KledingBronnen.bron(GuhClothes.KAASSAUSLOPERS, "loot_barbecuether", KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.kisten_van_de_barbecuether_mikas"));
		NeoForge.EVENT_BUS.addListener(VoetjesFeature::onGuhTick);
		// HIGH priority runs this before normal-priority listeners, so they see the interaction
		// already cancelled when magma cream is handed over.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, VoetjesFeature::onInteract);
		NeoForge.EVENT_BUS.addListener(VoetjesFeature::onTooltip);
	}

	private static void onGuhTick(EntityTickEvent.Pre event) {
		// Returning on the client keeps movement, fire and pathfinding changes server-side only.
		if (!(event.getEntity() instanceof GuhEntity guh) || guh.level().isClientSide()) {
			return;
		}
		// elke seconde de pathfinding-malus bijwerken
		if (guh.tickCount % 20 == 0) {
			Voetjes.zetPaden(guh);
		}
		if (!Voetjes.heeftLopers(guh)) {
			return;
		}
		// op loopbare vloeistof blijven staan en vuur doven zolang hij daar veilig staat
		Voetjes.drijf(guh);
		// drijf runs first, so the guh is already placed on the fluid when vuurvast checks what
		// lies under it.
		if (guh.isOnFire() && Voetjes.vuurvast(guh)) {
			guh.clearFire();
		}
	}

	private static void onInteract(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getTarget() instanceof Villager villager) || !KledingKleermaker.is(villager)) {
			return;
		}
		// Only the hand this event fires for is checked.
		if (!event.getEntity().getItemInHand(event.getHand()).is(Items.MAGMA_CREAM)) {
			return;
		}
		// magmacrème aan de kleermaker geven start de opwaardering in plaats van de gewone interactie
		event.setCanceled(true);
		// SUCCESS is set on both sides; only a ServerPlayer actually performs the upgrade.
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (event.getEntity() instanceof ServerPlayer player) {
			waardeerOp(player, villager);
		}
	}

	/** Wat de speler nog mist voor de opwaardering naar Lavalopers. */
	public static List<Component> mist(Player player) {
		List<Component> mist = new ArrayList<>();
		// Either a carried Kaassauslopers item or an unlock of it satisfies this requirement.
		if (tel(player, ModItems.clothingItem(GuhClothes.KAASSAUSLOPERS)) == 0 && !KledingUnlocks.heeft(player, GuhClothes.KAASSAUSLOPERS)) {
			mist.add(Component.translatable("gui.guhs.voetjes.mist.lopers"));
		}
		if (tel(player, Items.MAGMA_CREAM) < MAGMA) {
			mist.add(Component.translatable("gui.guhs.voetjes.mist.magma", MAGMA));
		}
		if (tel(player, ModItems.VAHOEGE_VADS.get()) < VADS) {
			mist.add(Component.translatable("gui.guhs.voetjes.mist.vads", VADS));
		}
		return mist;
	}

	/** Waardeert kaassauslopers op naar Lavalopers als de speler alles heeft en de Lavalopers nog niet bezit. */
	public static boolean waardeerOp(ServerPlayer player, Villager kleermaker) {
		// Already owning Lavalopers, as an unlock or as a carried item, ends the upgrade before
		// any requirement is listed.
		if (KledingUnlocks.heeft(player, GuhClothes.LAVALOPERS) || tel(player, ModItems.clothingItem(GuhClothes.LAVALOPERS)) > 0) {
			player.sendSystemMessage(Component.translatable("gui.guhs.voetjes.al").withStyle(ChatFormatting.LIGHT_PURPLE));
			return false;
		}
		List<Component> mist = mist(player);
		if (!mist.isEmpty()) {
			Component lijst = Component.empty();
			// Folds the missing parts pairwise with the "en" key: A, B, C becomes en(en(A, B), C).
			for (int i = 0; i < mist.size(); i++) {
				lijst = i == 0 ? mist.get(i) : Component.translatable("gui.guhs.voetjes.en", lijst, mist.get(i));
			}
			player.sendSystemMessage(Component.translatable("gui.guhs.voetjes.mist", lijst).withStyle(ChatFormatting.LIGHT_PURPLE));
			kleermaker.playSound(SoundEvents.VILLAGER_NO, 1.0F, 1.0F);
			return false;
		}
		// mist has just confirmed the counts, so each neem call finds enough items.
		neem(player, ModItems.clothingItem(GuhClothes.KAASSAUSLOPERS), 1);
		neem(player, Items.MAGMA_CREAM, MAGMA);
		neem(player, ModItems.VAHOEGE_VADS.get(), VADS);
		GuhQuests.give(player, ModItems.clothingItem(GuhClothes.LAVALOPERS));
		player.sendSystemMessage(Component.translatable("gui.guhs.voetjes.opgewaardeerd").withStyle(ChatFormatting.GOLD));
		// A null player means every nearby player hears the sound, the upgrading player included.
		player.level().playSound(null, kleermaker.blockPosition(), SoundEvents.SMITHING_TABLE_USE, SoundSource.NEUTRAL, 1.0F, 1.2F);
		kleermaker.playSound(SoundEvents.VILLAGER_YES, 1.0F, 1.0F);
		return true;
	}

	private static int tel(Player player, Item item) {
		int n = 0;
		// Main inventory without armour slots; the offhand is added separately below.
		for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
			if (stack.is(item)) {
				n += stack.getCount();
			}
		}
		ItemStack off = player.getOffhandItem();
		return n + (off.is(item) ? off.getCount() : 0);
	}

	private static void neem(Player player, Item item, int aantal) {
		int over = aantal;
		for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
			// Stops scanning once the full amount has been taken.
			if (over <= 0) {
				return;
			}
			if (stack.is(item)) {
				// For 4 needed from stacks of 3 and 5, this takes 3 and then 1.
				int t = Math.min(over, stack.getCount());
				stack.shrink(t);
				over -= t;
			}
		}
		ItemStack off = player.getOffhandItem();
		if (over > 0 && off.is(item)) {
			// The offhand is used only for whatever the inventory could not supply.
			off.shrink(Math.min(over, off.getCount()));
		}
	}

	private static void onTooltip(ItemTooltipEvent event) {
		if (event.getItemStack().getItem() instanceof GuhClothingItem item
				&& (item.getClothes() == GuhClothes.KAASSAUSLOPERS || item.getClothes() == GuhClothes.LAVALOPERS)) {
			// Index 1 puts the explanation line directly under the item name.
			event.getToolTip().add(1, Component.translatable("item.guhs." + item.getClothes().id() + ".uitleg").withStyle(ChatFormatting.GOLD));
		}
	}

	private VoetjesFeature() {
	}
}
