/*
 * Stores one return point per kind in the player's persistent data, as a compound under DATA that
 * maps each kind to a tag with Dim, X, Y, Z and Yaw. zet writes such a tag, van reads it back into
 * a Punt, terug reads it and hands it to Duwtje.terug, and wis drops one kind. Every write fetches
 * the DATA compound, changes it and puts it back under DATA.
 */
package nl.qualero.guhs.feature.verhaal;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Rustpunten: per soort (meestal een verhaallijn of een sluipspel) de plek waar een speler
 * terugkomt als het misgaat. Ze staan in de spelerdata onder {@link #DATA}, zodat ze uitloggen
 * overleven.
 */
public final class Rustpunten {
    /** Onder deze sleutel in de spelerdata: de rustpunten per soort. */
    public static final String DATA = "guhs_rustpunten";

    /** Een rustpunt: wereld, plek en kijkrichting. */
    public record Punt(ResourceKey<Level> dim, Vec3 plek, float yaw) {}

    private Rustpunten() {
    }

    /** Zet (of verplaatst) het rustpunt van deze soort. */
    public static void zet(ServerPlayer p, String soort, ResourceKey<Level> dim, Vec3 plek, float yaw) {
        // When nothing is stored under DATA this tag comes back empty and not yet attached, so the
        // put at the end is what stores it.
        CompoundTag alle = p.getPersistentData().getCompoundOrEmpty(DATA);
        CompoundTag t = new CompoundTag();
        // The dimension is kept as its identifier text so van can parse it back into a key.
        t.putString("Dim", dim.identifier().toString());
        t.putDouble("X", plek.x);
        t.putDouble("Y", plek.y);
        t.putDouble("Z", plek.z);
        t.putFloat("Yaw", yaw);
        // An existing entry for this kind is replaced, which is how a point is moved.
        alle.put(soort, t);
        p.getPersistentData().put(DATA, alle);
    }

    /** Het rustpunt van deze soort, of null. */
    @Nullable
    public static Punt van(ServerPlayer p, String soort) {
        CompoundTag alle = p.getPersistentData().getCompoundOrEmpty(DATA);
        // The contains check tells "no point" apart from a stored point at 0,0,0, since the
        // getters below fall back to zero.
        if (!alle.contains(soort)) return null;
        CompoundTag t = alle.getCompoundOrEmpty(soort);
        // If Dim cannot be parsed, tryParse gives null and the whole point counts as absent.
        Identifier dim = Identifier.tryParse(t.getStringOr("Dim", ""));
        if (dim == null) return null;
        return new Punt(ResourceKey.create(Registries.DIMENSION, dim),
                new Vec3(t.getDoubleOr("X", 0.0), t.getDoubleOr("Y", 0.0), t.getDoubleOr("Z", 0.0)),
                t.getFloatOr("Yaw", 0.0F));
    }

    /** Zet de speler terug op het rustpunt van deze soort; false als er geen is. */
    public static boolean terug(ServerPlayer p, String soort) {
        Punt punt = van(p, soort);
        if (punt == null) return false;
        // Moving the player is left to Duwtje.terug; this method only reports whether a point
        // existed.
        Duwtje.terug(p, punt.dim(), punt.plek(), punt.yaw());
        return true;
    }

    /** Wist het rustpunt van deze soort. */
    public static void wis(ServerPlayer p, String soort) {
        CompoundTag alle = p.getPersistentData().getCompoundOrEmpty(DATA);
        // Removing a kind that has no point leaves the compound unchanged.
        alle.remove(soort);
        p.getPersistentData().put(DATA, alle);
    }
}
