package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.web.WebExport;
import nl.qualero.guhs.storage.GuhSavedData;

import org.slf4j.Logger;

/**
 * De ambachtenlijsten: wie is in wat het hoogst? Per speler de xp per ambacht plus het totaal,
 * geëxporteerd naar JSON voor de web-stand.
 */
public final class Ranglijst extends SavedData {
    private static final Logger LOG = LogUtils.getLogger();

    public static final SavedDataType<Ranglijst> TYPE =
            GuhSavedData.tagType("vr_ambacht_ranglijst", Ranglijst::new, Ranglijst::load, Ranglijst::save);

    /** Sleutel voor de totaalstand. */
    public static final String TOTAAL = "totaal";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static final class Rij {
        String naam = "?";
        /** Ambacht → xp. */
        final Map<String, Long> xp = new HashMap<>();
        /** Ambacht → wanneer zijn niveau daar laatst veranderde (voor gelijkspel). */
        final Map<String, Long> sinds = new HashMap<>();
    }

    private final Map<UUID, Rij> rijen = new HashMap<>();

    public static Ranglijst get(MinecraftServer s) {
        // The data is stored with the overworld. If none exists yet, an empty list is created and
        // returned.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static volatile MinecraftServer server;

    /** Onthoudt de server. */
    static void koppel(MinecraftServer s) {
        server = s;
    }

    /**
     * Werk de stand bij voor deze speler: zijn xp per ambacht en het totaal.
     * {@code sinds} wordt per ambacht alleen gezet wanneer het niveau verandert,
     * voor het totaal wanneer de totaal-xp verandert.
     */
    static void bij(ServerPlayer p) {
        MinecraftServer s = p.level().getServer();
        // With no server there is nowhere to store data, so nothing is updated.
        if (s == null) return;
        Ranglijst r = get(s);
        Rij rij = r.rijen.computeIfAbsent(p.getUUID(), k -> new Rij());
        rij.naam = p.getGameProfile().name();
        long totaal = 0;
        for (Ambacht a : Ambacht.values()) {
            long xp = AmbachtData.xp(p, a);
            Long oud = rij.xp.put(a.id, xp);
            // The timestamp moves only when the level changes, not on every xp gain, so in a tie
            // the player who reached that level first stays ahead. A missing old value counts as a
            // change, so a new player always gets a timestamp.
            if (oud == null || AmbachtXp.levelVan(oud) != AmbachtXp.levelVan(xp)) rij.sinds.put(a.id, AmbachtData.nu());
            totaal += xp;
        }
        Long oudT = rij.xp.put(TOTAAL, totaal);
        // Comparing Long with long unboxes, so this is a numeric comparison. The total's timestamp
        // moves on any xp change, not only on a level change.
        if (oudT == null || oudT != totaal) rij.sinds.put(TOTAAL, AmbachtData.nu());
        r.setDirty();
    }

    /** Een regel in een ranglijst. */
    public record Plek(UUID uuid, String naam, int level, long xp, long sinds) {}

    /** De ranglijst van één ambacht, op volgorde van level aflopend, daarna xp, daarna wie er het eerst was (gelijkspel). */
    public List<Plek> lijst(String id) {
        List<Plek> l = new ArrayList<>();
        rijen.forEach((u, r) -> {
            // Level is xp-gestuurd; voor "totaal" telt de som van alle levels (niet de som-xp).
            long xp = r.xp.getOrDefault(id, 0L);
            int lv;
            // For the total, the level is the sum of the levels of every ambacht, while xp is the
            // summed xp. For example, levels 3 and 5 give a level of 8.
            if (id.equals(TOTAAL)) {
                lv = 0;
                for (Ambacht a : Ambacht.values()) lv += AmbachtXp.levelVan(r.xp.getOrDefault(a.id, 0L));
            } else {
                lv = AmbachtXp.levelVan(xp);
            }
            // Players with no xp in this list are left out, so a list can be empty.
            if (xp > 0) l.add(new Plek(u, r.naam, lv, xp, r.sinds.getOrDefault(id, 0L)));
        });
        // Het hoogst op ranglijst: niveau, dan xp, dan wie het eerst op die stand was.
        l.sort(Comparator.comparingInt(Plek::level).reversed()
                .thenComparing(Comparator.comparingLong(Plek::xp).reversed())
                .thenComparingLong(Plek::sinds));
        return l;
    }

    /** Leeg de boel. */
    public void wis() {
        rijen.clear();
        setDirty();
    }

    /** De map met de ambachten-JSON's. */
    public static Path map(MinecraftServer s) {
        return WebExport.map().resolve("hiscores");
    }

    /** No-op — de lijsten bewaren zich bij opslaan. */
    static void tick(MinecraftServer s) {
    }

    /**
     * Schrijft de web-JSON's onder {@code hiscores/}: één bestand per ambacht, één voor het totaal
     * en één per oude lijst, elk als {@code ambacht_<naam>.json}. Elk bestand krijgt het formaat
     * {@code {lijst,naam,tijd,cap,rijen:[{plek,naam,waarde,xp}]}}, in hoogst-op-ranglijst-volgorde.
     * Spelersnamen die geen geldige Minecraft-naam zijn (alfanumeriek en {@code _}) worden overgeslagen.
     */
    public static Path exporteer(MinecraftServer s) {
        Ranglijst r = get(s);
        String nu = Instant.ofEpochMilli(AmbachtData.nu()).toString();
        // -- Per ambacht + het totaal --
        List<String> ids = new ArrayList<>();
        for (Ambacht a : Ambacht.values()) ids.add(a.id);
        ids.add(TOTAAL);
        ids.addAll(OUDE_LIJSTEN); // de ingetrokken lijsten krijgen ook nog een bestand
        for (String id : ids) {
            // een oude lijstnaam wordt via Ambacht.van naar zijn ambacht vertaald; onbekend geeft het totaal
            Ambacht a = Ambacht.van(id);
            // The file name keeps the list name, but the rows come from the code it resolves to.
            // Several files can therefore hold the same rows.
            String code = a == null ? TOTAAL : a.id;
            JsonObject o = new JsonObject();
            o.addProperty("lijst", "ambacht_" + id);
            o.addProperty("naam", a == null ? "Totaal" : a.naam);
            o.addProperty("tijd", nu);
            o.addProperty("cap", AmbachtXp.CAP); // max xp
            JsonArray l = new JsonArray();
            int plek = 1;
            for (Plek p : r.lijst(code)) {
                // Skipped names do not use up a place, because plek only counts up for rows that
                // are written.
                if (!p.naam().matches("[A-Za-z0-9_]{1,16}")) continue; // geen ?, geen rare tekens
                JsonObject e = new JsonObject();
                e.addProperty("plek", plek++);
                e.addProperty("naam", p.naam());
                e.addProperty("waarde", p.level());
                e.addProperty("xp", p.xp());
                l.add(e);
            }
            o.add("rijen", l);
            WebExport.schrijf("hiscores/ambacht_" + id + ".json", o);
        }
        return map(s);
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        rijen.forEach((u, r) -> {
            CompoundTag c = new CompoundTag();
            c.store("uuid", UUIDUtil.CODEC, u);
            c.putString("naam", r.naam);
            CompoundTag xp = new CompoundTag();
            CompoundTag sinds = new CompoundTag();
            r.xp.forEach(xp::putLong);
            r.sinds.forEach(sinds::putLong);
            c.put("xp", xp);
            c.put("sinds", sinds);
            l.add(c);
        });
        t.put("rijen", l);
        // Versie 2: de oude lijsten zijn al samengevoegd — anders migreren we bij het laden.
        t.putInt("versie", 2);
        return t;
    }

    static final int VERSIE = 2;

    /** De ingetrokken ambacht-lijsten; ze krijgen nog steeds een eigen JSON op de site. */
    public static final List<String> OUDE_LIJSTEN =
            List.of("mijnen", "houthakken", "plukken", "imkeren", "naaien", "brouwen");

    /**
     * Zet een stand van vóór versie 2 om: per ambacht telt de hoogste xp van de eigen sleutel
     * en de oude sleutels ({@code a.oud}), het totaal wordt de som daarvan. Andere sleutels verdwijnen.
     */
    static void migreer(Rij rij) {
        Map<String, Long> xp = new HashMap<>();
        Map<String, Long> sinds = new HashMap<>();
        long totaal = 0;
        for (Ambacht a : Ambacht.values()) {
            long beste = rij.xp.getOrDefault(a.id, 0L);
            long wanneer = rij.sinds.getOrDefault(a.id, 0L);
            // de eigen lijst wint bij gelijkspel
            for (String o : a.oud) {
                long x = rij.xp.getOrDefault(o, 0L);
                // Strictly greater: on equal xp the own key and its timestamp are kept. For
                // example, own 100 and old 250 give 250 with the old key's timestamp.
                if (x > beste) { beste = x; wanneer = rij.sinds.getOrDefault(o, 0L); }
            }
            // Ambachten with no xp get no entry, but they still add 0 to the total.
            if (beste > 0) { xp.put(a.id, beste); sinds.put(a.id, wanneer); }
            totaal += beste;
        }
        xp.put(TOTAAL, totaal); // som van de beste xp per ambacht
        // The total keeps its old timestamp, even though its xp is recalculated here.
        sinds.put(TOTAAL, rij.sinds.getOrDefault(TOTAAL, 0L));
        // Every key other than the ambacht ids and TOTAAL is dropped, including the old list
        // names.
        rij.xp.clear();
        rij.xp.putAll(xp);
        rij.sinds.clear();
        rij.sinds.putAll(sinds);
    }

    /** De xp per ambacht van één speler (null als hij niet bekend is). */
    @Nullable
    public Map<String, Long> xpVan(UUID u) {
        Rij r = rijen.get(u);
        // A read-only view: it shows later updates from bij, but cannot be changed through it.
        return r == null ? null : Collections.unmodifiableMap(r.xp);
    }

    /** Laadt een stand uit een tag. */
    public static Ranglijst laad(CompoundTag t) {
        return load(t);
    }

    private static Ranglijst load(CompoundTag t) {
        Ranglijst r = new Ranglijst();
        ListTag l = t.getListOrEmpty("rijen");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            // A row without a readable uuid is dropped completely.
            UUID u = c.read("uuid", UUIDUtil.CODEC).orElse(null);
            if (u == null) continue;
            Rij rij = new Rij();
            rij.naam = c.getStringOr("naam","?");
            CompoundTag xp = c.getCompoundOrEmpty("xp");
            CompoundTag sinds = c.getCompoundOrEmpty("sinds");
            for (String k : xp.keySet()) rij.xp.put(k, xp.getLongOr(k, 0L));
            for (String k : sinds.keySet()) rij.sinds.put(k, sinds.getLongOr(k, 0L));
            // oudere stand (versie < 2): de oude-ambacht-xp samenvoegen
            if (t.getIntOr("versie",0) < VERSIE) migreer(rij);
            r.rijen.put(u, rij);
        }
        return r;
    }
}
