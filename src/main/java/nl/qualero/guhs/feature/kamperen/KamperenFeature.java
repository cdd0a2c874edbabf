/*
 * Registers a single beneficial mob effect, uitgerust, on the mod bus. The feature has no
 * payloads, no creative items and no NPC role, so those entry points are empty or return null.
 */
package nl.qualero.guhs.feature.kamperen;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van het kamperen: het effect uitgerust, na een goede nachtrust.
 */
public final class KamperenFeature {

    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "guhs");

    public static final DeferredHolder<MobEffect, MobEffect> UITGERUST = EFFECTS.register("uitgerust",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x8FD694) {});

    private KamperenFeature() {}

    public static void register(IEventBus modBus) {
        // This has to run during mod setup; until the register has fired, UITGERUST.get() has no
        // value to return.
        EFFECTS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        return null;
    }
}
