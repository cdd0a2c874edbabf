/*
 * Registers the owned house block, its item, block entity type and menu type in the guhs
 * namespace, and wires in behaviour that lives outside the block class. register must run with the
 * mod event bus so the four deferred registers take effect. It also gives every Guh a MijnGoal,
 * adds a crafting source for the rugzakzadel clothing, and adds a game-bus listener that cancels
 * breaking by anyone mag rejects. creative feeds the house item and the rugzakzadel item to a
 * creative tab output.
 */
package nl.qualero.guhs.feature.mijnhuisje;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.registry.ModItems;

public final class MijnhuisjeFeature {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "guhs");

    // Blok-tag met de blokken die als mijnbaar gelden.
    public static final TagKey<Block> MIJNBAAR =
            TagKey.create(Registries.BLOCK, Guhs.id("mijnhuisje_mijnbaar"));

    /**
     * Hardness 1.5 and blast resistance 6.0; every state emits light level 7, noOcclusion suits a
     * shape smaller than a full cube, and PushReaction.BLOCK stops pistons from moving it and its
     * block entity.
     */
    public static final DeferredBlock<MijnhuisjeBlock> BLOK = BLOCKS.registerBlock("mijn_guhhuisje",
            MijnhuisjeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(1.5F, 6.0F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .lightLevel(state -> 7)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * BLOK.get() runs inside the item factory, so it is resolved only when items are registered,
     * after blocks.
     */
    public static final DeferredItem<Item> ITEM = ITEMS.registerItem("mijn_guhhuisje",
            props -> new BaltoBlocks.LoreBlock(BLOK.get(), props),
            () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.UNCOMMON));

    /**
     * The block entity type is valid only on BLOK, which is why MijnhuisjeBlock.getTicker compares
     * against BE before casting.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MijnhuisjeBlockEntity>> BE =
            BLOCK_ENTITIES.register("mijn_guhhuisje",
                    () -> new BlockEntityType<>(MijnhuisjeBlockEntity::new, BLOK.get()));

    /**
     * IMenuTypeExtension.create lets the client build the menu through MijnhuisjeMenu.client from
     * the buffer filled by MijnhuisjeMenu.schrijf when MijnhuisjeBlock.open calls openMenu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MijnhuisjeMenu>> MENU =
            MENUS.register("mijn_guhhuisje", () -> IMenuTypeExtension.create(MijnhuisjeMenu::client));

    /**
     * Must be called once during mod setup, before any holder above is read; until then they are
     * not bound to a registered object.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);

        // Elke Guh krijgt het mijn-doel met prioriteit 3.
        GuhHooks.doelen((guh, doelen) -> doelen.addGoal(3, new MijnGoal(guh)));

        // Het rugzakzadel is te craften.
        KledingBronnen.bron(GuhClothes.RUGZAKZADEL, "crafting");

        // Een ander mag het huisje niet breken.
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent event) -> {
            // Only this block is guarded, and a break at a position without a matching block
            // entity goes ahead; cancelling here also covers breaks that don't wait on destroy
            // progress.
            if (!event.getState().is(BLOK.get())) return;
            if (event.getLevel().getBlockEntity(event.getPos()) instanceof MijnhuisjeBlockEntity huisje
                    && !huisje.mag(event.getPlayer())) {
                event.setCanceled(true);
                event.getPlayer().sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.van",
                        huisje.eigenaarNaam()).withStyle(ChatFormatting.GRAY));
            }
        });
    }

    /**
     * The house comes first in the tab, then the rugzakzadel clothing item.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(ITEM.get()));
        output.accept(new ItemStack(ModItems.clothingItem(GuhClothes.RUGZAKZADEL)));
    }

    private MijnhuisjeFeature() {
    }
}
