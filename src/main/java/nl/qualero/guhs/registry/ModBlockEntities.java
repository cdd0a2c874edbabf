/*
 * Registers four block entity types, each tied to exactly one block from ModBlocks and created
 * through its class's constructor. The suppliers run only when the block entity registry is
 * filled, so the ModBlocks holders read with get() must already hold their blocks by then.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.block.entity.FryingPanBlockEntity;
import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.block.entity.GuhWireBlockEntity;

/** De block entities van de kernblokken. */
public final class ModBlockEntities {
    // Guhs registers this on the mod bus: ModBlockEntities.BLOCK_ENTITY_TYPES.register(modBus)
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Guhs.MODID);

    /**
     * The block passed here is the only block this type accepts; the other three entries follow
     * the same pattern.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BankGuhBlockEntity>> BANK_GUH =
            BLOCK_ENTITY_TYPES.register("bank_guh",
                    () -> new BlockEntityType<>(BankGuhBlockEntity::new, ModBlocks.BANK_GUH.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FryingPanBlockEntity>> FRYING_PAN =
            BLOCK_ENTITY_TYPES.register("frying_pan",
                    () -> new BlockEntityType<>(FryingPanBlockEntity::new, ModBlocks.FRYING_PAN.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuhWheelBlockEntity>> GUH_WHEEL =
            BLOCK_ENTITY_TYPES.register("guh_wheel",
                    () -> new BlockEntityType<>(GuhWheelBlockEntity::new, ModBlocks.GUH_WHEEL.get()));
    /**
     * Ties the wire's block entity to GUH_WIRE alone, like the types above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuhWireBlockEntity>> GUH_WIRE =
            BLOCK_ENTITY_TYPES.register("guh_wire",
                    () -> new BlockEntityType<>(GuhWireBlockEntity::new, ModBlocks.GUH_WIRE.get()));

    private ModBlockEntities() {}
}
