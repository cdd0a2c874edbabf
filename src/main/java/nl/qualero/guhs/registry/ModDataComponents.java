/*
 * Registers two item data components. GUH_DATA holds a picked-up creature's saved data; it is
 * stored with the stack through CustomData.CODEC and given CustomData's stream codec for network
 * sync. BANK_CONTENTS holds a bank-guh's contents on an item and is given only the persistent
 * BankContents.CODEC.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.storage.BankContents;

/** Eigen item-componenten. */
public final class ModDataComponents {
    // Guhs registers this on the mod bus: ModDataComponents.DATA_COMPONENTS.register(modBus)
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, Guhs.MODID);

    /** De opgeslagen gegevens van een opgepakt wezen (een guh of een villager). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomData>> GUH_DATA =
            DATA_COMPONENTS.registerComponentType("guh_data",
                    b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));

    /** De inhoud van een bank-guh die als item wordt meegenomen. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BankContents>> BANK_CONTENTS =
            DATA_COMPONENTS.registerComponentType("bank_contents",
                    b -> b.persistent(BankContents.CODEC));

    private ModDataComponents() {}
}
