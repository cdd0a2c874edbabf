/*
 * Wires the power system into the game. It declares the machine part, the test source and the test
 * machine with their items and block entity types, registers the node and item capabilities, and
 * hooks VadsKracht.tik to the end of every server world tick; other features reuse the three
 * capability helpers for their own machines. It also defines a request and answer packet pair: the
 * client asks for the readout of a block, the server checks distance and tag and sends back the
 * lines from VadsKracht.regels, and the client hands them to ontvanger.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Vadskracht: de netten ({@link VadsKracht}), de machinedelen en de proefbron en -machine. Andere
 * features koppelen hun machines met {@link #machineCapabilities}, {@link #knoopCapability} en
 * {@link #deelCapabilities}.
 */
public final class VadskrachtFeature {
    /**
     * The three deferred registers only take effect once register attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Guhs.MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Guhs.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Guhs.MODID);

    /** Hoe ver weg de krachtmeter een uitlezing mag vragen. */
    public static final double REIKWIJDTE = 8.0;

    /**
     * Parts drop nothing and pistons cannot push them, so they stay in place beside their core.
     */
    public static final DeferredBlock<MachineDeelBlock> MACHINE_DEEL = BLOCKS.registerBlock("machine_deel",
            MachineDeelBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.0F, 6.0F)
                    .noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<TestbronBlock> TESTBRON = BLOCKS.registerBlock("vadskracht_testbron",
            TestbronBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.0F, 6.0F)
                    .sound(SoundType.METAL));
    public static final DeferredBlock<TestMachineBlock> TESTMACHINE = BLOCKS.registerBlock("vadskracht_testmachine",
            TestMachineBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.0F, 6.0F)
                    .sound(SoundType.METAL));

    public static final DeferredItem<BlockItem> TESTBRON_ITEM = ITEMS.registerSimpleBlockItem(TESTBRON);
    public static final DeferredItem<BlockItem> TESTMACHINE_ITEM = ITEMS.registerSimpleBlockItem(TESTMACHINE);

    /**
     * Each block entity type is tied to a single block, so it is only valid on that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TestbronBlock.Bron>> TESTBRON_BE =
            BLOCK_ENTITIES.register("vadskracht_testbron", () -> new BlockEntityType<>(
                    TestbronBlock.Bron::new, TESTBRON.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TestMachineBlock.Kern>> TESTMACHINE_BE =
            BLOCK_ENTITIES.register("vadskracht_testmachine", () -> new BlockEntityType<>(
                    TestMachineBlock.Kern::new, TESTMACHINE.get()));

    /** Krijgt op de client de uitlezing van een blok. Standaard doet dat niets. */
    public static volatile Consumer<Uitlezing> ontvanger = u -> {};

    private VadskrachtFeature() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Capabilities are registered inside this event, when the deferred block entity types can
        // be resolved with get().
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            knoopCapability(e, TESTBRON_BE.get());
            machineCapabilities(e, TESTMACHINE_BE.get());
            deelCapabilities(e, MACHINE_DEEL.get());
        });
        // Elke tik horen de knopen van de bekende netten of er stroom is.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Only server worlds drive nets; client worlds are skipped.
            if (e.getLevel() instanceof ServerLevel level) VadsKracht.tik(level);
        });
    }

    /** Een machine doet mee in het net en laat buizen en kisten bij zijn vakken. */
    public static <T extends MachineBlockEntity> void machineCapabilities(RegisterCapabilitiesEvent e, BlockEntityType<T> type) {
        // The block entity itself is the node, on every side.
        e.registerBlockEntity(VadsKracht.KNOOP, type, (be, kant) -> be);
        // Items go through the handler the machine gives for that side.
        e.registerBlockEntity(Capabilities.Item.BLOCK, type, (be, kant) -> be.handler(kant));
    }

    /** Een blockentity die zelf een knoop is doet mee in het net. */
    public static <T extends BlockEntity & VadsKnoop> void knoopCapability(RegisterCapabilitiesEvent e, BlockEntityType<T> type) {
        e.registerBlockEntity(VadsKracht.KNOOP, type, (be, kant) -> be);
    }

    /** Het deel van een machine van meer blokken geeft door wat zijn kern heeft. */
    public static void deelCapabilities(RegisterCapabilitiesEvent e, Block deel) {
        // A part has no node of its own: it looks up the block entity at the position
        // MachineDeelBlock.kern gives and returns it when that is a node, else null, so every part
        // joins the net as its core.
        e.registerBlock(VadsKracht.KNOOP, (level, pos, state, be, kant) ->
                level.getBlockEntity(MachineDeelBlock.kern(state, pos)) instanceof VadsKnoop k ? k : null, deel);
        e.registerBlock(Capabilities.Item.BLOCK, (level, pos, state, be, kant) ->
                level.getBlockEntity(MachineDeelBlock.kern(state, pos)) instanceof MachineBlockEntity m
                        ? m.handler(kant) : null, deel);
    }

    /**
     * Vraag runs from client to server and Uitlezing back from server to client.
     */
    public static void payloads(PayloadRegistrar registrar) {
        registrar.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, (Vraag v, IPayloadContext c) -> {
            // Ignores packets that do not come from a player in a server world.
            if (!(c.player() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
            BlockPos pos = v.pos();
            // Alleen dichtbij, en alleen op blokken met een uitlezing.
            if (p.position().distanceTo(pos.getCenter()) > REIKWIJDTE
                    || !level.getBlockState(pos).is(VadsKracht.TOON)) return;
            // Reached only within REIKWIJDTE of the block's centre and only for blocks in the TOON
            // tag; a block whose centre is 9 away gets no answer, and the answer goes only to the
            // asking player.
            PacketDistributor.sendToPlayer(p, new Uitlezing(pos, VadsKracht.regels(level, pos)));
        });
        // Hands every answer to whatever consumer ontvanger holds at that moment.
        registrar.playToClient(Uitlezing.TYPE, Uitlezing.STREAM_CODEC,
                (Uitlezing u, IPayloadContext c) -> ontvanger.accept(u));
    }

    public static void creative(Consumer<ItemStack> output) {
        // Only the test source and the test machine go in the creative tab; the machine part has
        // no item.
        output.accept(new ItemStack(TESTBRON_ITEM.get()));
        output.accept(new ItemStack(TESTMACHINE_ITEM.get()));
    }

    /** De client vraagt de uitlezing van het blok waar de speler naar kijkt. */
    public record Vraag(BlockPos pos) implements CustomPacketPayload {
        public static final Type<Vraag> TYPE = new Type<>(Guhs.id("vadskracht_vraag"));
        /**
         * Only the block position goes over the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Vraag> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Vraag::pos, Vraag::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De regels van de uitlezing van een blok. */
    public record Uitlezing(BlockPos pos, List<Component> regels) implements CustomPacketPayload {
        public static final Type<Uitlezing> TYPE = new Type<>(Guhs.id("vadskracht_uitlezing"));
        /**
         * Sends the position followed by the list of text lines.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Uitlezing> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Uitlezing::pos,
                ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list()), Uitlezing::regels,
                Uitlezing::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
