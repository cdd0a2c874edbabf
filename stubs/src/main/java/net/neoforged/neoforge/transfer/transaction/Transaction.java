// Stand-in for NeoForge's Transaction: only the members that the mod calls.
package net.neoforged.neoforge.transfer.transaction;

public class Transaction {
}
