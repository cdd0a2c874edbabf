/*
 * Registers the safari enclosure content through four deferred registers in the "guhs" namespace:
 * boards, terrarium, bus, toys, the giant egg and omelet, and the home animal. It also hooks the
 * needed listeners onto the mod bus and the game bus. The suppliers inside every holder run only
 * once register(modBus) has attached the registers, so cross references such as BORD.get() inside
 * later factories resolve lazily. breken enforces ownership when a block with an owner-carrying
 * block entity is broken. creative fills a creative tab with one board per species followed by the
 * remaining items.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhpixel.blok.LoreBlockItem;
import nl.qualero.guhs.feature.kaasmijn.LoreItem;
import nl.qualero.guhs.feature.safari.SafariDier;

/**
 * Het safariverblijf: verblijfsbord, terrarium, ooievaarsbus, speeltjes, reuzen-ei en het thuisdier.
 */
public final class VerblijfFeature {
    /**
     * All four registers share the "guhs" namespace; nothing they hold exists until
     * register(modBus) attaches them.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * PushReaction.BLOCK stops pistons from moving the board, so it and its block entity stay
     * where they were placed.
     */
    public static final DeferredBlock<VerblijfBlokken.Bord> BORD = BLOCKS.registerBlock(
            "safari_verblijfsbord",
            VerblijfBlokken.Bord::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.5f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    /**
     * The factory calls BORD.get() only when the item is actually created during registration, not
     * when this class loads; board items stack to 16.
     */
    public static final DeferredItem<VerblijfsbordItem> BORD_ITEM = ITEMS.registerItem(
            "safari_verblijfsbord",
            p -> new VerblijfsbordItem(BORD.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix().stacksTo(16));

    /**
     * The two-argument constructor reference means VerblijfsbordBlockEntity picks its own type;
     * only the BORD block may carry it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VerblijfsbordBlockEntity>> BORD_BE =
            BLOCK_ENTITIES.register("safari_verblijfsbord", () -> new BlockEntityType<>(
                    VerblijfsbordBlockEntity::new, BORD.get()));

    /**
     * With isViewBlocking and isSuffocating both false, the glass-sounding block neither darkens a
     * view through it nor suffocates an entity standing inside it.
     */
    public static final DeferredBlock<VerblijfBlokken.Terrarium> TERRARIUM = BLOCKS.registerBlock(
            "safari_terrarium",
            VerblijfBlokken.Terrarium::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.0f)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false));
    /**
     * The terrarium reuses the board's block entity class under its own type, so the factory
     * passes TERRARIUM_BE.get() explicitly; the self-reference is safe because the lambda runs
     * only when a block entity is made, after registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VerblijfsbordBlockEntity>>
            TERRARIUM_BE = BLOCK_ENTITIES.register("safari_terrarium", () -> new BlockEntityType<>(
                    (pos, state) -> new VerblijfsbordBlockEntity(VerblijfFeature.TERRARIUM_BE.get(), pos, state),
                    TERRARIUM.get()));

    public static final DeferredBlock<VerblijfBlokken.Bus> BUS = BLOCKS.registerBlock(
            "safari_ooievaarsbus",
            VerblijfBlokken.Bus::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(1.5f)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * Unlike the board item, the bus item keeps the default stack size.
     */
    public static final DeferredItem<BlockItem> BUS_ITEM = ITEMS.registerItem("safari_ooievaarsbus",
            p -> new LoreBlockItem(BUS.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OoievaarsbusBlockEntity>>
            BUS_BE = BLOCK_ENTITIES.register("safari_ooievaarsbus", () -> new BlockEntityType<>(
                    OoievaarsbusBlockEntity::new, BUS.get()));

    /**
     * Block.box works in pixels from 0 to 16 per block, so the ball is 10 wide, 9 high and 10
     * deep, centred on the floor.
     */
    public static final DeferredBlock<VerblijfBlokken.Speeltje> SPEELBAL = speeltje("speelbal",
            Block.box(3, 0, 3, 13, 9, 13), MapColor.COLOR_PINK, SoundType.WOOL);
    public static final DeferredBlock<VerblijfBlokken.Speeltje> GLIJBAANTJE = speeltje("glijbaantje",
            Block.box(1, 0, 1, 15, 12, 15), MapColor.COLOR_LIGHT_BLUE, SoundType.WOOD);
    public static final DeferredBlock<VerblijfBlokken.Speeltje> KRABBOOM = speeltje("krabboom",
            Block.box(2, 0, 2, 14, 16, 14), MapColor.WOOD, SoundType.WOOL);
    /**
     * The swing spans the full block along x but only 10 pixels (3 to 13) along z.
     */
    public static final DeferredBlock<VerblijfBlokken.Speeltje> SCHOMMELBAND = speeltje(
            "schommelband", Block.box(0, 0, 3, 16, 16, 13), MapColor.COLOR_BLACK, SoundType.WOOD);

    /**
     * Registers a toy block with its own collision shape and a matching item under the same
     * "safari_" id; the item holder is not kept, so the item is reached only through ITEMS
     * entries, as creative does.
     */
    private static DeferredBlock<VerblijfBlokken.Speeltje> speeltje(String naam, VoxelShape vorm,
            MapColor kleur, SoundType geluid) {
        // b is captured by the item factory below, which resolves it only when the item is built.
        DeferredBlock<VerblijfBlokken.Speeltje> b = BLOCKS.registerBlock("safari_" + naam,
                p -> new VerblijfBlokken.Speeltje(p, vorm),
                () -> BlockBehaviour.Properties.of().mapColor(kleur)
                        .strength(0.8f).sound(geluid).noOcclusion());
        ITEMS.registerItem("safari_" + naam,
                p -> new LoreBlockItem(b.get(), p),
                () -> new Item.Properties().useBlockDescriptionPrefix());
        return b;
    }

    /** Welk speeltje een woord bedoelt ("schommel" → de SCHOMMELBAND). */
    @Nullable
    public static Block speeltje(String naam) {
        // Only four short words match; any other input, including the registry names such as
        // "speelbal", returns null, so callers must check.
        return switch (naam) {
            case "bal" -> SPEELBAL.get();
            case "glijbaan" -> GLIJBAANTJE.get();
            case "krabboom" -> KRABBOOM.get();
            case "schommel" -> SCHOMMELBAND.get();
            default -> null;
        };
    }

    /** De registernaam (zonder "safari_") bij een woord: "bal" wordt "speelbal". */
    public static String speeltjeId(String naam) {
        // Never null: words outside the three mapped ones pass through unchanged, so "krabboom"
        // and "speelbal" come back as they went in.
        return switch (naam) {
            case "bal" -> "speelbal";
            case "schommel" -> "schommelband";
            case "glijbaan" -> "glijbaantje";
            default -> naam;
        };
    }

    public static final DeferredItem<Item> REUZEN_EI = ITEMS.registerItem("safari_reuzen_ei",
            LoreItem::new,
            () -> new Item.Properties().stacksTo(16));
    /**
     * A filling food item: 14 nutrition points with a 0.9 saturation modifier.
     */
    public static final DeferredItem<Item> REUZEN_OMELET = ITEMS.registerItem("safari_reuzen_omelet",
            LoreItem::new,
            () -> new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(14).saturationModifier(0.9f).build()));

    /**
     * The builder needs the same resource key as the registry id, so Guhs.id must produce
     * "safari_thuisdier" to match the registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThuisDier>> THUISDIER =
            ENTITY_TYPES.register("safari_thuisdier", () -> EntityType.Builder
                    .of(ThuisDier::new, MobCategory.CREATURE)
                    .sized(0.9f, 1.2f)
                    .eyeHeight(1.0f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_thuisdier"))));

    /**
     * Must be called once with the mod event bus; the registers go there, while the gameplay
     * listeners go on the global NeoForge bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITY_TYPES.register(modBus);

        // A living entity type needs its attributes supplied through this event; THUISDIER
        // receives the set built by SafariDier.createAttributes.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(THUISDIER.get(), SafariDier.createAttributes().build()));

        // Alleen de eigenaar mag een verblijfsbord of ooievaarsbus opbreken.
        NeoForge.EVENT_BUS.addListener(VerblijfFeature::breken);

        // Hoge prioriteit: het aanwijzen van een slaapplek gaat voor op andere klikken.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SlaapplekAanwijzen::klik);
        // Wie uitlogt, wijst niets meer aan.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                SlaapplekAanwijzen.weg(e.getEntity().getUUID()));
    }

    /**
     * Only passes the registrar on to VerblijfPayloads.
     */
    public static void payloads(PayloadRegistrar reg) {
        VerblijfPayloads.register(reg);
    }

    /** Eerst een verblijfsbord per soort, daarna de overige items. */
    public static void creative(Consumer<ItemStack> output) {
        // One board stack per species comes first, in the order VerblijfData.soorten() yields
        // them.
        for (String soort : VerblijfData.soorten()) {
            output.accept(VerblijfsbordItem.bord(soort));
        }
        // Everything else follows in registration order; the bare BORD_ITEM is skipped, so boards
        // appear only as the per-species stacks above.
        ITEMS.getEntries().stream().filter(i -> i.get() != BORD_ITEM.get())
                .forEach(i -> output.accept(new ItemStack(i.get())));
    }

    /** Een verblijfsbord opbreken mag alleen is het van jou. */
    private static void breken(BreakBlockEvent e) {
        // Breaks by anything other than a server player are not checked at all.
        if (!(e.getPlayer() instanceof ServerPlayer player)) return;
        // Creative players and anyone holding the gamemaster permission may break any enclosure
        // block.
        if (player.isCreative() || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;

        BlockEntity be = e.getLevel().getBlockEntity(e.getPos());
        // The terrarium's block entity is also a VerblijfsbordBlockEntity, so terrariums fall
        // under this same owner check; any other block, or no block entity, gives a null owner.
        UUID eigenaar = be instanceof VerblijfsbordBlockEntity b ? b.eigenaar()
                : be instanceof OoievaarsbusBlockEntity bus ? bus.eigenaar() : null;
        // The name defaults to "" and is used only in the refusal message below.
        String naam = be instanceof VerblijfsbordBlockEntity b ? b.eigenaarNaam()
                : be instanceof OoievaarsbusBlockEntity bus ? bus.eigenaarNaam() : "";
        // A block with no recorded owner, or one owned by the breaker, breaks normally.
        if (eigenaar == null || eigenaar.equals(player.getUUID())) return;

        // Cancelling keeps the block, and the red overlay shows the owner's name as the
        // translation argument.
        e.setCanceled(true);
        player.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.niet_jouw", naam)
                .withStyle(ChatFormatting.RED));
    }

    private VerblijfFeature() {}
}
