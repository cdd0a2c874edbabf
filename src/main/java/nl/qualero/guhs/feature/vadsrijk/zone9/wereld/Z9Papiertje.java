/*
 * Defines a thin decorative paper block with no collision, whose state combines a shape variant, a
 * facing and a lowered flag, and registers it with its block item in the GUHS creative tab. At
 * placement the block below decides whether the piece sinks half a block, and the clicked x and z
 * pick the variant. The outline follows only the lowered flag, and rotation and mirroring change
 * only the facing. register must receive the mod event bus so the deferred registers and the tab
 * listener are attached.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.registry.ModCreativeTabs;

/**
 * Zone 9 / Boek · deco — het platte papiertje: dun, zonder collision. {@code soort} kiest de vorm,
 * {@code laag} zakt hem 8/16 (voor op een onderste halve plaat of de sprietplaat), {@code richting} is
 * de horizontale draaiing.
 */
public class Z9Papiertje extends HorizontalDirectionalBlock {
    /**
     * Built from the properties-only constructor and returned by codec(), which the base block
     * class requires.
     */
    public static final MapCodec<Z9Papiertje> CODEC = simpleCodec(Z9Papiertje::new);

    /** De vormen van het papiertje. */
    public enum Soort implements StringRepresentable {
        /**
         * Declaration order matters because getStateForPlacement indexes values() by position, so
         * inserting or reordering constants changes which variant new papers get at a given
         * coordinate.
         */
        VEL, VEL_TEKST, PROP, VLIEGTUIGJE,
        PAPERCLIP, PUNAISE_ROOD, PUNAISE_BLAUW,
        BLOEM_ROZE, BLOEM_GEEL, BLOEM_BLAUW, BLOEM_LILA, BLOEM_WIT,
        BOOTJE, POTLOOD_ROOD, POTLOOD_BLAUW;

        @Override
        public String getSerializedName() {
            // Lower-cases the constant name with the root locale, so VEL_TEKST becomes vel_tekst
            // in blockstate files and saved states, independent of the default locale; renaming a
            // constant changes that key.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Soort> SOORT = EnumProperty.create("soort", Soort.class);
    public static final BooleanProperty LAAG = BooleanProperty.create("laag");
    public static final EnumProperty<Direction> RICHTING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Both registers use the guhs namespace, so the ids become guhs:vr_z9_papiertje.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Entities pass through, one hit breaks it, a piston push destroys it instead of moving it,
     * and noOcclusion keeps neighbouring faces rendered.
     */
    public static final DeferredBlock<Z9Papiertje> PAPIERTJE = BLOCKS.registerBlock("vr_z9_papiertje",
            Z9Papiertje::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .noCollision()
                    .noOcclusion()
                    .instabreak()
                    .sound(SoundType.CHERRY_LEAVES)
                    .pushReaction(PushReaction.DESTROY));
    /** Blokitem, in de GUHS-creatief-tab. */
    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(PAPIERTJE);

    // Vorm normaal en verzonken (laag).
    private static final VoxelShape HOOG_VORM = Block.box(3, 0, 3, 13, 6, 13);
    /**
     * Block.box counts in sixteenths: the low shape runs from -8/16 to 1/16 in height, reaching
     * into the top half of the slab below, while the normal shape spans 0 to 6/16.
     */
    private static final VoxelShape LAAG_VORM = Block.box(3, -8, 3, 13, 1, 13);

    public Z9Papiertje(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(SOORT, Soort.VEL)
                .setValue(RICHTING, Direction.NORTH)
                .setValue(LAAG, false));
    }

    /**
     * Besides the registers, the listener adds the item only when the tab being built is the GUHS
     * tab.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == ModCreativeTabs.GUHS_TAB.getKey()) {
                event.accept(new ItemStack(ITEM.get()));
            }
        });
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOORT, RICHTING, LAAG);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Op een onderste halve plaat of de sprietplaat → laag; anders normaal.
        BlockState onder = context.getLevel().getBlockState(context.getClickedPos().below());
        // The slab type is read only after the instanceof check succeeds, since a block without
        // that property would throw on getValue; top and double slabs leave the paper at normal
        // height.
        boolean laag = (onder.getBlock() instanceof SlabBlock && onder.getValue(SlabBlock.TYPE) == SlabType.BOTTOM)
                || onder.getBlock() instanceof Z9Blokken.Sprietplaat;
        // Soort volgt uit de positie, zodat naast elkaar geplaatste papiertjes verschillen.
        Soort[] soorten = Soort.values();
        // floorMod keeps the index in 0 to 14 for negative coordinates too: x=2, z=5 gives 29, so
        // index 14, POTLOOD_BLAUW; x=-1, z=0 gives -7, so index 8, BLOEM_GEEL. Height is ignored.
        int i = Math.floorMod(context.getClickedPos().getX() * 7 + context.getClickedPos().getZ() * 3,
                soorten.length);
        // Facing is the placing player's horizontal look direction.
        return defaultBlockState()
                .setValue(RICHTING, context.getHorizontalDirection())
                .setValue(LAAG, laag)
                .setValue(SOORT, soorten[i]);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With noCollision this shape serves for outline and selection, not for blocking movement.
        return state.getValue(LAAG) ? LAAG_VORM : HOOG_VORM;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true; // dun vel laat licht door
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Variant and lowered flag are kept, so a rotated structure keeps the same papers.
        return state.setValue(RICHTING, rotation.rotate(state.getValue(RICHTING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it implies for the current facing and is applied through
        // rotate.
        return state.rotate(mirror.getRotation(state.getValue(RICHTING)));
    }
}
