/*
 * Registers the bedje with its item, the house part block and the door sound on three deferred
 * registers. It also hooks HuisjeGoal into every guh's goals. register must run once on the mod
 * bus before the registry events fire. The payload and creative hooks have the same shape as in
 * the other modules. House parts have no item and no loot, so they only exist where code places
 * them.
 */
package nl.qualero.guhs.feature.huisje;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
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

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * Ingangspunt van de huisjes: het bedje, de delen van een huisje ({@link HuisjeDeelBlock}) en het
 * geluid van de deur. De bewoners en hun klusjes staan in {@link Huisjes} en {@link Klusjes}.
 */
public final class HuisjeFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Een bedje waar een guh in slaapt. */
    public static final DeferredBlock<Block> BEDJE = BLOCKS.registerBlock("guh_bedje", Block::new,
            () -> BlockBehaviour.Properties.of().strength(0.6F).sound(SoundType.WOOL).noOcclusion());

    public static final DeferredItem<BlockItem> BEDJE_ITEM = ITEMS.registerSimpleBlockItem(BEDJE);

    /** Een deel van een huisje; het huisje zelf zet de delen neer, dus er is geen voorwerp. */
    public static final DeferredBlock<HuisjeDeelBlock> DEEL = BLOCKS.registerBlock("huisje_deel", HuisjeDeelBlock::new,
            () -> BlockBehaviour.Properties.of().strength(1.0F).noOcclusion().noLootTable());

    public static final DeferredHolder<SoundEvent, SoundEvent> DEUR_GELUID = SOUNDS.register("huisje.deur",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("huisje.deur")));

    private HuisjeFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        // Elke guh krijgt het doel van de bewoners: klusjes doen bij zijn huisje.
        GuhHooks.doelen((guh, doelen) -> doelen.addGoal(3, new HuisjeGoal(guh)));
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Only the bedje is listed, because DEEL has no item.
        output.accept(new ItemStack(BEDJE_ITEM.get()));
    }
}
