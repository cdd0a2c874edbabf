package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcMarkers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;

/** Bouwt de lijst met stappen van de questloper en leest of zet de voortgang van een speler. */
public final class QlStappen {

    private QlStappen() {}

    /** Bouwt de stappenlijst: de hoofdquests op volgorde, met gekozen bijquests na hun anker. */
    public static List<QlStap> lijst(@Nullable String klasse, boolean advancements, boolean rijdieren) {
        var hoofden = new ArrayList<Quest>();
        for (var q : Quests.alle().values()) if (q.hoofd()) hoofden.add(q);

        // Bijquests gegroepeerd per hoofdquest waarna ze komen.
        var langsDoor = new LinkedHashMap<String, List<Quest>>();
        for (var q : Quests.alle().values()) {
            if (q.hoofd()) continue;
            boolean adv = advancements && advancement(q, klasse);
            boolean rij = rijdieren && rijdier(q);
            if (adv || rij) {
                var anker = anker(q, hoofden);
                // Side quests without an anchor are left out of the list.
                if (anker != null) langsDoor.computeIfAbsent(anker, k -> new ArrayList<>()).add(q);
            }
        }

        var stappen = new ArrayList<QlStap>();
        // The opening is always step 0 and uses the id of the first main quest.
        stappen.add(new QlStap(0, 1, hoofden.isEmpty() ? "" : hoofden.get(0).id(),
                QlStap.Soort.OPENING, -1, 1, 1, false, false));
        for (int i = 0; i < hoofden.size(); i++) {
            var h = hoofden.get(i);
            // Verwacht level: het hoogste van deze en de volgende hoofdquest.
            int verwacht = i + 1 < hoofden.size() ? Math.max(h.lv(), hoofden.get(i+1).lv()) : h.lv();
            voegToe(stappen, h, verwacht, false);
            for (var voogd : langsDoor.getOrDefault(h.id(), List.of())) {
                // A side quest never expects less than its own level.
                voegToe(stappen, voogd, Math.max(voogd.lv(), verwacht), true);
            }
        }
        return stappen;
    }

    private static void voegToe(List<QlStap> stappen, Quest q, int verwachtLv, boolean extra) {
        int zone = ZoneBoeken.zoneVan(q.id());
        boolean klasseLv = q.klasse() != null;
        // Levels are capped at 100, and the expected level is never below the minimum.
        int minLv = Math.min(100, q.lv());
        verwachtLv = Math.min(100, Math.max(minLv, verwachtLv));
        // Automatische hoofdquests hoeven niet aangenomen te worden.
        if (!q.auto() || !q.hoofd())
            stappen.add(new QlStap(stappen.size(), zone, q.id(), QlStap.Soort.NEEM, -1, minLv, verwachtLv, klasseLv, extra));
        for (int di = 0; di < q.doelen().size(); di++) {
            var d = q.doelen().get(di);
            // Een level-doel vraagt minstens het gevraagde level.
            int lv = d.type() == Quest.Doel.Type.LEVEL ? Math.min(100, Math.max(minLv, d.n())) : minLv;
            stappen.add(new QlStap(stappen.size(), zone, q.id(), QlStap.Soort.DOEL, di, lv, Math.max(lv, verwachtLv), klasseLv, extra));
        }
        stappen.add(new QlStap(stappen.size(), zone, q.id(), QlStap.Soort.LEVER, -1, minLv, verwachtLv, klasseLv, extra));
    }

    /* ============================ klassen-advancements ============================ */

    /** Klasse-quest van de gekozen klasse die op een advancement afloopt? */
    static boolean advancement(Quest q, @Nullable String klasse) {
        return q.soort() == Quest.Soort.KLASSE
                && klasse != null && klasse.equals(q.klasse())
                && q.actieKlaar().startsWith("advancement:");
    }

    /* ============================ rijdieren ============================ */

    static final String RIJDIER_MELD = "rijdier:starter";

    /** Gaat deze quest over een rijdier of huisdier? */
    static boolean rijdier(Quest q) {
        return q.soort() == Quest.Soort.RIJDIER
                || q.actieKlaar().contains("huisdier:")
                || q.actieKlaar().startsWith("rijdier");
    }

    /* ============================ anker ============================ */

    /**
     * De laatste hoofdquest uit de "na"-lijst van de quest, ook via tussenliggende bijquests;
     * {@code null} als een voorganger niet bij een hoofdquest uitkomt.
     */
    static @Nullable String anker(Quest q, List<Quest> engere) {
        int lv = -1;
        for (var f : q.na()) {
            if (f.equals("@rijdier")) continue;          // markering, geen quest
            int nr = -1;
            // If an id occurs more than once, the last index wins.
            for (int i = 0; i < engere.size(); i++) if (engere.get(i).id().equals(f)) nr = i;
            if (nr < 0) {   // geen hoofdquest: zoek het anker van die bijquest
                var deel = Quests.van(f);
                var ankertje = deel != null && !deel.hoofd() ? anker(deel, engere) : null;
                if (ankertje != null) for (int i = 0; i < engere.size(); i++) if (engere.get(i).id().equals(ankertje)) nr = i;
            }
            // One unresolved predecessor makes the whole quest unanchored.
            if (nr < 0) return null;
            lv = Math.max(lv, nr);
        }
        // Example: na = [h2, a side quest anchored at h5] gives h5.
        return lv < 0 ? null : engere.get(lv).id();
    }

    /* ============================ voortgang ============================ */

    /** Is deze stap al voltooid volgens het questlog? */
    public static boolean klaar(ServerPlayer speler, QlStap s) {
        var q = s.q();
        // Opening telt als gedaan als de scène gezien is of de eerste quest al bekend is.
        if (s.soort() == QlStap.Soort.OPENING) {
            // The opening counts as done once the scene has been seen or the first quest has any
            // status other than 0.
            return Spelers.data(speler).gezien.contains("npc:opening")
                    || (q != null && Questlog.status(speler, q.id()) != 0);
        }
        // Unknown quests count as done, so huidig skips them.
        if (q == null) return true;
        return switch (s.soort()) {
            case NEEM  -> Questlog.status(speler, q.id()) != 0;
            case OPENING, LEVER -> Questlog.klaar(speler, q.id());
            case DOEL  -> Questlog.klaar(speler, q.id())
                    || (Questlog.actief(speler, q.id()) && Questlog.doelKlaar(speler, q, s.doel()));
        };
    }

    /** De eerste stap die nog niet voltooid is. */
    public static @Nullable QlStap huidig(ServerPlayer speler, List<QlStap> stappen) {
        // Null means every step is done.
        for (var s : stappen) if (!klaar(speler, s)) return s;
        return null;
    }

    /**
     * Zet de voortgang van de speler zo dat alle stappen vóór {@code tot} gedaan zijn. Quests die helemaal
     * vanaf {@code tot} beginnen worden gewist; {@code tot <= 0} zet ook de openingsscène terug.
     */
    public static void zetStand(ServerPlayer speler, List<QlStap> stappen, int tot) {
        var perQuest = new LinkedHashMap<String, List<QlStap>>();
        // Steps grouped per quest in list order. The opening is handled separately below.
        for (var s : stappen) if (s.soort() != QlStap.Soort.OPENING)
            perQuest.computeIfAbsent(s.quest(), k -> new ArrayList<>()).add(s);

        var d = Questlog.data(speler);
        // Replaces a missing or non-compound "q" entry, so the cast on the next line holds.
        if (!(d.get("q") instanceof CompoundTag)) d.put("q", new CompoundTag());
        CompoundTag kaart = (CompoundTag) d.get("q");

        for (var e : perQuest.entrySet()) {
            var q = Quests.van(e.getKey());
            var ss = e.getValue();
            if (q == null) continue;
            // The quest's last step lies before tot, so it is stored as handed in, as Questlog does.
            if (ss.get(ss.size() - 1).nr() < tot) {                            // quest al helemaal gedaan
                var klaar = new CompoundTag();
                klaar.putInt("s", Questlog.KLAAR);
                kaart.put(q.id(), klaar);
                continue;
            }
            // The quest's first step lies at or after tot, so its entry is removed.
            if (ss.get(0).nr() >= tot) { kaart.remove(q.id()); continue; }   // quest nog niet begonnen
            // Gedane doelen krijgen hun volle aantal.
            int[] v = new int[q.doelen().size()];
            // Goals before tot get their full count n; all others stay 0.
            for (var s : ss) if (s.soort() == QlStap.Soort.DOEL && s.nr() < tot) v[s.doel()] = q.doelen().get(s.doel()).n();
            var tag = new CompoundTag();
            tag.putInt("s", 1);
            tag.putIntArray("v", v);
            kaart.put(q.id(), tag);
        }

        if (tot <= 0) Spelers.data(speler).gezien.remove("npc:opening");
        // Markers and the live log are refreshed after the stored progress changes.
        NpcMarkers.vies(speler);
        Questlog.kijkLive(speler);
    }
}
