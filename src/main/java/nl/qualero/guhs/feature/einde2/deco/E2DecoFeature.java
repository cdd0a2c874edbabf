/*
 * Declares everything registered for the part-2 decoration. It sets up deferred registers for
 * blocks, items and structure types under the guhs namespace, the list of bouwsel names that the
 * command and template lookup accept, one structure type, and four decorative blocks that each get
 * a block item. register attaches the three deferred registers to the mod bus and hooks the
 * development command onto the game event bus, and creative puts the four blocks into a creative
 * tab output. Entries are only added to the registers while the static fields initialise, which
 * happens before register can run.
 */
package nl.qualero.guhs.feature.einde2.deco;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.balto.BaltoBlocks;

/**
 * Deco voor deel 2: de bouwsels, hun structuurtype en vier sierblokken met een item.
 */
public final class E2DecoFeature {

    private E2DecoFeature() {
    }

    /**
     * Both registers only collect entries while the fields below initialise; nothing is registered
     * until register hands them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De bouwsels, te vinden onder {@code einde2_deco/}. */
    public static final List<String> BOUWSELS = List.of(
            "deco_luchtbizonstal",
            "deco_meditatiepaal",
            "deco_luchtbalveld_ruine",
            "deco_geestenoase_vijver",
            "deco_ijsvissershutje",
            "deco_waterstam_kano",
            "deco_das_molguh_grot",
            "deco_aardrommel_ring",
            "deco_koolkraam_wrak",
            "deco_sintelstrand_huisje",
            "deco_zonnekrijger_altaar",
            "deco_theekraampje",
            "deco_mika_wachtpost",
            "deco_vetschipwrak",
            "deco_karavaanresten",
            "deco_bevroren_kaasbol",
            "deco_geheime_tunnel",
            "deco_boemerangboom",
            "deco_pai_sho_tafeltje",
            "deco_appa_afdruk");

    /** Het structuurtype van een deco-bouwsel. */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "guhs");
    /**
     * The inner lambda implements StructureType's single codec method, so this type decodes its
     * structures with E2DecoStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<E2DecoStructure>> BOUWSEL =
            STRUCTURE_TYPES.register("einde2_deco_bouwsel", () -> () -> E2DecoStructure.CODEC);

    public static final int EERSTE_SALT = 21_400_801;

    public static final int SALT_STAP = 29_767;

    /**
     * The properties are built in a supplier when the block registers. noOcclusion keeps
     * neighbouring faces visible, and PushReaction.DESTROY makes a piston break the block instead
     * of moving it.
     */
    public static final DeferredBlock<E2DecoBlokken.Kool> KOOL = BLOCKS.registerBlock("einde2_deco_kool",
            E2DecoBlokken.Kool::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(0.4F).sound(SoundType.MOSS).noOcclusion().pushReaction(PushReaction.DESTROY));
    /**
     * noCollision lets entities pass through the wind chime.
     */
    public static final DeferredBlock<E2DecoBlokken.Windgong> WINDGONG = BLOCKS.registerBlock("einde2_deco_windgong",
            E2DecoBlokken.Windgong::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(0.5F).sound(SoundType.CHAIN).noOcclusion().noCollision().pushReaction(PushReaction.DESTROY));
    /**
     * The light level is 15 for every state, and instabreak lets it break in a single hit.
     */
    public static final DeferredBlock<E2DecoBlokken.EeuwigeVlam> EEUWIGE_VLAM = BLOCKS.registerBlock("einde2_deco_eeuwige_vlam",
            E2DecoBlokken.EeuwigeVlam::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .instabreak().sound(SoundType.WOOL).noOcclusion().noCollision().lightLevel(s -> 15)
                    .pushReaction(PushReaction.DESTROY));
    public static final DeferredBlock<E2DecoBlokken.Lotustegel> LOTUSTEGEL = BLOCKS.registerBlock("einde2_deco_lotustegel",
            E2DecoBlokken.Lotustegel::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.3F).sound(SoundType.DECORATED_POT).noOcclusion().pushReaction(PushReaction.DESTROY));

    /** De blokken die een item krijgen en in het creatieve menu staan. */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS =
            List.of(KOOL, WINDGONG, EEUWIGE_VLAM, LOTUSTEGEL);

    /**
     * These fields come after the block fields, and static initialisers run in textual order, so
     * each block is already held when blokItem runs. Its get() is only called later, inside the
     * item factory.
     */
    public static final DeferredItem<BlockItem> KOOL_ITEM = blokItem(KOOL);
    public static final DeferredItem<BlockItem> WINDGONG_ITEM = blokItem(WINDGONG);
    public static final DeferredItem<BlockItem> EEUWIGE_VLAM_ITEM = blokItem(EEUWIGE_VLAM);
    public static final DeferredItem<BlockItem> LOTUSTEGEL_ITEM = blokItem(LOTUSTEGEL);

    private static DeferredItem<BlockItem> blokItem(DeferredBlock<? extends Block> blok) {
        // The item id is the block's path, for example einde2_deco_kool. useBlockDescriptionPrefix
        // makes the item use the block's translation key.
        return ITEMS.registerItem(blok.getId().getPath(),
                props -> new BaltoBlocks.LoreBlock(blok.get(), props),
                () -> new Item.Properties().useBlockDescriptionPrefix());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        STRUCTURE_TYPES.register(modBus);
        // The command hooks onto the game event bus, not the mod bus, because command registration
        // is posted there.
        NeoForge.EVENT_BUS.addListener(E2DecoCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * blok.get() runs here, so this may only be called after registration has completed, as when
     * creative tab contents are built.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> blok : BLOCK_ITEMS) {
            output.accept(new ItemStack(blok.get()));
        }
    }
}
