/*
 * Combines the block-breaking and right-click roles of axe, shovel, hoe and shears in one item.
 * properties stacks shears and hoe mining rules on top of the paxel properties, and
 * canPerformAction reports the abilities of all four tools. useOn hands right-clicks to vanilla
 * diamond tools in an order that depends on sneaking. interactLivingEntity shears mobs, and the
 * tooltip adds one lore line.
 */
package nl.qualero.guhs.feature.mijnhulp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.IShearable;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import nl.qualero.guhs.item.PaxelItem;

/**
 * Gereedschap dat bijl, schop, schoffel en schaar in één item verenigt.
 */
public class VadsknakkerItem extends Item {
    public VadsknakkerItem(Properties properties) {
        super(properties);
    }

    /**
     * Paxel-eigenschappen, aangevuld met schaar- en schoffelregels voor het breken van blokken.
     */
    public static Item.Properties properties(Item.Properties props, ToolMaterial material, float attackDamage, float attackSpeed) {
        props = PaxelItem.properties(props, material, attackDamage, attackSpeed);
        HolderGetter<Block> blokken = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);
        List<Tool.Rule> regels = new ArrayList<>();
        // Tool rules are checked in list order, and the first rule that decides drops wins.
        // Putting this rule first means blocks too hard for the material drop nothing, even when
        // the later MINEABLE rule would match them.
        regels.add(Tool.Rule.deniesDrops(blokken.getOrThrow(material.incorrectBlocksForDrops())));
        // Spinnenwebben snel breken en laten vallen, zoals met een schaar.
        regels.add(Tool.Rule.minesAndDrops(HolderSet.direct(Blocks.COBWEB.builtInRegistryHolder()), 15f));
        // Bladeren op schaarsnelheid.
        regels.add(Tool.Rule.overrideSpeed(blokken.getOrThrow(BlockTags.LEAVES), 15f));
        // Wol minstens op schaarsnelheid, of sneller als het materiaal dat is.
        regels.add(Tool.Rule.overrideSpeed(blokken.getOrThrow(BlockTags.WOOL), Math.max(5.0f, material.speed())));
        // overrideSpeed only sets a speed and does not allow drops, so vine and glow lichen break
        // at speed 2 without counting as the correct tool.
        regels.add(Tool.Rule.overrideSpeed(
                HolderSet.direct(Blocks.VINE.builtInRegistryHolder(), Blocks.GLOW_LICHEN.builtInRegistryHolder()), 2.0f));
        // This rule and the hoe rule below use the material speed, so a block in both tags gets
        // the same result whichever rule matches first.
        regels.add(Tool.Rule.minesAndDrops(blokken.getOrThrow(PaxelItem.MINEABLE), material.speed()));
        regels.add(Tool.Rule.minesAndDrops(blokken.getOrThrow(BlockTags.MINEABLE_WITH_HOE), material.speed()));
        // The arguments after the rules are a default speed of 1.0 for blocks no rule matches, 1
        // durability per block broken, and breaking allowed in creative. Any earlier TOOL value on
        // props is replaced.
        return props.component(
                DataComponents.TOOL,
                new Tool(regels, 1.0f, 1, true)
        );
    }

    /**
     * Returns true for any ability in one of the four default sets, so ability-based actions such
     * as stripping, tilling, path making and shearing accept this item.
     */
    public boolean canPerformAction(ItemInstance stack, ItemAbility ability) {
        return ItemAbilities.DEFAULT_AXE_ACTIONS.contains(ability)
                || ItemAbilities.DEFAULT_SHOVEL_ACTIONS.contains(ability)
                || ItemAbilities.DEFAULT_HOE_ACTIONS.contains(ability)
                || ItemAbilities.DEFAULT_SHEARS_ACTIONS.contains(ability);
    }

    /**
     * Probeert de rechtsklik-acties van bijl, schoffel en schop op volgorde; bij sluipen komt de schop
     * eerst. Lukt niets, dan gebeurt er niets.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player p = context.getPlayer();
        // Secondary use is sneaking. Example on a grass block: when not sneaking, the axe does
        // nothing and the hoe turns it into farmland; when sneaking, the shovel makes a path
        // first.
        Item[] volgorde = (p != null && p.isSecondaryUseActive())
                ? new Item[]{Items.DIAMOND_SHOVEL, Items.DIAMOND_AXE, Items.DIAMOND_HOE}
                : new Item[]{Items.DIAMOND_AXE, Items.DIAMOND_HOE, Items.DIAMOND_SHOVEL};
        for (Item gereedschap : volgorde) {
            // The same context is passed on, so the vanilla tool logic acts on and damages this
            // item's stack, not a diamond tool.
            InteractionResult r = gereedschap.useOn(context);
            // The first result that consumes the action ends the loop; PASS or a failure moves on
            // to the next tool.
            if (r.consumesAction()) return r;
        }
        return InteractionResult.PASS;
    }

    /** Schaar-rol: scheert een scheerbare mob. */
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        if (entity instanceof IShearable doel) {
            BlockPos pos = entity.blockPosition();
            if (doel.isShearable(player, stack, entity.level(), pos)) {
                List<ItemStack> buit = doel.onSheared(player, stack, entity.level(), pos);
                // Drops and durability loss happen only on the server. The client still returns
                // SUCCESS, so the hand swing shows.
                if (entity.level() instanceof ServerLevel sl) {
                    for (ItemStack s : buit) {
                        doel.spawnShearedDrop(sl, pos, s);
                    }
                    stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
                }
                // The shear game event fires on both sides whenever the entity was shearable.
                entity.gameEvent(GameEvent.SHEAR, player);
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Adds the same gray lore line for every stack, whatever the flag or display.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.guhs.vahoege_vadsknakker.lore").withStyle(ChatFormatting.GRAY));
    }
}
