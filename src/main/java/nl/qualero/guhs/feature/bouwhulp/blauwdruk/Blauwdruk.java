/*
 * Holds one saved design with its metadata and the set of players who gave it a thumb. nieuw
 * creates one with a fresh id, the current time and a preview built by Voorbeeld.maak. opslaan and
 * laad move a blueprint to and from an NBT compound. The thumbs set and naam are package-private,
 * so Bibliotheek in the same package changes the thumbs directly.
 */
package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;

/**
 * Een opgeslagen ontwerp met voorbeeldafbeelding, naam, maker, datum en de duimpjes van spelers.
 */
public final class Blauwdruk {

    public final String id;
    /**
     * Unlike the other fields, this one is not final and is visible only in the package; code
     * outside reads it through naam().
     */
    String naam;
    /**
     * Null when the design has no known maker, in which case opslaan leaves the Maker key out.
     */
    @Nullable
    public final UUID maker;
    public final String makerNaam;
    public final long datum;
    public final Ontwerp ontwerp;
    /**
     * laad only keeps a stored array of exactly 2304 entries and otherwise rebuilds the preview
     * from the design.
     */
    public final int[] voorbeeld;

    /**
     * Holds at most one entry per player UUID, so a player can thumb a design only once, and
     * duimpjes() reports its size.
     */
    final Set<UUID> duimpjes = new HashSet<>();

    public Blauwdruk(String id, String naam, @Nullable UUID maker, String makerNaam, long datum, Ontwerp ontwerp,
            int[] voorbeeld) {
        this.id = id;
        this.naam = naam;
        this.maker = maker;
        this.makerNaam = makerNaam;
        this.datum = datum;
        this.ontwerp = ontwerp;
        this.voorbeeld = voorbeeld;
    }

    public static Blauwdruk nieuw(String naam, @Nullable UUID maker, String makerNaam, Ontwerp ontwerp) {
        return new Blauwdruk(java.util.UUID.randomUUID().toString(), naam, maker, makerNaam,
                System.currentTimeMillis(), ontwerp, Voorbeeld.maak(ontwerp));
    }

    public String naam() {
        return naam;
    }

    public int duimpjes() {
        return duimpjes.size();
    }

    public boolean heeftDuimpje(UUID uuid) {
        return duimpjes.contains(uuid);
    }

    public CompoundTag opslaan() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Naam", naam);
        if (maker != null) {
            tag.store("Maker", UUIDUtil.CODEC, maker);
        }
        tag.putString("MakerNaam", makerNaam);
        tag.putLong("Datum", datum);
        tag.put("Ontwerp", ontwerp.opslaan());
        tag.put("Voorbeeld", new IntArrayTag(voorbeeld));
        ListTag lijst = new ListTag();
        // Thumbs are written as UUID strings, which laad parses back into UUIDs.
        duimpjes.forEach(uuid -> lijst.add(StringTag.valueOf(uuid.toString())));
        tag.put("Duimpjes", lijst);
        return tag;
    }

    public static Blauwdruk laad(CompoundTag tag) {
        Ontwerp ontwerp = Ontwerp.laad(tag.getCompoundOrEmpty("Ontwerp"));
        int[] voorbeeld = tag.getIntArray("Voorbeeld").orElse(null);
        // Missing keys fall back to defaults. A missing Id gets a new random one, so such an entry
        // receives a different id on every load.
        Blauwdruk blauwdruk = new Blauwdruk(
                tag.getStringOr("Id", java.util.UUID.randomUUID().toString()), tag.getStringOr("Naam", "?"),
                tag.read("Maker", UUIDUtil.CODEC).orElse(null), tag.getStringOr("MakerNaam", "?"),
                tag.getLongOr("Datum", 0L), ontwerp,
                voorbeeld != null && voorbeeld.length == 2304
                        ? voorbeeld : Voorbeeld.maak(ontwerp));
        ListTag lijst = tag.getListOrEmpty("Duimpjes");
        for (int i = 0; i < lijst.size(); i++) {
            try {
                // A non-string entry reads as "", which fromString rejects, so it is skipped like
                // any malformed UUID.
                blauwdruk.duimpjes.add(java.util.UUID.fromString(lijst.getStringOr(i, "")));
            } catch (IllegalArgumentException fout) {
                // ongeldige UUID wordt overgeslagen
            }
        }
        return blauwdruk;
    }
}
