/*
 * Hooks Zone 7's story behaviour into shared hook lists owned by other classes and runs a periodic
 * check loop for players in that zone. Nothing here runs until registreer adds its handlers for
 * area entry, NPC clicks, routes, place choice and quest-motor actions. tick runs every 10 server
 * ticks and calls stap, which calls plekken, verhaal and geheimen in that order, for each
 * non-spectator in zone 7 who is not in a scene; every 100 ticks it calls langzaam for every
 * non-spectator in the level, wherever they are. Per-player progress lives in Questlog compound
 * maps keyed by the string constants. Two in-memory collections, GEPROBEERD and BIJ_PUZZEL,
 * throttle repeated triggers, and vergeetBij clears them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Haken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Alle verhaal-haken van Zone 7 — in één bestand.
 *
 *   - {@code GEBIED_BETREDEN} → tips bij het betreden van een stad
 *   - {@code EIGEN_POI}       → 'z7_'-POI's
 *   - {@code KLIK_VOOR}        → stoomstapper, fluisterpoot-weg, luide stad
 *   - {@code PLEK_HAKEN}       → reset + plekken/verhaal/geheimen per stap
 *   - {@code ACTIES}           → z7-acties voor de quest-motor
 *   - {@code ROUTES}           → van buiten zone 6/7 eerst naar de Z6-luchthaven
 *   - {@code PLEK_KIEZER}      → gebied-keuze naar dichtstbijzijnde doel
 *   - {@code verhaal()}-tick   → scène-triggers (brug, tram, kerker, puzzels, bazen, uitkijken)
 *   - {@code geheimen()}-tick  → knuffels/schatten/vondsten
 */
public final class Z7Haken {

    /**
     * Keys of per-player Questlog maps. KNUFFELS and SCHATTEN hold a boolean per found id, and
     * GEGEVEN holds the one-shot scene ids set by eenmalig. vergeet removes all four maps.
     */
    public static final String KNUFFELS = "z7_knuffels", SCHATTEN = "z7_schatten",
            GEGEVEN = "z7_gegeven", BRIEVEN = "z7_brieven";
    /**
     * Main quest ids. HQ04 gates the leiding scene in bijPlek, and a finished HQ05 changes the
     * Fluisterpoot click in klikVoor.
     */
    public static final String HQ01 = "z7_hq01_ophaalbrug", HQ02 = "z7_hq02_stille_bevel",
            HQ03 = "z7_hq03_raderstation", HQ04 = "z7_hq04_hart", HQ05 = "z7_hq05_wijstoren";
    /**
     * Immutable list that keeps the main quests in their declared order.
     */
    public static final List<String> HOOFD = List.of(HQ01, HQ02, HQ03, HQ04, HQ05);
    /** De eerste Z7-hoofdquest en de laatste Z6-hoofdquest. */
    public static final String EERSTE = HQ01, Z6_LAATSTE = "z6_hq10_moederoase";
    /**
     * Map.of gives an immutable map with no fixed iteration order, and it throws at class
     * initialisation if a key appears twice. Each list holds one side-quest chain in order.
     */
    public static final Map<String, List<String>> KETENS = Map.of(
            "ambacht", List.of("z7_amb1_koude_oven", "z7_amb2_messing", "z7_amb3_laatste_klok"),
            "haven", List.of("z7_hav1_sluis", "z7_hav2_kranen", "z7_hav3_ronkie"),
            "uitvinder", List.of("z7_uit1_vonken", "z7_uit2_zeppelinwrak", "z7_uit3_prototype", "z7_uit4_spoelen"),
            "station", List.of("z7_sta1_brieven", "z7_sta2_grauwe_brief", "z7_sta3_wissels"),
            "platteland", List.of("z7_pla1_molens", "z7_pla2_oogsters", "z7_pla3_schuur", "z7_pla4_draden"));
    /** Per Z7-baas-meldingsdoel: het entity-type van de baas. */
    static final Map<String, String> BAAS_MELD = Map.of(
            "z7:stoomwals", "guhs:vr_z7_baas_stoomwals",
            "z7:vonkenkoningin", "guhs:vr_z7_baas_vonkenkoningin");

    /**
     * Only static members exist, so instances are not allowed.
     */
    private Z7Haken() {}

    /** Registreer alle Z7-hakjes in de motor-lijsten. */
    static void registreer() {
        // Each registration adds to or puts into another class's collection. A second put under
        // the same ACTIES key replaces the handler stored there before.
        Haken.GEBIED_BETREDEN.add(Z7Haken::gebied);
        // Any NPC id with the z7_ prefix counts as one of this zone's own POIs.
        NpcHaken.EIGEN_POI.add(id -> id.startsWith("z7_"));
        QuestMotor.KLIK_VOOR.add(Z7Haken::klikVoor);
        // The place hook clears the throttle and puzzle memory before it runs a full stap. A stale
        // cooldown from before the reset therefore cannot hold back the bridge trigger.
        QuestRobot.PLEK_HAKEN.add((p, sl) -> { vergeetBij(p); stap(p, sl); });
        QuestRobot.SPOEL.add(Z7Verhaal::spoel);
        QuestMotor.ACTIES.put("z7_klaar", (p, a) -> Z7Verhaal.zone7Klaar(p));
        QuestMotor.ACTIES.put("z7_doe", Z7Verhaal::doeAlle);
        QuestMotor.ACTIES.put("z7_vlieg", (p, a) -> Z7Verhaal.vlieg(p));
        // The argument "stad" passes false; any other argument passes true.
        QuestMotor.ACTIES.put("z7_zeppelin", (p, a) -> Z7Verhaal.zeppelin(p, !a.equals("stad")));
        // The action argument is used directly as the scene id.
        QuestMotor.ACTIES.put("z7_scene", (p, a) -> Z7Verhaal.speel(p, a, null));
        QuestStap.ROUTES.add(Z7Haken::route);
        QuestStap.PLEK_KIEZER.add(Z7Haken::straat);
    }

    /**
     * Een gebied:-doel met keuzes wijst, zolang je in zone 7 bent, naar het dichtstbijzijnde gebied
     * uit {@code GEBIED_KEUZE}; andere doelen passeren ongemoeid.
     */
    static String straat(ServerPlayer p, String plek) {
        // substring(7) strips the seven-character "gebied:" prefix, so "gebied:markt" looks up
        // choices under "markt". Targets without the prefix, or with no choice list, get null and
        // pass through unchanged.
        List<String> l = plek.startsWith("gebied:") ? Z7VerhaalPlekken.GEBIED_KEUZE.get(plek.substring(7)) : null;
        // The nearest choice is only picked while the player is inside zone 7; elsewhere the
        // target comes back as given.
        if (l != null && Z7VerhaalPlekken.zone7(p.getX(), p.getY(), p.getZ())) {
            String best = null;
            double bd = Double.MAX_VALUE;
            // Every choice needs an entry in GEBIED_DOEL, because b.getX() is called on the lookup
            // without a null check. On equal distances the earlier choice in the list wins,
            // because the comparison is strict.
            for (String g : l) {
                BlockPos b = Z7VerhaalPlekken.GEBIED_DOEL.get(g);
                // Squared horizontal distance to the block centre; height is ignored. Example: a
                // player at x=10, z=0 and a target block at x=13, z=4 give dx=3.5, dz=4.5 and
                // d=12.25+20.25=32.5.
                double dx = b.getX() + 0.5 - p.getX(), dz = b.getZ() + 0.5 - p.getZ(), d = dx * dx + dz * dz;
                if (d < bd) { bd = d; best = g; }
            }
            // With an empty choice list, best stays null and the result is "gebied:null".
            return "gebied:" + best;
        }
        return plek;
    }

    // ======================== hulpjes ========================

    static boolean actief(ServerPlayer p, String quest) { return Questlog.actief(p, quest); }

    /**
     * True when any active quest has doel as its first unfinished goal, so later goals in the same
     * quest never match early.
     */
    static boolean wachtOp(ServerPlayer p, String doel) {
        for (Quest q : Questlog.actieve(p)) if (volgende(p, q, doel) >= 0) return true;
        return false;
    }

    /** Index van het eerste nog-niet-klare doel als dat het gevraagde doel is, anders −1. */
    static int volgende(ServerPlayer p, Quest q, String doel) {
        // Walks the goals in order, skipping finished ones; the first unfinished goal decides the
        // result. Example: with goals [a finished, b open, c], asking for b gives 1 and asking for
        // c gives -1.
        for (int i = 0; i < q.doelen().size(); i++) {
            Quest.Doel d = q.doelen().get(i);
            boolean klaar = Questlog.doelKlaar(p, q, i);
            if (!klaar && d.doel().equals(doel)) return i;
            if (!klaar) return -1;
        }
        // Reached only when every goal is finished or the quest has no goals.
        return -1;
    }

    /** Eenmalige-scène-toets zonder markeren. */
    static boolean eenmaligNog(ServerPlayer p, String id) { return !Questlog.map(p, GEGEVEN).getBooleanOr(id, false); }

    /** Eenmalige scène: {@code true} de eerste keer (en zet 'm dan); daarna {@code false}. */
    static boolean eenmalig(ServerPlayer p, String id) {
        // Check-and-set on the same map, so only the first call per id returns true until vergeet
        // removes GEGEVEN.
        CompoundTag m = Questlog.map(p, GEGEVEN);
        if (m.getBooleanOr(id, false)) return false; m.putBoolean(id, true); return true; }

    // ======================== handlers ========================

    /**
     * {@link QuestMotor#KLIK_VOOR}: stoomstapper, fluisterpoot-weg, luide stad. Returnt {@code true}
     * als de klik hier is afgehandeld.
     */
    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        // A false result leaves clicks on other NPCs to the other KLIK_VOOR handlers.
        String id = g.npcId();
        if (!id.startsWith("z7_")) return false;
        // The branches are checked in order: Moer while the stoomstapper goal is next, then
        // Fluisterpoot once HQ05 is done, then loud-city chatter.
        if (id.equals("z7_moer") && wachtOp(p, "z7:stoomstapper")) {
            Quest q = Quests.van("z7_rq_stoomstapper");
            // If the quest is missing or has no lines for this NPC, the dialogue is skipped, but
            // the mount action and the report below still happen.
            List<String> sprekers = q == null ? null : q.praat().get(id);
            if (sprekers != null) Praat.scene(p, "vr_z7_verhaal",
                    QuestMotor.regels(p, g, sprekers, q.sleutel() + ".praat." + id + "."));
            // Gives the mount through the action string and reports stoomstapper under z7, which
            // can advance the waiting goal.
            Z7Verhaal.doe(p, "z7_rijdier:stoomstapper"); NpcApi.meld(p, "z7", "stoomstapper");
            return true; }
        // Once HQ05 is done, Fluisterpoot always gives this fixed farewell line and takes the
        // click.
        if (id.equals("z7_fluisterpoot") && Questlog.klaar(p, HQ05)) {
            Praat.scene(p, "vr_z7_verhaal", List.of(new Praat.Regel(null,
                    "vadsrijk.z7verhaal.fluisterpoot.weg.naam", "vadsrijk.z7verhaal.fluisterpoot.weg"))); return true; }
        // Chatter only comes while the city is loud and the NPC has nothing to do with the
        // player's quests.
        if (Z7Verhaal.luid(p) && niksTeDoen(p, id)) {
            // eigen regel als die bestaat, anders een van de algemene
            String key = "vadsrijk.z7verhaal.luid." + id;
            // Falls back to one of four generic keys, with suffixes 0 to 3 chosen at random.
            if (!Language.getInstance().has(key)) key = "vadsrijk.z7verhaal.luid.algemeen." + p.getRandom().nextInt(4);
            Praat.scene(p, "vr_z7_verhaal", List.of(new Praat.Regel(g, "", key))); return true; }
        // False hands the click back to the motor's normal handling.
        return false;
    }

    /**
     * {@code true} als deze NPC (zonder rol of kampwacht) niets met de quests van de speler te maken heeft.
     */
    static boolean niksTeDoen(ServerPlayer p, String id) {
        // An unknown NPC id gives false.
        NpcDef d = Npcs.van(id);
        // && binds tighter than ||, so the NPC is excluded when it has a role other than
        // kampwacht, has an EXTRA entry or is a travel NPC. NPCs with no role, or with the
        // kampwacht role, go on to the quest checks.
        if (d == null || d.rol() != null && !d.rol().equals("kampwacht")
                || QuestMotor.EXTRA.containsKey(id) || QuestMotor.reisNpc(id)) return false;
        // Giver, hand-in NPC or any goal that names this NPC id in an active quest all count as
        // involvement.
        for (Quest q : Questlog.actieve(p)) {
            if (q.gever().equals(id) || q.inleveren().equals(id)) return false;
            for (Quest.Doel x : q.doelen()) if (x.doel().equals(id)) return false; }
        // Also involved if it gives any quest whose Questlog status for this player is 0.
        for (Quest q : Quests.alle().values()) if (q.gever().equals(id) && Questlog.status(p, q.id()) == 0) return false;
        return true;
    }

    /** Gebied-detectie: in een Z7-stad de veilig-tip, en de fluister-tip zolang de stad niet luid is. */
    static void gebied(ServerPlayer p, String gebied) {
        // Only areas listed in STEDEN show tips. The whisper tip is left out once the city is
        // loud.
        if (Z7VerhaalPlekken.STEDEN.contains(gebied)) {
            Tips.toon(p, "vadsrijk.npc.tip.z7_veilig");
            if (!Z7Verhaal.luid(p)) Tips.toon(p, "vadsrijk.npc.tip.z7_fluister");
        }
    }

    /**
     * {@link QuestStap#ROUTES}: wie buiten zone 7 een zone-7-doel heeft (en er niet te voet heen gaat),
     * wordt van buiten zone 6 eerst naar de Z6-luchthaven gewezen.
     */
    static QuestStap route(ServerPlayer p, QuestStap s) {
        // The step comes back unchanged unless it has a target, the player is in the realm, the
        // target lies in zone 7, the player is outside zone 7, and Z8Haken.teVoet does not see a
        // route on foot.
        BlockPos d = s.doel();
        if (d == null || !QuestStap.inRijk(p) || !Z7VerhaalPlekken.zone7(d.getX(), d.getY(), d.getZ())
                || Z7VerhaalPlekken.zone7(p.getX(), p.getY(), p.getZ()) || Z8Haken.teVoet(p, d)) return s;
        // Redirects only players who are outside zone 6 and also outside the area where x > 3200
        // and z < -1000; everyone else keeps the original target.
        if (!Z6VerhaalPlekken.zone6(p.getX(), p.getY(), p.getZ()) && !(p.getX() > 3200 && p.getZ() < -1000)) {
            BlockPos rozenkloof = Z6VerhaalPlekken.AANKOMST;
            // Copies quest, hoofd, titel, wat and extra, and replaces only the place label and the
            // target with the Z6 arrival point.
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                    Component.translatable("vadsrijk.npc.plek.poi.z6_luchthaven"), rozenkloof, s.extra()); }
        return s;
    }

    // ======================== ontdekking ========================

    /** Elke 10 ticks de stap-logica voor spelers in zone 7; elke 100 ticks de trage checks. */
    static void tick(MinecraftServer server) {
        // Runs on ticks 3, 13, 23 and so on. Because 100 is a multiple of 10, the t % 100 == 3
        // ticks (3, 103, ...) fall inside this set.
        long t = server.getTickCount(); if (t % 10 != 3) return;
        // Without a realm level there is nothing to check.
        ServerLevel sl = Vadsrijk.level(server); if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            // langzaam runs before the zone check, so players outside zone 7 get it too.
            if (t % 100 == 3) langzaam(p);
            // Skips players outside zone 7 or already in a realm scene or a Z7 scene, so triggers
            // never stack on a running scene.
            if (!Z7VerhaalPlekken.zone7(p.getX(), p.getY(), p.getZ()) || RijkScenes.bezig(p) || Z7Verhaal.bezig(p)) continue;
            stap(p, sl);
        }
    }

    /** Trage trigger-checks (eens per 5s/speler) — Zone-7-teaser, luid-vlag, wijsneus. */
    static void langzaam(ServerPlayer p) {
        // zodra Zone 6 klaar is, wenkt het zijdeland (éénmalig)
        if (Questlog.vlag(p, "zone6_klaar") && Questlog.status(p, HQ01) == 0 && !ZonePoort.dicht(p, 7)
                && !RijkScenes.bezig(p) && !Praat.bezig(p) && eenmalig(p, "teaser"))
            Z7Verhaal.zeg(p, "aankomst.zijdeland", ChatFormatting.LIGHT_PURPLE);
        // The loud flag is only ever set here, never cleared, so it keeps the first time the city
        // was loud.
        if (Z7Verhaal.luid(p) && !Questlog.vlag(p, "z7_luid")) Questlog.zetVlag(p, "z7_luid", true);
        // na Zone 7 én de raid: de wijsneus opvrolijken
        if (Questlog.vlag(p, "zone7_klaar") && !Questlog.vlag(p, "z7_wijsneus_opgevrolijkt") && raidGeklaard(p)
                && !RijkScenes.bezig(p) && !Z7Verhaal.bezig(p) && !Praat.bezig(p) && Vadsrijk.in(p)) Z7Verhaal.wijsneus(p);
    }

    /** Is de Zone-7-raid geklaard? Leest de raid-state (ontbreekt = niet klaar). */
    static boolean raidGeklaard(ServerPlayer p) { return Spelers.data(p).extra("z7raid").getBooleanOr("clear", false); }

    /** Stap-logica voor één speler in zone 7. */
    static void stap(ServerPlayer p, ServerLevel sl) { plekken(p, sl); verhaal(p, sl); geheimen(p, sl); }

    /**
     * Plek-doelen op 'poi:z7_'-POI's: is het eerstvolgende open doel zo'n plek en sta je erbij,
     * dan telt het en volgt {@code bijPlek}.
     */
    static void plekken(ServerPlayer p, ServerLevel sl) {
        // plekken looks at each active quest's first open goal only.
        for (Quest q : Questlog.actieve(p)) {
            // The index moves on only past finished goals; every other path breaks, so each quest
            // counts at most one place goal per call.
            int i = 0; while (i < q.doelen().size()) { Quest.Doel d = q.doelen().get(i);
                if (Questlog.doelKlaar(p, q, i)) { i++; continue; }
                // Stops at the first open goal unless it is an area goal on a poi:z7_ place, so
                // order inside the quest is kept.
                if (d.type() != Quest.Doel.Type.GEBIED || !d.doel().startsWith("poi:z7_")) break;
                // substring(4) drops "poi:", leaving the z7_ id that both the POI lookup and
                // bijPlek expect.
                String poi = d.doel().substring(4); BlockPos b = Z7VerhaalPlekken.poi(poi);
                // An unknown POI or a player outside NpcHaken.bij's 5/6 range leaves the goal open
                // for a later tick.
                if (b == null || !NpcHaken.bij(p, b, 5, 6)) break;
                // The predicate matches this exact Doel object (==), so only this goal is counted
                // even when other goals share its text.
                Questlog.tel(p, d.type(), x -> x == d, 1); bijPlek(p, sl, q, poi, b); break; }
        }
    }

    /** Per-POI-flavor-line + effecten op plek-stap. */
    static void bijPlek(ServerPlayer p, ServerLevel sl, Quest q, String poi, BlockPos b) {
        // The block centre is used as the anchor for the particles below.
        Vec3 c = Vec3.atCenterOf(b);
        // Each case adds flavour for its POI. POIs without a case only count as the goal.
        switch (poi) {
            case "z7_bevelposter" -> Z7Verhaal.speel(p, "bevel", null);
            // The leiding scene plays here only during HQ04.
            case "z7_centrale_plein" -> { if (q.id().equals(HQ04)) Z7Verhaal.speel(p, "leiding", null); }
            case "z7_wijstoren" -> Z7Verhaal.speel(p, "verzegeld", null);
            case "z7_oven" -> Z7Verhaal.zeg(p, "oven", ChatFormatting.GRAY);
            case "z7_gietersplein" -> { Z7Verhaal.zeg(p, "mengketel", ChatFormatting.GOLD);
                // This sendParticles overload sends to the given player only.
                sl.sendParticles(p, ParticleTypes.LAVA, true, true, c.x, c.y + 1, c.z, 12, 0.6, 0.3, 0.6, 0.05); }
            case "z7_sluis" -> Z7Verhaal.zeg(p, "sluis", ChatFormatting.AQUA);
            case "z7_kraan_1", "z7_kraan_2", "z7_kraan_3" -> { Z7Verhaal.zeg(p, "kraan", ChatFormatting.AQUA);
                // A null source player in playSound plays it to everyone nearby, p included.
                p.level().playSound(null, b, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.6f, 0.6f); }
            case "z7_proeftuin" -> { Z7Verhaal.zeg(p, "proeftuin", ChatFormatting.YELLOW);
                sl.sendParticles(p, ParticleTypes.ELECTRIC_SPARK, true, true, c.x, c.y + 1, c.z, 30, 2, 1, 2, 0.1); }
            case "z7_zeppelinwrak" -> Z7Verhaal.zeg(p, "zeppelinwrak", ChatFormatting.GRAY);
            case "z7_wrak_brief" -> Z7Verhaal.brief(p, "piepklep");
            case "z7_dak_1" -> { Z7Verhaal.zeg(p, "dak", ChatFormatting.LIGHT_PURPLE);
                // Every roof gives the same line, but only roof 1 during z7_sta2_grauwe_brief also
                // hands out the letter.
                if (q.id().equals("z7_sta2_grauwe_brief")) Z7Verhaal.brief(p, "buispost"); }
            case "z7_dak_2", "z7_dak_3" -> Z7Verhaal.zeg(p, "dak", ChatFormatting.LIGHT_PURPLE);
            case "z7_prototype" -> Z7Verhaal.zeg(p, "prototype", ChatFormatting.AQUA);
            case "z7_molen_1", "z7_molen_2", "z7_molen_3" -> { Z7Verhaal.zeg(p, "windvlieger", ChatFormatting.GREEN);
                sl.sendParticles(p, ParticleTypes.CLOUD, true, true, c.x, c.y + 4, c.z, 20, 2, 2, 2, 0.02); }
            case "z7_schuur" -> Z7Verhaal.zeg(p, "schuur", ChatFormatting.YELLOW);
            case "z7_koek_1", "z7_koek_2", "z7_koek_3" -> { Z7Verhaal.zeg(p, "koekjes", ChatFormatting.LIGHT_PURPLE);
                sl.sendParticles(p, ParticleTypes.HEART, true, true, c.x, c.y + 1.5, c.z, 6, 1, 0.5, 1, 0.02); }
            case "z7_noordhaven" -> Z7Verhaal.zeg(p, "noordhaven", ChatFormatting.AQUA);
            case "z7_vadsschip" -> { Z7Verhaal.zeg(p, "vadsschip", ChatFormatting.AQUA);
                p.level().playSound(null, b, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 1.5f, 0.5f); }
            case "z7_kopermijn" -> Z7Verhaal.zeg(p, "mijn", ChatFormatting.GOLD);
            // The panorama opens only when adding the seen-mark reports a new entry, so it shows
            // once per player until vergeet removes the mark.
            case "z7_uitkijk_centrale" -> {
                // éénmalig per speler
                if (Spelers.data(p).gezien.add("vr_w_uitkijk_" + poi))
                    Uitkijken.panorama(p, new WereldPlekken.Uitkijk(poi, b));
            }
            // Other POIs count for the goal without any effect.
            default -> { }
        }
    }

    /** Verhaal-checkpoints + spotters. */
    static void verhaal(ServerPlayer p, ServerLevel sl) {
        // Game time drives the GEPROBEERD throttle used for the bridge.
        long nu = sl.getGameTime();
        // With the z7_stad action present, later skips the first visit and then fires at most once
        // per 600 ticks; without it, probeer fires right away. The return after each trigger means
        // at most one of these scene checks fires per call, in the order written.
        if (wachtOp(p, "z7:brug_omlaag") && NpcHaken.bij(p, Z7VerhaalPlekken.BRUGHOOFD, 12, 10)
                && (Z7Verhaal.heeft("z7_stad") ? later(p, nu, 600) : probeer(p, nu, 600)))
            { Z7Verhaal.doe(p, "z7_stad:brug"); return; }
        // The tram scene only plays when no z7_stad action exists.
        if (wachtOp(p, "z7:tramrit") && !Z7Verhaal.heeft("z7_stad")
                && NpcHaken.bij(p, Z7VerhaalPlekken.RADERSTATION, 8, 50)) { Z7Verhaal.speel(p, "tram", null); return; }
        if (wachtOp(p, "z7:kerker_klaar") && !Z7Verhaal.heeft("z7_kerker") && NpcHaken.bij(p, Z7VerhaalPlekken.KERKER, 6, 8))
            { Z7Verhaal.speel(p, "kerker", null); return; }
        if (wachtOp(p, "z7:bevel") && NpcHaken.bij(p, Z7VerhaalPlekken.poi("z7_bevelposter"), 6, 6))
            { Z7Verhaal.speel(p, "bevel", null); return; }
        if (wachtOp(p, "z7:leiding") && NpcHaken.bij(p, Z7VerhaalPlekken.CENTRALE_PLEIN, 10, 8))
            { Z7Verhaal.speel(p, "leiding", null); return; }
        if (wachtOp(p, "z7:verzegeld") && NpcHaken.bij(p, Z7VerhaalPlekken.WIJSTOREN, 10, 10))
            { Z7Verhaal.speel(p, "verzegeld", null); return; }
        // Same tower as verzegeld with a wider range, checked after it, so verzegeld wins when
        // both goals wait.
        if (wachtOp(p, "z7:omroep") && NpcHaken.bij(p, Z7VerhaalPlekken.WIJSTOREN, 14, 12))
            { Z7Verhaal.speel(p, "omroep", null); return; }
        // puzzels zonder z7_licht: bij de puzzelplek eenmalig de fallback-regel en de melding
        boolean bijPuzzel = false;
        // Each puzzle maps a suffix to a POI; the goal checked is z7:puzzel_ plus the key.
        for (Map.Entry<String, String> e : Z7VerhaalPlekken.PUZZEL_POI.entrySet()) {
            String meld = "z7:puzzel_" + e.getKey();
            // Skipped when the goal is not next, when the z7_licht action exists, or when the
            // player is out of range.
            if (!wachtOp(p, meld) || Z7Verhaal.heeft("z7_licht")
                    || !NpcHaken.bij(p, Z7VerhaalPlekken.poi(e.getValue()), 6, 8)) continue;
            bijPuzzel = true;
            // add returns false if the player is already marked, so the line and report come once
            // per stay at a puzzle spot.
            if (!BIJ_PUZZEL.add(p.getUUID())) continue;
            Z7Verhaal.zeg(p, "puzzel.fallback", ChatFormatting.GRAY);
            NpcApi.meld(p, "z7", "puzzel_" + e.getKey());
        }
        // weg bij elke puzzel → de volgende keer mag de fallback weer
        if (!bijPuzzel) BIJ_PUZZEL.remove(p.getUUID());
        // de mijn zonder z7_grot: melden bij de kopermijn
        if (wachtOp(p, "z7:grot_klaar") && !Z7Verhaal.heeft("z7_grot")
                && NpcHaken.bij(p, Z7VerhaalPlekken.KOPERMIJN, 6, 8))
            { Z7Verhaal.zeg(p, "mijn", ChatFormatting.GOLD); NpcApi.meld(p, "z7", "grot_klaar"); }
        // Both eerste_guhrad checks can report in the same call: one at the copper mine without
        // the z7_grot action, one when the z7grot marker is already in gezien.
        if (wachtOp(p, "z7:eerste_guhrad") && !Z7Verhaal.heeft("z7_grot")
                && NpcHaken.bij(p, Z7VerhaalPlekken.KOPERMIJN, 6, 8))
            NpcApi.meld(p, "z7", "eerste_guhrad");
        if (wachtOp(p, "z7:eerste_guhrad") && Spelers.data(p).gezien.contains("z7grot:eerste_guhrad"))
            NpcApi.meld(p, "z7", "eerste_guhrad");
        // baas-meldingen: bestaat het entity-type van de baas niet, dan telt aankomst bij z'n plek
        for (Map.Entry<String, String> e : BAAS_MELD.entrySet()) {
            // Only bosses whose report goal is next are checked.
            if (!wachtOp(p, e.getKey())) continue;
            // When the boss entity type is registered, reaching its place does not count.
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(e.getValue()))) continue;
            // Only two keys exist in BAAS_MELD, so anything not ending in stoomwals maps to the
            // Tesla tower POI.
            String poi = e.getKey().endsWith("stoomwals") ? "z7_stoomwals" : "z7_teslatoren";
            // substring(3) drops "z7:", so "z7:stoomwals" is reported as "stoomwals".
            if (NpcHaken.bij(p, Z7VerhaalPlekken.poi(poi), 12, 12))
                NpcApi.meld(p, "z7", e.getKey().substring(3)); }
        // de uitkijk-plekken: eenmalig het panorama per plek
        for (String id : Z7VerhaalPlekken.UITKIJK_IDS) {
            // Lookout ids without a known position are skipped.
            BlockPos b = Z7VerhaalPlekken.poi(id);
            // The seen-mark is added as part of the guard, so each lookout opens its panorama only
            // once.
            if (b == null || !NpcHaken.bij(p, b, 4, 4)
                    || !Spelers.data(p).gezien.add("vr_w_uitkijk_" + id)) continue;
            Uitkijken.panorama(p, new WereldPlekken.Uitkijk(id, b));
            // alle uitkijken gezien → achievement
            if (Z7VerhaalPlekken.UITKIJK_IDS.stream().allMatch(u -> Spelers.data(p).gezien.contains("vr_w_uitkijk_" + u)))
                GuhAdvancements.grant(p, "vr_z7_uitkijken_alle");
            // At most one panorama opens per call.
            return;
        }
    }

    /** Laatste probeer-tijd per speler, voor het afremmen van herhaalde triggers. */
    private static final Map<UUID, Long> GEPROBEERD = new HashMap<>();
    /** Spelers die nu bij een puzzelplek staan en de fallback al kregen. */
    private static final Set<UUID> BIJ_PUZZEL = ConcurrentHashMap.newKeySet();

    /**
     * The first call per player only stores the time and returns false; after that it behaves like
     * probeer.
     */
    static boolean later(ServerPlayer p, long nu, int ticks) {
        if (!GEPROBEERD.containsKey(p.getUUID())) { GEPROBEERD.put(p.getUUID(), nu); return false; }
        return probeer(p, nu, ticks);
    }

    /**
     * Returns true and stores nu when there is no earlier time, when at least ticks have passed,
     * or when nu is lower than the stored time. Example with ticks=600 and a stored 1000: nu=1400
     * gives false, and nu=1600 gives true and stores 1600.
     */
    static boolean probeer(ServerPlayer p, long nu, int ticks) {
        Long was = GEPROBEERD.get(p.getUUID());
        if (was != null && nu - was < ticks && nu >= was) return false;
        GEPROBEERD.put(p.getUUID(), nu);
        return true;
    }

    /** Geheimen-tick — knuffels, schatten en vondsten van actieve quests. */
    static void geheimen(ServerPlayer p, ServerLevel sl) {
        // Cuddly toys and treasures are always searched; finds only for active quests.
        zoek(p, sl, Z7VerhaalPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART);
        zoek(p, sl, Z7VerhaalPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON);
        for (var e : Z7VerhaalPlekken.VONDST.entrySet()) {
            // A find kind with no linked quest, or with that quest inactive, is skipped entirely.
            String quest = Z7VerhaalPlekken.VONDST_QUEST.get(e.getKey()); if (quest == null || !actief(p, quest)) continue;
            if (Vondsten.neemtOver(e.getKey())) continue;   // Vondsten regelt deze soort zelf
            zoek(p, sl, e.getValue(), e.getKey(), glinster(e.getKey()));
        }
    }

    /** Glinster-deeltje per vondst-soort. */
    static ParticleOptions glinster(String soort) {
        // Any kind without a case falls back to END_ROD.
        return switch (soort) {
            // DustParticleOptions takes an RGB colour int and a scale, here 1.2.
            case "z7_schroot" -> new DustParticleOptions(0xFF8A3A, 1.2f);
            case "z7_brieven" -> new DustParticleOptions(0xFFFFFF, 1.2f);
            case "z7_wrakdelen" -> ParticleTypes.ELECTRIC_SPARK;
            case "z7_hoeden" -> new DustParticleOptions(0x8A8A9A, 1.2f);
            case "z7_posters" -> new DustParticleOptions(0x6A6A7A, 1.2f);
            case "z7_noten" -> ParticleTypes.NOTE;
            default -> ParticleTypes.END_ROD;
        };
    }

    /**
     * zoek makes unfound places glint when near and hands any place the player stands at to vind.
     */
    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
                             ParticleOptions glinster) {
        // One map per kind; its keys are the place ids already found.
        CompoundTag gevonden = Questlog.map(p, soort);
        for (var e : plekken.entrySet()) {
            // Found places neither glint nor trigger again.
            if (gevonden.getBooleanOr(e.getKey(), false)) continue;
            BlockPos b = e.getValue();
            // Distance is measured horizontally from the block centre; height is bounded
            // separately below 12.
            double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
            // binnen 14 blokken glinstert de plek
            if (dx * dx + dz * dz < 14 * 14 && Math.abs(p.getY() - b.getY()) < 12)
                sl.sendParticles(p, glinster, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5, 2, 0.25, 0.3, 0.25, 0.01);
            // Finding needs the tighter NpcHaken.bij 4/4 range; the glint shows from further away.
            if (!NpcHaken.bij(p, b, 4, 4)) continue;
            vind(p, sl, soort, e.getKey(), b);
        }
    }

    /**
     * Vind-handler — knuffel: hartjes + melding; schat: titel + loot-bundel; vondst: glinster, ev. item en melding.
     */
    public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        // vind is public, so it checks the found flag again itself; a second call for the same id
        // does nothing.
        CompoundTag gevonden = Questlog.map(p, soort);
        if (gevonden.getBooleanOr(id, false)) return;
        // The mark is set before the effects, so n below includes this find.
        gevonden.putBoolean(id, true);
        // Example: a third distinct find in an empty map gives n=3, shown against the total number
        // of places.
        int n = gevonden.size(); Vec3 c = Vec3.atCenterOf(b); String Z = "vadsrijk.z7verhaal.";
        switch (soort) {
            case KNUFFELS -> {
                sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.8, c.z, 8, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.5f);
                p.sendSystemMessage(Component.translatable(Z + "knuffel.gevonden",
                        Component.translatable(Z + "knuffel." + id), n, Z7VerhaalPlekken.KNUFFEL.size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                // Granted once n reaches the number of KNUFFEL places; >= also covers extra keys
                // in the map.
                if (n >= Z7VerhaalPlekken.KNUFFEL.size()) GuhAdvancements.grant(p, "vr_z7_knuffels_alle");
            }
            case SCHATTEN -> {
                p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.3f);
                RijkScenes.titel(p, Component.translatable(Z + "schat.titel").withStyle(ChatFormatting.GOLD),
                        Component.translatable(Z + "schat." + id), 60, 0xFFD24A);
                // When no item type is found in either pool, the bundle drops with no items.
                BasisType bt = stukVoor(p);
                List<ItemStack> buit = bt == null ? List.of()
                        : List.of(Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
                        id.equals("vuurtoren") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
                LootBundel.laatVallen(p, c.add(0, 0.8, 0), new LootTabel.Resultaat(buit, 22000L), 2);
                GuhAdvancements.grant(p, "vr_z7_schat_" + id);
            }
            default -> {
                sl.sendParticles(p, glinster(soort), false, false, c.x, c.y + 0.8, c.z, 14, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.6f);
                // Only these six kinds hand out an item; other kinds get only the glint, sound and
                // message.
                String item = switch (soort) {
                    case "z7_schroot" -> "schroot"; case "z7_brieven" -> "brief"; case "z7_wrakdelen" -> "wrakdeel";
                    case "z7_hoeden" -> "hoed"; case "z7_posters" -> "poster"; case "z7_noten" -> "noot"; default -> null; };
                if (item != null) Questlog.geef(p, new ItemStack(Z7VerhaalRegistry.item(item)));
                // For a kind that is not in VONDST, the message total falls back to n.
                var soortPlekken = Z7VerhaalPlekken.VONDST.get(soort);
                p.sendSystemMessage(Component.translatable(Z + "vondst." + soort, n,
                        soortPlekken == null ? n : soortPlekken.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
                if (soort.equals("z7_wrakdelen")) p.sendSystemMessage(Component.translatable(Z + "wrak.gevonden",
                        Component.translatable(Z + "wrak." + id)).withStyle(ChatFormatting.GRAY));
                else if (soort.equals("z7_noten")) Praat.scene(p, "vr_z7_verhaal", List.of(
                        new Praat.Regel(null, Z + "noot.naam", Z + "noot." + id)));
            }
        }
        // Every successful find, whatever its kind, counts toward GEHEIM goals named teller: plus
        // the kind.
        Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
        Questlog.kijkLive(p);
    }

    /** Stuk-bron voor schat-drops — Z7-pool, Z6 als fallback. */
    @Nullable
    static BasisType stukVoor(ServerPlayer p) {
        // Tries the Z7 pool for the player's class first and falls back to Z6; the result can
        // still be null.
        BasisType bt = ZonePools.stuk(7, Spelers.data(p).klasse, p.getRandom());
        return bt != null ? bt : ZonePools.stuk(6, Spelers.data(p).klasse, p.getRandom());
    }

    /** Zet alle Z7-verhaal-progressie van deze speler terug — knuffels, schatten, vondsten, brieven, uitkijken. */
    static void vergeet(ServerPlayer p) {
        // Drops the four fixed maps, so finds, treasures and one-shot scenes can all happen again.
        for (String m : new String[]{KNUFFELS, SCHATTEN, GEGEVEN, BRIEVEN}) Questlog.data(p).remove(m);
        // Each find kind has its own map, keyed by its VONDST name.
        for (String m : Z7VerhaalPlekken.VONDST.keySet()) Questlog.data(p).remove(m);
        // Removing the seen-marks lets the lookout panoramas open again.
        for (String id : Z7VerhaalPlekken.UITKIJK_IDS) Spelers.data(p).gezien.remove("vr_w_uitkijk_" + id);
        // The in-memory throttle and puzzle marks are cleared as well.
        vergeetBij(p);
    }

    /** Zet uitsluitend de tijdelijke, in-geheugen-state af. */
    static void vergeetBij(ServerPlayer p) {
        // Removing the time makes the next later call wait once more and the next probeer call
        // fire at once.
        GEPROBEERD.remove(p.getUUID());
        BIJ_PUZZEL.remove(p.getUUID());
    }
}
