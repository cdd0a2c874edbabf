/*
 * Registers the kaasmijn content: a plain kaasbrok item, a stone-like uitgemijnde kaasader block
 * with its block item, and the KaasmijnProtection check added to Protected. register attaches the
 * two deferred registers to the mod bus, and that has to happen during mod setup, before the
 * registry events fire. creative lists both items. role returns a talk handler that acts only for
 * NPCs placed in mijnguhdorp and passes the talk on to MijnHulpje.
 */
package nl.qualero.guhs.feature.kaasmijn;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.mijnhuisje.MijnHulpje;

/**
 * Ingangspunt van de kaasmijn: de kaasbrok, de uitgemijnde kaasader en de bescherming van de mijn ({@link KaasmijnProtection}).
 */
public final class KaasmijnFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<Item> KAASBROK = ITEMS.registerItem("kaasbrok", Item::new,
            () -> new Item.Properties());

    /**
     * Hardness is 1.5 and blast resistance is 6.0; requiresCorrectToolForDrops means breaking the
     * block without the right tool drops nothing.
     */
    public static final DeferredBlock<Block> UITGEMIJNDE_KAASADER = BLOCKS.registerBlock("uitgemijnde_kaasader", Block::new,
            () -> BlockBehaviour.Properties.of().strength(1.5F, 6.0F).sound(SoundType.STONE).requiresCorrectToolForDrops());

    /**
     * The block item takes the same registry name as the block, so the .get() calls in creative
     * only work after both registers have run.
     */
    public static final DeferredItem<BlockItem> UITGEMIJNDE_KAASADER_ITEM = ITEMS.registerSimpleBlockItem(UITGEMIJNDE_KAASADER);

    private KaasmijnFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Hooks the test-area lookup into the shared protection check, so every position
        // KaasmijnProtection reports as protected is blocked there too.
        Protected.add(KaasmijnProtection::protectedAt);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KAASBROK.get()));
        output.accept(new ItemStack(UITGEMIJNDE_KAASADER_ITEM.get()));
    }

    /** The Mijnguh: in the mijnguhdorp she asks for the things for a mijnhuisje ({@link MijnHulpje}). */
    @Nullable
    public static NpcRole role() {
        return (npc, speler) -> {
            // A missing guhs_plek key falls back to a default that never equals mijnguhdorp, so
            // such NPCs stay silent; putting the constant first also keeps a null value from
            // throwing.
            if ("mijnguhdorp".equals(npc.roleData.getStringOr("guhs_plek", ""))) MijnHulpje.praat(npc, speler);
        };
    }
}
