/*
 * Holds an init method that takes the mod event bus and registers nothing, plus a private
 * constructor so the class is never instantiated.
 */
package nl.qualero.guhs.feature.bank.client;

import net.neoforged.bus.api.IEventBus;

public final class BankClient {
    public static void init(IEventBus modBus) {}

    private BankClient() {}
}
