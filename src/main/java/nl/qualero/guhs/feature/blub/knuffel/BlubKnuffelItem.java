/*
 * Builds the tooltip for the knuffel block item from the blub compound stored in the stack's
 * custom_data component, read through BlubKnuffelBlockEntity.lees. An empty compound gives one
 * gray line and stops there; otherwise it shows the name, the kind and tint, the meter and the
 * size, each falling back to a default when its tag is missing.
 */
package nl.qualero.guhs.feature.blub.knuffel;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.taal.Tekst;

/**
 * Het knuffel-blok als item. De tooltip toont de blub die het bewaart (als een data-component,
 * gebruikt door de blok-entiteit).
 */
public class BlubKnuffelItem extends BlockItem {

    public BlubKnuffelItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // lees returns an empty compound when the stack has no custom_data or no BlubKnuffel
        // entry, so either case takes the empty branch.
        CompoundTag blub = BlubKnuffelBlockEntity.lees(stack);
        if (blub.isEmpty()) {
            tooltip.accept(Component.translatable("item.guhs.blub_knuffel.leeg").withStyle(ChatFormatting.GRAY));
            return;
        }
        Component naam = Tekst.get(blub, "Naam");
        // The name line is left out when the name renders as empty text.
        if (!naam.getString().isEmpty()) {
            tooltip.accept(Component.translatable("item.guhs.blub_knuffel.van", naam).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // A missing BlubSoort passes "" to Soort.van and a missing Tint gives 0, so both keys are
        // still built, e.g. gui.guhs.blubguh.tint.<id>.0.
        BlubTrekking.Soort soort = BlubTrekking.Soort.van(blub.getStringOr("BlubSoort", ""));
        int tint = blub.getIntOr("Tint", 0);
        tooltip.accept(Component.translatable("gui.guhs.blubguh.menu.soort_tint",
                Component.translatable("gui.guhs.blubguh.soort." + soort.id()),
                Component.translatable("gui.guhs.blubguh.tint." + soort.id() + "." + tint)
        ).withStyle(ChatFormatting.GRAY));
        // A missing Meter counts as 35, which is passed both to metertje and as the plain number.
        int meter = blub.getIntOr("Meter", 35);
        tooltip.accept(Component.translatable("gui.guhs.blubguh.menu.meter", BlubTrekking.metertje(meter), meter)
                .withStyle(ChatFormatting.GRAY));
        // A missing Grootte shows as 100.
        tooltip.accept(Component.translatable("item.guhs.blub_knuffel.grootte", blub.getIntOr("Grootte", 100))
                .withStyle(ChatFormatting.GRAY));
    }
}
