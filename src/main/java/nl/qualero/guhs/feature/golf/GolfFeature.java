/*
 * Registers the golf ball and felt items and brings in the Golf18 course, both at registration and
 * in the creative-tab list. register attaches the item register to the mod bus before Golf18
 * registers its own entries. creative lists the ball, then the felt, then Golf18's entries.
 */
package nl.qualero.guhs.feature.golf;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;

/** Ingangspunt van het golfen: de baan ({@link Golf18}), het golfballetje en het vilt. */
public final class GolfFeature {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * These are simple items with default properties, registered under these names in the guhs
     * namespace.
     */
    public static final DeferredItem<Item> GOLFBALLETJE = ITEMS.registerSimpleItem("golfballetje");
    public static final DeferredItem<Item> VILT_ITEM = ITEMS.registerSimpleItem("vilt");

    private GolfFeature() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        Golf18.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(GOLFBALLETJE.get()));
        output.accept(new ItemStack(VILT_ITEM.get()));
        Golf18.creative(output);
    }

    /** No NPC code for the golf guh: no role of its own. */
    @Nullable
    public static NpcRole role() {
        // Callers must accept null, which here means the golf guh has no NPC role.
        return null;
    }
}
