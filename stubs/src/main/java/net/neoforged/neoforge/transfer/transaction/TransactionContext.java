// Stand-in for NeoForge's TransactionContext: only the members that the mod calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
}
