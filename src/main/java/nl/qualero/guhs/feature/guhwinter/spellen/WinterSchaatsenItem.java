package nl.qualero.guhs.feature.guhwinter.spellen;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.elftocht.ElftochtSchaatsen;

import org.jspecify.annotations.Nullable;

/**
 * Winterschaatsen: geven extra snelheid op ijs zolang je ze aan je voeten draagt of in een
 * hand houdt.
 *
 * <p>Uitgeleende paren worden opgeruimd zodra ze buiten het schaatsrondje komen: op de grond,
 * in een kist of bij een speler die niet meer rijdt. Eigen schaatsen blijven gewoon van jou.
 */
public class WinterSchaatsenItem extends Item {

	/**
	 * The fixed id lets tick() check for the modifier and remove it, and keeps at most one copy on
	 * a player.
	 */
	public static final Identifier MODIFIER = Guhs.id("guhwinter_schaatsen");

	/** +50% van de basissnelheid tijdens het schaatsen. */
	public static final double SNELHEID = 0.5;

	/**
	 * LEEN is a flag in the stack's custom data. LAATST is the key in the player's persistent data
	 * that holds the tick of the last ice contact.
	 */
	private static final String LEEN = "guhwinter_leen";
	private static final String LAATST = "guhs_guhwinter_ijs";

	public WinterSchaatsenItem(Properties properties) {
		super(properties);
	}

	/** Een uitgeleend paar schaatsen. */
	public static ItemStack leen() {
		ItemStack stack = new ItemStack(SpellenFeature.SCHAATSEN.get());
		CompoundTag tag = new CompoundTag();
		tag.putBoolean(LEEN, true);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	public static boolean isLeen(ItemStack stack) {
		if (stack.isEmpty() || !stack.is(SpellenFeature.SCHAATSEN.get())) return false;
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		// A stack without custom data or without the flag counts as the player's own pair.
		return custom != null && custom.copyTag().getBooleanOr(LEEN, false);
	}

	/** Heeft de speler een paar: aan de voeten óf ergens in de inventaris. */
	public static boolean heeft(Player speler) {
		Inventory inv = speler.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(SpellenFeature.SCHAATSEN.get())) return true;
		}
		return speler.getItemBySlot(EquipmentSlot.FEET).is(SpellenFeature.SCHAATSEN.get());
	}

	/** Neemt alle uitgeleende schaatsen af: inventaris, voeten en de cursor. */
	public static void neemLeenTerug(Player speler) {
		Inventory inv = speler.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (isLeen(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
		}
		if (isLeen(speler.getItemBySlot(EquipmentSlot.FEET))) speler.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
		// The stack on the cursor while a menu is open is not in any slot, so it needs its own
		// check.
		if (isLeen(speler.containerMenu.getCarried())) speler.containerMenu.setCarried(ItemStack.EMPTY);
	}

	/**
	 * Uitgeleende paren bestaan alleen bij een speler die het schaatsrondje rijdt; anders
	 * verdwijnen ze. Eigen paren blijven natuurlijk.
	 */
	@Override
	public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
		// Setting the count to 0 empties the stack. This hits a loan pair held by any entity other
		// than a player who is riding the ice round.
		if (isLeen(stack) && (!(entity instanceof ServerPlayer p) || !Schaatsrondje.bezig(p)))
			stack.setCount(0);
	}

	/** Uitgeleende paren kun je niet weggooien. */
	@Override
	public boolean onDroppedByPlayer(ItemStack item, Player player) {
		// Returning false stops the drop, so the pair stays with the player.
		return !isLeen(item);
	}

	@Override
	public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
		// Discarding happens on the server only. Returning true skips the rest of the update for
		// the removed entity.
		if (isLeen(stack) && !entity.level().isClientSide()) {
			entity.discard(); // uitgeleend paar op de grond: opruimen
			return true;
		}
		return false;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
		tooltip.accept(Component.translatable("item.guhs.guhwinter_schaatsen.lore").withStyle(ChatFormatting.GRAY));
		if (isLeen(stack))
			tooltip.accept(Component.translatable("item.guhs.guhwinter_schaatsen.leen").withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
	}

	// -- het schaats-gedrag --

	/** Heeft de speler ze aan de voeten óf in een hand? */
	static boolean aan(Player speler) {
		var schaats = SpellenFeature.SCHAATSEN.get();
		return speler.getItemBySlot(EquipmentSlot.FEET).is(schaats)
			|| speler.getMainHandItem().is(schaats)
			|| speler.getOffhandItem().is(schaats);
	}

	/**
	 * Schaatst de speler nu? Op ijs volgens {@link ElftochtSchaatsen#opIJs}, of kort in de lucht
	 * (hooguit 12 ticks na het laatste ijscontact), zodat een sprongetje de snelheid niet breekt.
	 */
	static boolean schaatst(Player speler) {
		// Riding, flying, swimming and elytra flight rule out skating, even on ice.
		if (!aan(speler) || speler.isPassenger() || speler.getAbilities().flying
			|| speler.isInWater() || speler.isFallFlying()) return false;
		if (ElftochtSchaatsen.opIJs(speler)) return true;
		CompoundTag pers = speler.getPersistentData();
		// The contains check keeps a missing tick from counting as tick 0. Example: with last ice
		// contact at tick 100, the player still skates in the air at tick 112 but not at 113.
		return !speler.onGround() && pers.contains(LAATST)
			&& speler.tickCount - pers.getIntOr(LAATST, 0) <= 12;
	}

	/** Elke tick: de attribuutmodifier aan/uit naargelang 'ie schaatst. */
	static void tick(PlayerTickEvent.Post event) {
		Player speler = event.getEntity();
		// Ice contact is stored every tick so that later airborne ticks can be measured against
		// it.
		if (ElftochtSchaatsen.opIJs(speler)) speler.getPersistentData().putInt(LAATST, speler.tickCount);

		AttributeInstance snelheid = speler.getAttribute(Attributes.MOVEMENT_SPEED);
		if (snelheid == null) return;
		boolean nu = schaatst(speler);
		boolean had = snelheid.hasModifier(MODIFIER);
		// The modifier is only added or removed when the state changes. It is transient, so it is
		// not saved. With a base speed of 0.1 it adds 0.05.
		if (nu && !had) snelheid.addTransientModifier(new AttributeModifier(MODIFIER, SNELHEID, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		else if (!nu && had) snelheid.removeModifier(MODIFIER);
	}

	/** Kist dicht: uitgeleende paren in de container (buiten de eigen inventaris) verdwijnen. */
	static void dichtKist(PlayerContainerEvent.Close event) {
		for (Slot slot : event.getContainer().slots) {
			// Slots of the player's own inventory are skipped; loan pairs there are handled by
			// inventoryTick.
			if (slot.container != event.getEntity().getInventory() && isLeen(slot.getItem()))
				slot.set(ItemStack.EMPTY);
		}
	}
}
