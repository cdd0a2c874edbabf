package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import com.mojang.serialization.JsonOps;

import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * De persoonlijke baas-stats: per speler per baas-type bijgehouden — kills,
 * snelste kill, schade/heal/tank-bijdrage, totale munten uit de kist, loot per
 * zeldzaamheid. Drops van legendarisch of hoger krijgen een eigen vermelding.
 *
 * Het "baas-type" is de entiteit-type-sleutel, optioneel via {@link #ID}
 * vertaald.
 */
public final class BaasStats {

    /**
     * Key of this class's tag in the player's extra data; every boss type is a sub-tag under it.
     */
    public static final String DATA = "baasstats";
    /**
     * Cap on the "sp" list: once a 17th entry is added, the oldest is dropped.
     */
    public static final int MAX_SP = 16;
    /** Optionele sleutel→baas-type-vertaler; standaard identiteit. */
    public static Function<String, String> ID = t -> null;

    private BaasStats() {}

    /** De stats-tag van een speler (alle baassen), lui aangemaakt. */
    public static CompoundTag alle(ServerPlayer p) {
        return Spelers.data(p).extra(DATA);
    }

    /** De stats voor één baas-type. */
    public static CompoundTag van(ServerPlayer p, String baas) {
        CompoundTag a = alle(p);
        // Put the empty tag first so the returned tag is the one stored in a; otherwise writes to
        // it could be lost.
        if (!a.contains(baas)) a.put(baas, new CompoundTag());
        return a.getCompoundOrEmpty(baas);
    }

    /** Vertaalt een sleutel tot baas-type; anders identiek. */
    public static String idVan(String type) {
        // A null result means "no translation", which is what the default ID gives for every key.
        String id = ID.apply(type);
        return id != null ? id : type;
    }

    /** Registreert een vers verslagen baas voor elke medehelper; geeft het baas-type. */
    @Nullable
    public static String kill(VadsrijkBaas b, Set<ServerPlayer> helpers) {
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(b.getType()).toString();
        String id = idVan(type);
        Bijdrage bd = b.bijdragen();
        long tijd = b.level().getGameTime();
        for (ServerPlayer p : helpers) {
            // Per helper [schade, heal, tank]; a helper who did nothing gets zeros, not a missing
            // entry.
            double[] w = bd.van(p.getUUID());
            // All helpers share the same fight duration, game time and boss level.
            registreer(p, id, type, tijd, bd.seconden(), w[0], w[1], w[2], b.mobLevel());
        }
        return id;
    }

    /**
     * Adds one boss death to a player's stats. A phase change counts no new kill, but its
     * contribution is still added.
     */
    public static void registreer(ServerPlayer p, String id, String type, long tijd,
            double sec, double schade, double heal, double tank, int lv) {
        CompoundTag t = van(p, id);
        // een ander entiteit-type van hetzelfde baas-type binnen 600 ticks (≈30s)
        // hoort bij hetzelfde gevecht (volgende fase) en telt niet als nieuwe kill
        String vorigType = t.getStringOr("lt_type", "");
        // The default lies far in the past, so a missing "lt" never falls inside the phase window.
        long vorig = t.getLongOr("lt", -10000L);
        // Only a different type counts as a phase, and the time must not run backwards. Example:
        // type A at tick 5000, then type B at 5300 gives 300 < 600, so no new kill; B at 5600 is a
        // new kill. The same type always counts.
        boolean deel = !vorigType.isEmpty() && !vorigType.equals(type)
                && tijd - vorig >= 0 && tijd - vorig < 600;
        if (!deel) {
            t.putInt("kills", t.getIntOr("kills", 0) + 1);
            // Wall-clock time of the first counted kill; it is never overwritten.
            if (!t.contains("eerste")) t.putLong("eerste", System.currentTimeMillis());
            // Durations of 0.5 s or less are ignored, such as 0 from a fight whose clock never
            // started.
            if (sec > 0.5) {
                double s = t.getDoubleOr("snelst", 0d);
                // 0 means "no fastest time yet".
                t.putDouble("snelst", s <= 0 ? sec : Math.min(s, sec));
            }
        }
        // Updated on phases too, so a chain of phases, each within 600 ticks of the one before,
        // stays one fight.
        t.putString("lt_type", type);
        t.putLong("lt", tijd);
        t.putDouble("schade", t.getDoubleOr("schade", 0d) + schade);
        t.putDouble("heal", t.getDoubleOr("heal", 0d) + heal);
        t.putDouble("tank", t.getDoubleOr("tank", 0d) + tank);
        // A level of 0 or below leaves the stored level as it was.
        if (lv > 0) t.putInt("lv", lv);
    }

    // --- kist-drops: het lopende baas-type als context, hersteld na afloop ---

    @Nullable private static String huidig;

    /**
     * The finally restores the outer value even if r throws, so nested calls stack.
     */
    public static void metBaas(@Nullable String baas, Runnable r) {
        String vorige = huidig;
        huidig = baas;
        try { r.run(); } finally { huidig = vorige; }
    }

    /** Registreert een nét gerolde kist onder het baas-type uit de context. */
    public static void kist(ServerPlayer p, LootTabel.Resultaat r) {
        // Outside metBaas nothing is recorded.
        if (huidig == null || r == null) return;
        drops(p, huidig, r);
    }

    /** Registreert rollen voor een baas-type; meldt drops van legendarisch of hoger apart. */
    public static void drops(ServerPlayer p, String id, LootTabel.Resultaat r) {
        CompoundTag t = van(p, id);
        // Negative coin amounts are counted as 0.
        t.putLong("munten", t.getLongOr("munten", 0L) + Math.max(0L, r.munten()));
        // z is written back with t.put below, in case it is a new empty tag.
        CompoundTag z = t.getCompoundOrEmpty("r");
        for (ItemStack s : r.items()) {
            Uitrusting u = Rollen.van(s);
            if (u == null) { // gewoon item zonder uitrusting-rol
                // Plain items count by stack size; gear counts once per stack, by rarity.
                t.putInt("items", t.getIntOr("items", 0) + s.getCount());
                continue;
            }
            z.putInt(u.zeldzaamheid().name(), z.getIntOr(u.zeldzaamheid().name(), 0) + 1);
            // Compares enum order, so every rarity declared after LEGENDARISCH counts as special
            // too.
            if (u.zeldzaamheid().ordinal() >= Zeldzaamheid.LEGENDARISCH.ordinal()) {
                speciaal(p, id, s.getHoverName());
            }
        }
        t.put("r", z);
    }

    /** Een speciale drop, als JSON-tekst bewaard; alleen de laatste MAX_SP blijven. */
    public static void speciaal(ServerPlayer p, @Nullable String id, Component naam) {
        if (id == null) return;
        CompoundTag t = van(p, id);
        ListTag l = t.getListOrEmpty("sp");
        String json;
        try {
            // On failure, fall back to the plain text as a JSON string. Double quotes become
            // single quotes so they do not close the string early.
            json = ComponentSerialization.CODEC
                    .encodeStart(p.registryAccess().createSerializationContext(
                            JsonOps.INSTANCE), naam)
                    .getOrThrow().toString();
        } catch (RuntimeException e) {
            json = "\"" + naam.getString().replace("\"", "'") + "\"";
        }
        l.add(StringTag.valueOf(json));
        while (l.size() > MAX_SP) l.remove(0);
        t.put("sp", l);
    }

    /** Markeert een baas-type als al eens verslagen ("oud") zolang er nog geen
     *  kills geteld zijn. */
    public static void zaai(ServerPlayer p, String id) {
        CompoundTag t = van(p, id);
        // Only a type with no kills is seeded, and it gets exactly 1 kill; existing counts are
        // left alone.
        if (t.getIntOr("kills", 0) <= 0) { t.putInt("kills", 1); t.putBoolean("oud", true); }
    }

}
