/*
 * Registers the building blocks, their block items and a creative tab, all under the "guhs"
 * namespace. The static initializer walks each BouwLijst table and sends every block through reg,
 * which hands it to the deferred block register and records it in PER_ID in insertion order. Once
 * all blocks are queued, every PER_ID entry gets a simple block item. The tab lists BouwLijst.ALLE
 * through blok() and then runs the TAB_EXTRA consumers. register must be given the mod event bus
 * so the three deferred registers actually take effect.
 */
package nl.qualero.guhs.feature.bouwhulp.blokken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.block.GuhFurnitureBlock;
import nl.qualero.guhs.registry.ModCreativeTabs;

/**
 * Registreert alle bouw-blokken uit {@link BouwLijst}, hun blok-items en het creatieve tabblad "bouwen".
 */
public final class BouwBlokken {
    /**
     * Blocks and items share the "guhs" namespace, so a block id such as "dakgoot" and its item
     * both become guhs:dakgoot.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /** Elk geregistreerd bouw-blok: id → blok-houder, in registratie-volgorde. */
    public static final Map<String, DeferredBlock<?>> PER_ID = new LinkedHashMap<>();

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "guhs");
    /** Extra inhoud voor het bouw-tabblad, door andere onderdelen toegevoegd. */
    public static final List<java.util.function.Consumer<java.util.function.Consumer<ItemStack>>>
            TAB_EXTRA = new ArrayList<>();
    /**
     * The icon supplier calls blok lazily, so "pastelbaksteen_roze" is looked up only when the tab
     * is drawn, after registration, not while this class loads.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("bouwen", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.guhs.bouwen"))
                    .withTabsBefore(ModCreativeTabs.GUHS_TAB.getKey())
                    .icon(() -> new ItemStack(blok("pastelbaksteen_roze")))
                    .displayItems((params, output) -> {
                        // The tab follows BouwLijst.ALLE rather than PER_ID, so every id in ALLE
                        // must also have been registered here or blok fails while the tab is
                        // built.
                        for (String id : BouwLijst.ALLE) output.accept(new ItemStack(blok(id)));
                        // Extra content is appended after the listed blocks each time the tab
                        // contents are built, so consumers added to TAB_EXTRA before that moment
                        // are included.
                        TAB_EXTRA.forEach(c -> c.accept(output::accept));
                    })
                    .build());

    static {
        // Each HOUT row holds the id prefix in h[0] and a vanilla block id in h[1], giving six
        // blocks per wood: vplaat, hoekje, paal, balk, dak_half and dak_kwart.
        for (String[] h : BouwLijst.HOUT) {
            // Wrapping the copy in a Supplier postpones the vanilla lookup until the deferred
            // register creates the block, instead of running it during class initialisation.
            Supplier<BlockBehaviour.Properties> p = () -> BlockBehaviour.Properties.ofFullCopy(
                    vanilla(h[1]));
            vormhulp(h[0], p);
            // Paal- en balk-blokken: kleur en geluid van het bijbehorende vanilla-blok.
            Supplier<BlockBehaviour.Properties> log = () -> BlockBehaviour.Properties.of()
                    .mapColor(vanilla(h[1]).defaultMapColor()).strength(2.0f).sound(
                            vanilla(h[1]).defaultBlockState().getSoundType()).ignitedByLava()
                    .noOcclusion();
            // The post and the beam share the same properties and differ only in the boolean
            // passed to PaalBalk.
            reg(h[0] + "_paal", q -> new VormBlokken.PaalBalk(q, false), log);
            reg(h[0] + "_balk", q -> new VormBlokken.PaalBalk(q, true), log);
            daken(h[0], p);
        }
        for (String[] s : BouwLijst.STEEN)
            vormhulp(s[0], () -> BlockBehaviour.Properties.ofFullCopy(vanilla(s[1])));
        for (String s : BouwLijst.DAK_STEEN) {
            // Every DAK_STEEN name must match the first column of some STEEN row. Otherwise
            // orElseThrow throws inside the static initializer and the whole class fails to load.
            String blok = Arrays.stream(BouwLijst.STEEN).filter(r -> r[0].equals(s))
                    .findFirst().orElseThrow()[1];
            daken(s, () -> BlockBehaviour.Properties.ofFullCopy(vanilla(blok)));
        }
        // De gekleurde families: vol blok, trap, plaat, muur en de vormhulp-stukken.
        for (String soort : new String[]{"pastelbaksteen", "pleister"}) for (String[] k : BouwLijst.KLEUREN) {
            // For example, soort "pleister" and k[0] "roze" give "pleister_roze", and the suffixed
            // variants below are built from it.
            String n = soort + "_" + k[0];
            // A dye name that DyeColor does not know falls back to PINK instead of failing, so a
            // misspelt k[1] silently gives a pink map colour.
            MapColor kleur = DyeColor.byName(k[1], DyeColor.PINK).getMapColor();
            // Pastelbaksteen is harder (2,0 / 6,0) dan pleister (1,25 / 4,2).
            Supplier<BlockBehaviour.Properties> p = soort.equals("pastelbaksteen")
                    ? () -> BlockBehaviour.Properties.of().mapColor(kleur).instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops().strength(2.0f, 6.0f)
                    : () -> BlockBehaviour.Properties.of().mapColor(kleur).instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops().strength(1.25f, 4.2f);
            // Each colour yields six blocks: full block, trap, plaat, muur, vplaat and hoekje. The
            // stair factory below reads blok.get() only when the stair is created, so the full
            // block must already exist, which is why it is registered first.
            DeferredBlock<Block> blok = reg(n, Block::new, p);
            reg(n + "_trap", q -> new StairBlock(blok.get().defaultBlockState(), q), p);
            reg(n + "_plaat", SlabBlock::new, p);
            // p.get() builds a new Properties object on every call, so forceSolidOn affects only
            // the wall and not the other variants sharing p.
            reg(n + "_muur", WallBlock::new, () -> p.get().forceSolidOn());
            vormhulp(n, p);
        }
        // Each DAKPANNEN row gives seven blocks: full block, trap, plaat, the two roof pieces and
        // the two shape pieces, all copying the vanilla block named in d[1].
        for (String[] d : BouwLijst.DAKPANNEN) {
            String n = "dakpan_" + d[0];
            Supplier<BlockBehaviour.Properties> p = () -> BlockBehaviour.Properties.ofFullCopy(vanilla(d[1]));
            DeferredBlock<Block> blok = reg(n, Block::new, p);
            reg(n + "_trap", q -> new StairBlock(blok.get().defaultBlockState(), q), p);
            reg(n + "_plaat", SlabBlock::new, p);
            daken(n, p);
            vormhulp(n, p);
        }
        // Each tile gives a full block and a slab, both with the same piston-pushable properties.
        for (String t : BouwLijst.TEGELS) {
            // Als geglazuurde terracotta, maar gewoon verschuifbaar door zuigers.
            Supplier<BlockBehaviour.Properties> p = () -> BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_GLAZED_TERRACOTTA)
                    .pushReaction(PushReaction.NORMAL);
            reg("tegel_" + t, Block::new, p);
            reg("tegel_" + t + "_plaat", SlabBlock::new, p);
        }
        for (String b : BouwLijst.BEHANG)
            reg("behang_" + b, DetailBlokken.Behang::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK).strength(0.8f).sound(SoundType.WOOD).ignitedByLava());
        for (String k : BouwLijst.KNUFFEL)
            reg("knuffelblok_" + k, DetailBlokken.Knuffelblok::new, () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.PINK_WOOL).strength(0.6f));
        // Kozijnen en luiken; op luiken kunnen geen wezens spawnen.
        for (String v : BouwLijst.VERF) {
            // Every paint colour in VERF gets a frame and a shutter here, and later a fence and a
            // gate, so four blocks per colour.
            reg("guh_kozijn_" + v, DetailBlokken.Kozijn::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(1.5f).sound(SoundType.WOOD)
                    .noOcclusion().ignitedByLava());
            reg("guh_luik_" + v, DetailBlokken.Luik::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(1.5f).sound(SoundType.WOOD)
                    .noOcclusion().ignitedByLava().isValidSpawn((s, l, pos, e) -> false));
        }
        for (String g : BouwLijst.GLAS) {
            reg("glasinlood_" + g, TransparentBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS));
            reg("glasinlood_" + g + "_ruit", IronBarsBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS_PANE));
        }
        for (String g : BouwLijst.PATRIJS)
            reg("patrijspoort_" + g, TransparentBlock::new, () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.GLASS).strength(1.5f).sound(SoundType.COPPER));
        // Zinken dakgoot en regenpijp.
        Supplier<BlockBehaviour.Properties> zink = () -> BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(1.5f).sound(SoundType.COPPER).noOcclusion();
        // The gutter and the drainpipe share the zinc supplier and differ only in the box array
        // handed to Detail.
        reg("dakgoot", q -> new DetailBlokken.Detail(q, true,
                new double[][]{{0, 11, 10, 16, 16, 16}}), zink);
        reg("regenpijp", q -> new DetailBlokken.Detail(q, true,
                new double[][]{{6, 0, 11, 10, 16, 16}}), zink);
        reg("guh_schoorsteen", DetailBlokken.Schoorsteen::new, () -> BlockBehaviour.Properties
                .ofFullCopy(Blocks.BRICKS).mapColor(MapColor.COLOR_PINK).noOcclusion());
        for (String d : BouwLijst.DAKKAPEL) {
            reg("dakkapel_" + d, q -> new DetailBlokken.Detail(q, false,
                        new double[]{2, 0, 4, 14, 10, 16},
                        new double[]{1, 9, 2, 15, 15, 16}),
                    () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                            .strength(1.5f).sound(SoundType.WOOD).noOcclusion());
        }
        for (String v : BouwLijst.VERF) {
            reg("guh_hekje_" + v, FenceBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_FENCE));
            // The gate is always built with WoodType.OAK whatever the colour, matching the oak
            // gate properties it copies.
            reg("guh_poortje_" + v, q -> new FenceGateBlock(WoodType.OAK, q), () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.OAK_FENCE_GATE));
        }
        // De lantaarnpaal geeft alleen licht in zijn bovenste helft.
        reg("guh_lantaarnpaal", DetailBlokken.Lantaarnpaal::new, () -> BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GREEN).strength(2.0f).sound(SoundType.LANTERN)
                .noOcclusion().pushReaction(PushReaction.DESTROY)
                .lightLevel(s -> s.getValue(DetailBlokken.Lantaarnpaal.HALF) == DoubleBlockHalf.UPPER ? 15 : 0));
        // The doormat copies every brown carpet property and adds only its own box shape.
        reg("deurmat_welkom", q -> new DetailBlokken.Detail(q, false,
                new double[][]{{0, 0, 0, 16, 1, 16}}), () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_CARPET));
        // Bankjes: zithoogte 0,45, gevolgd door de vormdelen zitting, rugleuning en vier pootjes.
        for (String b : BouwLijst.BANKJES)
            reg("guh_bankje_" + b, q -> new GuhFurnitureBlock(q, 0.45,
                            new double[]{0, 6, 3, 16, 7.5, 13.5},     // zitting
                            new double[]{0, 7.5, 12.5, 16, 15, 14},     // rugleuning
                            new double[]{1, 0, 4, 3, 6, 6}, new double[]{13, 0, 4, 15, 6, 6},
                            new double[]{1, 0, 11.5, 3, 6, 13}, new double[]{13, 0, 11.5, 15, 6, 13}),
                    () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5f)
                            .sound(SoundType.WOOD).noOcclusion().ignitedByLava());
        // This is the last block registered, so it is the last one the item loop below and any
        // PER_ID iteration reach.
        reg("vogelhuisje", DetailBlokken.Vogelhuisje::new, () -> BlockBehaviour.Properties
                .of().mapColor(MapColor.COLOR_YELLOW).strength(1.0f).sound(SoundType.WOOD).noOcclusion());
        // Elk blok krijgt ook een eigen item.
        for (DeferredBlock<?> b : PER_ID.values()) ITEMS.registerSimpleBlockItem(b);
    }

    /** De vormstukken (verticale plaat en hoekje) van {@code id}. */
    private static void vormhulp(String id, Supplier<BlockBehaviour.Properties> p) {
        // Both shape pieces receive the same supplier, so they copy the same base block as the
        // full block of the family.
        reg(id + "_vplaat", VormBlokken.VerticalePlaat::new, p);
        reg(id + "_hoekje", VormBlokken.Hoekje::new, p);
    }

    /** De dakstukken (half en kwart) van {@code id}. */
    private static void daken(String id, Supplier<BlockBehaviour.Properties> p) {
        // noOcclusion is applied to a new Properties object from p, so the block family that
        // passed p keeps its own occlusion.
        reg(id + "_dak_half", VormBlokken.DakHalf::new, () -> p.get().noOcclusion());
        reg(id + "_dak_kwart", VormBlokken.DakKwart::new, () -> p.get().noOcclusion());
    }

    /** Registreert één blok en onthoudt het in {@link #PER_ID}. */
    private static <B extends Block> DeferredBlock<B> reg(String id,
            Function<BlockBehaviour.Properties, B> maker, Supplier<BlockBehaviour.Properties> p) {
        // The block register builds the block later from maker and p. Only the holder returned
        // here exists during class initialisation.
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maker, p);
        // Storing the holder in PER_ID is what later gives the block an item and makes it findable
        // through blok.
        PER_ID.put(id, b);
        return b;
    }

    /** Een vanilla-blok bij naam (namespace "minecraft"), om eigenschappen van te kopiëren. */
    private static Block vanilla(String id) {
        // withDefaultNamespace yields the id minecraft:<id>, so only vanilla blocks can be found
        // this way, never blocks from this or another mod.
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id));
    }

    /** Het bouw-blok met {@code id}. */
    public static Block blok(String id) {
        // An id that was never passed to reg gives null from the map and then a
        // NullPointerException. A holder read before registration has run cannot yet supply its
        // block.
        return PER_ID.get(id).get();
    }

    /**
     * Without this call none of the queued blocks, items or tab are registered, so the ids and
     * blok() have nothing behind them.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TABS.register(modBus);
    }

    /**
     * The class holds only static registration state, so no instances are made.
     */
    private BouwBlokken() {}
}
