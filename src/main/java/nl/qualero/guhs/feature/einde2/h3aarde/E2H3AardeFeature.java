/*
 * Registers the pai-sho table, tea set and koolkraam blocks, their block items and two block
 * entities through deferred registers. In register(modBus), it first attaches those registers to
 * the mod bus and then wires the story line, Verteller, scenes, roles, schijn and hints, plus
 * clothing sources, the tril earth power, and tick, click, login and logout listeners. The item
 * and block-entity suppliers read their block holders lazily, so they only work once block
 * registration has run. payloads and creative are separate entry points: one forwards a payload
 * registrar and the other fills a creative-tab consumer.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.zij.Krachten;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.world.TikWacht;

/**
 * Wiring — blokken (pai-sho-tafel, theeset, koolkraam), hun blokentiteiten,
 * kleding, scènes/rollen/schijn/hints, de aarde-kracht en de eventloops.
 */
public final class E2H3AardeFeature {
    /**
     * Holds only static registration state and helpers, so it is never instantiated.
     */
    private E2H3AardeFeature() {
    }

    // ── blokken + items + blokentiteiten ──
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * noOcclusion keeps neighbouring block faces drawn, since this block does not fill its whole
     * cube; the tea set and koolkraam use it for the same reason.
     */
    public static final DeferredBlock<H3Blokken.Tafel> PAI_SHO_TAFEL = BLOCKS.registerBlock("pai_sho_tafel",
            H3Blokken.Tafel::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD)
                    .noOcclusion());

    public static final DeferredBlock<H3Blokken.Theeset> THEESET = BLOCKS.registerBlock("theeset",
            H3Blokken.Theeset::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(0.8F).sound(SoundType.DECORATED_POT)
                    .noOcclusion());

    public static final DeferredBlock<H3Blokken.Koolkraam> KOOLKRAAM = BLOCKS.registerBlock("einde2_h3_aarde_koolkraam",
            H3Blokken.Koolkraam::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.0F).sound(SoundType.WOOD)
                    .noOcclusion());

    /**
     * The factory calls PAI_SHO_TAFEL.get() only when the item is built, which happens after
     * blocks are registered; reading the holder at class-load time would fail because it is not
     * yet bound.
     */
    public static final DeferredItem<BlockItem> PAI_SHO_TAFEL_ITEM = ITEMS.registerItem("pai_sho_tafel",
            p -> new BaltoBlocks.LoreBlock(PAI_SHO_TAFEL.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.UNCOMMON));

    public static final DeferredItem<BlockItem> THEESET_ITEM = ITEMS.registerItem("theeset",
            p -> new BaltoBlocks.LoreBlock(THEESET.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.UNCOMMON));

    /**
     * Unlike the table and tea set, this item keeps the default rarity.
     */
    public static final DeferredItem<BlockItem> KOOLKRAAM_ITEM = ITEMS.registerItem("einde2_h3_aarde_koolkraam",
            p -> new BaltoBlocks.LoreBlock(KOOLKRAAM.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix());

    /**
     * The type is built with the block-entity factory and one valid block, so only the pai-sho
     * table can host this block entity.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PaiShoTafelBlockEntity>> PAI_SHO_TAFEL_BE =
            BLOCK_ENTITIES.register("pai_sho_tafel",
                    () -> new BlockEntityType<>(PaiShoTafelBlockEntity::new, PAI_SHO_TAFEL.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<H3Blokken.TheesetBlockEntity>> THEESET_BE =
            BLOCK_ENTITIES.register("theeset",
                    () -> new BlockEntityType<>(H3Blokken.TheesetBlockEntity::new, THEESET.get()));

    /**
     * The four deferred registers must be attached before the mod bus fires its registration
     * events; the rest only stores callbacks and listeners for later events.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // ── verloop ──
        E2H3Aarde.LIJN.opStap(E2H3Aarde::naStap);
        Verteller.registreer("einde2_h3_aarde", 5, E2H3Aarde.LIJN.id());
        H3Scenes.registreer();
        H3Rollen.registreer();
        H3Schijn.registreer();
        H3Hints.registreer();

        // ── kleding: bron ──
        for (GuhClothes c : E2H3Aarde.KLEDING) KledingBronnen.bron(c, "einde2_h3_aarde");

        // ── Aardestad-krachten ──
        // tril: pas vanaf stap 3 en alleen binnen de stad.
        Krachten.registreer(new Krachten.Kracht("einde2_h3_aarde_tril",
                Einde2Ids.Element.AARDE, "guhs:einde2_bouw_aarde_aardemunt", 40,
                (p, voet) -> E2H3Aarde.stap(p) >= 3 && inStad(p),
                (p, kijk) -> {
                    // The city is looked up again when the power fires, because the player's level
                    // may have none; in that case the effect does nothing.
                    var stad = E2H3Aarde.Stad.van(p.level());
                    if (stad != null) H3Blinddoek.tril(p, stad, true);
                }));

        // ── eventloops ──
        NeoForge.EVENT_BUS.addListener(H3Verloop::opTick);
        NeoForge.EVENT_BUS.addListener(H3Monorail::opTick);
        NeoForge.EVENT_BUS.addListener(H3Sluipen::opTick);
        NeoForge.EVENT_BUS.addListener(H3Thee::opTick);
        NeoForge.EVENT_BUS.addListener(H3Thee::opKlik);
        // pai-sho-spel en theebezoek lopen via TikWacht.
        TikWacht.post("PaiShoSpel.opTick", PaiShoSpel::opTick);
        TikWacht.post("H3Theebezoek.opTick", H3Theebezoek::opTick);
        // acteurs en rollen bij binnenkomst, acteurs ook bij uitloggen.
        NeoForge.EVENT_BUS.addListener(H3Acteurs::opBinnenkomst);
        NeoForge.EVENT_BUS.addListener(H3Rollen::opBinnenkomst);
        NeoForge.EVENT_BUS.addListener(H3Acteurs::opUitloggen);

        // Command registration is hooked as a game-bus listener, so commands appear whenever the
        // server builds its command tree.
        NeoForge.EVENT_BUS.addListener(E2H3AardeCommando::register);
    }

    /** Mag de Aardestad-kracht hier? — alleen in de stad zelf. */
    static boolean inStad(ServerPlayer p) {
        var stad = E2H3Aarde.Stad.van(p.level());
        // Returns false when the level has no city. Minecraft's AABB.contains counts the lower
        // bounds as inside but excludes the upper bounds, so a player standing exactly on the
        // box's maximum x is outside.
        return stad != null && stad.doos(0.0).contains(p.position());
    }

    public static void payloads(PayloadRegistrar registrar) {
        H3Payloads.register(registrar);
    }

    /**
     * Adds the table, tea set and koolkraam to the tab in that order; each get() needs items to be
     * registered already.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(PAI_SHO_TAFEL_ITEM.get()));
        output.accept(new ItemStack(THEESET_ITEM.get()));
        output.accept(new ItemStack(KOOLKRAAM_ITEM.get()));
    }
}
