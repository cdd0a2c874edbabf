/*
 * Gathers the side ending's setup in one place: three deferred registers under the "guhs"
 * namespace hold its block, items and entity types. Then register wires up the story components,
 * titles and a command listener. register needs the mod bus so the registers attach before the
 * registry events fire. payloads and creative are separate entry points for network setup and
 * filling a creative tab. creative reads the deferred items, so it only works once registration
 * has run.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.einde2.vesting.VestingCellen;
import nl.qualero.guhs.feature.titels.Titels;

/**
 * Register-punt van het ZIJ-einde: registries, onderdelen, titels en creative-tab.
 */
public final class E2ZijFeature {

    /** Blokken van het ZIJ-einde. */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

    /** Items van het ZIJ-einde. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Entity-types van het ZIJ-einde. */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE,
            "guhs");

    /**
     * Onbreekbaar blok zonder loot dat niet te verschuiven is en waarop niets spawnt.
     */
    public static final DeferredBlock<AardzuilBlock> AARDZUIL = BLOCKS.registerBlock(
            "einde2_zij_aardzuil", AardzuilBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.TUFF)
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, entityType) -> false));

    /**
     * Unstackable ring of uncommon rarity, built by ZijItems.KristalsnoepRing.
     */
    public static final DeferredItem<ZijItems.KristalsnoepRing> KRISTALSNOEP_RING = ITEMS.registerItem(
            "einde2_zij_kristalsnoep_ring", ZijItems.KristalsnoepRing::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Unstackable scale of rare rarity, built by ZijItems.Zegenschub.
     */
    public static final DeferredItem<ZijItems.Zegenschub> ZEGENSCHUB = ITEMS.registerItem(
            "einde2_zij_zegenschub", ZijItems.Zegenschub::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /** Eetbare soep; laat een kom achter. */
    public static final DeferredItem<ZijItems.Lore> SPIJTSOEP = ITEMS.registerItem(
            "einde2_zij_spijtsoep", ZijItems.Lore::new,
            () -> new Item.Properties().stacksTo(16).usingConvertsTo(Items.BOWL)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f).build()));

    /** Titel-ids. */
    public static final String TITEL_VESTING = "vestingbevrijder";
    /**
     * Each title id also serves as the suffix of its translation key, so this one resolves to
     * "gui.guhs.titel.ringenracer".
     */
    public static final String TITEL_RACE = "ringenracer";

    /**
     * Registreert registries, onderdelen, titels en het commando.
     *
     * @param modBus de mod-bus.
     */
    public static void register(IEventBus modBus) {
        // Attaching the deferred registers to the mod bus is what makes their entries register;
        // without these three calls, get() on AARDZUIL or the items would fail.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        ZijLijnen.lijnen();
        // Each component registers its own handlers, roles or listeners in turn;
        // Bibliotheek.register, for example, adds its click handler to CastWezen.BIJ_KLIK.
        ZijKrachten.register();
        Omashguh.register();
        Luchttempel.register();
        Vuurtempel.register();
        KyoshiDorp.register();
        Bibliotheek.register();
        Leeuwschildpad.register();
        MikaKok.register();
        VetbootjeOpdracht.register();
        Leegtehaven.register();
        Ringenrace.register();
        ZijScenes.register();
        ZijHints.registreer();
        ZijEvents.register();
        // The vesting title unlocks when VestingCellen.bevrijd returns at least 6 for the player:
        // a value of 5 keeps it locked, and 6 or more unlocks it.
        Titels.registreer(new Titels.Titel(TITEL_VESTING, "gui.guhs.titel." + TITEL_VESTING,
                ChatFormatting.GOLD, "minecraft:iron_bars",
                p -> VestingCellen.bevrijd(p) >= 6));
        // The race title delegates its unlock test entirely to Ringenrace.titel.
        Titels.registreer(new Titels.Titel(TITEL_RACE, "gui.guhs.titel." + TITEL_RACE,
                ChatFormatting.AQUA, "guhs:guhvleugels", Ringenrace::titel));
        // Command registration goes on the game event bus rather than the mod bus, because command
        // registration events are posted there.
        NeoForge.EVENT_BUS.addListener(ZijCommando::register);
    }

    /**
     * Registreert de netwerk-payloads.
     */
    public static void payloads(PayloadRegistrar registrar) {
        // KrachtPayloads is the only source of network payloads here.
        KrachtPayloads.register(registrar);
    }

    /**
     * Items voor de creative-tab.
     */
    public static void creative(Consumer<ItemStack> output) {
        // get() resolves each deferred item, so this must run after the ITEMS register has
        // completed.
        output.accept(new ItemStack(KRISTALSNOEP_RING.get()));
        output.accept(new ItemStack(ZEGENSCHUB.get()));
        output.accept(new ItemStack(SPIJTSOEP.get()));
    }

    /**
     * Private constructor, since the class only holds static members.
     */
    private E2ZijFeature() {
    }
}
