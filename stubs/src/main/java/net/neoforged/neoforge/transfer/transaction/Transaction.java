// Stand-in for NeoForge's Transaction: only the members that the mod calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Transaction implements TransactionContext, AutoCloseable {
    @Nullable
    private final TransactionContext parent;
    private final List<Runnable> undo = new ArrayList<>();
    private boolean done;

    private Transaction(@Nullable TransactionContext parent) {
        this.parent = parent;
    }

    public static Transaction openRoot() {
        // Nothing stops a second root from opening while another is still open; NeoForge's
        // Transaction throws in that case.
        return new Transaction(null);
    }

    public static Transaction open(@Nullable TransactionContext parent) {
        return new Transaction(parent);
    }

    @Override
    public void onRollback(Runnable r) {
        undo.add(r);
    }

    /** Keeps the changes; in a nested transaction they are handed to the parent. */
    public void commit() {
        if (parent != null) undo.forEach(parent::onRollback);
        undo.clear();
        done = true;
    }

    /** Closing without a commit undoes the changes, newest first. */
    @Override
    public void close() {
        if (!done) {
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
            undo.clear();
            done = true;
        }
    }
}
