// Stand-in for NeoForge's ResourceHandler: only the members that the mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    long getCapacityAsLong(int index, T resource);

    boolean isValid(int index, T resource);

    /** Puts up to amount of resource into slot index; returns how much went in. */
    int insert(int index, T resource, int amount, TransactionContext transaction);

    /** Takes up to amount of resource out of slot index; returns how much came out. */
    int extract(int index, T resource, int amount, TransactionContext transaction);

    default int getAmountAsInt(int index) {
        return (int) Math.min(Integer.MAX_VALUE, getAmountAsLong(index));
    }

    default int getCapacityAsInt(int index, T resource) {
        return (int) Math.min(Integer.MAX_VALUE, getCapacityAsLong(index, resource));
    }

    /** Spreads the amount over the slots, those that already hold the resource first. */
    default int insert(T resource, int amount, TransactionContext transaction) {
        int in = 0;
        for (int pass = 0; pass < 2 && in < amount; pass++) {
            for (int i = 0; i < size() && in < amount; i++) {
                boolean same = getResource(i).equals(resource) && getAmountAsLong(i) > 0;
                if ((pass == 0) == same) in += insert(i, resource, amount - in, transaction);
            }
        }
        return in;
    }

    default int extract(T resource, int amount, TransactionContext transaction) {
        int out = 0;
        for (int i = 0; i < size() && out < amount; i++) {
            if (getResource(i).equals(resource)) out += extract(i, resource, amount - out, transaction);
        }
        return out;
    }
}
