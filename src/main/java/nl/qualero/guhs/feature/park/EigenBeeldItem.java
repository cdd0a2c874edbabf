/*
 * Block item for the eigen beeld that shows in its tooltip whose pose it carries. It reads the
 * stack's custom data, which the block's drop code writes through BeeldBlockEntity.naarItem. A
 * stored variant gives a grey line with the stored name; anything else gives a grey hint line.
 */
package nl.qualero.guhs.feature.park;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.taal.Tekst;

/** Het eigen beeld als item: onthoudt welke guh ervoor geposeerd heeft (zie {@link Park#klik}). */
public class EigenBeeldItem extends BlockItem {

    public EigenBeeldItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The component is null on a fresh stack, for example one from the creative tab or a drop
        // that had no block entity.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Before any pose the item tells how to give it a look.
        if (data == null || !data.copyTag().contains(BeeldBlockEntity.VARIANT)) {
            tooltip.accept(Component.translatable("item.guhs.park_eigen_beeld.leeg").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Which line shows depends only on the VARIANT key, so a tag that has a variant but no
        // NAAM still takes this branch, and Tekst.get is asked for a name that isn't there.
        tooltip.accept(Component.translatable("item.guhs.park_eigen_beeld.van",
                Tekst.get(data.copyTag(), BeeldBlockEntity.NAAM)).withStyle(ChatFormatting.GRAY));
    }
}
