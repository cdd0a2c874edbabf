package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.LevelKloof;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstWezens;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

public record QuestStap(String quest, boolean hoofd, Component titel, Component wat, Component waar, @Nullable BlockPos doel, @Nullable Component extra) {
    public static final String P = "vadsrijk.npc.stap.";
    public static final String PLEK = "vadsrijk.npc.plek.";

    /**
     * De volgende stap op de hoofdlijn voor deze speler, of null als elke hoofd-quest klaar of
     * gemist is.
     */
    public static @Nullable QuestStap hoofdlijn(ServerPlayer p) {
        // The order of Quests.alle() decides which main quest is next. The first one neither done
        // nor missed wins, even if a later one is further along.
        for (Quest q : Quests.alle().values()) {
            if (!q.hoofd() || Questlog.klaar(p, q.id()) || AmbachtVerhaal.gemist(p, q.id())) continue;
            // Een zone-poort kan de stap voor deze quest overnemen.
            QuestStap vervolgd = ZonePoort.vervolgd(p, q);
            // A zone-gate step, when present, replaces the normal step for this quest.
            return vervolgd != null ? vervolgd : van(p, q);
        }
        return null;
    }

    /** De hoofd-quests die deze speler al klaar heeft. */
    public static List<Quest> hoofdGedaan(ServerPlayer p) {
        List<Quest> l = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (q.hoofd() && Questlog.klaar(p, q.id())) l.add(q);
        }
        return l;
    }

    /** De volgende stap voor een bepaalde quest, voor deze speler. */
    public static QuestStap van(ServerPlayer p, Quest q) {
        Component titel = Component.translatable(q.titelKey());
        int lv = Questlog.lvVoor(p, q);
        if (Questlog.actief(p, q.id())) {
            // Onder het quest-level: een advies als de quest level-vrij is, anders een aanrader.
            Component extra = q.lv() <= lv ? null
                    : Questlog.levelVrij(q)
                            ? aanbevolen(p, q)
                            : Component.translatable(P + "aanrader", q.lv(), lv);
            // With every goal done, the step points to the NPC that takes the quest in.
            if (Questlog.allesKlaar(p, q)) {
                return reis(p, new QuestStap(q.id(), q.hoofd(), titel, Component.translatable(P + "inleveren", naam(q.inleveren())),
                        npcPlek(q.inleveren()), npcPos(p, q.inleveren()), extra));
            }
            for (int i = 0; i < q.doelen().size(); i++) {
                if (!Questlog.doelKlaar(p, q, i)) {
                    // Vondsten.kies may point at a different goal index than the first unfinished
                    // one. That index k is what gets shown.
                    int k = Vondsten.kies(p, q, i);
                    Component nog = Vondsten.nogGroep(p, q, k);
                    return reis(p, doel(p, q, k, titel, nog != null ? nog : extra));
                }
            }
        }
        // A finished quest yields a step with no position and no travel route.
        if (Questlog.klaar(p, q.id())) {
            return new QuestStap(q.id(), q.hoofd(), titel, Component.translatable(P + "af"), Component.empty(), null, null);
        }
        // Nog niet gestart: ligt er een open voorganger in de keten, dan leiden we daarheen.
        Quest eerder = Questlog.status(p, q.id()) == 0 ? openVoorganger(p, q) : null;
        if (eerder != null) return van(p, eerder);
        if (lv < q.lv() && !Questlog.levelVrij(q)) {
            return reis(p, new QuestStap(q.id(), q.hoofd(), titel, Component.translatable(P + "level", q.lv(), lv),
                    Component.translatable(P + "daarna", naam(q.gever()), npcPlek(q.gever())), npcPos(p, q.gever()),
                    Component.translatable(P + "level.tip", levelPlek(q.lv()))));
        }
        // Niet gestart, geen open voorganger — er moet nog met de gever gepraat worden.
        return reis(p, new QuestStap(q.id(), q.hoofd(), titel, Component.translatable(P + "praat", naam(q.gever())),
                npcPlek(q.gever()), npcPos(p, q.gever()), aanbevolen(p, q)));
    }

    /**
     * Loopt de na-keten van {@code q} af (hooguit 16 diep) langs onvoltooide <em>zijquests</em>:
     * geeft de eerste die al gestart is terug, anders de diepste nog niet gestarte; {@code null}
     * als er geen is.
     */
    @Nullable
    static Quest openVoorganger(ServerPlayer p, Quest q) {
        Quest open = null;
        for (int diepte = 0; diepte < 16; diepte++) {
            Quest volgende = null;
            // Only the first unfinished side quest in each na-list is followed. Entries starting
            // with "@" and main quests are never followed.
            for (String na : q.na()) {
                Quest x = na.startsWith("@") ? null : Quests.van(na);
                if (x != null && !x.hoofd() && !Questlog.klaar(p, na)) { volgende = x; break; }
            }
            // Returns the first started side quest on the chain. If there is none, it keeps
            // descending. A chain of unstarted quests ends at the deepest one, or at depth 16 if
            // it runs that long.
            if (volgende == null || Questlog.status(p, volgende.id()) != 0) return volgende != null ? volgende : open;
            open = volgende;
            q = volgende;
        }
        return open;
    }

    /**
     * Een level-advies voor level-vrije quests boven level 1, gekleurd naar het levelverschil;
     * {@code null} als er geen advies is.
     */
    @Nullable
    public static Component aanbevolen(ServerPlayer p, Quest q) {
        // No advice for quests bound to a level, or for level 1 and below.
        if (!Questlog.levelVrij(q) || q.lv() <= 1) return null;
        int lv = Questlog.lvVoor(p, q);
        ChatFormatting k = LevelKloof.kleur(lv, q.lv());
        // geel wordt grijs; de andere kleuren gaan ongewijzigd door.
        return Component.translatable(P + "aanbevolen", q.lv(), lv)
                .withStyle(k == ChatFormatting.YELLOW ? ChatFormatting.GRAY : k);
    }

    /** Stap naar het eerste doel van {@code q}, of de gewone stap als de quest geen doelen heeft. */
    public static QuestStap eerste(ServerPlayer p, Quest q) {
        if (q.doelen().isEmpty()) return van(p, q);
        return reis(p, doel(p, q, 0, Component.translatable(q.titelKey()), aanbevolen(p, q)));
    }

    /** Stap naar doel {@code i} van {@code q}, zonder reisroute. */
    public static QuestStap van(ServerPlayer p, Quest q, int i) {
        // Unlike eerste, this skips the travel route and the level advice.
        return doel(p, q, i, Component.translatable(q.titelKey()), null);
    }

    /**
     * Filters van buitenaf die, op volgorde, de plek-sleutel van een doel kunnen vervangen. Elke
     * filter ziet de speler + de huidige plek-sleutel en geeft een (eventueel vervangen) sleutel terug.
     */
    public static final List<java.util.function.BiFunction<ServerPlayer, String, String>> PLEK_KIEZER = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static QuestStap doel(ServerPlayer p, Quest q, int i, Component titel, @Nullable Component extra) {
        Quest.Doel d = q.doelen().get(i);
        MutableComponent wat = Component.translatable(q.doelKey(i)).copy();
        // A counter only appears for goals needing more than one, e.g. " (3/5)".
        if (d.n() > 1) wat.append(Component.literal(" (" + Questlog.waarde(p, q, i) + "/" + d.n() + ")"));
        Vondsten.Volgende vv = Vondsten.volgende(p, d);
        // Vondsten is asked first; VondstWezens is only the fallback.
        if (vv == null) vv = VondstWezens.volgende(p, q, i);
        // A pending-group hint from the find replaces the caller's extra.
        if (vv != null) return new QuestStap(q.id(), q.hoofd(), titel, wat, vv.waar(), vv.pos(), vv.nog() != null ? vv.nog() : extra);
        // Een doel met plek-sleutel wordt via QuestPlek opgezocht, na de {@link #PLEK_KIEZER}-filters.
        if (d.type() != Quest.Doel.Type.ESCORTE && d.plek() != null && !d.plek().isEmpty()) {
            String plek = d.plek();
            for (var k : PLEK_KIEZER) plek = k.apply(p, plek);
            // A non-server level passes null to QuestPlek. If no position comes back, the goal
            // falls through to the per-type switch.
            BlockPos b = QuestPlek.pos(p.level() instanceof ServerLevel sl ? sl : null, plek);
            if (b != null) return new QuestStap(q.id(), q.hoofd(), titel, wat,
                    Component.translatable(QuestPlek.tekstKey(plek)), b, extra);
        }
        Component waar; @Nullable BlockPos pos;
        switch (d.type()) {
            case PRAAT      -> { waar = npcPlek(d.doel()); pos = npcPos(p, d.doel()); }
            case ESCORTE    -> {
                // Heb je je kopie al, dan naar de bestemming; anders eerst je beschermeling ophalen.
                RijkGuh g = Escortes.kopieVan(p, d.doel());
                // A "poi:" prefix is 4 characters; a bron without it is used as it stands.
                String poi = d.bron().startsWith("poi:") ? d.bron().substring(4) : d.bron();
                if (g != null) { waar = poiPlek(poi); pos = Escortes.bestemming(d); }
                else { waar = Component.translatable(P + "escorte.ophalen", naam(d.doel()), npcPlek(d.doel())); pos = npcPos(p, d.doel()); }
            }
            case GEBIED,
                 GEHEIM     -> {
                if (d.doel().startsWith("poi:")) { waar = poiPlek(d.doel().substring(4)); pos = NpcPlekken.poi(d.doel().substring(4)); }
                else if (d.type() == Quest.Doel.Type.GEBIED) { String g = d.doel().split("\\|")[0]; waar = gebiedPlek(g); pos = NpcPlekken.GEBIED_DOEL.get(g); }
                else { waar = Component.translatable(PLEK + "overal." + d.doel()); pos = null; } // geheim: zonder positie
            }
            case KAMPVUUR   -> { waar = d.doel().equals("*") ? Component.translatable(PLEK + "overal") : Component.translatable(PLEK + "kampvuur." + d.doel()); pos = NpcPlekken.KAMPVUUR.get(d.doel()); }
            case ELITE,
                 OPVROLIJK   -> { String g = gebied(d.doel()); waar = g == null ? Component.translatable(PLEK + "overal") : gebiedPlek(g); pos = g == null ? null : NpcPlekken.GEBIED_DOEL.get(g); }
            case VERZAMEL   -> { String g = gebied(d.bron()); waar = g == null ? Component.translatable(PLEK + "overal") : gebiedPlek(g); pos = g == null ? null : NpcPlekken.GEBIED_DOEL.get(g); }
            // A "gebied:" target drops its 7-character prefix. Any other target keeps what follows
            // the first colon, and with no colon indexOf gives -1, so the whole string is used.
            case BAAS       -> { String b = d.doel().startsWith("gebied:") ? d.doel().substring(7) : d.doel().substring(d.doel().indexOf(':') + 1); waar = Component.translatable(PLEK + "baas." + b); pos = NpcPlekken.BAAS.get(b); }
            case KLASSE     -> { waar = npcPlek("priesteres"); pos = npcPos(p, "priesteres"); }
            case POP        -> { waar = Component.translatable(PLEK + "training"); pos = NpcPlekken.TRAINING; }
            case LEVEL      -> { waar = Component.translatable(P + "level.tip", levelPlek(d.n())); pos = null; }
            default         -> {
                if (d.doel().equals("spion:ontmaskerd")) { waar = npcPlek("akim_kaasguh"); pos = npcPos(p, "akim_kaasguh"); }
                else if (d.doel().startsWith("opruimen:")) {
                    // Only "opruimen:verkocht" goes to the kok; every other opruimen goal goes to
                    // the rekruteerder.
                    String wie = d.doel().equals("opruimen:verkocht") ? "kok" : "rekruteerder";
                    waar = npcPlek(wie); pos = npcPos(p, wie);
                } else if (d.doel().startsWith("quiz:")) { waar = npcPlek(q.gever()); pos = npcPos(p, q.gever()); }
                else if (d.doel().equals("zwamtempel:deur")) { waar = poiPlek("tempelpoort"); pos = NpcPlekken.poi("tempelpoort"); }
                else if (d.doel().equals("spion:gevangen")) { waar = Component.translatable(PLEK + "daken"); pos = NpcPlekken.MIKA_KRAAM; }
                else { waar = Component.translatable(PLEK + "overal"); pos = null; }
            }
        }
        return new QuestStap(q.id(), q.hoofd(), titel, wat, waar, pos, extra);
    }

    /** Test-override: UUID's die {@link #inRijk} als "in het rijk" beschouwt, ongeacht het echte
     *  {@link Vadsrijk}-lidmaatschap. Standaard leeg (geen werking). */
    public static final java.util.Set<java.util.UUID> TEST_IN_RIJK = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Of de speler nu in het Vadsrijk zit. */
    public static boolean inRijk(ServerPlayer p) {
        // The isEmpty check skips the set lookup in normal play, when the set is empty.
        return Vadsrijk.in(p) || !TEST_IN_RIJK.isEmpty() && TEST_IN_RIJK.contains(p.getUUID());
    }

    /**
     * Extra route-lagen van buitenaf, op volgorde toegepast na de ingebouwde reisroute. Elke route
     * ziet de speler + de stap tot dan toe en geeft een (eventueel herschreven) stap terug.
     */
    public static final List<java.util.function.BiFunction<ServerPlayer, QuestStap, QuestStap>> ROUTES = new CopyOnWriteArrayList<>();

    /** Voegt de reisroute toe aan de basis-stap: eerst de ingebouwde luchtschip-reis,
     *  daarna elke van buitenaf geregistreerde {@link #ROUTES}. */
    public static QuestStap reis(ServerPlayer p, QuestStap s) {
        // Built-in airship routing runs first. Each registered route then sees the result of the
        // one before. The copy-on-write list allows registration while steps are being built.
        QuestStap r = reis0(p, s);
        for (var f : ROUTES) r = f.apply(p, r);
        return r;
    }

    private static QuestStap reis0(ServerPlayer p, QuestStap s) {
        // Steps without a position are never rerouted. No route is rewritten at all until
        // hq05_klodderreus is done.
        if (s.doel() == null || !Questlog.klaar(p, "hq05_klodderreus")) return s;
        // ── zone 2 ─────────
        boolean ikZone2 = zone2(p.getX(), p.getZ());
        boolean doelZone2 = zone2(s.doel().getX(), s.doel().getZ());
        // Exactly one of player and target is in zone 2. A player on the island heading into zone
        // 2 is the exception and falls through to the airship rule below.
        if (ikZone2 != doelZone2 && !(doelZone2 && eiland(p.getX(), p.getZ()))) {
            // precies één van beide in zone 2: via de kapitein van zone 2 of de luchtschipper
            // (behalve van het eiland naar zone 2).
            String piloot = ikZone2 ? "z2_kapitein" : "luchtschipper";
            Component waar = Component.translatable(P + "luchtschip", s.waar(), naam(piloot), npcPlek(piloot));
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(), waar, npcPos(p, piloot), s.extra());
        }
        if (ikZone2 && doelZone2) return s; // beiden in zone 2 → directe reis
        // ── eiland ↔ vasteland: het luchtschip ────────────────────────────
        boolean ikEiland = eiland(p.getX(), p.getZ());
        boolean doelEiland = eiland(s.doel().getX(), s.doel().getZ());
        if (ikEiland == doelEiland) return s; // beiden op dezelfde kant — normale reis
        // Going from the island uses the kapitein; going from the mainland uses the luchtschipper.
        String piloot = ikEiland ? "kapitein" : "luchtschipper";
        Component waar = Component.translatable(P + "luchtschip", s.waar(), naam(piloot), npcPlek(piloot));
        return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(), waar, npcPos(p, piloot), s.extra());
    }

    /** Ligt deze XZ op het eiland (in het kamp, of voorbij z = 800)? */
    static boolean eiland(double x, double z) {
        // Strictly beyond 800, so z = 800 itself counts as mainland unless it lies in the camp.
        return nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones.inKamp(x, z) || z > 800;
    }

    /** Ligt deze XZ in zone 2? Gedelegeerd aan {@code VadsrijkZones}. */
    public static boolean zone2(double x, double z) {
        return nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones.inZone2(x, z);
    }

    /** Het gebied uit een {@code "gebied:<naam>"}-doel, of null voor andere doelen. */
    @Nullable private static String gebied(String doel) {
        return doel.startsWith("gebied:") ? doel.substring(7) : null;
    }

    public static Component naam(String npc) {
        NpcDef d = Npcs.van(npc);
        // An unknown NPC id is shown as its raw id text.
        return d == null ? Component.literal(npc) : Component.translatable(d.naamKey());
    }

    public static Component npcPlek(String npc) {
        return Component.translatable(PLEK + "npc." + npc);
    }

    public static Component poiPlek(String poi) {
        return Component.translatable(PLEK + "poi." + poi);
    }

    public static Component gebiedPlek(String gebied) {
        return Component.translatable(PLEK + "gebied." + gebied);
    }

    /** Het levelgebied dat bij een quest-level past, beschreven — als hint. */
    static Component levelPlek(int n) {
        // Upper bounds are inclusive: level 13 gives druipgrotten, 21 gives z2_galmhellingen.
        // Anything above 26 falls to z2_splinterkloof, and 0 or below to klodderweide.
        String g = n <= 6 ? "klodderweide" : n <= 12 ? "sporenwoud" : n <= 18 ? "druipgrotten" : n <= 20 ? "zwamtempel" : n <= 23 ? "z2_galmhellingen" : n <= 26 ? "z2_knuffelmeer" : "z2_splinterkloof";
        return gebiedPlek(g);
    }

    /** Waar een NPC nu is (levend), anders z'n vaste post, anders z'n startplek. Null als onbekend. */
    @Nullable
    public static BlockPos npcPos(ServerPlayer p, String npc) {
        // The live position beats the fixed post, which beats the camp-guard post, which beats the
        // definition's start position. Outside a ServerLevel the live lookup is skipped.
        RijkGuh g = p.level() instanceof ServerLevel sl ? Npcs.levend(sl, npc) : null;
        if (g != null) return g.blockPosition();
        BlockPos b = NpcPlekken.NPC.get(npc);
        if (b == null) b = NpcPlekken.KAMPWACHT.get(npc);
        if (b == null) { NpcDef d = Npcs.van(npc); b = d == null ? null : d.plek(); }
        return b;
    }

    /** De stap als één regel chat. */
    public Component regel() {
        return Component.translatable(P + "regel", wat, waar);
    }
}
