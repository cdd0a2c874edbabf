/*
 * An item that, when used on the server, moves the stacks stored in its container component into
 * the player's inventory. Stacks that do not fit are written back into the component, and the bag
 * stays. Once nothing is left, one bag is consumed. A sound plays when at least one stack moved,
 * fully or partly.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** De grab bag: open 'm, en alles erin gaat naar je tas. */
public class ZakItem extends Item {

    public ZakItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack zak = player.getItemInHand(hand);
        // The client side returns SUCCESS without changing anything, and all the work happens on
        // the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer p)) return InteractionResult.SUCCESS;

        // A bag without the component counts as empty, so using it consumes it straight away.
        ItemContainerContents c = zak.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);

        // Wat niet in de tas past, blijft in de zak; zodra iets niet past,
        // gaat ook de rest terug in de zak.
        List<ItemStack> rest = new ArrayList<>();
        int uit = 0;
        // The stream yields copies, so add can shrink s without touching the stored contents. The
        // component is rewritten further down.
        for (ItemStack s : c.nonEmptyItemCopyStream().toList()) {
            int voor = s.getCount();
            // Once rest holds anything, later stacks are no longer tried, which keeps their order.
            // For example, with stacks A, B, C where B only half fits, A moves, B's remainder goes
            // to rest, and C goes to rest untried.
            if (rest.isEmpty() && p.getInventory().add(s) && s.isEmpty()) {
                uit++;
                continue;
            }
            // A partly added stack still counts as moved, so the sound plays.
            if (s.getCount() < voor) uit++;
            if (!s.isEmpty()) rest.add(s);
        }

        if (rest.isEmpty()) {
            zak.shrink(1);
            p.sendSystemMessage(Component.translatable("guhwinter.lootjes.zak.open")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Nog niet leeg: de rest blijft in de zak.
            zak.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(rest));
            p.sendOverlayMessage(Component.translatable("guhwinter.lootjes.zak.vol")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (uit > 0) {
            level.playSound(null, p.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS,
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // Sends the inventory changes to the client right away.
        p.inventoryMenu.broadcastChanges();
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("item.guhs.guhwinter_zak.lore").withStyle(ChatFormatting.GRAY));
    }

}
