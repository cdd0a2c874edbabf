/*
 * Registers an entity data serializer that syncs a whole CompoundTag, so entities can keep a full
 * tag in their synced entity data. The serializer is created eagerly and added to a deferred
 * register in the static block. register then attaches that register to the mod bus.
 */
package nl.qualero.guhs.feature.baltoslee;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Ingangspunt van de Balto-slee: een soort gesynchroniseerde wezendata voor een hele
 * {@link CompoundTag}, die wezens met een baan of route gebruiken.
 */
public final class BaltoSleeFeature {

    public static final DeferredRegister<EntityDataSerializer<?>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, "guhs");

    /** Gesynchroniseerde wezendata met een CompoundTag als waarde. */
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG =
            EntityDataSerializer.forValueType(ByteBufCodecs.COMPOUND_TAG);

    static {
        // The supplier returns the existing constant, so the registered entry and COMPOUND_TAG are
        // the same object.
        SERIALIZERS.register("compound_tag", () -> COMPOUND_TAG);
    }

    private BaltoSleeFeature() {}

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
