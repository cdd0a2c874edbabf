/*
 * Registers the Barbecuether content: the dimension key, the portal block, the two coal blocks and
 * the lighter block with their items, and the kaasfrituursaus fluid type, source, flowing fluid
 * and liquid block. Every entry sits in one of four deferred registers, and register attaches
 * those registers to the mod bus. Only after that can the holders be resolved with get(). The
 * fluid pieces refer to each other through their holders, so none is built until its registry
 * fires. creative fills a tab, and the payload and role hooks contribute nothing.
 */
package nl.qualero.guhs.feature.barbecuether;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van de Barbecuether: de wereld, zijn portaal en kolen, en de kaasfrituursaus die er
 * de lava vervangt ({@link BbqZonderLava}).
 */
public final class BarbecuetherFeature {

    /**
     * Only a key under the mod namespace; the level itself is looked up by this key.
     */
    public static final ResourceKey<Level> BARBECUETHER = ResourceKey.create(Registries.DIMENSION, Guhs.id("barbecuether"));

    /**
     * All four registers use the "guhs" namespace, and they must be attached to the mod bus before
     * any holder below is resolved.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "guhs");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "guhs");

    /**
     * Hardness -1 makes the portal unbreakable by players, the huge blast resistance keeps
     * explosions from removing it, and noCollision lets entities walk into it.
     */
    public static final DeferredBlock<Block> BARBECUETHER_PORTAAL = BLOCKS.registerSimpleBlock("barbecuether_portaal",
            () -> Block.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(-1.0F, 3600000.0F).noCollision().lightLevel(s -> 11));
    public static final DeferredBlock<Block> GRILLKOOL = BLOCKS.registerSimpleBlock("grillkool",
            () -> Block.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.0F).sound(SoundType.STONE));
    public static final DeferredBlock<Block> GLOEIKOOL = BLOCKS.registerSimpleBlock("gloeikool",
            () -> Block.Properties.of().mapColor(MapColor.COLOR_RED).strength(3.0F).sound(SoundType.STONE).lightLevel(s -> 9));
    public static final DeferredBlock<Block> AANMAAKBLOKJE = BLOCKS.registerSimpleBlock("aanmaakblokje",
            () -> Block.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.5F));

    /**
     * Plain block items for the two coals; the lighter gets its own item class below so that it
     * can light frames.
     */
    public static final DeferredItem<BlockItem> GRILLKOOL_ITEM = ITEMS.registerSimpleBlockItem(GRILLKOOL);
    public static final DeferredItem<BlockItem> GLOEIKOOL_ITEM = ITEMS.registerSimpleBlockItem(GLOEIKOOL);
    /**
     * The factory calls AANMAAKBLOKJE.get() only when the item registry fires, which comes after
     * blocks, so the block exists by then; useBlockDescriptionPrefix gives the item the block's
     * translation key.
     */
    public static final DeferredItem<AanmaakblokjeItem> AANMAAKBLOKJE_ITEM = ITEMS.registerItem("aanmaakblokje",
            p -> new AanmaakblokjeItem(AANMAAKBLOKJE.get(), p), () -> new Item.Properties().useBlockDescriptionPrefix());

    /**
     * PathType.LAVA makes mob pathfinding treat the sauce like lava, and the descriptionId reuses
     * the liquid block's translation key so fluid and block show one name.
     */
    public static final DeferredHolder<FluidType, FluidType> KAASFRITUURSAUS_TYPE = FLUID_TYPES.register("kaasfrituursaus",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.guhs.kaasfrituursaus")
                    .canSwim(true)
                    .canDrown(true)
                    .pathType(PathType.LAVA)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
                    .lightLevel(10)
                    .density(1500)
                    .viscosity(3000)));
    /**
     * Source and flowing fluid each get their own Properties from sausProperties with identical
     * values, so both resolve to the same type, block and partner fluid.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> KAASFRITUURSAUS = FLUIDS.register("kaasfrituursaus",
            () -> new BaseFlowingFluid.Source(sausProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> KAASFRITUURSAUS_STROOM = FLUIDS.register("kaasfrituursaus_stroom",
            () -> new BaseFlowingFluid.Flowing(sausProperties()));
    /**
     * The liquid block wraps the source fluid, and noCollision lets entities move through it
     * instead of standing on it.
     */
    public static final DeferredBlock<LiquidBlock> KAASFRITUURSAUS_BLOCK = BLOCKS.registerBlock("kaasfrituursaus",
            p -> new LiquidBlock(KAASFRITUURSAUS.get(), p),
            () -> Block.Properties.of().mapColor(MapColor.COLOR_ORANGE).noCollision().strength(100.0F).lightLevel(s -> 10));

    /** De saus stroomt als lava in de Nether: een niveau per blok, elke 10 ticks. */
    private static BaseFlowingFluid.Properties sausProperties() {
        // Built fresh on every call, once for the source and once for the flowing fluid.
        // slopeFindDistance 4 limits how far the flow looks for a downhill edge, and a level drop
        // of 1 per block sets how far a source spreads.
        return new BaseFlowingFluid.Properties(KAASFRITUURSAUS_TYPE, KAASFRITUURSAUS, KAASFRITUURSAUS_STROOM)
                .block(KAASFRITUURSAUS_BLOCK)
                .slopeFindDistance(4)
                .levelDecreasePerBlock(1)
                .tickRate(10);
    }

    private BarbecuetherFeature() {}

    /**
     * Must run while the mod is being constructed, before the registries fire; BbqZonderLava then
     * adds its own listeners to the same bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        BbqZonderLava.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * Adds the three placeable items in this order; the portal and the sauce block have no item,
     * so they never appear in the tab.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(GRILLKOOL_ITEM.get()));
        output.accept(new ItemStack(GLOEIKOOL_ITEM.get()));
        output.accept(new ItemStack(AANMAAKBLOKJE_ITEM.get()));
    }

    /** No NPC code for the grill guh: no role of its own. */
    @Nullable
    public static NpcRole role() {
        return null;
    }
}
