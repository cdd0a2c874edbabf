/*
 * Registers a mailbox block and its item for each name in BUSSEN, plus one decorative alarm block
 * and its item, through two deferred registers. Nothing exists in the game until register hands
 * both registers to the mod event bus. The same call passes the visit and fountain tick handlers
 * to TikWacht.post under their names, and it sets Wekkerguh.MAKER. creative then feeds every item
 * to a creative tab.
 */
package nl.qualero.guhs.feature.droomplein;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.Wekkerguh;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de brievenbusjes (een per eiland, plus het plein) en de droomwekker, en haakt de
 * ticks en de Wekkerguh-maker in: de Wekkerguh verschijnt als een GuhNpcEntity van soort WEKKERGUH.
 */
public final class DroompleinFeature {
    /**
     * Both registers use the "guhs" namespace, so the mailbox for "badje" gets the id
     * guhs:droombrievenbus_badje.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De eilanden met een brievenbusje, plus het plein. */
    public static final String[] BUSSEN = {"sterren", "molentje", "badje", "herinnering", "liedjes", "plein"};

    /**
     * LinkedHashMap keeps the order of BUSSEN, so creative lists the mailboxes in that order with
     * the plein one last.
     */
    public static final Map<String, DeferredBlock<DroomBrievenbusBlock>> BRIEVENBUSSEN = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> BRIEVENBUS_ITEMS = new LinkedHashMap<>();

    public static final DeferredBlock<DroomBrievenbusBlock.Deco> DROOMWEKKER;
    public static final DeferredItem<BlockItem> DROOMWEKKER_ITEM;

    static {
        // Each lambda captures its own island name, so the block registered as
        // droombrievenbus_badje posts to "badje". Only BUSSEN decides which islands get a mailbox.
        for (String eiland : BUSSEN) {
            DeferredBlock<DroomBrievenbusBlock> b = BLOCKS.registerBlock(
                "droombrievenbus_" + eiland, p -> new DroomBrievenbusBlock(p, eiland),
                () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(1.0f).sound(SoundType.WOOD).noOcclusion());
            BRIEVENBUSSEN.put(eiland, b);
            BRIEVENBUS_ITEMS.put(eiland, ITEMS.registerSimpleBlockItem(b));
        }
        // These final fields have no initializer, so the static block must assign them. It does so
        // after the mailbox loop.
        DROOMWEKKER = BLOCKS.registerBlock(
            "droomwekker", DroomBrievenbusBlock.Deco::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.RED_TERRACOTTA).strength(0.6f).sound(SoundType.METAL).noOcclusion());
        DROOMWEKKER_ITEM = ITEMS.registerSimpleBlockItem(DROOMWEKKER);
    }

    private DroompleinFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TikWacht.post("DroomBezocht.tick", DroomBezocht::tick);
        TikWacht.post("DroomFontein.tick", DroomFontein::tick);
        // de Wekkerguh is een GuhNpcEntity van soort WEKKERGUH
        Wekkerguh.MAKER = level -> {
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.STRUCTURE);
            if (npc != null) npc.setKind(GuhNpcEntity.Kind.WEKKERGUH);
            return npc;
        };
    }

    public static void creative(Consumer<ItemStack> output) {
        // Mailbox items come first, in BUSSEN order, and the alarm block item comes last.
        for (DeferredItem<BlockItem> i : BRIEVENBUS_ITEMS.values()) output.accept(new ItemStack(i.get()));
        output.accept(new ItemStack(DROOMWEKKER_ITEM.get()));
    }
}
