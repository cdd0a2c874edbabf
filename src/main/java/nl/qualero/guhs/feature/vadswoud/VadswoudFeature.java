/*
 * Registers the forest module's content: the nest block and its item, through deferred registers
 * in the guhs namespace that register attaches to the mod bus. The zzz particle is not registered
 * here but taken from the emotes module. The creative, payload and NPC-role hooks fit the shared
 * module setup, and the last three add nothing.
 */
package nl.qualero.guhs.feature.vadswoud;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.emotes.EmotesFeature;

/**
 * Ingangspunt van het vadswoud: het guhnestje, waarin guhs 's nachts slapen
 * ({@link SleepInNestGoal}), en het zzz-deeltje van de slapers.
 */
public final class VadswoudFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** The sleepers' zzz is the one particle of the emotes. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GUH_ZZZ = EmotesFeature.GUH_ZZZ;

    /**
     * Strength 0.5 makes the nest quick to break, and noOcclusion keeps it from culling the faces
     * of neighbouring blocks.
     */
    public static final DeferredBlock<Block> GUHNESTJE = BLOCKS.registerBlock("guhnestje", Block::new,
            () -> BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRASS).noOcclusion());

    public static final DeferredItem<BlockItem> GUHNESTJE_ITEM = ITEMS.registerSimpleBlockItem(GUHNESTJE);

    private VadswoudFeature() {}

    public static void register(IEventBus modBus) {
        // Both registers must be attached before registration runs; otherwise GUHNESTJE and
        // GUHNESTJE_ITEM get no value.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(GUHNESTJE_ITEM.get()));
    }

    /** No NPC code for the forest ranger: no role of its own. */
    @Nullable
    public static NpcRole boswachterguh() {
        return null;
    }

    /** No NPC code for the nibble picker: no role of its own. */
    @Nullable
    public static NpcRole knabbelplukker() {
        return null;
    }
}
