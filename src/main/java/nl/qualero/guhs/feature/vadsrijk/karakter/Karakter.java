package nl.qualero.guhs.feature.vadsrijk.karakter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/**
 * Eén speler, meerdere karakters.
 *
 * Per karakter wordt de spelerdata gewisseld; account-brede slices en sleutels
 * blijven bij de speler, net als de velden in {@link #SCHIL}.
 */
public final class Karakter {
    private Karakter() {}

    /** Aantal karakter-slots per speler. */
    public static final int SLOTS = 3;

    /** Verwijzing naar een karakter: speler × slot. */
    public record Sleutel(UUID speler, int slot) {
        public String tekst() { return speler + "/" + slot; }

        @Nullable
        public static Sleutel van(String s) {
            int i = s.lastIndexOf('/');
            try {
                // NumberFormatException is an IllegalArgumentException, so a bad slot number also
                // gives null. Example: "<uuid>/2" gives slot 2. The range is only checked by
                // bestaat.
                return i < 0
                        ? new Sleutel(UUID.fromString(s), 0) // alleen een UUID: slot 0
                        : new Sleutel(UUID.fromString(s.substring(0, i)), Integer.parseInt(s.substring(i + 1)));
            } catch (IllegalArgumentException e) { return null; }
        }
    }

    /** De extra-slice op de speler waarin de karakter-lijst staat. */
    static final String LIJST = "account_karakter";

    /** Prefix voor extra-slices die bij het account horen, niet bij een karakter. */
    public static final String ACCOUNT = "account_";

    /** Velden die bij een wissel op de speler blijven en niet met het karakter meegaan. */
    static final List<String> SCHIL = List.of(
            "binnen", "opgeborgen", "opgeborgen_slot", "terug", "gevonden", "tips");

    /** Vóór een wissel, op de OUDE data. */
    public static final List<Consumer<ServerPlayer>> VOOR_WISSEL = new CopyOnWriteArrayList<>();
    /** Na een wissel, op de NIEUWE data — voor wie werkt met de ingeladen state. */
    public static final List<java.util.function.BiConsumer<ServerPlayer, Wissel>> GEWISSELD = new CopyOnWriteArrayList<>();

    /** Wat er gebeurde — de ogen van wie reageert op een wissel. */
    public record Wissel(int van, int naar, boolean nieuw) {}
    /** Extra-slices die in hun geheel bij het account horen. */
    private static final Set<String> ACCOUNT_SLICES = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Per slice de sleutels die bij het account horen; de rest van die slice is per karakter. */
    private static final Map<String, Set<String>> ACCOUNT_SLEUTELS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Een extra-slice op ACCOUNT-niveau leggen. */
    public static void accountBreed(String slice) { ACCOUNT_SLICES.add(slice); }

    /** Per-entry scheiding BINNEN een gedeelde slice. */
    public static void accountBreed(String slice, String sleutel) {
        ACCOUNT_SLEUTELS.computeIfAbsent(slice, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(sleutel);
    }

    public static boolean isAccountBreed(String slice) {
        return slice.startsWith(ACCOUNT) || ACCOUNT_SLICES.contains(slice);
    }

    /** Huidige versie van de karakter-lijst. */
    public static final int VERSIE = 2;

    /** Hoeveel van de nieuwste archief-entries hun `data` houden; bij oudere wordt die verwijderd. */
    public static final int ARCHIEF_DATA = 6;

    static {
        // The whole huisdieren slice belongs to the account. Of economie only these keys do; the
        // rest stays per character.
        accountBreed("huisdieren");
        for (String k : List.of("rijdieren", "actief", "starter", "titels", "post")) {
            accountBreed("economie", k);
        }
    }

    public static Sleutel sleutel(Player p) { return new Sleutel(p.getUUID(), slot(p)); }

    /** Het actieve slot — de pointer op de speler, niet op het karakter. */
    public static int slot(Player p) {
        net.minecraft.nbt.CompoundTag l = Spelers.data(p).extra.get(LIJST);
        // Read directly rather than through lijst, so this never creates the list. Without a list
        // the slot is 0.
        return l == null ? 0 : l.getIntOr("actief", 0);
    }

    /** Een account-brede slice ({@link #ACCOUNT}-prefix). */
    public static CompoundTag account(Player p, String slice) {
        return Spelers.data(p).extra(ACCOUNT + slice);
    }

    /** De slice van het actieve karakter. */
    public static CompoundTag karakter(Player p, String slice) {
        return Spelers.data(p).extra(slice);
    }

    /** De modus van het actieve slot; een gepensioneerd EENVADS-karakter telt als NORMAAL. */
    public static Modus modus(Player p) {
        Modus m = Modus.vanSlot(slot(p));
        // The stored slot stays EENVADS; only the reported mode changes.
        return m == Modus.EENVADS && gepensioneerd(p)
                ? Modus.NORMAAL
                : m;
    }

    /** De karakter-naam, of de spelersnaam als die ontbreekt. */
    public static String naam(Player p) {
        return info(p, slot(p)).getStringOr("naam", p.getGameProfile().name());
    }

    public static boolean gepensioneerd(Player p) {
        return info(p, slot(p)).getBooleanOr("pensioen", false);
    }

    /** Of het slot bestaat en gepensioneerd is. */
    public static boolean rust(Player p, int slot) {
        return bestaat(p, slot) && info(p, slot).getBooleanOr("pensioen", false);
    }

    /** De opslag-sleutel van het actieve karakter; standaard het slot + 1. */
    public static String opslagSleutel(Player p) {
        int s = slot(p);
        // Example: slot 0 without an opslag entry gives "1".
        return info(p, s).getStringOr("opslag", String.valueOf(s + 1));
    }

    /** De karakter-lijst van deze speler, als de account-slice. Ontbreekt ze, dan wordt ze
     *  aangemaakt met het bestaande spel als karakter; een oude versie wordt herschikt. */
    public static CompoundTag lijst(Player p) {
        SpelerData d = Spelers.data(p);
        CompoundTag l = d.extra.get(LIJST);
        if (l == null) {
            l = migreer(p.getGameProfile().name());
            d.extra.put(LIJST, l);
        } else if (l.getIntOr("versie", 1) < 2) {
            herschik(l); // oude versie: slots eenmalig opnieuw indelen
        }
        return l;
    }

    /** Een nieuwe lijst met het bestaande spel als NORMAAL-karakter in slot 0. */
    static CompoundTag migreer(String spelernaam) {
        CompoundTag l = new CompoundTag();
        l.putInt("actief", 0);
        l.putInt("versie", VERSIE);
        CompoundTag s = new CompoundTag();
        s.putString("naam", spelernaam);
        s.putString("modus", Modus.NORMAAL.id);
        s.putLong("gemaakt", System.currentTimeMillis());
        s.putBoolean("gemigreerd", true);
        // Slot 0 gets storage key "1", the same default that opslagSleutel gives for slot 0.
        s.putString("opslag", "1");
        l.put("s0", s);
        return l;
    }

    /** Een oude lijst omzetten: elk karakter gaat naar het slot van zijn modus (gepensioneerd →
     *  EENVADS), het actieve eerst. Komen er twee op hetzelfde slot, dan gaat de latere naar
     *  `archief` met reden `dubbel`. */
    static void herschik(CompoundTag l) {
        // The active slot comes first, so on a clash it keeps its place. For example, actief 2
        // gives the order 2, 0, 1.
        int actief = l.getIntOr("actief", 0);
        List<Integer> volgorde = new ArrayList<>();
        volgorde.add(actief);
        for (int i = 0; i < SLOTS; i++) if (i != actief) volgorde.add(i);

        CompoundTag nieuw = new CompoundTag();
        net.minecraft.nbt.ListTag archief = l.getListOrEmpty("archief").copy();
        int nieuwActief = 0;
        for (int i : volgorde) {
            if (!l.contains("s" + i)) continue;
            CompoundTag s = l.getCompoundOrEmpty("s" + i).copy();
            // Set from the old slot before the move, so a character moved out of slot 1 still uses
            // storage key "2".
            if (!s.contains("opslag")) s.putString("opslag", String.valueOf(i + 1)); // oude opslag-sleutel behouden
            boolean pensioen = s.getBooleanOr("pensioen", false);
            Modus m = pensioen ? Modus.EENVADS : Modus.van(s.getStringOr("modus", Modus.NORMAAL.id));
            s.remove("begin");
            s.putString("modus", m.id);
            s.putInt("oud_slot", i); // het oude slotnummer bewaard
            if (nieuw.contains("s" + m.slot)) {
                // Dubbel: wie eerder in `volgorde` staat houdt het slot, de rest gaat naar het archief.
                s.putString("archief_reden", "dubbel");
                archief.add(s);
            } else {
                nieuw.put("s" + m.slot, s);
                // If the old active slot was empty, the new active slot stays 0.
                if (i == actief) nieuwActief = m.slot;
            }
        }
        // All old slot keys are removed first, so an emptied slot does not keep its old entry.
        for (int i = 0; i < SLOTS; i++) { l.remove("s" + i); if (nieuw.contains("s" + i)) l.put("s" + i, nieuw.getCompoundOrEmpty("s" + i)); }
        if (!archief.isEmpty()) l.put("archief", archief);
        l.putInt("actief", nieuwActief);
        l.putInt("versie", VERSIE);
    }

    /** Een slot naar het archief verplaatsen (met reden en oud slot) en leegmaken. Alleen de
     *  nieuwste {@link #ARCHIEF_DATA} archief-entries houden hun `data`. */
    static void archiveer(CompoundTag l, int slot, String reden) {
        if (!l.contains("s" + slot)) return;
        CompoundTag s = l.getCompoundOrEmpty("s" + slot).copy();
        s.putString("archief_reden", reden);
        s.putInt("oud_slot", slot);
        net.minecraft.nbt.ListTag archief = l.getListOrEmpty("archief").copy();
        archief.add(s);
        int metData = 0;
        // Example: with ARCHIEF_DATA 6 and eight entries holding data, the two oldest lose it.
        // Entries without data are not counted.
        for (int i = archief.size() - 1; i >= 0; i--) { // hoogste (nieuwste) eerst
            CompoundTag a = archief.getCompoundOrEmpty(i);
            if (a.contains("data") && ++metData > ARCHIEF_DATA) a.remove("data"); // oudere verliezen hun data
        }
        l.put("archief", archief);
        l.remove("s" + slot);
    }

    /**
     * This goes through lijst, so it may create or convert the list on the player data. For a
     * missing slot it returns a new empty tag that is not part of the list, so writes to it are
     * lost.
     */
    public static CompoundTag info(Player p, int slot) {
        CompoundTag l = lijst(p);
        String k = "s" + slot;
        if (!l.contains(k)) return new CompoundTag();
        return l.getCompoundOrEmpty(k);
    }

    public static boolean bestaat(Player p, int slot) {
        // Range check first: slots outside 0 to SLOTS-1 never exist, even if the list holds such a
        // key.
        return slot >= 0 && slot < SLOTS && lijst(p).contains("s" + slot);
    }

    /* ---- spelerdata als tag schrijven en inlezen ---------------------------------- */

    /** De spelerdata als tag. */
    static CompoundTag schrijf(ServerPlayer p, SpelerData d) {
        // Problems during writing are discarded, not reported.
        var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
        d.serialize(out);
        return out.buildResult();
    }

    static void lees(ServerPlayer p, SpelerData d, CompoundTag t) {
        d.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), t));
        // De afgeleide caches horen bij de oude data.
        d.klaarOp.clear();
        d.sieradenCache.clear();
        d.gebied = null;
    }

    /** Alleen het karakter-deel: zonder {@link #SCHIL}, account-slices en account-sleutels. */
    static CompoundTag alleenKarakter(CompoundTag vol) {
        // Works on a copy, so vol itself is left unchanged.
        CompoundTag t = vol.copy();
        for (String k : SCHIL) t.remove(k);
        // Account-slices eruit; van gedeelde slices alleen de account-sleutels.
        CompoundTag extra = t.getCompoundOrEmpty("extra").copy();
        // Iterate over a copy of the key set, because slices are removed inside the loop.
        for (String slice : java.util.List.copyOf(extra.keySet())) {
            if (isAccountBreed(slice)) {
                extra.remove(slice);
            } else {
                Set<String> keys = ACCOUNT_SLEUTELS.get(slice);
                if (keys != null) {
                    CompoundTag s = extra.getCompoundOrEmpty(slice).copy();
                    keys.forEach(s::remove); // alleen de account-entry weg — de karakter-entry blijft
                    extra.put(slice, s);
                }
            }
        }
        t.put("extra", extra);
        return t;
    }

    /** Het karakter aangevuld met {@link #SCHIL}, account-slices en account-sleutels uit {@code vol}. */
    static CompoundTag metAccount(CompoundTag karakter, CompoundTag vol) {
        CompoundTag t = karakter.copy();
        for (String k : SCHIL) {
            // Removed first, so a field that vol lacks never survives from the character.
            t.remove(k); // ook weg als vol hem niet heeft
            if (vol.contains(k)) t.put(k, vol.get(k).copy());
        }
        // Account-slices komen uit vol, niet uit het karakter.
        CompoundTag extra = t.getCompoundOrEmpty("extra").copy();
        CompoundTag volExtra = vol.getCompoundOrEmpty("extra");
        for (String slice : java.util.List.copyOf(extra.keySet())) {
            // The character's own account slices are dropped first, so an account slice missing
            // from vol ends up missing.
            if (isAccountBreed(slice)) extra.remove(slice);
        }
        for (String slice : volExtra.keySet()) {
            if (isAccountBreed(slice)) {
                extra.put(slice, volExtra.getCompoundOrEmpty(slice).copy());
            } else {
                Set<String> keys = ACCOUNT_SLEUTELS.get(slice);
                if (keys != null) { // de account-sleutels uit vol over die van het karakter
                    CompoundTag van = volExtra.getCompoundOrEmpty(slice);
                    CompoundTag s = extra.getCompoundOrEmpty(slice).copy();
                    for (String k : keys) { s.remove(k); if (van.contains(k)) s.put(k, van.get(k).copy()); }
                    extra.put(slice, s);
                }
            }
        }
        t.put("extra", extra);
        return t;
    }

}
