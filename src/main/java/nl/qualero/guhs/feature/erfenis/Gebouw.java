/*
 * Holds one placed building: its type, level, grid corner, quarter-turn rotation, the settings
 * palet, paletGekozen, keuze, kleur and selectie, and a buffer of fractional goods amounts.
 * Footprint size comes from the type for the current rotation, and bevat and overlapt test tiles
 * and rectangles against that footprint. The buffer grows through bijBuffer, and klaar counts the
 * whole units in it. save writes every field to an NBT CompoundTag, and load rebuilds the building
 * from that tag, clamping values and dropping unknown entries.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class Gebouw {
    public final int id;
    public final GebouwType type;
    public int level;
    public int x, z;
    public int rot;
    public int palet = 1;
    public boolean paletGekozen;
    public int keuze;
    public int kleur;
    public final List<String> selectie = new ArrayList<>();
    public final Map<Goed, Double> buffer = new EnumMap<>(Goed.class);

    public Gebouw(int id, GebouwType type, int level, int x, int z, int rot) {
        this.id = id;
        this.type = type;
        this.level = level;
        this.x = x;
        this.z = z;
        // Masking with 3 keeps rotation in 0..3 for any int, so -1 becomes 3 and 5 becomes 1.
        this.rot = rot & 3;
    }

    /**
     * Odd rotations swap the sides, so a KIPPENHOK at rot 1 is 10 wide along x instead of 8.
     */
    public int b() {
        return type.b(rot);
    }

    public int d() {
        return type.d(rot);
    }

    /**
     * The footprint is half-open: with x=10 and b()=7, tiles 10..16 are inside and 17 is not.
     */
    public boolean bevat(int tx, int tz) {
        return tx >= x && tx < x + b() && tz >= z && tz < z + d();
    }

    /**
     * The test uses strict inequalities, so touching edges do not count: ox equal to x+b() gives
     * false.
     */
    public boolean overlapt(int ox, int oz, int w, int h) {
        return ox < x + b() && ox + w > x && oz < z + d() && oz + h > z;
    }

    public double inBuffer(Goed g) {
        return buffer.getOrDefault(g, 0.0);
    }

    /**
     * merge inserts n for a new good or adds it to the stored amount, so a negative n lowers the
     * amount.
     */
    void bijBuffer(Goed g, double n) {
        buffer.merge(g, n, Double::sum);
    }

    public int klaar() {
        int n = 0;
        for (double v : buffer.values()) {
            // The 1e-9 lets summed fractions such as 2.9999999999 count as 3. Each good is floored
            // on its own, so 0.6 of two different goods counts as 0.
            n += (int) Math.floor(v + 1e-9);
        }
        return n;
    }

    public boolean vol() {
        Recept r = Productie.recept(this);
        // vol is false without a recipe or at level 0. The 1e-6 tolerance absorbs rounding in the
        // fractional buffer.
        return r != null && level > 0
                && inBuffer(r.uit()) >= Productie.bufferCap(this) - 1e-6;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Id", id);
        t.putString("Type", type.id);
        t.putInt("Level", level);
        t.putInt("X", x);
        t.putInt("Z", z);
        t.putInt("Rot", rot);
        t.putInt("Palet", palet);
        t.putBoolean("PaletGekozen", paletGekozen);
        t.putInt("Keuze", keuze);
        t.putInt("Kleur", kleur);
        // Empty lists and maps are left out of the tag, and load reads the missing keys back as
        // empty.
        if (!selectie.isEmpty()) {
            ListTag l = new ListTag();
            for (String s : selectie) {
                l.add(StringTag.valueOf(s));
            }
            t.put("Selectie", l);
        }
        if (!buffer.isEmpty()) {
            CompoundTag b = new CompoundTag();
            // Keys are Goed ids, so load can map them back with Goed.van.
            buffer.forEach((g, v) -> b.putDouble(g.id, v));
            t.put("Buffer", b);
        }
        return t;
    }

    @Nullable
    public static Gebouw load(CompoundTag t) {
        // A missing or unknown type makes load return null, which callers must handle.
        GebouwType type = GebouwType.van(t.getStringOr("Type", ""));
        if (type == null) {
            return null;
        }
        // Level defaults to 1 when absent, and the constructor masks the rotation again.
        Gebouw g = new Gebouw(t.getIntOr("Id", 0), type, t.getIntOr("Level", 1),
                t.getIntOr("X", 0), t.getIntOr("Z", 0), t.getIntOr("Rot", 0));
        // Level is clamped to 0..topLevel, so a stored 12 with top 10 loads as 10.
        g.level = Math.max(0, Math.min(type.topLevel(), g.level));
        g.palet = Math.max(1, Math.min(5, t.getIntOr("Palet", 1)));
        g.paletGekozen = t.getBooleanOr("PaletGekozen", false);
        g.keuze = t.getIntOr("Keuze", 0);
        g.kleur = Math.max(0, Math.min(16, t.getIntOr("Kleur", 0)));
        // Entries that are not strings are skipped.
        for (Tag e : t.getListOrEmpty("Selectie")) {
            e.asString().ifPresent(g.selectie::add);
        }
        CompoundTag b = t.getCompoundOrEmpty("Buffer");
        for (String k : b.keySet()) {
            Goed goed = Goed.van(k);
            // Keys that are not a known good are dropped and not kept in the buffer.
            if (goed != null) {
                g.buffer.put(goed, b.getDoubleOr(k, 0.0));
            }
        }
        return g;
    }
}
