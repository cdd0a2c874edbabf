/*
 * Turns a guh entity that leaves the world into a compound tag and reads parts of it back. bewaar
 * writes identity, owner, name, looks and place kind beside a full entity save under Data. It then
 * records the new place with GuhVolger and discards the entity. naam and id read the name and UUID
 * back from such a tag.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

/**
 * Een guh die even niet in de wereld is, opgeborgen in een tag: zijn gegevens, zijn naam, waar
 * hij is, en zijn uiterlijk ({@code Looks}: kleur, aard, kleren per plek, haar, maat, baby, naam).
 */
public final class GuhOpslag {

    private GuhOpslag() {}

    /**
     * Bergt de guh op en haalt hem uit de wereld: zijn band-id, eigenaar, naam, uiterlijk, soort plek
     * en gegevens ({@code Data}); in de band staat hij daarna op een plek van {@code soort}, bij {@code plek}.
     */
    public static CompoundTag bewaar(GuhEntity guh, PlekSoort soort, Component plek) {
        CompoundTag t = new CompoundTag();
        t.store("Id", UUIDUtil.CODEC, Band.id(guh));
        // An unowned guh gets no Eigenaar key at all, rather than a stored null.
        if (guh.getOwnerUUID() != null) t.store("Eigenaar", UUIDUtil.CODEC, guh.getOwnerUUID());
        Tekst.put(t, "Naam", guh.getDisplayName());
        t.put("Looks", Band.looks(guh));
        t.putString("Soort", soort.id());
        CompoundTag d = Nbt.saveWithoutId(guh);
        // Adds the entity type's registry key under id, so Data names the type it was saved from.
        d.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(guh.getType()).toString());
        // The stored copy is always marked as not sitting, whatever its state was in the world.
        d.putBoolean("Sitting", false);
        t.put("Data", d);
        // The band record is updated while the entity still exists, before discard removes it.
        GuhVolger.zet(guh, soort, plek);
        guh.discard();
        return t;
    }

    /** De naam van de opgeborgen guh. */
    public static Component naam(CompoundTag opslag) {
        return Tekst.get(opslag, "Naam");
    }

    /** De UUID van de opgeborgen guh, of null. */
    @Nullable
    public static UUID id(CompoundTag opslag) {
        // Returns null when the tag has no readable Id, for example a tag that bewaar did not
        // make.
        return opslag.read("Id", UUIDUtil.CODEC).orElse(null);
    }
}
