/*
 * Picks the Vadsrijk key mappings out of the game options and turns them into sorted Toets records
 * for the overview panel. A static map from mapping name to description key, group and order index
 * is filled by the static block, and other features add to it through registreer. alle() filters
 * every options mapping through hoortErbij, sorts by group, registration order and name, then
 * resolves each key's description and first conflicting binding. registreer and alle() are
 * synchronized on the class.
 */
package nl.qualero.guhs.feature.vadsrijk.toetsen.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;

/**
 * Verzamelt de Vadsrijk-toetsen met beschrijving, groep en conflicten. Andere features kunnen
 * hun toetsen via {@link #registreer} aanmelden.
 */
public final class VadsrijkToetsen {
    private VadsrijkToetsen() {}

    /**
     * Declaration order is display order, since alle() sorts on the ordinal; naam() builds for
     * example "vadsrijk.toetsen.groep.menus" from MENUS.
     */
    public enum Groep {
        GEVECHT, MENUS, RIJDEN, SOCIAAL, OVERIG;
        public Component naam() {
            return Component.translatable("vadsrijk.toetsen.groep." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * volgorde is the map size at the first registration of a name and is never changed
     * afterwards.
     */
    private record Info(String beschrijvingKey, Groep groep, int volgorde) {}

    /** Bekende toetsen op mapping-naam, met beschrijvingssleutel, groep en volgorde. */
    private static final Map<String, Info> INFO = new LinkedHashMap<>();
    /**
     * Each built-in description key is this prefix plus the part of the mapping name after
     * "key.guhs.".
     */
    private static final String U = "vadsrijk.toetsen.uitleg.";

    static {
        // These 22 registrations get volgorde 0 through 21 in the order listed; the group still
        // sorts before volgorde.
        registreer("key.guhs.vr_r", U + "vr_r", Groep.GEVECHT);
        registreer("key.guhs.vr_v", U + "vr_v", Groep.GEVECHT);
        registreer("key.guhs.vr_g", U + "vr_g", Groep.GEVECHT);
        registreer("key.guhs.vr_z", U + "vr_z", Groep.GEVECHT);
        registreer("key.guhs.vr_sprong", U + "vr_sprong", Groep.GEVECHT);
        registreer("key.guhs.vr_vast", U + "vr_vast", Groep.GEVECHT);
        registreer("key.guhs.vr_kl_boom", U + "vr_kl_boom", Groep.MENUS);
        registreer("key.guhs.vr_questlog", U + "vr_questlog", Groep.MENUS);
        registreer("key.guhs.vr_boek", U + "vr_boek", Groep.MENUS);
        registreer("key.guhs.vr_rijdieren", U + "vr_rijdieren", Groep.MENUS);
        registreer("key.guhs.vr_huisdieren", U + "vr_huisdieren", Groep.MENUS);
        registreer("key.guhs.vr_kledingkast", U + "vr_kledingkast", Groep.MENUS);
        registreer("key.guhs.vr_knapzak", U + "vr_knapzak", Groep.MENUS);
        registreer("key.guhs.vr_ambachten", U + "vr_ambachten", Groep.MENUS);
        registreer("key.guhs.vr_rijdier", U + "vr_rijdier", Groep.RIJDEN);
        registreer("key.guhs.vr_emotes", U + "vr_emotes", Groep.SOCIAAL);
        registreer("key.guhs.vr_t_drankje1", U + "vr_t_drankje1", Groep.OVERIG);
        registreer("key.guhs.vr_t_drankje2", U + "vr_t_drankje2", Groep.OVERIG);
        registreer("key.guhs.vr_t_drankje3", U + "vr_t_drankje3", Groep.OVERIG);
        registreer("key.guhs.vr_hudbewerker", U + "vr_hudbewerker", Groep.OVERIG);
        registreer("key.guhs.vr_volger", U + "vr_volger", Groep.OVERIG);
        registreer("key.guhs.vr_straal", U + "vr_straal", Groep.OVERIG);
    }

    /**
     * Meld een toets aan (mapping-naam, beschrijvingssleutel, groep). Een herhaalde aanmelding
     * behoudt de oorspronkelijke volgorde.
     */
    public static synchronized void registreer(final String mappingNaam, final String beschrijvingKey,
                                               final Groep groep) {
        // A repeat replaces the description key and group but keeps the old index; a new name gets
        // the current size, so the first registration after this static block gets 22.
        final Info oud = INFO.get(mappingNaam);
        INFO.put(mappingNaam, new Info(beschrijvingKey, groep, oud != null ? oud.volgorde() : INFO.size()));
    }

    /**
     * Delegates by mapping name, so both overloads share the same entries.
     */
    public static void registreer(final KeyMapping mapping, final String beschrijvingKey, final Groep groep) {
        registreer(mapping.getName(), beschrijvingKey, groep);
    }

    /**
     * Hoort deze binding bij Vadsrijk? Onze eigen categorie, onze eigen {@code key.guhs.vr_*}
     * namen, of een apart aangemelde toets.
     */
    public static boolean hoortErbij(final KeyMapping k) {
        // Any one test suffices, so an unregistered key.guhs.vr_ mapping still shows up, in OVERIG
        // with its own translated name as description.
        return k.getCategory() == KernClient.CATEGORIE
                || k.getName().startsWith("key.guhs.vr_")
                || INFO.containsKey(k.getName());
    }

    /** Alle eigen toetsen, gesorteerd op groep, registratievolgorde en naam. */
    public static synchronized List<Toets> alle() {
        Minecraft mc = Minecraft.getInstance();
        // The full array is used twice: filtered for our own keys and searched whole for
        // conflicts.
        KeyMapping[] alles = mc.options.keyMappings;

        List<KeyMapping> eigen = new ArrayList<>();
        for (KeyMapping k : alles) if (hoortErbij(k)) eigen.add(k);
        // Unregistered mappings get Integer.MAX_VALUE, so within a group they come after every
        // registered one and are ordered only by name.
        eigen.sort(Comparator.comparingInt((KeyMapping k) -> groep(k).ordinal())
                .thenComparingInt(k -> INFO.containsKey(k.getName()) ? INFO.get(k.getName()).volgorde()
                        : Integer.MAX_VALUE)
                .thenComparing(KeyMapping::getName));

        List<Toets> uit = new ArrayList<>();
        // Records are rebuilt on every call, so unbinding or rebinding a key shows up the next
        // time the panel asks.
        for (KeyMapping k : eigen)
            uit.add(new Toets(k, beschrijving(k), groep(k), conflict(k, alles)));
        return uit;
    }

    private static Groep groep(KeyMapping k) {
        Info i = INFO.get(k.getName());
        // Mappings without an entry fall into OVERIG.
        return i != null ? i.groep() : Groep.OVERIG;
    }

    /** De aangemelde beschrijving als die vertaald bestaat, anders de naam van de toets. */
    private static Component beschrijving(KeyMapping k) {
        Info i = INFO.get(k.getName());
        // Without an entry, a description key or a translation for it, the mapping's own name key
        // is shown instead.
        if (i != null && i.beschrijvingKey() != null && I18n.exists(i.beschrijvingKey()))
            return Component.translatable(i.beschrijvingKey());
        return Component.translatable(k.getName());
    }

    /**
     * De naam van de eerste andere gebonden toets (buiten {@link GuhKeys#CATEGORY}) op dezelfde
     * toets en modifier met een botsende context, of {@code null}.
     */
    static Component conflict(KeyMapping k, KeyMapping[] alles) {
        // An unbound key never reports a conflict.
        if (k.isUnbound()) return null;
        for (KeyMapping o : alles) {
            // Skips the key itself, unbound mappings and every mapping in GuhKeys.CATEGORY.
            if (o == k || o.isUnbound() || o.getCategory() == GuhKeys.CATEGORY) continue;
            // Both directions are checked because one context may claim a conflict the other does
            // not; the first match in options order wins.
            if (o.getKey().equals(k.getKey())
                    && o.getKeyModifier() == k.getKeyModifier()
                    && (k.getKeyConflictContext().conflicts(o.getKeyConflictContext())
                    || o.getKeyConflictContext().conflicts(k.getKeyConflictContext())))
                return Component.translatable(o.getName());
        }
        return null;
    }

    /**
     * conflictMet is null when no conflicting binding was found; the panel draws a red box and "!"
     * otherwise.
     */
    public record Toets(KeyMapping mapping, Component beschrijving, Groep groep, Component conflictMet) {
        /** Is deze toets niet gebonden? */
        public boolean los() {
            return mapping.isUnbound();
        }

        /** De naam van de gebonden toets. */
        public Component toets() {
            return mapping.getTranslatedKeyMessage();
        }
    }

}
