package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.dialoog.RijkDialoog;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Luchtschepen;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9Reizen;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Quest-ontvangst en het gesprek-op-rechtsklik. De weergave + opties
 * doet [Praat]; dit beslist wat een NPC zegt, of je met een aanbod te maken
 * hebt, en voert het antwoord uit (quest erbij / klaar / escorte / reis).
 */
public final class QuestMotor {

    /** Praat-sleutel voor quest-aanbod/antwoord. */
    public static final String SLEUTEL = "vr_npc";

    static final int AANNEMEN = 1;
    static final int LATER = 2;
    // Optie-nummers: 10 = rol-knop, 30/31 = vlieg erheen, 40+ klasse, 50+ quiz, 79 reiskaart, 80+ reisdoel
    static final int ROL = 10, VLIEG_STAD = 30, VLIEG_KAMP = 31, KLASSE = 40, QUIZ = 50, REIS = 80, REIS_KAART = 79;
    // Elementen-quiz: per vraag de index van de juiste optie.
    static final String[] QUIZ_VRAAG = {"zwam", "slijm", "vuur"};
    /**
     * Each entry is the index into QUIZ_OPTIE of the right answer for the question at the same
     * index in QUIZ_VRAAG. The arrays must stay the same length. Every value must stay below 3,
     * because answers are only accepted as buttons 50..52.
     */
    static final int[] QUIZ_JUIST = {0, 1, 2};
    static final String[] QUIZ_OPTIE = {"vuur", "zwam", "slijm"};

    /** Open gesprek: waar het vandaan komt, welke quest (als aanbod) + rol.
     *  [na] = actie die opgaat zodra je 't gesprek afsluit. */
    record Gesprek(String npc, int entity, String quest, String rol, String na) {}

    /**
     * One open conversation per player. Each open() replaces the previous one without running its
     * follow-up action.
     */
    private static final Map<UUID, Gesprek> LOPEND = new ConcurrentHashMap<>();

    // ── plug-points ──
    /** Extra acties per naam ("naam:arg" → krijgt het deel na de eerste ':' mee). */
    public static final Map<String, BiConsumer<ServerPlayer, String>> ACTIES = new ConcurrentHashMap<>();
    /** Hooks die ALS EERSTE een klik mogen afhandelen; true = afgehandeld (overslaan). */
    public static final List<BiPredicate<ServerPlayer, RijkGuh>> KLIK_VOOR = new CopyOnWriteArrayList<>();

    /**
     * Een extra optie in gesprekken met een bepaalde npc.
     * Verschijnt zolang {@code zichtbaar} klopt.
     */
    public record ExtraOptie(String tekstKey, Predicate<ServerPlayer> zichtbaar,
                             Consumer<ServerPlayer> doe) {}

    /** npc-id → extra opties. */
    public static final Map<String, List<ExtraOptie>> EXTRA = new ConcurrentHashMap<>();
    static final int EXTRA_OPTIE = 70; // 70+i
    private static final Map<UUID, List<ExtraOptie>> EXTRA_OPEN = new ConcurrentHashMap<>();

    /** Basis-opties + de extra's die nu voor deze speler gelden. */
    private static Praat.Optie[] metExtra(ServerPlayer p, String npc, Praat.Optie... basis) {
        List<ExtraOptie> zicht = new ArrayList<>();
        for (ExtraOptie e : EXTRA.getOrDefault(npc, List.of())) {
            if (e.zichtbaar().test(p)) zicht.add(e);
        }
        // This is overwritten on every call, even with an empty list, so a later conversation
        // replaces the earlier buttons. Visibility is tested when the conversation opens, not when
        // a button is clicked.
        EXTRA_OPEN.put(p.getUUID(), zicht);
        List<Praat.Optie> l = new ArrayList<>(List.of(basis));
        for (int i = 0; i < zicht.size(); i++) {
            // Button 70+i maps to index i of the list stored above. Only 70..79 are handled in
            // antwoord, so at most ten extras respond.
            l.add(new Praat.Optie(EXTRA_OPTIE + i, zicht.get(i).tekstKey()));
        }
        return l.toArray(new Praat.Optie[0]);
    }

    private QuestMotor() {}

    static void init() {
        Praat.luister(SLEUTEL, QuestMotor::antwoord);
        // Portret bij een npc-naam: het model van die NPC (staand/zittend).
        Praat.portretBron(naamKey -> {
            // The prefix is stripped to get the npc id, for example "vadsrijk.npc.naam.kapitein"
            // gives "kapitein". Other keys, or unknown npcs, get no portrait.
            if (!naamKey.startsWith("vadsrijk.npc.naam.")) return null;
            NpcDef d = Npcs.van(naamKey.substring("vadsrijk.npc.naam.".length()));
            return d == null ? null : Praat.guhPortret(Npcs.type(d.id()), d.variant(), d.kleren(),
                    d.gedrag() == NpcDef.Gedrag.ZITTEN);
        });
    }

    /** Rechtsklik op een quest-npc: escorte → quiz → praat-doelen → klaar-melden → aanbod → voortgang → idle-rol. */
    public static void klik(ServerPlayer p, RijkGuh npc) {
        // Een nieuw gesprek rondt het vorige eerst af (inclusief z'n naloop-actie).
        afronden(p);
        String id = npc.npcId();
        // An npc without an id is ignored, but the previous conversation has already been
        // finished.
        if (id.isEmpty()) return;
        // Hooks eerst; die hebben voorrang op alles.
        for (BiPredicate<ServerPlayer, RijkGuh> h : KLIK_VOOR) if (h.test(p, npc)) return;

        // Escorte-kopie die nog niet aangekomen is: alleen een melding.
        if (npc.isKopie()) {
            Escortes.Escorte e = Escortes.vanKopie(npc);
            // A copy whose escort no longer exists, or has not yet arrived, only shows a message.
            // Arrived copies continue through the normal flow.
            if (e == null || !e.aangekomen()) {
                boolean mijn = e != null && Escortes.hoort(p, e);
                p.sendOverlayMessage(Component.translatable(
                        mijn ? "vadsrijk.npc.escorte.volgt" : "vadsrijk.npc.escorte.ander",
                        npc.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
                return;
            }
        }

        List<Praat.Regel> regels = new ArrayList<>();

        // Escorte-doel van een actieve quest: kopie spawnt naast de npc en loopt mee.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (d.type() == Quest.Doel.Type.ESCORTE && d.doel().equals(id)
                        && !Questlog.doelKlaar(p, q, i)) {
                    // This is read before start(), so a call that returns an already-running copy
                    // only shows the overlay and does not replay the lines.
                    boolean al = Escortes.van(p, q.id(), i) != null;
                    RijkGuh kopie = Escortes.start(p, npc, q, i);
                    if (kopie != null && !al) {
                        if (q.praat().containsKey(id)) {
                            regels.addAll(regels(p, npc, q.praat().get(id), q.sleutel() + ".praat." + id + "."));
                        } else {
                            regels.add(new Praat.Regel(npc, "", "vadsrijk.npc.escorte.volgt", npc.getDisplayName()));
                        }
                        open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", ""));
                        return;
                    }
                    // Escorte liep al of kon niet starten: alleen een melding.
                    p.sendOverlayMessage(Component.translatable("vadsrijk.npc.escorte.volgt",
                            npc.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
                    return;
                }
            }
        }

        // Elementen-quiz actief en nog open → die gaat voor.
        Quest quiz = Quests.van("hq03b_elementen");
        if (quiz != null && id.equals(quiz.gever()) && Questlog.actief(p, quiz.id())
                && !Questlog.doelKlaar(p, quiz, 0)) {
            quiz(p, npc, false);
            return;
        }

        // Actieve doel-npc: tel 't gepraat, leg z'n regels erbij (maar inleveren gaat voor).
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                final Quest.Doel d = q.doelen().get(i);
                if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(id) && !Questlog.doelKlaar(p, q, i)) {
                    // Matching by identity counts only this exact goal, not other PRAAT goals
                    // aimed at the same npc.
                    Questlog.tel(p, Quest.Doel.Type.PRAAT, x -> x == d, 1);
                    List<String> sprekers = q.praat().get(id);
                    // When this npc is also the hand-in npc, its talk lines are left out here. The
                    // completion branch below shows its "klaar" lines instead.
                    if (sprekers != null && !q.inleveren().equals(id)) regels.addAll(regels(p, npc, sprekers, q.sleutel() + ".praat." + id + "."));
                }
            }
        }

        // Inleveren: alle doelen klaar → voltooien. "start:"-acties gaan meteen,
        // andere acties wachten tot het gesprek afgesloten wordt.
        for (Quest q : Questlog.actieve(p)) {
            if (q.inleveren().equals(id) && Questlog.allesKlaar(p, q)) {
                Questlog.voltooi(p, q);
                String na = q.actieKlaar();
                // "start:" actions run at once and are cleared, so travel options can still be
                // offered. Any other action waits until the conversation closes.
                if (na.startsWith("start:")) { doeActie(p, na, npc); na = ""; }
                NpcVolg.meldVolgende(p, q);
                regels.addAll(regels(p, npc, q.klaar(), q.sleutel() + ".klaar."));
                // Reis-keuze alleen als er geen naloop-actie is
                open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", na),
                        na.isEmpty() ? reisOpties(p, id) : new Praat.Optie[0]);
                return;
            }
        }
        // Praat-regels verzameld → tonen. Geen ja/later.
        if (!regels.isEmpty()) {
            open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", ""), reisOpties(p, id));
            return;
        }

        // Beschikbaar aanbod → ja/later (hoofdquests: één doorgaan-optie).
        for (Quest q : Quests.alle().values()) if (q.gever().equals(id) && (!q.auto() || q.hoofd()) && Questlog.beschikbaar(p, q)) {
            regels.addAll(regels(p, npc, q.aanbod(), q.sleutel() + ".aanbod."));
            if (q.hoofd()) open(p, npc, regels, new Gesprek(id, npc.getId(), q.id(), "", ""),
                    new Praat.Optie(AANNEMEN, "vadsrijk.npc.optie.hoofd"));
            // ja → in [antwoord] afgehandeld; later → sluiten
            else open(p, npc, regels, new Gesprek(id, npc.getId(), q.id(), "", ""),
                    new Praat.Optie(AANNEMEN, "vadsrijk.npc.optie.ja"), new Praat.Optie(LATER, "vadsrijk.npc.optie.later"));
            return;
        }

        // Quest van of voor deze npc loopt nog: bezig-regel + stap-hint.
        NpcDef eigen = Npcs.van(id);
        String eigenRol = eigen == null ? null : eigen.rol();
        for (Quest q : Questlog.actieve(p)) {
            if (!q.gever().equals(id) && !q.inleveren().equals(id)) continue;
            // Klassekiezer met een open klasse-doel: meteen de keuze.
            if ("klasse".equals(eigenRol) && heeftOpen(p, q, Quest.Doel.Type.KLASSE)) {
                klasseKeuze(p, npc);
                return;
            }
            regels.add(new Praat.Regel(npc, "", q.sleutel() + ".bezig"));
            QuestStap s = QuestStap.van(p, q);
            regels.add(new Praat.Regel(npc, "", "vadsrijk.npc.stap.hint", s.wat(), s.waar()));
            // Reis-npc: z'n bezig-regel opent de reis-keuze.
            Praat.Optie[] reis = reisOpties(p, id);
            if (reis.length > 0) {
                regels.add(new Praat.Regel(npc, "", "vadsrijk.npc.reis.kies." + id));
                open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", ""), reis);
            } else if (dienst(eigenRol)) {   // npc met dienst → rol-knop hoort erbij
                open(p, npc, regels, new Gesprek(id, npc.getId(), "", eigenRol, ""),
                        metExtra(p, id, new Praat.Optie(ROL, "vadsrijk.npc.optie.rol." + eigenRol)));
            } else open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", ""), metExtra(p, id)); // alleen de extra's
            return;
        }
        // Rijdier-quest teaser.
        Quest teaser = RijdierQuests.teaser(p, id);
        if (teaser != null) {
            regels.add(new Praat.Regel(npc, "", "vadsrijk.npc.rijdierquest.teaser." + teaser.id()));
            if (dienst(eigenRol)) open(p, npc, regels, new Gesprek(id, npc.getId(), "", eigenRol, ""),
                    metExtra(p, id, new Praat.Optie(ROL, "vadsrijk.npc.optie.rol." + eigenRol)));
            else open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", ""));
            return;
        }
        // Zone-poort: "binnenkort"-regel van deze npc.
        Praat.Regel binnenkort = ZonePoort.binnenkortRegel(p, npc, id);
        if (binnenkort != null) {
            regels.add(binnenkort);
            open(p, npc, regels, new Gesprek(id, npc.getId(), "", "", ""), reisOpties(p, id));
            return;
        }
        // Idle → rol
        NpcDef def = Npcs.van(id);
        rol(p, npc, def == null ? null : def.rol());
    }

    /** Krijgt deze rol een eigen rol-knop? Niet voor de vaste rollen,
     *  de klasse-, questbord- en luchtschip-rollen. */
    static boolean dienst(@Nullable String rol) {
        return rol != null && !List.of("training", "kampwacht", "marktguh", "klasse", "questbord", "versteend",
                "luchtschip", "luchtschip_kamp", "luchtschip_z2", "luchtschip_z5").contains(rol);
    }

    /** Heeft deze quest nog een open doel van dit type? */
    static boolean heeftOpen(ServerPlayer p, Quest q, Quest.Doel.Type t) {
        for (int i = 0; i < q.doelen().size(); i++) {
            if (q.doelen().get(i).type() == t && !Questlog.doelKlaar(p, q, i)) return true;
        }
        return false;
    }

    /** Open een gesprek en onthoud het voor deze speler. */
    static void open(ServerPlayer p, @Nullable Entity npc, List<Praat.Regel> regels, Gesprek g, Praat.Optie... opties) {
        LOPEND.put(p.getUUID(), g);
        Praat.scene(p, SLEUTEL, regels, opties);
    }

    /** Regels bouwen: "npc" = de spreker, "jij" = de speler, anders een andere npc op id. */
    public static List<Praat.Regel> regels(ServerPlayer p, @Nullable Entity npc, List<String> sprekers, String prefix) {
        List<Praat.Regel> l = new ArrayList<>();
        for (int i = 0; i < sprekers.size(); i++) {
            String s = sprekers.get(i), key = prefix + i;
            // "npc:shock" e.d. = emotie-suffix
            int dubbel = s.indexOf(':');
            // Only the first ':' splits, and a ':' at index 0 is not treated as an emotion. For
            // example, "npc:shock" registers emotion "shock" for this key and speaks as "npc".
            if (dubbel > 0) { RijkDialoog.emotie(key, s.substring(dubbel + 1)); s = s.substring(0, dubbel); }
            if (s.equals("npc")) l.add(new Praat.Regel(npc, "", key));
            else if (s.equals("jij")) l.add(new Praat.Regel(p, "vadsrijk.npc.jij", key));
            else {
                RijkGuh ander = p.level() instanceof ServerLevel sl ? Npcs.levend(sl, s) : null;
                NpcDef d = Npcs.van(s);
                // Alleen binnen 16 blokken spreekt de npc zelf; anders alleen z'n naam
                boolean bij = ander != null && ander.distanceTo(p) < 16;
                l.add(new Praat.Regel(bij ? ander : null,
                        d == null ? "vadsrijk.npc.verteller" : d.naamKey(), key));
            }
        }
        return l;
    }

    // ── rollen ──
    private static void rol(ServerPlayer p, RijkGuh npc, @Nullable String rol) {
        String id = npc.npcId();
        String gedag = NpcDef.gedagKey(id, p.getRandom());

        // Marktguh klaar om ontmaskerd te worden: ontmasker-dialoog, daarna de actie.
        if ("marktguh".equals(rol) && klaarVoorOntmaskeren(p)) {
            // The five speakers map to keys ...dialoog.0 to .4. "ontmasker" runs once the player
            // closes the conversation.
            open(p, npc, regels(p, npc, java.util.List.of("jij", "npc", "npc", "jij", "npc"),
                "vadsrijk.npc.spion.dialoog."),
                    new Gesprek(id, npc.getId(), "", "", "ontmasker"));
            return;
        }

        // Stap-hint vooraan, als die er is.
        Praat.Regel hint = hint(p, id, npc);
        // Geen rol of een vaste rol: gewone gedag met de extra's.
        if (rol == null || rol.equals("training") || rol.equals("kampwacht") || rol.equals("marktguh")) {
            if (hint != null) open(p, npc, List.of(hint), new Gesprek(id, npc.getId(), "", "", ""), metExtra(p, id));
            else praat(p, npc, gedag, new Gesprek(id, npc.getId(), "", "", ""), metExtra(p, id));
            return;
        }
        switch (rol) {
            case "luchtschip", "luchtschip_kamp", "luchtschip_z2", "luchtschip_z5", "luchtschip_z3" -> {
                // Zonder hint: meteen de reiskaart. Met hint: hint + reis-keuze.
                if (hint == null) { Reiskaart.open(p); break; }
                List<Praat.Regel> l = new ArrayList<>();
                l.add(hint);
                l.add(new Praat.Regel(npc, "", "vadsrijk.npc.reis.kies." + id));
                open(p, npc, l, new Gesprek(id, npc.getId(), "", rol, ""), reisOpties(p, id));
            }
            case "klasse" -> klasseKeuze(p, npc);
            case "questbord" -> questbord(p, npc);
            default -> {
                List<Praat.Regel> l = new ArrayList<>();
                if (hint != null) l.add(hint);
                l.add(new Praat.Regel(npc, "", gedag));
                open(p, npc, l, new Gesprek(id, npc.getId(), "", rol, ""),
                        metExtra(p, id, new Praat.Optie(ROL, "vadsrijk.npc.optie.rol." + rol)));
            }
        }
    }

    /** Stap-hint van de hoofdlijn, als deze npc de laatst voltooide hoofdquest innam. Anders: geen hint. */
    @Nullable
    static Praat.Regel hint(ServerPlayer p, String id, Entity npc) {
        List<Quest> gedaan = QuestStap.hoofdGedaan(p);
        QuestStap s = QuestStap.hoofdlijn(p);
        // Only the most recently completed main quest counts, and only if this npc was its hand-in
        // npc.
        if (gedaan.isEmpty() || s == null || !gedaan.get(gedaan.size() - 1).inleveren().equals(id)) return null;
        return new Praat.Regel(npc, "", "vadsrijk.npc.stap.hint", s.wat(), s.waar());
    }

    /** Een willekeurige quiz-vraag, vers of na een fout antwoord. */
    static void quiz(ServerPlayer p, RijkGuh npc, boolean fout) {
        // The question is drawn at random each time, so the same one can come back after a wrong
        // answer.
        int v = p.getRandom().nextInt(QUIZ_VRAAG.length);
        List<Praat.Regel> l = new ArrayList<>();
        if (fout) l.add(new Praat.Regel(npc, "", "vadsrijk.npc.quiz.fout"));
        l.add(new Praat.Regel(npc, "", "vadsrijk.npc.quiz.vraag." + QUIZ_VRAAG[v]));
        Praat.Optie[] o = new Praat.Optie[QUIZ_OPTIE.length];
        for (int i = 0; i < o.length; i++) o[i] = new Praat.Optie(QUIZ + i, "vadsrijk.npc.quiz." + QUIZ_OPTIE[i]);
        open(p, npc, l, new Gesprek(npc.npcId(), npc.getId(), "", "quiz:" + QUIZ_JUIST[v], ""), o);
    }

    /** Spion klaar om ontmaskerd te worden: eerste doel klaar, tweede nog open. */
    static boolean klaarVoorOntmaskeren(ServerPlayer p) {
        Quest q = Quests.van("geheim_spion");
        return q != null && Questlog.actief(p, q.id())
                && Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 1);
    }

    /** Eén korte zin van de npc. */
    private static void praat(ServerPlayer p, Entity npc, String key, Gesprek g, Praat.Optie... opties) {
        open(p, npc, List.of(new Praat.Regel(npc, "", key)), g, opties);
    }

    // ── reis-keuze ──
    /** Bestemmingen per reis-npc. */
    public static final Map<String, List<String>> REIZEN = new ConcurrentHashMap<>(Map.of(
            "kapitein", List.of("zwamzoet", "kandijkom", "schemerwortel"),
            "luchtschipper", List.of("knuffelkamp", "kandijkom", "schemerwortel"),
            "z2_kapitein", List.of("zwamzoet", "knuffelkamp", "schemerwortel"),
            "z3_kapitein", List.of("zwamzoet", "kandijkom", "knuffelkamp")));
    /** Per speler welke bestemming op welke knop hangt. */
    private static final Map<UUID, List<String>> REIS_OPEN = new ConcurrentHashMap<>();
    /** Test-haak: vervangt de vlucht en krijgt "van>naar" door. */
    @Nullable static BiConsumer<ServerPlayer, String> VLIEG_TEST;

    public static final int REIS_OPTIE = 80; // knop 80+i
    public static final int AANNEMEN_OPTIE = AANNEMEN; // 1

    public static boolean reisNpc(String npc) { return REIZEN.containsKey(npc); }

    /** De bestemmingen van deze reis-npc die de speler nu mag zien. */
    public static List<String> reisDoelen(ServerPlayer p, String npc) {
        List<String> l = new ArrayList<>();
        for (String naar : REIZEN.getOrDefault(npc, List.of())) {
            // Hidden destinations get no button at all. Visible ones can still be locked by
            // reisSlot.
            if (naar.equals("kandijkom") && !NpcApi.zone1Klaar(p)) continue;
            if (naar.equals("schemerwortel") && !Z3Reizen.zone2Klaar(p)) continue;
            if (naar.equals("hoogvads") && !Z5Verhaal.magZien(p)) continue;
            if (naar.equals("zijdeland") && !Z6Verhaal.magZien(p)) continue;
            if (naar.equals("vadswatt") && !Z7Verhaal.magZien(p)) continue;
            if (naar.equals("ridderrijk") && !Z8Reizen.magZien(p)) continue;
            if (naar.equals("opengeslagen_boek") && !Z9Reizen.magZien(p)) continue;
            if (naar.equals("lampionkust") && !Z3NpcApi.zone3Klaar(p)) continue;
            l.add(naar);
        }
        return l;
    }

    /** Sleutel van de reden waarom deze reis nog op slot zit — anders null. */
    @Nullable
    public static String reisSlot(ServerPlayer p, String naar) {
        // De zone-poort gaat voor.
        String poort = ZonePoort.reisSlot(p, naar);
        // The zone-gate reason takes precedence over the per-destination checks below.
        if (poort != null) return poort;
        return switch (naar) {
        case "zwamzoet" -> Questlog.klaar(p, "hq05_klodderreus") || Questlog.actief(p, "hq06_zwamzoet")
                ? null : "vadsrijk.npc.reis.slot.zwamzoet";
        // Al met de splinterpieken-quest bezig: open. Anders eerst verhaal, dan level.
        case "kandijkom" -> Questlog.status(p, "z2_hq01_splinterpieken") != 0 ? null
                : !NpcApi.zone1Klaar(p) ? "vadsrijk.npc.reis.slot.kandijkom_verhaal"
                : Spelers.level(p) < 20 ? "vadsrijk.npc.reis.slot.kandijkom_level"
                : null;
        case "schemerwortel" -> Z3Reizen.slot(p);
        case "lampionkust" -> Z4Verhaal.slot(p);
        case "hoogvads" -> Z5Verhaal.slot(p);
        case "zijdeland" -> Z6Verhaal.slot(p);
        case "vadswatt" -> Z7Verhaal.slot(p);
        case "ridderrijk" -> Z8Reizen.slot(p);
        case "opengeslagen_boek" -> Z9Reizen.slot(p);
        default -> null;
        };
    }

    static Praat.Optie[] reisOpties(ServerPlayer p, String npc) {
        if (!reisNpc(npc)) return new Praat.Optie[0];
        List<String> doelen = reisDoelen(p, npc);
        REIS_OPEN.put(p.getUUID(), doelen);
        // Slot 0 is always the travel-map button, so 3 destinations give 4 buttons.
        Praat.Optie[] o = new Praat.Optie[doelen.size() + 1];
        o[0] = new Praat.Optie(REIS_KAART, "vadsrijk.npc.optie.reiskaart");
        for (int i = 0; i < doelen.size(); i++) {
            String naar = doelen.get(i);
            // Bestemming op slot: knop met ".slot"-sleutel
            String slot = reisSlot(p, naar);
            o[i + 1] = new Praat.Optie(REIS + i,
                    "vadsrijk.npc.optie.vlieg." + naar + (slot != null ? ".slot" : ""));
        }
        return o;
    }

    /** Voert de reis uit (of meldt hem aan de test-haak). */
    public static void vliegNaar(ServerPlayer p, String van, String naar) {
        // With the test hook set, no flight happens at all. The hook receives for example
        // "kapitein>zwamzoet".
        if (VLIEG_TEST != null) { VLIEG_TEST.accept(p, van + ">" + naar); return; }
        switch (naar) {
            case "zwamzoet" -> {
                // This uses the story flight unless the player comes from z2_kapitein or already
                // stands inside zone 2. In those cases the zone-2 harbour action is used.
                if (!van.equals("z2_kapitein") && !QuestStap.zone2(p.getX(), p.getZ()))
                    Verhaal.vlieg(p, "zwamzoet");
                else doeActie(p, "z2_vlieg:haven", null);
            }
            case "kandijkom" -> {
                // Splinterpieken-quest mee aannemen als die beschikbaar is.
                Quest q = Quests.van("z2_hq01_splinterpieken");
                // The quest is accepted before the flight, and only when it is still available.
                if (q != null && Questlog.beschikbaar(p, q)) Questlog.neemAan(p, q);
                doeActie(p, "z2_vlieg:kandijkom", null);
            }
            case "schemerwortel" -> doeActie(p, "z3_vlieg:honingtak", null);
            case "lampionkust" -> doeActie(p, "z4_vlieg:lampionhaven", null);
            case "hoogvads" -> doeActie(p, "z5_vlieg", null);
            case "zijdeland" -> doeActie(p, "z6_vlieg", null);
            case "vadswatt" -> doeActie(p, "z7_vlieg", null);
            case "ridderrijk" -> doeActie(p, "z8_reis", null);
            case "opengeslagen_boek" -> doeActie(p, "z9_reis", null);
            // Any unknown destination flies to knuffelkamp.
            default -> Verhaal.vlieg(p, "knuffelkamp");
        }
    }

    /** Test-haak: kies een optie zonder spreker. */
    public static void kiesVoorTest(ServerPlayer p, int optie) { antwoord(p, null, optie); }

    public static List<String> reisOpen(ServerPlayer p) { return REIS_OPEN.getOrDefault(p.getUUID(), List.of()); }

    // ── klasse-keuze ──
    static void klasseKeuze(ServerPlayer p, Entity npc) {
        // Bestaat er een eigen klasse-kies-rol, dan gaat die voor.
        if (NpcRollen.bestaat("klasse_kiezen")) {
            // The open dialogue is closed before the dedicated role takes over the class choice.
            Praat.sluit(p);
            NpcRollen.doe("klasse_kiezen", p);
            return;
        }
        List<Praat.Optie> opties = new ArrayList<>();
        List<Klasse> alle = new ArrayList<>(Klassen.alle());
        // At most 9 classes get a button, matching the 40..48 range accepted in antwoord.
        for (int i = 0; i < alle.size() && i < 9; i++) {
            opties.add(new Praat.Optie(KLASSE + i, alle.get(i).naamKey()));
        }
        open(p, npc, List.of(new Praat.Regel(npc, "", "vadsrijk.npc.rol.klasse.kies")),
                new Gesprek("priesteres", npc.getId(), "", "klasse", ""), opties.toArray(new Praat.Optie[0]));
    }

    static void kiesKlasse(ServerPlayer p, String klasse) {
        if (Klassen.van(klasse) == null) return;
        Spelers.data(p).klasse = klasse;
        // Choosing a class always resets vads to -1.
        Spelers.data(p).vads = -1;
        Spelers.sync(p);
        // Gekozen klasse groot in beeld.
        RijkScenes.titel(p,
                Component.translatable(Klassen.van(klasse).naamKey()).withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("vadsrijk.npc.klasse.gekozen"), 60, 0xFF8AD0);
        NpcApi.meld(p, "klasse", klasse);
        Tips.toon(p, "vadsrijk.npc.tip.skill");
    }

    // ── Questbord: lijst van beschikbare zijquests ──
    private static void questbord(ServerPlayer p, RijkGuh npc) {
        MutableComponent lijst = Component.empty();
        int n = 0;
        for (Quest q : Quests.alle().values()) {
            if (q.soort() != Quest.Soort.ZIJ || q.auto() || !Questlog.beschikbaar(p, q)) continue;
            // At most 8 quests are listed. n counts only listed quests, so "empty" means none were
            // available.
            if (n >= 8) break; // hooguit 8
            NpcDef d = Npcs.van(q.gever());
            lijst.append(Component.literal("\n• ")).append(Component.translatable(q.titelKey()))
                    .append(Component.literal(" (")).append(d == null ? Component.literal("?") : Component.translatable(d.naamKey())).append(")");
            n++;
        }
        String key = n == 0 ? "vadsrijk.npc.rol.questbord.leeg" : "vadsrijk.npc.rol.questbord.lijst";
        // This is stored directly because Praat.open bypasses open(). The board has no buttons and
        // no follow-up action.
        LOPEND.put(p.getUUID(), new Gesprek(npc.npcId(), npc.getId(), "", "", ""));
        Praat.open(p, npc, SLEUTEL, key, lijst);
    }

    /**
     * Het antwoord op een gesprek. [spreker] = de npc, of null (bv. vanuit een test).
     */
    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        Gesprek g = LOPEND.get(p.getUUID());
        if (g == null) return;
        // A negative option means the conversation was closed. Here the follow-up action gets the
        // speaker, unlike afronden, which passes null.
        if (optie < 0) {                      // gesprek gesloten: opruimen en naloop-actie uitvoeren
            LOPEND.remove(p.getUUID());
            if (!g.na().isEmpty()) doeActie(p, g.na(), spreker);
            return;
        }
        if (optie == AANNEMEN) {
            Quest q = Quests.van(g.quest());
            // The quest id is dropped from the open conversation before anything else, so a second
            // "accept" click cannot take the quest again. The follow-up action is kept so it still
            // runs exactly once, in afronden below. If the quest is no longer available, the
            // conversation stays open without a quest.
            LOPEND.put(p.getUUID(), new Gesprek(g.npc(), g.entity(), "", "", g.na()));
            if (q != null && Questlog.beschikbaar(p, q)) {
                Questlog.neemAan(p, q);
                startEscorte(p, q, spreker);
                Praat.sluit(p);
                afronden(p);
                if (!q.actieAanname().isEmpty()) doeActie(p, q.actieAanname(), spreker);
            }
        } else if (optie == LATER) {
            Praat.sluit(p);
            afronden(p);
        } else if (optie == ROL) {
            Praat.sluit(p);
            afronden(p);
            if (!NpcRollen.doe(g.rol(), p)) {
                p.sendSystemMessage(Component.translatable(
                        "vadsrijk.npc.rol.nog_niet",
                        Component.translatable("vadsrijk.npc.optie.rol." + g.rol())
                ).withStyle(ChatFormatting.GRAY));
            }
        } else if (optie == VLIEG_STAD || optie == VLIEG_KAMP) {
            Praat.sluit(p);
            afronden(p);
            Verhaal.vlieg(p, optie == VLIEG_STAD ? "zwamzoet" : "knuffelkamp");
        } else if (optie >= QUIZ && optie < QUIZ + 3) {
            Praat.sluit(p);
            afronden(p);
            // The npc is looked up again by entity id, because it may have despawned since the
            // question.
            RijkGuh npc = p.level().getEntity(g.entity()) instanceof RijkGuh r ? r : null;
            // The role field carries "quiz:<correct index>". For example, question 1 has
            // QUIZ_JUIST[1] = 1, so only button 51 counts as right.
            if (g.rol().equals("quiz:" + (optie - QUIZ))) {
                // Juist: melden + tip, daarna gewoon (door)praten.
                NpcApi.meld(p, "quiz", "elementen");
                Tips.toon(p, "vadsrijk.npc.tip.elementen");
                // A right answer restarts the whole click decision, so whichever branch now
                // applies gives the reply. If the entity is gone or is not a RijkGuh, nothing
                // further happens.
                if (npc != null) klik(p, npc);
            } else if (npc != null) quiz(p, npc, true);
        } else if (optie == REIS_KAART) {
            Praat.sluit(p);
            afronden(p);
            Reiskaart.open(p);
        } else if (optie >= REIS && optie < REIS + 5) {
            // The button list is taken out on the first click. A repeated or stale travel click
            // finds nothing and does nothing. A button past the end of the list is ignored in the
            // same way.
            List<String> l = REIS_OPEN.remove(p.getUUID()); // eenmalig
            if (l == null || optie - REIS >= l.size()) return;
            String naar = l.get(optie - REIS);
            String slot = reisSlot(p, naar);
            if (slot != null) {
                // Op slot: de npc zegt waarom, het gesprek blijft lopen.
                RijkGuh npc = p.level().getEntity(g.entity()) instanceof RijkGuh r ? r : null;
                // A locked destination re-shows only the reason, with no buttons. The replacement
                // conversation has no role and no follow-up action, so closing it runs nothing.
                LOPEND.put(p.getUUID(), new Gesprek(g.npc(), g.entity(), "", "", ""));
                Praat.scene(p, SLEUTEL, List.of(new Praat.Regel(npc, "", ZonePoort.sleutel(slot),
                        ZonePoort.args(p, slot))));
                return;
            }
            Praat.sluit(p);
            afronden(p);
            // If luxe returns false, no flight happens.
            if (!Luchtschepen.luxe(p, naar, VLIEG_TEST != null)) return;
            vliegNaar(p, g.npc(), naar);
        } else if (optie >= EXTRA_OPTIE && optie < EXTRA_OPTIE + 10) {
            List<ExtraOptie> l = EXTRA_OPEN.remove(p.getUUID());
            Praat.sluit(p);
            afronden(p);
            if (l != null && optie - EXTRA_OPTIE < l.size()) l.get(optie - EXTRA_OPTIE).doe().accept(p);
        } else if (optie >= KLASSE && optie < KLASSE + 9) {
            // Indices must line up with klasseKeuze, which numbers the classes in the same
            // Klassen.alle() order.
            List<Klasse> alle = new ArrayList<>(Klassen.alle());
            Praat.sluit(p);
            afronden(p);
            if (optie - KLASSE < alle.size()) kiesKlasse(p, alle.get(optie - KLASSE).id());
        }
    }

    /**
     * Rondt het lopende gesprek af en voert z'n naloop-actie uit.
     * Zonder lopend gesprek doet dit niets.
     */
    public static void afronden(ServerPlayer p) {
        Gesprek g = LOPEND.remove(p.getUUID());
        // The follow-up action runs without a speaker. Running this with no open conversation does
        // nothing.
        if (g != null && !g.na().isEmpty()) doeActie(p, g.na(), null);
    }

    /** Start de escorte-doelen van deze quest die bij de spreker horen. */
    static void startEscorte(ServerPlayer p, Quest q, @Nullable Entity spreker) {
        for (int i = 0; i < q.doelen().size(); i++) {
            Quest.Doel d = q.doelen().get(i);
            if (d.type() == Quest.Doel.Type.ESCORTE && spreker instanceof RijkGuh g && g.npcId().equals(d.doel()))
                Escortes.start(p, g, q, i);
        }
    }

    // ── acties ("naam:arg:arg") ──
    public static void doeActie(ServerPlayer p, String actie, @Nullable Entity spreker) {
        if (actie.isEmpty()) return;
        // Arguments are colon-separated. "advancement" needs a whole number as its third part.
        String[] a = actie.split(":");
        switch (a[0]) {
            // Without a speaker, the player is passed as the entity.
            case "klasse" -> klasseKeuze(p, spreker != null ? spreker : p);
            case "bam" -> Verhaal.bam(p);
            case "kampklodder" -> NpcRollen.doe("kampklodder", p);
            case "luchtschip" -> Verhaal.vlieg(p, "zwamzoet");
            case "cliffhanger" -> Verhaal.cliffhanger(p);
            case "ontmasker" -> Verhaal.ontmasker(p);
            // "rijdier:<soort>"; zonder arg het wolkenschaapje
            case "rijdier" -> { if (!NpcRollen.doe("rijdier", p, a.length > 1 ? a[1] : "wolkenschaapje"))
                p.sendSystemMessage(Component.translatable("vadsrijk.npc.rijdier.later").withStyle(ChatFormatting.GRAY)); }
            // "advancement:<tak>:<index>"; tak zonder arg → je eigen klasse, index zonder arg → 1
            case "advancement" -> Verhaal.advancement(p,
                a.length > 1 ? a[1] : Spelers.data(p).klasse,
                a.length > 2 ? Integer.parseInt(a[2]) : 1);
            // "start:<quest>": neemt die quest aan als hij nog niet begonnen is
            case "start" -> { Quest q = a.length > 1 ? Quests.van(a[1]) : null;
                // Status 0 means not started, so a quest already running or finished is left
                // alone.
                if (q != null && Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q); }
            default -> { BiConsumer<ServerPlayer, String> x = ACTIES.get(a[0]); // geregistreerde actie, krijgt alles na de eerste ':'
                // A registered action receives everything after the first ':', including further
                // colons. For example, "foo:a:b" passes "a:b", and "foo" passes "".
                if (x != null) x.accept(p, actie.indexOf(':') < 0 ? "" : actie.substring(actie.indexOf(':') + 1)); }
        }
    }

    /** Vergeet het lopende gesprek van deze speler. */
    public static void vergeet(ServerPlayer p) { LOPEND.remove(p.getUUID()); }
}
