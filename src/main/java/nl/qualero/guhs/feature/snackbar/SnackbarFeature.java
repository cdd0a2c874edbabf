/*
 * Declares the Snackbar structure key and the deferred registers for its blocks and items, then
 * hooks the NPC role, event handlers, protected-area check and Superkompas entry into the game in
 * register. register must run on the mod event bus before any get() on BORD, PARASOL, PARASOL_ITEM
 * or KOMPAS, since deferred holders only resolve once registration has fired. creative then adds
 * the compass and parasol stacks to a creative tab output.
 */
package nl.qualero.guhs.feature.snackbar;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.item.GuhCompassItem;
import nl.qualero.guhs.item.SuperkompasItem;

/**
 * De Snackbar: de structuur, het betegelde uithangbord, de parasol, het snackbarkompas en de
 * Snackbarguh, plus de bescherming van het gebouw.
 */
public final class SnackbarFeature {
    /**
     * Key of the generated structure; the compass points at it and the game test checks it is
     * present in the structure registry.
     */
    public static final ResourceKey<Structure> STRUCTUUR =
            ResourceKey.create(Registries.STRUCTURE, Guhs.id("snackbar"));

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * The sign blocks nothing, casts no shadow and gives light level 9 in every state; no block
     * item is registered for it here.
     */
    public static final DeferredBlock<SnackbarBordBlock> BORD = BLOCKS.registerBlock("snackbar_bord",
            SnackbarBordBlock::new, () -> BlockBehaviour.Properties.of().strength(1.0f)
                    .sound(SoundType.WOOD).noOcclusion().noCollision().lightLevel(s -> 9));
    public static final DeferredBlock<SnackbarParasolBlock> PARASOL = BLOCKS.registerBlock("snackbar_parasol",
            SnackbarParasolBlock::new, () -> BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.WOOL).noOcclusion());
    public static final DeferredItem<BlockItem> PARASOL_ITEM =
            ITEMS.registerSimpleBlockItem(PARASOL);

    /**
     * The compass is bound to STRUCTUUR at construction and stacks to one.
     */
    public static final DeferredItem<GuhCompassItem> KOMPAS = ITEMS.registerItem("snackbarkompas",
            p -> new GuhCompassItem(STRUCTUUR, p), () -> new Item.Properties().stacksTo(1));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // From here on an NPC of kind SNACKBARGUH talks and trades through the shared
        // SnackbarGuh.ROL.
        NpcRollen.zet(GuhNpcEntity.Kind.SNACKBARGUH, SnackbarGuh.ROL);
        // Registering the class rather than an instance makes the bus pick up its static event
        // handlers.
        NeoForge.EVENT_BUS.register(SnackbarBescherming.class);
        Protected.add(SnackbarBescherming::protectedAt);
        // Files "snackbar" under the "knus" category; the game test expects categoryOf("snackbar")
        // to be zero or more after this.
        SuperkompasItem.voegToe("knus", "snackbar");
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KOMPAS.get()));
        output.accept(new ItemStack(PARASOL_ITEM.get()));
    }

    private SnackbarFeature() {}
}
