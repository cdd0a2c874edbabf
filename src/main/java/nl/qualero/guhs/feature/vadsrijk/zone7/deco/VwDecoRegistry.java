/*
 * Builds every Vadswatt deco block, its block item, the shared block-entity type and the creative
 * tab in a static initializer that runs when the class is first loaded. Each definition in
 * VwDefs.ALLE becomes a click block, a plain or rotating VwBlok, a slab or a stair, and its
 * properties come from props. Stairs are registered after all other blocks because their factory
 * looks up the base block's state. PER_ID then fixes the order for the items and the tab, and
 * register must pass the four deferred registers to the mod bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;

/**
 * Alle Vadswatt-decoblokken, hun items, de blok-entiteit en de creatieve
 * tab. {@link VwDefs} weet de vorm, {@link VwBlok} het gedrag en dit
 * bestand het materiaal.
 */
public final class VwDecoRegistry {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "guhs");

    /** id → blok, in de volgorde van {@link VwDefs#ALLE}: dit zijn ook de
     *  creatieve-tab-vullingen. */
    public static final Map<String, DeferredBlock<? extends Block>> PER_ID = new LinkedHashMap<>();

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VwDraaiBlok.Leeg>> DRAAI_BE;
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB;

    static {
        // Collects the holders by id in whatever order they are registered; PER_ID later puts them
        // back in ALLE order.
        Map<String, DeferredBlock<? extends Block>> los = new HashMap<>();
        // klikbare blokken
        los.put("vw_deurbelorgeltje",
                BLOCKS.registerBlock("vw_deurbelorgeltje", p -> new VwKlikBlok(p, def("vw_deurbelorgeltje")),
                        () -> props(def("vw_deurbelorgeltje"))));
        los.put("vw_huisnummer",
                BLOCKS.registerBlock("vw_huisnummer", p -> new VwKlikBlok(p, def("vw_huisnummer")),
                        () -> props(def("vw_huisnummer"))));
        los.put("vw_muurvaandel",
                BLOCKS.registerBlock("vw_muurvaandel", p -> new VwKlikBlok(p, def("vw_muurvaandel")),
                        () -> props(def("vw_muurvaandel"))));
        los.put("vw_seinpaalarm",
                BLOCKS.registerBlock("vw_seinpaalarm", p -> new VwKlikBlok(p, def("vw_seinpaalarm")),
                        () -> props(def("vw_seinpaalarm"))));
        // trap → blok waarvan de trap zijn staat leent
        Map<String, String> basis = Map.of("vw_messing_trap", "vw_messing", "vw_uikoepel_trap", "vw_uikoepel",
                "vw_weergangdak", "vw_klinkplaat");
        for (VwDefs.Def d : VwDefs.ALLE.values()) {
            // Skips the four click blocks registered above and leaves slabs and stairs for the
            // second pass; a definition with be() set gets the rotating block that the
            // block-entity type below picks up.
            if (!los.containsKey(d.id()) && !d.rot().equals("plaat") && !d.rot().equals("trap")) {
                Function<BlockBehaviour.Properties, ? extends Block> maak = d.be() ? (p -> new VwDraaiBlok(p, d))
                        : p -> new VwBlok(p, d);
                los.put(d.id(), BLOCKS.registerBlock(d.id(), maak, () -> props(d)));
            }
        }
        // platen en trappen na de gewone blokken, zodat hun basisblok er al is
        for (VwDefs.Def d : VwDefs.ALLE.values()) {
            if (d.rot().equals("plaat")) {
                los.put(d.id(), BLOCKS.registerBlock(d.id(), SlabBlock::new, () -> props(d)));
                continue;
            }
            if (d.rot().equals("trap")) {
                // The lookup runs only inside the factory, when the stair is built. Each stair id
                // therefore needs an entry in basis whose block is already registered, or the
                // lookup ends in a NullPointerException.
                Supplier<Block> b = () -> los.get(basis.get(d.id())).get();
                los.put(d.id(),
                        BLOCKS.registerBlock(d.id(), p -> new StairBlock(b.get().defaultBlockState(), p),
                                () -> props(d)));
            }
        }
        // Every id in ALLE is covered by one of the passes above, so each gets a holder and a
        // simple block item, in ALLE order.
        for (String id : VwDefs.ALLE.keySet()) {
            DeferredBlock<? extends Block> b = los.get(id);
            PER_ID.put(id, b);
            ITEMS.registerSimpleBlockItem(b);
        }
        // The valid blocks are collected lazily from PER_ID, keeping only VwDraaiBlok instances,
        // so every definition with be() set shares this one type.
        DRAAI_BE = BLOCK_ENTITIES.register("vw_draaiblok",
                () -> new BlockEntityType(VwDraaiBlok.Leeg::new,
                        PER_ID.values().stream().map(DeferredHolder::get).filter(b -> b instanceof VwDraaiBlok)
                                .toArray(Block[]::new)));
        // The tab comes after the BouwBlokken tab and lists PER_ID in order; its icon is the
        // vw_zonnebloempaneel block.
        TAB = TABS.register("vadswatt",
                () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.guhs.vadswatt"))
                        .withTabsBefore(BouwBlokken.TAB.getKey())
                        .icon(() -> new ItemStack(blok("vw_zonnebloempaneel")))
                        .displayItems((params, output) -> PER_ID.values()
                                .forEach(b -> output.accept(new ItemStack(b.get())))).build());
    }

    private VwDecoRegistry() {}

    /**
     * Returns null for an unknown id.
     */
    static VwDefs.Def def(String id) {
        return VwDefs.ALLE.get(id);
    }

    public static Block blok(String id) {
        // An unknown id throws a NullPointerException, because PER_ID has no entry for it.
        return PER_ID.get(id).get();
    }

    static BlockBehaviour.Properties props(VwDefs.Def d) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of();
        // Any material not listed, including null, falls to the copper-like default; for example
        // "messing" gives gold map colour, metal sound, hardness 2 and blast resistance 6.
        switch (d.mat()) {
            case "messing" -> p.mapColor(MapColor.GOLD).sound(SoundType.METAL).strength(2F, 6F);
            case "glas" -> p.mapColor(MapColor.COLOR_PINK).sound(SoundType.GLASS).strength(0.8F);
            case "steen" -> p.mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6F);
            case "hout" -> p.mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F).ignitedByLava();
            case "stof" -> p.mapColor(MapColor.COLOR_PINK).sound(SoundType.WOOL).strength(0.8F);
            case "plant" -> p.mapColor(MapColor.PLANT).sound(SoundType.VINE).strength(0.2F);
            case "water" -> p.mapColor(MapColor.COLOR_PINK).sound(SoundType.HONEY_BLOCK).strength(0.5F);
            default -> p.mapColor(MapColor.COLOR_ORANGE).sound(SoundType.COPPER).strength(2F, 6F);
        }
        int licht = d.licht();
        // The light depends on the state: with licht 12, a state where VwBlok.aan is true gives
        // 12, any other state gives 0.
        if (licht > 0) p.lightLevel(s -> VwBlok.aan(s) ? licht : 0);
        // Only blocks without a custom shape count as full; these three ids are always treated as
        // not full.
        boolean vol = d.vorm() == null && !d.id().equals("vw_vakwerkmast")
                && !d.id().equals("vw_zeppelinstof_gescheurd") && !d.id().equals("vw_vadswater");
        // Non-full blocks stop hiding neighbouring faces, so the faces behind their gaps stay
        // rendered.
        if (!vol) p.noOcclusion();
        if (!d.botst()) p.noCollision();
        return p;
    }

    /**
     * The static block has already filled all four registers by the time this runs, so it only
     * hands them to the given bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
    }
}
