/*
 * An item that unlocks one clothing piece, named by its id, for the player who uses it, and is
 * used up only when that unlock is new. Its tooltip shows a lore line for that piece and a usage
 * hint.
 */
package nl.qualero.guhs.feature.blub;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Kledingstuk als item: gebruiken ontgrendelt het stuk voor BlubGuh en verbruikt dan het item.
 * Had de speler het stuk al, dan blijft het item bewaard.
 */
public class BlubKledingItem extends Item {

	/**
	 * Clothing id; BlubFeature creates one item for each entry of BlubKleding.KLEDING.
	 */
	private final String stuk;

	public BlubKledingItem(String stuk, Properties properties) {
		super(properties);
		this.stuk = stuk;
	}

	public String stuk() { return stuk; }

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		BlubKleding.Stuk s = BlubKleding.stuk(stuk);
		// Only the server unlocks. An unknown id or a piece the player already owns leaves the
		// stack untouched, and SUCCESS is returned in every case.
		if (s != null && player instanceof ServerPlayer sp && BlubKledingUnlocks.ontgrendel(sp, s)) {
			stack.consume(1, sp);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
		// There is one lore key per piece, for example item.guhs.blubkleding_sjaaltje.lore.
		tooltip.accept(Component.translatable("item.guhs.blubkleding_" + stuk + ".lore").withStyle(ChatFormatting.GRAY));
		tooltip.accept(Component.translatable("item.guhs.blubkleding.gebruik").withStyle(ChatFormatting.DARK_PURPLE));
	}
}
