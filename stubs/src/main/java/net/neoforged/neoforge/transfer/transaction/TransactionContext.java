// Stand-in for NeoForge's TransactionContext: only the members that the mod calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** Stand-in only: work to undo when this transaction is closed without a commit. */
    void onRollback(Runnable undo);
}
