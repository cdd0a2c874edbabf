/*
 * Turns a villager saved as an NBT tag in the GUH_DATA component back into a live villager, and
 * shows what is inside before it is placed. `useOn` runs only on the server. It hands the tag to
 * `PickedUpGuhItem.release` at the block next to the clicked face, and uses up the item only when
 * an entity comes back. `getName` and `appendHoverText` read the same tag through `data`, so the
 * label and tooltip always match what will be released.
 */
package nl.qualero.guhs.feature.guhvillagers;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModDataComponents;
import nl.qualero.guhs.taal.Tekst;

/**
 * De opgepakte villager, met shift-rechtsklik. In het item zit de villager opgeslagen,
 * met beroep, niveau, naam en ruilhandel. Die info zie je in de beschrijving voor je hem neerzet.
 */
public class OpgepakteVillagerItem extends Item {

    /** Sleutel voor de eigen naam van de villager. */
    public static final String NAAM = "VillagerNaam";

    public OpgepakteVillagerItem(Properties properties) {
        super(properties);
    }

    public static CompoundTag data(ItemStack stack) {
        // Gives the stored tag, or an empty tag when the stack has no GUH_DATA, so every reader
        // below also works on a bare item.
        return stack.getOrDefault(ModDataComponents.GUH_DATA.get(), CustomData.EMPTY).copyTag();
    }

    // De villager terug op de grond zetten.

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Offsetting by the clicked face puts the villager in the space beside the block, not
        // inside the block that was clicked.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        // Adding 0.5 to X and Z centres it on the block, and the player's yaw plus 180 makes it
        // face back toward whoever placed it.
        Entity villager = PickedUpGuhItem.release(level, data(context.getItemInHand()),
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, context.getRotation() + 180);
        // If nothing was released the stack stays whole, but the click still counts as handled.
        if (villager == null) return InteractionResult.CONSUME;

        level.playSound(null, pos, SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0F, 1.0F);
        // One item is used up, only after a successful release and its sound.
        context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    private static boolean kind(CompoundTag data) {
        // A negative Age marks a baby; a missing Age reads as 0 and counts as adult.
        return data.getIntOr("Age", 0) < 0;
    }

    // Naam, beroep en meer in de beschrijving, zodat je weet wat je oppakt.

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag data = data(stack);
        // A stored custom name takes precedence over the baby label.
        if (data.contains(NAAM)) {
            return Component.translatable("item.guhs.opgepakte_villager.named",
                    Tekst.get(data, NAAM));
        }
        return kind(data)
                ? Component.translatable("item.guhs.opgepakte_villager.kind")
                : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        CompoundTag data = data(stack);
        CompoundTag vd = data.getCompoundOrEmpty("VillagerData");

        // A missing profession defaults to `minecraft:none`, and a malformed id parses to null;
        // both lead to no profession line.
        Identifier beroepId = Identifier.tryParse(vd.getStringOr("profession", "minecraft:none"));
        VillagerProfession beroep = beroepId == null ? null
                : BuiltInRegistries.VILLAGER_PROFESSION.getValue(beroepId);
        boolean guh = "guhs:guh".equals(vd.getStringOr("type", ""));
        Component soort = Component.translatable(guh
                ? "item.guhs.opgepakte_villager.guh"
                : "item.guhs.opgepakte_villager.gewoon");

        // Babies and villagers without a profession get only the type line.
        if (beroep != null && !beroepId.getPath().equals("none") && !kind(data)) {
            // Clamps the level to 1 through 5 for the `merchant.level` keys, so 0 shows as 1 and 7
            // as 5.
            int level = Math.max(1, Math.min(5, vd.getIntOr("level", 1)));
            tooltip.accept(beroep.name().copy()
                    .append(" · ")
                    .append(Component.translatable("merchant.level." + level))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.accept(soort.copy().withStyle(ChatFormatting.GRAY));

        // Trades may be stored either as a plain Offers list or as an Offers compound holding
        // Recipes. An empty list falls back to Recipes, so a compound holding 4 recipes shows 4.
        int ruilen = data.getListOrEmpty("Offers").size();
        if (ruilen == 0 && data.getCompoundOrEmpty("Offers").contains("Recipes")) {
            ruilen = data.getCompoundOrEmpty("Offers").getListOrEmpty("Recipes").size();
        }
        if (ruilen > 0) {
            tooltip.accept(Component.translatable("item.guhs.opgepakte_villager.ruilen", ruilen)
                    .withStyle(ChatFormatting.GRAY));
        }

        // The hint is always the last tooltip line.
        tooltip.accept(Component.translatable("item.guhs.opgepakte_villager.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
