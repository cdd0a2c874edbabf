/*
 * Registers the Piep Paradise blocks and their items under the "guhs" namespace. It has round
 * doors in three colours, a waterfall curtain and a hammock. The static blocks run in text order:
 * the doors first, then the waterfall and hammock fields, then the item registrations. `register`
 * hands both registers to the mod bus.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wereld;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * De blokjes van Piep Paradijs: ronde muizendeuren in kleuren (echte, passeerbare deuren), een
 * waterval zonder vloeistof en zonder botsing, en een massieve hangmat om op te liggen.
 */
public final class PpBlokken {

    private PpBlokken() {}

    /**
     * Blocks and items share the "guhs" namespace, so each item id equals its block id.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De kleuren van de ronde deuren; elk geeft blok {@code pp_<kleur>_muizen_deur}. */
    public static final List<String> KLEUREN = List.of("roze", "geel", "blauw");

    /**
     * Insertion order follows `KLEUREN`, so the door items below are registered pink, yellow,
     * blue.
     */
    public static final Map<String, DeferredBlock<DoorBlock>> DEUREN = new LinkedHashMap<>();

    static {
        for (String k : KLEUREN) {
            // Each door is an anonymous subclass of the standard door with the oak set type. For
            // "geel" the id becomes "pp_geel_muizen_deur".
            DEUREN.put(k, BLOCKS.registerBlock("pp_" + k + "_muizen_deur", p -> new DoorBlock(BlockSetType.OAK, p) {
                // Een open ronde deur is een gat in de muur: je loopt erdoor.
                @Override
                protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                    // An open door has no collision at all, not the thin panel of a normal open
                    // door. A closed one keeps the standard door collision.
                    return state.getValue(OPEN) ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
                }
            },
                    () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
                            .noOcclusion().pushReaction(PushReaction.DESTROY)));
        }
    }

    /** Een waterval-gordijn: geen vloeistof en geen muur, je loopt erdoorheen. */
    public static final DeferredBlock<Block> WATERVAL = BLOCKS.registerSimpleBlock("pp_waterval",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WATER).noCollision().noOcclusion()
                    .strength(-1.0F, 3_600_000.0F).noLootTable().pushReaction(PushReaction.BLOCK));

    /** De hangmat is massief, zodat je erop kunt liggen. */
    public static final DeferredBlock<Block> HANGMAT = BLOCKS.registerSimpleBlock("pp_hangmat",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL)
                    .noOcclusion());

    static {
        // This block must come after the `HANGMAT` field, because static code runs in text order
        // and the field would still be null above it. The waterfall gets no item.
        for (DeferredBlock<DoorBlock> d : DEUREN.values()) ITEMS.registerSimpleBlockItem(d);
        ITEMS.registerSimpleBlockItem(HANGMAT);
    }

    /**
     * Both registers have to be attached to the mod bus before registration starts, or none of
     * these blocks or items exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
