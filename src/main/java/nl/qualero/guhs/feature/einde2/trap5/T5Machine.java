/*
 * Collects small pieces shared by the Trap 5 machines: a block item whose tooltip shows a lore
 * line and the machine's power use, and a lookup from an owner id to the online player, which
 * Ontvanger and Poortbuis use when reporting progress.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Gedeelde stukken van de Trap 5-machines.
 */
public final class T5Machine {

    private T5Machine() {}

    /**
     * Een machine-item dat in de tooltip toont hoeveel Vadskracht de
     * machine vraagt of geeft.
     */
    public static class Item extends BlockItem {
        /**
         * The sign carries the direction: positive means demand, negative means supply, and zero
         * shows no power line.
         */
        private final int vk;

        /** @param vk positief = vraagt zoveel, negatief = geeft zoveel. */
        public Item(Block block, Item.Properties properties, int vk) {
            super(block, properties);
            this.vk = vk;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                Consumer<Component> add, TooltipFlag flag) {
            // The lore key is the item's description id with .lore appended.
            add.accept(Component.translatable(this.getDescriptionId() + ".lore")
                    .withStyle(ChatFormatting.GRAY));
            if (this.vk > 0) {
                add.accept(Component.translatable("gui.guhs.einde2_trap5_machines.vraagt", this.vk)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (this.vk < 0) {
                // Supply is negated so the shown amount is positive: vk -6 is displayed as 6.
                add.accept(Component.translatable("gui.guhs.einde2_trap5_machines.geeft", -this.vk)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /**
     * De eigenaar als speler, als hij online is; anders null.
     */
    @Nullable
    public static net.minecraft.server.level.ServerPlayer speler(
            @Nullable net.minecraft.server.level.ServerLevel level, @Nullable UUID eigenaar) {
        // Null when either argument is null, or when no player with that id is on the server's
        // player list.
        return level != null && eigenaar != null
                ? level.getServer().getPlayerList().getPlayer(eigenaar)
                : null;
    }
}
