/*
 * Registers a chest block, with chest-based properties that are purple, strength 2.5,
 * non-occluding and light level 6. It also registers its item, which adds a grey lore line.
 * register hands both registers to the mod bus and hooks a post server tick through TikWacht. On
 * one tick in every 100, that tick looks at the dream dimension. If any player there is within 90
 * blocks of the sterren island centre, it asks DroomKistje.zetNeer to place the chest, which
 * leaves an existing one where it stands.
 */
package nl.qualero.guhs.feature.droomweer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Het droomkistje: blok en item, en het neerzetten ervan bij het eiland 'sterren' in de droom.
 */
public final class DroomweerFeature {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredBlock<DroomKistjeBlock> DROOMKISTJE = BLOCKS.registerBlock("droomkistje",
            DroomKistjeBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST)
                    .mapColor(MapColor.COLOR_PURPLE).strength(2.5f).sound(SoundType.WOOD)
                    .noOcclusion().lightLevel(s -> 6));

    /**
     * The block item calls DROOMKISTJE.get() inside its factory, which only runs when items
     * register, after the block entry exists.
     */
    public static final DeferredItem<BlockItem> DROOMKISTJE_ITEM = ITEMS.registerItem("droomkistje",
            p -> new BlockItem(DROOMKISTJE.get(), p) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                            java.util.function.Consumer<Component> tooltip,
                                            net.minecraft.world.item.TooltipFlag flag) {
                    tooltip.accept(Component.translatable("block.guhs.droomkistje.lore")
                            .withStyle(ChatFormatting.GRAY));
                }
            },
            () -> new Item.Properties().useBlockDescriptionPrefix());

    private DroomweerFeature() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The tick handler is handed to TikWacht together with a name string rather than being
        // added to the bus directly.
        nl.qualero.guhs.world.TikWacht.post("DroomweerFeature.tick", DroomweerFeature::tick);
    }

    public static void creative(java.util.function.Consumer<net.minecraft.world.item.ItemStack> output) {
        output.accept(new net.minecraft.world.item.ItemStack(DROOMKISTJE_ITEM.get()));
    }

    static final int ELKE = 100;              // een blik per vijf seconden
    static final double BIJ_EILAND = 90.0;    // afstand tot het eilandmidden

    /** Is er een speler in de buurt van het eiland 'sterren', dan wordt het kistje neergezet. */
    private static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // The remainder 17 selects one tick in each 100, e.g. ticks 17, 117 and 217.
        if (event.getServer().getTickCount() % ELKE != 17) return;
        var level = event.getServer().getLevel(nl.qualero.guhs.feature.dromen.DromenFeature.DIM);
        // Nothing happens while the dream dimension is not loaded or has no players.
        if (level == null || level.players().isEmpty()) return;
        var midden = nl.qualero.guhs.feature.dromen.DroomEilanden.midden("sterren");
        var v = Vec3.atBottomCenterOf(midden);
        for (var p : level.players()) {
            // The distance is measured in three dimensions from the bottom centre of the island's
            // midden block, so height counts too; the first player in range is enough and the loop
            // stops there.
            if (p.position().distanceTo(v) < BIJ_EILAND) {
                DroomKistje.zetNeer(level);   // zetNeer kijkt zelf of het er al staat
                return;
            }
        }
    }
}
