package nl.qualero.guhs.feature.band;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.taal.Tekst;

/**
 * Waar een guh (of maatje) van de band het laatst gezien is: de soort plek, de dimensie en het
 * blok (beide {@code null} als onbekend), een tekst voor de speler (de naam van de houder, de kist...)
 * en de speltijd van het zien.
 */
public record Plek(PlekSoort soort, @Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, Component tekst, long tijd) {

    /** Nog nooit gezien. */
    public static final Plek ONBEKEND = new Plek(PlekSoort.ONBEKEND, null, null, Component.empty(), 0L);

    CompoundTag opslaan() {
        CompoundTag t = new CompoundTag();
        t.putString("Soort", soort.id());
        if (dim != null) t.putString("Dim", dim.identifier().toString());
        if (pos != null) t.putLong("Pos", pos.asLong());
        Tekst.put(t, "Tekst", tekst);
        t.putLong("Tijd", tijd);
        return t;
    }

    static Plek laden(CompoundTag t) {
        String d = t.getStringOr("Dim", "");
        ResourceKey<Level> dim = d.isEmpty() ? null : ResourceKey.create(Registries.DIMENSION, Identifier.parse(d));
        BlockPos pos = t.contains("Pos") ? BlockPos.of(t.getLongOr("Pos", 0L)) : null;
        return new Plek(PlekSoort.van(t.getStringOr("Soort", "")), dim, pos, Tekst.get(t, "Tekst"), t.getLongOr("Tijd", 0L));
    }
}
