package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Per speler bijgehouden voortgang: wat er gebouwd is, welke zaken opgelost zijn en de stand
 * van de zaak waar je nu mee bezig bent.
 */
public final class Voortgang {
    // ── Het erf ──────────────────────────────────────────────────────────
    /** Wat er al gebouwd is. */
    public final Set<String> gebouwd = new LinkedHashSet<>();
    public int hoeve;
    public int bestellingen;
    public boolean sleuteltje;
    public boolean bureau;

    // ── De zaken ─────────────────────────────────────────────────────────
    /** Opgeloste zaken ({@link Zaak#id()}). */
    public final Set<String> opgelost = new LinkedHashSet<>();
    /** De eerste keer per zaak. */
    public final Set<String> eersteKeer = new LinkedHashSet<>();

    // ── De borden, per zaak: sleutel → waarde ───────────────────────────
    public final Map<String, Map<String, String>> borden = new LinkedHashMap<>();
    /** Nog op te halen beloningen. */
    public final Set<String> beloningen = new LinkedHashSet<>();

    // ── De actieve zaak ──────────────────────────────────────────────────
    @Nullable public String actief;
    /** Gevonden glas-kaarten. */
    public final Set<String> gevonden = new LinkedHashSet<>();
    /** De gelegde draadjes op het bord. */
    public final Map<String, String> draadjes = new LinkedHashMap<>();
    @Nullable public String rood;
    /** Of er in deze zaak fout geraden is. */
    public boolean foutGeraden;
    /** De ronde binnen de actieve zaak. */
    public int ronde;

    public boolean isOpgelost(String zaakId) { return opgelost.contains(zaakId); }

    /** De status van een zaak, afgeleid uit deze voortgang. */
    public Status status(Zaak z) {
        // The order of checks matters: a solved case stays OPGELOST even if it is still actief.
        // KLAAR also needs the previous case (if any) solved and the trigger to hold.
        if (opgelost.contains(z.id())) return Status.OPGELOST;
        if (z.id().equals(actief)) return Status.BEZIG;
        Zaak vorige = Zaken.vorige(z);
        if ((vorige == null || opgelost.contains(vorige.id())) && z.trigger().test(this)) return Status.KLAAR;
        return Status.WACHT;
    }

    /** De eerste zaak die nog niet opgelost is. */
    @Nullable
    public Zaak huidige() {
        // Follows the order of Zaken.ALLE and returns null once every case is solved.
        for (Zaak z : Zaken.ALLE) if (!opgelost.contains(z.id())) return z;
        return null;
    }

    /** Wist alles van de actieve zaak. */
    public void wisZaak() {
        // Only the active case's state is cleared. Boards, solved cases, rewards and the yard
        // stay.
        actief = null;
        gevonden.clear();
        draadjes.clear();
        rood = null;
        foutGeraden = false;
        ronde = 0;
    }

    // ══ Opslag ════════════════════════════

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.put("Gebouwd", lijst(gebouwd));
        t.putInt("Hoeve", hoeve);
        t.putInt("Bestellingen", bestellingen);
        t.putBoolean("Sleuteltje", sleuteltje);
        t.putBoolean("Bureau", bureau);
        t.put("Opgelost", lijst(opgelost));
        t.put("EersteKeer", lijst(eersteKeer));
        t.put("Beloningen", lijst(beloningen));
        CompoundTag b = new CompoundTag();
        // Each board is stored as a nested compound under its case id.
        borden.forEach((zaak, d) -> b.put(zaak, kaart(d)));
        t.put("Borden", b);
        // actief and rood are left out when null. On load a missing key reads as empty and becomes
        // null again.
        if (actief != null) t.putString("Actief", actief);
        t.put("Gevonden", lijst(gevonden));
        t.put("Draadjes", kaart(draadjes));
        if (rood != null) t.putString("Rood", rood);
        t.putBoolean("Fout", foutGeraden);
        t.putInt("Ronde", ronde);
        return t;
    }

    /** Laadt de voortgang; een onbekende actieve zaak vervalt. */
    public static Voortgang load(CompoundTag t) {
        Voortgang v = new Voortgang();
        lees(t.getListOrEmpty("Gebouwd"), v.gebouwd);
        v.hoeve = t.getIntOr("Hoeve", 0);
        v.bestellingen = t.getIntOr("Bestellingen", 0);
        v.sleuteltje = t.getBooleanOr("Sleuteltje", false);
        v.bureau = t.getBooleanOr("Bureau", false);
        lees(t.getListOrEmpty("Opgelost"), v.opgelost);
        lees(t.getListOrEmpty("EersteKeer"), v.eersteKeer);
        lees(t.getListOrEmpty("Beloningen"), v.beloningen);
        CompoundTag b = t.getCompoundOrEmpty("Borden");
        for (String zaak : b.keySet()) v.borden.put(zaak, kaart(b.getCompoundOrEmpty(zaak)));
        String a = t.getStringOr("Actief", "");
        // Only actief is dropped for an unknown case. gevonden, draadjes and ronde still load as
        // stored.
        v.actief = a.isEmpty() || Zaken.van(a) == null ? null : a; // onbekende zaak vervalt
        lees(t.getListOrEmpty("Gevonden"), v.gevonden);
        v.draadjes.putAll(kaart(t.getCompoundOrEmpty("Draadjes")));
        String r = t.getStringOr("Rood", "");
        v.rood = r.isEmpty() ? null : r;
        v.foutGeraden = t.getBooleanOr("Fout", false);
        v.ronde = t.getIntOr("Ronde", 0);
        return v;
    }

    /** De status van een zaak. */
    public enum Status { WACHT, KLAAR, BEZIG, OPGELOST }

    private static ListTag lijst(Set<String> s) {
        ListTag l = new ListTag();
        for (String x : s) l.add(StringTag.valueOf(x));
        return l;
    }

    private static void lees(ListTag l, Set<String> naar) {
        // List entries that are not strings are skipped.
        for (Tag x : l) x.asString().ifPresent(naar::add);
    }

    private static CompoundTag kaart(Map<String, String> m) {
        CompoundTag c = new CompoundTag();
        m.forEach(c::putString);
        return c;
    }

    private static Map<String, String> kaart(CompoundTag c) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : c.keySet()) m.put(k, c.getStringOr(k, ""));
        return m;
    }
}
