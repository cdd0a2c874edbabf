/*
 * Registers the dream dimension's content under the "guhs" namespace: a box bed, four cat-house
 * beds, a glowing unbreakable sea block, block items for the beds, and a single-stack cushion
 * whose use goes to DroomReis.kussen. Static fields queue the entries in declaration order.
 * register attaches the queues to the mod bus and starts the other dream parts. creative lists the
 * items afterwards, and isDroom tells other code whether a level is the dream dimension.
 */
package nl.qualero.guhs.feature.dromen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Guhdromenland: een eigen droomdimensie.
 */
public final class DromenFeature {

    /**
     * Both registers only collect entries here; they are created once register hands the registers
     * to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De droomdimensie. */
    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION,
            Guhs.id("guhdromenland"));

    /** Blokken die als slaapplek dienen. */
    public static final TagKey<Block> SLAAPPLEKKEN = TagKey.create(Registries.BLOCK,
            Guhs.id("guh_slaapplekken"));

    /**
     * The order of this array fixes the order of both cat-house maps and of the creative tab, and
     * each name becomes a block id suffix, e.g. "mint" gives kattenhuisje_mint.
     */
    public static final String[] KATTENHUISJE_KLEUREN = {"roze", "wit", "lavendel", "mint"};

    /** Slaapplek: de doos knabbels. */
    public static final DeferredBlock<SlaapplekBlock> DOOS_KNABBELS = BLOCKS.registerBlock(
            "doos_knabbels", p -> new SlaapplekBlock(p, SlaapplekBlock.DOOS), () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_WOOL)
                    .mapColor(MapColor.COLOR_BROWN).strength(0.6F).sound(SoundType.WOOL)
                    .noOcclusion());

    /** Kattenhuisjes in vier zachte kleuren. */
    public static final Map<String, DeferredBlock<SlaapplekBlock>> KATTENHUISJES = new LinkedHashMap<>();

    /** Tijdelijke droomzee: geeft licht, is onbreekbaar en laat niets vallen. */
    public static final DeferredBlock<Block> DROOMZEE_TIJDELIJK = BLOCKS.registerSimpleBlock("droomzee_tijdelijk",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PURPLE_CONCRETE).mapColor(MapColor.COLOR_PURPLE)
                    .lightLevel(s -> 7).strength(-1.0F, 3_600_000.0F).noLootTable());

    static {
        // Static initialisers run in textual order, so this block must stay below the
        // KATTENHUISJES declaration and above the item loop that reads the map.
        for (String kleur : KATTENHUISJE_KLEUREN) {
            KATTENHUISJES.put(kleur, BLOCKS.registerBlock("kattenhuisje_" + kleur,
                    p -> new SlaapplekBlock(p, SlaapplekBlock.KATTENHUISJE),
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PINK_WOOL)
                            .strength(0.8F).sound(SoundType.WOOL).noOcclusion()));
        }
    }

    public static final DeferredItem<BlockItem> DOOS_KNABBELS_ITEM = ITEMS.registerSimpleBlockItem(DOOS_KNABBELS);
    public static final Map<String, DeferredItem<BlockItem>> KATTENHUISJE_ITEMS = new LinkedHashMap<>();

    static {
        // Walks the houses in insertion order, so KATTENHUISJE_ITEMS gets the same keys in the
        // same order, one item per house, each with the block's name.
        for (Map.Entry<String, DeferredBlock<SlaapplekBlock>> e : KATTENHUISJES.entrySet()) {
            KATTENHUISJE_ITEMS.put(e.getKey(), ITEMS.registerSimpleBlockItem(e.getValue()));
        }
    }

    /** Het droomkussen; gebruiken loopt via DroomReis.kussen. */
    public static final DeferredItem<Item> DROOMKUSSEN = ITEMS.registerItem("droomkussen",
            props -> new Item(props) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                             Consumer<Component> add, TooltipFlag flag) {
                    // Adds one gray line below the item name, taken from this translation key.
                    add.accept(Component.translatable("item.guhs.droomkussen.lore").withStyle(ChatFormatting.GRAY));
                }

                @Override
                public InteractionResult use(Level level, Player player, InteractionHand hand) {
                    // The cushion has no behaviour of its own; the returned result comes from
                    // DroomReis.kussen, and the hand is ignored.
                    return DroomReis.kussen(level, player);
                }
            }, () -> new Item.Properties().stacksTo(1));

    /**
     * Attaching the registers is what creates the queued entries; the sleep, rules, islands and
     * alarm parts then hook in.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);

        DroomSlapen.register();
        DroomRegels.register();
        DroomEilanden.register();
        Wekkerguh.register();
        // Commands go on the game event bus, not the mod bus, because RegisterCommandsEvent is
        // fired there.
        NeoForge.EVENT_BUS.addListener(DroomCommando::register);
    }

    /** Slaapplekken en het kussen voor de creatieve tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Calls get, so this only works after registration. The order is the box, the houses in
        // colour order, then the cushion.
        output.accept(new ItemStack(DOOS_KNABBELS_ITEM.get()));
        for (DeferredItem<BlockItem> b : KATTENHUISJE_ITEMS.values()) output.accept(new ItemStack(b.get()));
        output.accept(new ItemStack(DROOMKUSSEN.get()));
    }

    public static boolean isDroom(Level level) {
        // A null level counts as not dreaming instead of throwing.
        return level != null && level.dimension().equals(DIM);
    }

    private DromenFeature() {}
}
