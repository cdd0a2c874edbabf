/*
 * Registers the Zijdeland building blocks through two NeoForge deferred registers. Each reg call
 * queues a block and records it in PER_ID. After all blocks are queued, the static block walks
 * PER_ID to give every block a plain block item and adds all of them, in registration order, to
 * the extra tab list of BouwBlokken. Nothing takes effect until register hands both registers to
 * the mod event bus, and blok only resolves after that registration has run.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;

/**
 * De Zijdeland-blokken met eigen NeoForge-registraties, elk met een blok-item, en samen in de extra
 * tab van {@link BouwBlokken}.
 */
public final class Z6Blokken {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS  = DeferredRegister.createItems("guhs");

    /** Per id het geregistreerde blok, in registratievolgorde. */
    public static final Map<String, DeferredBlock<?>> PER_ID = new LinkedHashMap<>();

    /** Een luifel: een vlakke laag van 1/16 dik. */
    public static final class Luifel extends Block {
        /**
         * Block.box works in sixteenths, so a height of 0 to 1 gives a layer 0.0625 high on the
         * bottom face across the full 16 by 16 footprint.
         */
        private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 1, 16); // vlak met de voet, 1/16 dik
        public Luifel(BlockBehaviour.Properties p) { super(p); }
        /**
         * Only the outline shape is replaced. With the noCollision properties used for
         * zijden_luifel, the collision shape is empty, so players pass through it.
         */
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return VORM; }
    }

    static {
        // Each supplier builds fresh Properties on every call, so chained changes such as
        // forceSolidOn or another mapColor apply to that one block and never reach the other
        // blocks sharing the supplier.
        Supplier<BlockBehaviour.Properties> zs = () -> steen(MapColor.TERRACOTTA_PINK, 1.5f);
        Supplier<BlockBehaviour.Properties> tegel = () -> steen(MapColor.COLOR_CYAN, 1.4f);
        Supplier<BlockBehaviour.Properties> hout = () ->
                BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(2.0f, 3.0f)
                        .sound(SoundType.WOOD).ignitedByLava();

        // The stair's maker calls rozen.get() when the stair is constructed, so the base block
        // must be registered before it; this order keeps that, as do the koepeltegel and dadelpalm
        // stairs.
        DeferredBlock<Block> rozen = reg("rozenzandsteen", Block::new, zs);
        reg("rozenzandsteen_trap", q -> new StairBlock(rozen.get().defaultBlockState(), q), zs);
        reg("rozenzandsteen_plaat", SlabBlock::new, zs);
        // forceSolidOn makes the game treat the wall as solid even though its shape is thin; the
        // fence and the lantern use the same setting.
        reg("rozenzandsteen_muur", WallBlock::new, () -> zs.get().forceSolidOn());
        reg("rozenzandsteen_gebeiteld", Block::new, zs);

        // mozaiektegels
        reg("mozaiek_ster", Block::new, tegel);
        reg("mozaiek_guh", Block::new, tegel);
        reg("mozaiek_bloem", Block::new, tegel);
        // de mashrabiya-tralies
        reg("mashrabiya_tralies", IronBarsBlock::new,
                () -> hout.get().mapColor(MapColor.COLOR_PINK).strength(1.5f).noOcclusion());

        // koepeltegel: turkoois, met trap
        DeferredBlock<Block> koepel = reg("koepeltegel_turkoois", Block::new, tegel);
        reg("koepeltegel_turkoois_trap", q -> new StairBlock(koepel.get().defaultBlockState(), q), tegel);

        // zijde: doek en luifel
        Supplier<BlockBehaviour.Properties> zijde = () ->
                BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(0.8f)
                        .sound(SoundType.WOOL).ignitedByLava();
        reg("zijden_doek", Block::new, zijde);
        // de luifel: een vlakke laag zonder botsing
        reg("zijden_luifel", Luifel::new, () -> zijde.get().noCollision().noOcclusion());

        // Every state, hanging or standing, gets light level 15, and noOcclusion stops the
        // see-through model from hiding neighbouring faces.
        reg("messing_lantaarn", LanternBlock::new,
                () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).forceSolidOn()
                        .requiresCorrectToolForDrops().strength(3.5f).sound(SoundType.LANTERN)
                        .lightLevel(s -> 15).noOcclusion());

        // de dadelpalm-set
        reg("dadelpalm_stam", RotatedPillarBlock::new, hout);
        DeferredBlock<Block> planken = reg("dadelpalm_planken", Block::new, hout);
        reg("dadelpalm_trap", q -> new StairBlock(planken.get().defaultBlockState(), q), hout);
        reg("dadelpalm_plaat", SlabBlock::new, hout);
        reg("dadelpalm_hek", FenceBlock::new, () -> hout.get().forceSolidOn());

        // This runs after all reg calls, so each of the 19 blocks in PER_ID gets an item under the
        // same id.
        for (DeferredBlock<?> b : PER_ID.values()) ITEMS.registerSimpleBlockItem(b);
        // The consumer is only stored here; when it is called with an output, it hands out one new
        // ItemStack per block in PER_ID order. The cast gives the lambda its target type.
        BouwBlokken.TAB_EXTRA.add((Consumer<Consumer<ItemStack>>)
                out -> PER_ID.values().forEach(b -> out.accept(new ItemStack(b.get()))));
    }

    private static BlockBehaviour.Properties steen(MapColor kleur, float hard) {
        // Stone blocks share blast resistance 6.0 and drop only with the right tool; hard sets the
        // break time, for example 1.5 for rozenzandsteen and 1.4 for the tiles.
        return BlockBehaviour.Properties.of().mapColor(kleur).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops().strength(hard, 6.0f).sound(SoundType.STONE);
    }

    private static <B extends Block> DeferredBlock<B> reg(String id,
            Function<BlockBehaviour.Properties, B> maker, Supplier<BlockBehaviour.Properties> p) {
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maker, p);
        PER_ID.put(id, b);
        return b;
    }

    /** Het blok onder {@code id}. */
    public static Block blok(String id) { return PER_ID.get(id).get(); }

    /**
     * Call this with the mod event bus during mod setup; until then the deferred blocks and items
     * are not bound, and blok cannot return them.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    private Z6Blokken() {}
}
