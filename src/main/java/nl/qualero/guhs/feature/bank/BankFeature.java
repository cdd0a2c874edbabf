package nl.qualero.guhs.feature.bank;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Ingangspunt van de bank: de banksleutel ({@link BankSleutelItem}) en het adresboek ({@link BankAdressen}). */
public final class BankFeature {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<BankSleutelItem> BANK_SLEUTEL =
            ITEMS.registerItem("bank_sleutel", BankSleutelItem::new, p -> p.stacksTo(1));

    private BankFeature() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(BANK_SLEUTEL.get()));
    }
}
