package nl.qualero.guhs.feature.guhpixel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

/**
 * Een guh die even niet in de wereld is, opgeborgen in een tag: zijn gegevens, zijn naam, waar
 * hij is, en zijn uiterlijk ({@code Looks}: kleur, aard, kleren per plek, haar, maat, baby).
 */
public final class GuhOpslag {

    private GuhOpslag() {}

    /** Bergt de guh op; de guh zelf blijft. */
    public static CompoundTag bewaar(GuhEntity guh, PlekSoort soort, Component plek) {
        CompoundTag t = new CompoundTag();
        t.putString("Id", guh.getUUID().toString());
        t.put("Guh", Nbt.saveWithoutId(guh));
        t.putString("Soort", soort.name());
        Tekst.put(t, "Naam", guh.getDisplayName());
        Tekst.put(t, "Plek", plek);
        t.put("Looks", Band.uiterlijk(guh));
        return t;
    }

    /** De naam van de opgeborgen guh. */
    public static Component naam(CompoundTag opslag) {
        return Tekst.get(opslag, "Naam");
    }

    /** De UUID van de opgeborgen guh, of null. */
    @Nullable
    public static UUID id(CompoundTag opslag) {
        try {
            String s = opslag.getStringOr("Id", "");
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
