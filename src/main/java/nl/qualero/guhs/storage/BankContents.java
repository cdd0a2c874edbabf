/*
 * An immutable snapshot of a bank's contents as a list of item kinds with counts. It is persisted
 * through the Codec and sent over the network through the StreamCodec. Each Entry stores one
 * representative stack plus a long count, so amounts far beyond a stack limit fit.
 */
package nl.qualero.guhs.storage;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Een momentopname van wat er in een bank zit: per soort het aantal, in volgorde van binnenkomst. */
public record BankContents(List<Entry> entries) {

    public static final BankContents EMPTY = new BankContents(List.of());

    /** Een soort (een stack van één) en hoeveel ervan. */
    public record Entry(ItemStack item, long count) {
        /**
         * SINGLE_ITEM_CODEC writes the item and its components but not a stack count. The amount
         * lives only in the separate count field.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.SINGLE_ITEM_CODEC.fieldOf("item").forGetter(Entry::item),
                Codec.LONG.fieldOf("count").forGetter(Entry::count)).apply(i, Entry::new));
        /**
         * VAR_LONG keeps small counts short on the wire while still allowing the full long range.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, Entry::item,
                ByteBufCodecs.VAR_LONG, Entry::count,
                Entry::new);
    }

    /**
     * The list codecs wrap and unwrap the record around its entries, so an empty list round-trips
     * as an empty bank.
     */
    public static final Codec<BankContents> CODEC = Entry.CODEC.listOf().xmap(BankContents::new, BankContents::entries);
    public static final StreamCodec<RegistryFriendlyByteBuf, BankContents> STREAM_CODEC =
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()).map(BankContents::new, BankContents::entries);

    public BankContents {
        // List.copyOf makes the entries immutable and independent of the caller's list. It also
        // throws on null elements.
        entries = List.copyOf(entries);
    }

    /** Het totaal aantal items, alle soorten samen. */
    public long totalItems() {
        long n = 0;
        for (Entry e : entries) n += e.count();
        return n;
    }
}
