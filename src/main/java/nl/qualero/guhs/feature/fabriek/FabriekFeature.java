/*
 * Registers the factory content in the "guhs" namespace through three deferred registers. The
 * content is seven machine blocks with plain block items, the pluis item, a pickable sheep item,
 * and one block entity type per machine. register hooks these registers and the capability
 * listener to the mod bus. It also adds game-bus listeners for coupling clicks and for clearing
 * caches on reload, and it must run before registration, or the holders stay unbound. The static
 * helpers sort stacks for the machines (spinnable, dye, pluis yield). beloon grants an advancement
 * to a machine's owner.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bio.dieren.DierenSlice;
import nl.qualero.guhs.feature.bio.dieren.WolkenschaapjeEntity;
import nl.qualero.guhs.feature.huisje.Klusjes;
import nl.qualero.guhs.feature.klusjes.BloemetjesKlus;
import nl.qualero.guhs.feature.klusjes.ScherenKlus;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Fabrieken: de pluis, het oppakbare wolkenschaapje en de zeven machines met
 * hun block entities. Eén Blok-klasse (de soort bepaalt de machine) dient
 * voor alle zeven.
 */
public final class FabriekFeature {

    /**
     * The three registers share the "guhs" namespace and only take effect once register attaches
     * them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /** Items die de spinmachine kan spinnen. */
    public static final TagKey<Item> SPINBAAR =
            TagKey.create(Registries.ITEM, Guhs.id("spinbaar"));

    /** Wat de knuffelrecycler als grondstof neemt. */
    public static final TagKey<Item> RECYCLEBAAR =
            TagKey.create(Registries.ITEM, Guhs.id("recyclebaar"));

    /**
     * Shared by all seven machines: hardness 2.5 and blast resistance 6.0, no drops without the
     * right tool, pistons cannot push the block, and noOcclusion stops it from hiding neighbouring
     * faces.
     */
    private static BlockBehaviour.Properties machine(MapColor kleur) {
        return BlockBehaviour.Properties.of().mapColor(kleur).strength(2.5F, 6.0F)
                .sound(SoundType.METAL).requiresCorrectToolForDrops()
                .pushReaction(PushReaction.BLOCK).noOcclusion();
    }

    /**
     * registerBlock passes the properties from the supplier into the factory, so each block gets
     * fresh machine properties and its own Soort.
     */
    private static DeferredBlock<FabriekBlock> blok(String id, FabriekBlock.Soort soort,
            MapColor kleur) {
        return BLOCKS.registerBlock(id, e -> new FabriekBlock(e, soort), () -> machine(kleur));
    }

    /**
     * The seven blocks differ only in id, kind and map colour.
     */
    public static final DeferredBlock<FabriekBlock> SPINMACHINE =
            blok("spinmachine", FabriekBlock.Soort.SPINMACHINE, MapColor.WOOL);
    public static final DeferredBlock<FabriekBlock> VERFBAD =
            blok("verfbad", FabriekBlock.Soort.VERFBAD, MapColor.COLOR_LIGHT_BLUE);
    public static final DeferredBlock<FabriekBlock> KNUFFELRECYCLER =
            blok("knuffelrecycler", FabriekBlock.Soort.KNUFFELRECYCLER, MapColor.COLOR_PINK);
    public static final DeferredBlock<FabriekBlock> SCHEERSTAL =
            blok("scheerstal", FabriekBlock.Soort.SCHEERSTAL, MapColor.WOOD);
    public static final DeferredBlock<FabriekBlock> BOUWBLOKKEN_FABRIEK =
            blok("bouwblokken_fabriek", FabriekBlock.Soort.BOUWBLOKKEN_FABRIEK, MapColor.COLOR_ORANGE);
    public static final DeferredBlock<FabriekBlock> KLEURMOLEN =
            blok("kleurmolen", FabriekBlock.Soort.KLEURMOLEN, MapColor.COLOR_YELLOW);
    public static final DeferredBlock<FabriekBlock> REGENBOOGPERS =
            blok("regenboogpers", FabriekBlock.Soort.REGENBOOGPERS, MapColor.COLOR_PURPLE);

    /**
     * registerSimpleBlockItem reuses the block's id, so each item id matches its block id.
     */
    public static final DeferredItem<BlockItem> SPINMACHINE_ITEM = ITEMS.registerSimpleBlockItem(SPINMACHINE);
    public static final DeferredItem<BlockItem> VERFBAD_ITEM = ITEMS.registerSimpleBlockItem(VERFBAD);
    public static final DeferredItem<BlockItem> KNUFFELRECYCLER_ITEM = ITEMS.registerSimpleBlockItem(KNUFFELRECYCLER);
    public static final DeferredItem<BlockItem> SCHEERSTAL_ITEM = ITEMS.registerSimpleBlockItem(SCHEERSTAL);
    public static final DeferredItem<BlockItem> BOUWBLOKKEN_FABRIEK_ITEM = ITEMS.registerSimpleBlockItem(BOUWBLOKKEN_FABRIEK);
    public static final DeferredItem<BlockItem> KLEURMOLEN_ITEM = ITEMS.registerSimpleBlockItem(KLEURMOLEN);
    public static final DeferredItem<BlockItem> REGENBOOGPERS_ITEM = ITEMS.registerSimpleBlockItem(REGENBOOGPERS);

    /** De grondstof: pluis. */
    public static final DeferredItem<Item> PLUIS = ITEMS.registerSimpleItem("pluis");

    /** Het oppakbare wolkenschaapje. */
    public static final DeferredItem<PiepDierItem> WOLKENSCHAAPJE_ITEM = ITEMS.registerItem(
            "wolkenschaapje_item",
            e -> new PiepDierItem(() -> DierenSlice.WOLKENSCHAAPJE.get(), e),
            () -> new Item.Properties().stacksTo(1));

    /**
     * Each type is valid only on its own block and is registered under the same id. The supplier
     * calls .get() on the block, which works because blocks are registered before block entity
     * types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpinmachineBlockEntity>> SPINMACHINE_BE =
            BLOCK_ENTITIES.register("spinmachine",
                    () -> new BlockEntityType<>(SpinmachineBlockEntity::new, SPINMACHINE.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VerfbadBlockEntity>> VERFBAD_BE =
            BLOCK_ENTITIES.register("verfbad",
                    () -> new BlockEntityType<>(VerfbadBlockEntity::new, VERFBAD.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KnuffelrecyclerBlockEntity>> KNUFFELRECYCLER_BE =
            BLOCK_ENTITIES.register("knuffelrecycler",
                    () -> new BlockEntityType<>(KnuffelrecyclerBlockEntity::new, KNUFFELRECYCLER.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScheerstalBlockEntity>> SCHEERSTAL_BE =
            BLOCK_ENTITIES.register("scheerstal",
                    () -> new BlockEntityType<>(ScheerstalBlockEntity::new, SCHEERSTAL.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BouwblokkenFabriekBlockEntity>> BOUWBLOKKEN_FABRIEK_BE =
            BLOCK_ENTITIES.register("bouwblokken_fabriek",
                    () -> new BlockEntityType<>(BouwblokkenFabriekBlockEntity::new, BOUWBLOKKEN_FABRIEK.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KleurmolenBlockEntity>> KLEURMOLEN_BE =
            BLOCK_ENTITIES.register("kleurmolen",
                    () -> new BlockEntityType<>(KleurmolenBlockEntity::new, KLEURMOLEN.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RegenboogpersBlockEntity>> REGENBOOGPERS_BE =
            BLOCK_ENTITIES.register("regenboogpers",
                    () -> new BlockEntityType<>(RegenboogpersBlockEntity::new, REGENBOOGPERS.get()));

    /**
     * Holds only static registrations and helpers, so it has no instances.
     */
    private FabriekFeature() {
    }

    /**
     * The registers are attached to the mod bus first so that the holders below resolve during
     * registration.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(FabriekFeature::capabilities);

        // Passes the holder itself, not the item, so the entity can resolve it later, once items
        // exist.
        WolkenschaapjeEntity.OPPAK_ITEM = WOLKENSCHAAPJE_ITEM;
        // De standaard-klusjes.
        Klusjes.registreer(new ScherenKlus());
        // Each registreer call adds a chore; both are added every time register runs.
        Klusjes.registreer(new BloemetjesKlus());
        // Klikken op een blok gaat naar het koppelen.
        NeoForge.EVENT_BUS
                .addListener((PlayerInteractEvent.RightClickBlock event) -> Koppelen.klik(event));
        // De bouwwegen-, verf- en kleuren-caches wissen bij een herlaad.
        NeoForge.EVENT_BUS
                .addListener((AddServerReloadListenersEvent event) -> {
                    // AddServerReloadListenersEvent fires when server data loads and on each
                    // reload, so these caches are rebuilt from current data instead of keeping
                    // stale entries.
                    Bouwwegen.vergeet();
                    Verven.vergeet();
                    Kleuren.vergeet();
                });
    }

    /**
     * Runs on the mod bus once registries are filled, so calling .get() on the block entity
     * holders is valid here.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Alle zeven machines krijgen de vadskracht-capabilities.
        VadskrachtFeature.machineCapabilities(event, SPINMACHINE_BE.get());
        VadskrachtFeature.machineCapabilities(event, VERFBAD_BE.get());
        VadskrachtFeature.machineCapabilities(event, KNUFFELRECYCLER_BE.get());
        VadskrachtFeature.machineCapabilities(event, SCHEERSTAL_BE.get());
        VadskrachtFeature.machineCapabilities(event, BOUWBLOKKEN_FABRIEK_BE.get());
        VadskrachtFeature.machineCapabilities(event, KLEURMOLEN_BE.get());
        VadskrachtFeature.machineCapabilities(event, REGENBOOGPERS_BE.get());
    }

    /**
     * Shows pluis and the machines, in a different order from registration (scheerstal before
     * knuffelrecycler); the sheep item is not added.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(PLUIS.get()));
        output.accept(new ItemStack(SPINMACHINE_ITEM.get()));
        output.accept(new ItemStack(VERFBAD_ITEM.get()));
        output.accept(new ItemStack(SCHEERSTAL_ITEM.get()));
        output.accept(new ItemStack(KNUFFELRECYCLER_ITEM.get()));
        output.accept(new ItemStack(BOUWBLOKKEN_FABRIEK_ITEM.get()));
        output.accept(new ItemStack(KLEURMOLEN_ITEM.get()));
        output.accept(new ItemStack(REGENBOOGPERS_ITEM.get()));
    }

    /** Of een stack spinbaar is: pluis of de spinbaar-tag. */
    public static boolean spinbaar(ItemStack stack) {
        // An empty stack is never spinnable, and pluis counts even if the tag does not list it.
        return !stack.isEmpty() && (stack.is(PLUIS.get()) || stack.is(SPINBAAR));
    }

    /** Verf: de dyes-tag of iets waar Kleuren een kleur voor kent. */
    public static boolean isVerf(ItemStack stack) {
        // Counts as dye if it is in the common dyes tag or if Kleuren returns a non-null colour
        // for it; empty stacks never count.
        return !stack.isEmpty() && (stack.is(Tags.Items.DYES)
                || Kleuren.kleur(stack) != null);
    }

    /** Hoeveel pluis een stuk oplevert: wol 2, tapijt 1, kleding en kussens 3,
     *  knuffels en de recyclebaar-tag 4. Pluis zelf, spinbare spullen en de
     *  rest leveren 0 op. */
    public static int pluisVoor(ItemStack stack) {
        // This check comes first, so a spinnable item yields 0 even if it is also wool, and pluis
        // can never be recycled back into pluis.
        if (stack.isEmpty() || stack.is(PLUIS.get()) || stack.is(SPINBAAR)) {
            return 0;
        }
        // The checks return at the first match, so the order decides ties: a woollen item that is
        // also clothing yields 2, not 3.
        if (stack.is(ItemTags.WOOL)) {
            return 2;
        }
        if (stack.is(ItemTags.WOOL_CARPETS)) {
            return 1;
        }
        // Any item whose class is GuhClothingItem or a subclass yields 3, whatever its id.
        if (stack.getItem() instanceof GuhClothingItem) {
            return 3;
        }
        // Only the path of the registry id is checked, not the namespace. For example, an id with
        // path "roze_kussentje" ends in "kussentje" and yields 3.
        String pad = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (pad.endsWith("kussen") || pad.endsWith("kussentje")) {
            return 3;
        }
        // Knuffels: de recyclebaar-tag of een id dat met knuffel_ begint.
        if (stack.is(RECYCLEBAAR) || pad.startsWith("knuffel_")) {
            return 4;
        }
        return 0;
    }

    /** Geeft de eigenaar van een machine de advancement, als die online is. */
    public static void beloon(TechBlockEntity machine, String name) {
        // Does nothing if the machine has no level, the level has no server (as on a client), or
        // no owner is set.
        if (machine.getLevel() != null && machine.getLevel().getServer() != null
                && machine.eigenaar() != null) {
            // The lookup uses the owner's id and returns null if the owner is offline, so an
            // offline owner gets no reward and the grant is not retried later.
            ServerPlayer speler = machine.getLevel().getServer()
                    .getPlayerList().getPlayer(machine.eigenaar());
            if (speler != null) {
                GuhAdvancements.grant(speler, name);
            }
        }
    }

}
