/*
 * Registers a set of decorative blocks, each with a matching block item, in the "guhs" namespace,
 * and offers lookups by short id. The static initializer calls blok once per decoration. blok
 * queues the block and its item in the two deferred registers and records both holders in
 * insertion-ordered maps keyed by the unprefixed id. The lookup methods resolve those holders, so
 * they only work once the registers have fired. register must attach both registers to the mod
 * bus; it also adds every item to the Guhs creative tab.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.registry.ModCreativeTabs;

/**
 * Zone 9-sierspullen: per versiering één blok (elk met een eigen vorm en eigenschappen) plus een
 * blok-item met de naam van die versiering als lore. Alle items komen in de Guhs-tab.
 */
public final class Z9Sier {

    /**
     * Entries are only created once register attaches these registers to an event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Voorvoegsel op de registernaam. */
    public static final String VOOR = "vr_z9_sier_";

    /** id → het blok-item (met lore voor deze versiering). */
    private static final Map<String, DeferredItem<BlockItem>> PER_ID = new LinkedHashMap<>();
    /** id → het blok. */
    private static final Map<String, DeferredBlock<? extends Block>> BLOK = new LinkedHashMap<>();

    /** De zeven handdoekjes, elk een hangend blok. */
    public static final List<String> HANDDOEKJES = List.of(
            "handdoekje_nat", "handdoekje_natter", "handdoekje_natst", "handdoekje_plons",
            "handdoekje_spetter", "handdoekje_drup", "handdoekje_handdoek");

    /** Versieringen die via een recept te maken zijn. */
    public static final List<String> RECEPTEN = List.of("boekensteun", "leeslint", "kaftgordijn", "inktpotlamp");

    static {
        // Properties are passed as suppliers, so they are built when the registry fires rather
        // than during class initialization.
        blok("staarttouw", Z9SierBlokken.Touw::new, () -> stof(MapColor.COLOR_YELLOW));
        // Block.box uses pixel coordinates from 0 to 16 for the north-facing shape, which Staand
        // rotates for the other facings. Here that gives a cushion 14 wide, 5 high and 12 deep.
        blok("kussen", p -> new Z9SierBlokken.Staand(p, Block.box(1, 0, 2, 15, 5, 14)),
                () -> stof(MapColor.COLOR_PINK));
        // The three walls are plain full cubes that differ only in map colour and sound.
        blok("wafelmuur", Block::new, () -> muur(MapColor.COLOR_ORANGE, SoundType.WOOD));
        blok("peperkoekmuur", Block::new, () -> muur(MapColor.COLOR_BROWN, SoundType.MUD_BRICKS));
        blok("kaasmuur", Block::new, () -> muur(MapColor.COLOR_YELLOW, SoundType.HONEY_BLOCK));
        // The north shape sits against the z 14–16 edge; Hangend rotates it to follow the clicked
        // face. noCollision lets entities pass through it.
        blok("groepsfoto", p -> new Z9SierBlokken.Hangend(p, Block.box(1, 2, 14, 15, 15, 16)),
                () -> klein(MapColor.GOLD, SoundType.WOOD).noCollision());
        blok("handspiegeltje", p -> new Z9SierBlokken.Staand(p, Block.box(4, 0, 6, 12, 15, 10)),
                () -> klein(MapColor.GOLD, SoundType.METAL));
        // De handdoekjes hangen aan de muur.
        for (String h : HANDDOEKJES) {
            // Each towel is registered as VOOR plus its own name, so ids must stay unique across
            // all blok calls.
            blok(h, p -> new Z9SierBlokken.Hangend(p, Block.box(1, 2, 12.5, 15, 14.5, 16)),
                    () -> stof(MapColor.COLOR_LIGHT_BLUE).noCollision());
        }
        blok("eerste_sok", p -> new Z9SierBlokken.Hangend(p, Block.box(5, 1, 6, 11, 16, 16)),
                () -> stof(MapColor.SNOW).noCollision());
        // De gouden draad geeft een zwak licht.
        blok("gouden_draad", Z9SierBlokken.Draad::new,
                () -> klein(MapColor.GOLD, SoundType.WOOL).noCollision()
                        .lightLevel(s -> 4));

        // The handkerchief is a single pixel high and covers the whole footprint.
        blok("zakdoek", p -> new Z9SierBlokken.Staand(p, Block.box(0, 0, 0, 16, 1, 16)),
                () -> stof(MapColor.COLOR_LIGHT_BLUE).noCollision());
        blok("boekensteun", p -> new Z9SierBlokken.Staand(p, Block.box(1, 0, 3.5, 15, 12, 12.5)),
                () -> klein(MapColor.GOLD, SoundType.WOOD));
        // Leeslint and Gordijn build their own shapes and connection states, so only properties
        // are supplied here.
        blok("leeslint", Z9SierBlokken.Leeslint::new, () -> stof(MapColor.COLOR_RED).noCollision());
        blok("kaftgordijn", Z9SierBlokken.Gordijn::new, () -> stof(MapColor.COLOR_RED).noCollision());
        // The constant level 14 ignores block state, so the lamp is always lit.
        blok("inktpotlamp", p -> new Z9SierBlokken.Staand(p, Block.box(2.5, 0, 2.5, 13.5, 11, 13.5)),
                () -> klein(MapColor.COLOR_BLUE, SoundType.GLASS).lightLevel(s -> 14));
    }

    private Z9Sier() {
    }

    /** Stoffen sierspul: klein, met wol-geluid. */
    private static BlockBehaviour.Properties stof(MapColor kleur) {
        return klein(kleur, SoundType.WOOL);
    }

    /** Eigenschappen van een volle muurblok. */
    private static BlockBehaviour.Properties muur(MapColor kleur, SoundType klank) {
        // Destroy time is 1.0 and blast resistance is 6.0. Without noOcclusion, walls still hide
        // the faces of their neighbours.
        return BlockBehaviour.Properties.of().mapColor(kleur).strength(1.0F, 6.0F).sound(klank);
    }

    /** Eigenschappen van een klein, niet-afdekkend sierspul. */
    private static BlockBehaviour.Properties klein(MapColor kleur, SoundType klank) {
        // The single-argument strength sets both destroy time and blast resistance to 0.4.
        // noOcclusion keeps the partial shapes from culling adjacent faces.
        return BlockBehaviour.Properties.of().mapColor(kleur).strength(0.4F).sound(klank).noOcclusion();
    }

    /** Eén versiering: registreer het blok en het bijbehorende blok-item. */
    private static void blok(String id, Function<BlockBehaviour.Properties, ? extends Block> ding,
                             Supplier<BlockBehaviour.Properties> eigenschappen) {
        // The registry name is VOOR plus id, for example "vr_z9_sier_kussen".
        DeferredBlock<Block> blokno = BLOCKS.registerBlock(VOOR + id, ding::apply, eigenschappen);
        BLOK.put(id, blokno);
        // The item factory resolves blokno only when items register, which NeoForge does after
        // blocks. The lore line uses the translation key "vadsrijk.z9spullen.sier." plus id.
        PER_ID.put(id, ITEMS.registerItem(VOOR + id,
                props -> new BlockItem(blokno.get(), props),
                () -> new Item.Properties()
                        .useBlockDescriptionPrefix()
                        .rarity(Rarity.UNCOMMON)
                        .component(DataComponents.LORE,
                                new ItemLore(List.of(Component.translatable("vadsrijk.z9spullen.sier." + id)))))
        );
    }

    /** De versiering-sleutels van deze reeks. */
    public static Collection<String> ids() {
        // Returns a read-only live view of the keys, in registration order.
        return Collections.unmodifiableSet(PER_ID.keySet());
    }

    /** Het blok van een versiering. */
    public static Block blok(String id) {
        // id must be registered here: for an unknown id the map returns null and the call throws,
        // unlike stapel.
        return BLOK.get(id).get();
    }

    /** Een stapel versieringen (leeg bij onbekend id). */
    public static ItemStack stapel(String id, int aantal) {
        DeferredItem<BlockItem> dit = PER_ID.get(id);
        // aantal is passed to ItemStack unchanged.
        return dit == null ? ItemStack.EMPTY : new ItemStack(dit.get(), aantal);
    }

    /** Is dít item een versiering uit deze reeks? */
    public static boolean is(Item item) {
        // Scans every holder and compares by identity.
        return PER_ID.values().stream().anyMatch(d -> d.get() == item);
    }

    /**
     * Call this once with the mod bus, before its registration events fire.
     */
    static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);

        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The listener runs for every tab, so only the Guhs tab is filled.
            if (event.getTabKey() == ModCreativeTabs.GUHS_TAB.getKey()) {
                // Items appear in the order of the static initializer because PER_ID is a
                // LinkedHashMap.
                PER_ID.values().forEach(dit -> event.accept(new ItemStack(dit.get())));
            }
        });
    }
}
