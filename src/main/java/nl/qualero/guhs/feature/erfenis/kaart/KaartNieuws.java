/*
 * Holds one news item as a translation key, its string arguments and a timestamp, and encodes it
 * in two ways: save/load for NBT storage and write/read for a network buffer. On load, a missing
 * key becomes "", a missing time becomes 0, and list entries that are not strings are skipped.
 * Fields are read back in the order write puts them.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/** Eén nieuwsberichtje: een vertaalsleutel met parameters. */
public record KaartNieuws(String key, List<String> args, long tijd) {

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("K", key);
        t.putLong("T", tijd);
        ListTag l = new ListTag();
        for (String arg : args) l.add(StringTag.valueOf(arg));
        t.put("A", l);
        return t;
    }

    public static KaartNieuws load(CompoundTag t) {
        List<String> args = new ArrayList<>();
        for (Tag tag : t.getListOrEmpty("A")) tag.asString().ifPresent(args::add);
        return new KaartNieuws(t.getStringOr("K", ""), args, t.getLongOr("T", 0L));
    }

    void write(FriendlyByteBuf buf) {
        // Both sides use a limit of 128 characters for the key and for each argument.
        buf.writeUtf(key, 128);
        buf.writeVarInt(args.size());
        for (String arg : args) buf.writeUtf(arg, 128);
        buf.writeLong(tijd);
    }

    static KaartNieuws read(FriendlyByteBuf buf) {
        String k = buf.readUtf(128);
        int n = Math.min(8, buf.readVarInt());
        List<String> args = new ArrayList<>();
        for (int i = 0; i < n; i++) args.add(buf.readUtf(128));
        return new KaartNieuws(k, args, buf.readLong());
    }
}
