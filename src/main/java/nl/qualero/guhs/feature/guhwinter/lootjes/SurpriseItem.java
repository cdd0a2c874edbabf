/*
 * An item whose name and tooltip are built from the SurpriseData component on the stack. maak puts
 * that component on a fresh stack of the registered surprise item. getName shows the maker, and
 * appendHoverText adds the recipient, the block count and the lore, with a fallback line when the
 * component is missing and an early stop when the build holds no blocks.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Het pakje dat je vastpakt. De bouw reist als data op het item; getoond worden de maker,
 * de ontvanger en het aantal blokken.
 */
public class SurpriseItem extends Item {

    public SurpriseItem(Item.Properties properties) {
        super(properties);
    }

    /** Maakt een surprise-item met de gegeven data. */
    public static ItemStack maak(SurpriseData d) {
        ItemStack s = new ItemStack(LootjesFeature.SURPRISE_ITEM.get());
        s.set(LootjesFeature.SURPRISE_DATA.get(), d);
        return s;
    }

    @Override
    public Component getName(ItemStack stack) {
        // A stack without the data component falls back to the plain item name.
        SurpriseData d = stack.get(LootjesFeature.SURPRISE_DATA.get());
        if (d == null) return super.getName(stack);
        return Component.translatable("item.guhs.guhwinter_surprise.van", d.maker());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
        SurpriseData d = stack.get(LootjesFeature.SURPRISE_DATA.get());
        if (d == null) {
            builder.accept(Component.translatable("item.guhs.guhwinter_surprise.niks").withStyle(ChatFormatting.GRAY));
            return;
        }
        // An empty recipient means not specified, so no recipient line is added.
        if (!d.voor().isEmpty()) {
            builder.accept(Component.translatable("item.guhs.guhwinter_surprise.voor", d.voor())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // An empty build stops after the recipient line, so the count and lore lines only appear
        // when the build holds at least one block.
        if (d.leeg()) {
            builder.accept(Component.translatable("item.guhs.guhwinter_surprise.leeg")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        builder.accept(Component.translatable("item.guhs.guhwinter_surprise.blokken", d.aantal())
                .withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable("item.guhs.guhwinter_surprise.lore")
                .withStyle(ChatFormatting.GRAY));
    }

}
