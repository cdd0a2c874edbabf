/*
 * Ties zone 5's story, side quests and secrets into shared hook lists, and drives them from a
 * periodic per-player pass. registreer adds callbacks to the kern, NPC, quest-step and robot hook
 * lists, and vondsten registers find spots and target lookups. tick runs every 10 server ticks for
 * the Vadsrijk level's players. For players in zone 5 or near the launch pier it calls stap, which
 * runs plekken, inhalen, verhaal and geheimen in that order. Per-player progress lives in named
 * CompoundTag maps obtained through Questlog.map (the secret kinds, SOEP, GEGEVEN), which vergeet
 * removes. STAAT holds only in-memory standing counters.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.sterrenwacht.TelescoopBlock;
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
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlHaken;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Lijm tussen de wolkenrijk-quests/NPC's en de opengebleven haken uit de kern — en
 * het motorgedeelte van de zone.
 */
public final class Z5Haken {
    /**
     * Only static members; the class is never instantiated.
     */
    private Z5Haken() {}

    /**
     * Names of the per-player flag maps read through Questlog.map. They must stay compile-time
     * constants because vind uses them as switch labels, and they also form the "teller:" goal ids
     * counted at the end of vind.
     */
    public static final String KNUFFELS = "z5_knuffels";
    public static final String SCHATTEN = "z5_schatten";
    public static final String BESSEN = "z5_bessen";
    public static final String BOLLEN = "z5_bollen";
    public static final String SOEP = "z5_soep";
    /**
     * Quest ids; start, verhaal, bijPlek and klikVoor use the same ids as string literals, so
     * renaming one means changing those literals as well.
     */
    public static final String HQ01 = "z5_hq01_stad";
    public static final String HQ03 = "z5_hq03_mol";
    public static final String HQ04 = "z5_hq04_soep";
    public static final String HQ05 = "z5_hq05_logboek";
    public static final String HQ07 = "z5_hq07_bewijsbord";
    public static final String HQ08 = "z5_hq08_wolkwaldroom";
    public static final String HQ10 = "z5_hq10_stormrand";

    /** De hoofdlijn-quests van zone 5. */
    public static final List<String> HOOFD = List.of("z5_hq01_stad", "z5_hq03_mol",
            "z5_hq07_bewijsbord", "z5_hq08_wolkwaldroom", "z5_hq10_stormrand");
    /**
     * The Oog side quest; meetOog and the sterrenwacht case in bijPlek check it, and meetOog also
     * repeats the id as a literal.
     */
    public static final String OOG = "z5_s04_oog";
    /**
     * Look key handed to Vondsten for every click spot registered in vondsten.
     */
    private static final String KLIK_MAP = "z5_klik";

    /**
     * Must run once at setup; every later entry point (verslagen, gebied, klikVoor, route and the
     * robot hook) is reached only through the lists filled here.
     */
    static void registreer() {
        Haken.VERSLAGEN.add(Z5Haken::verslagen);
        Haken.GEBIED_BETREDEN.add(Z5Haken::gebied);
        QuestMotor.KLIK_VOOR.add(Z5Haken::klikVoor);
        // The predicate accepts any id with the z5_ prefix.
        NpcHaken.EIGEN_POI.add(id -> id.startsWith("z5_"));
        // Each action ignores its second argument and just calls into Z5Verhaal for the player.
        QuestMotor.ACTIES.put("z5_vlieg", (p, a) -> Z5Verhaal.vlieg(p));
        QuestMotor.ACTIES.put("z5_klaar", (p, a) -> Z5Verhaal.zone5Klaar(p));
        QuestMotor.ACTIES.put("z5_cliffhanger", (p, a) -> Z5Verhaal.cliffhanger(p));
        QuestMotor.ACTIES.put("z5_ontmasker", (p, a) -> Z5Verhaal.ontmasker(p));
        QuestStap.ROUTES.add(Z5Haken::route);
        // The robot hook counts click spots immediately through klikBij (no VANZELF_NA wait), then
        // runs the same stap pass as tick.
        QuestRobot.PLEK_HAKEN.add((p, sl) -> {
            klikBij(p, sl);
            stap(p, sl);
        });
        QuestRobot.SPOEL.add(Z5Verhaal::spoel);
        QlHaken.SCENE.add(Z5Verhaal::bezig);
        QlHaken.SCENE.add(Z5Finale::bezig);
    }

    // Hoe lang een speler al bij een plek staat, per speler en plek.
    private static final Map<String, Integer> STAAT = new ConcurrentHashMap<>();


    // ----------------------------------------------------------------
    //  Vondsten
    // ----------------------------------------------------------------

    static void vondsten() {
        // Both berry and wool-ball spots end in vind, the same method geheimen uses, so a spot
        // found by either path is flagged and not counted twice.
        Vondsten.vondst("z5_bessen", Z5VerhaalPlekken.BES, (p, sl, id, b) -> vind(p, sl, BESSEN, id, b));
        Vondsten.vondst("z5_bollen", Z5VerhaalPlekken.BOL, (p, sl, id, b) -> vind(p, sl, BOLLEN, id, b));

        // Klikplekken tellen als bereikt
        Z5VerhaalPlekken.KLIK.forEach((poi, ding) -> Vondsten.vondst("poi:" + poi, KLIK_MAP, Map.of("plek", ding),
                (p, sl, id, b) -> bereik(p, sl, poi)));

        // Vluchtelingen die nog geen soep kregen
        Vondsten.doelwit("z5_soep:kom", Z5Haken::zonderSoep);

        // Waar de doelen staan
        Vondsten.doelwit("z5:oog_gemeten", p -> Map.of("plek", Z5VerhaalPlekken.TELESCOOP));
        // The inspector is shown as a target only while the inspector report is the next allowed
        // MELD goal.
        Vondsten.doelwit("z5:inspecteur", p -> wachtOp(p, "z5:inspecteur") ? bijNpc(p, "z5_inspecteur") : Map.of());
        // The accusation uses the strict check, so it is marked only when it is literally the
        // first open goal of an active quest.
        Vondsten.doelwit("z5_beschuldigd:juist",
                p -> wachtOpStreng(p, "z5_beschuldigd:juist") ? bijNpc(p, "z5_inspecteur") : Map.of());
        // One target per interrogation in VERHOREN, each shown only while its own report is
        // waiting.
        Z5Speurwerk.VERHOREN.values().forEach(v -> Vondsten.doelwit("z5_verhoor:" + v.id(),
                p -> wachtOp(p, "z5_verhoor:" + v.id()) ? bijNpc(p, v.npc()) : Map.of()));
    }

    /** Positie van een NPC als doelwit, of leeg als die niet te vinden is. */
    private static Map<String, BlockPos> bijNpc(ServerPlayer p, String npc) {
        // A player outside a ServerLevel passes a null level to QuestPlek.pos; an unknown position
        // yields an empty map, so callers can treat "no target" uniformly.
        BlockPos b = QuestPlek.pos(p.level() instanceof ServerLevel sl ? sl : null, "npc:" + npc);
        return b == null ? Map.of() : Map.of("plek", b);
    }

    /** De vluchtelingen die nog geen kom soep kregen. */
    static Map<String, BlockPos> zonderSoep(ServerPlayer p) {
        // Checks refugees 1 to 4 in order and keeps those not yet flagged in SOEP that have a
        // known position. If refugee 2 was served and 4 cannot be located, the result holds only
        // keys 1 and 3, in that order.
        if (!wachtOp(p, "z5_soep:kom")) return Map.of();
        Map<String, BlockPos> m = new LinkedHashMap<>();
        CompoundTag soep = Questlog.map(p, SOEP);
        for (int i = 1; i <= 4; i++) {
            String id = "z5_vluchteling_" + i;
            BlockPos b = soep.getBooleanOr(id, false) ? null : bijNpc(p, id).get("plek");
            if (b != null) m.put(id, b);
        }
        return m;
    }

    /**
     * Scans every active quest for open GEBIED goals named "poi:" plus this spot and adds 1 to
     * each. The arrival effects in bijPlek run only if at least one goal was counted, so a spot
     * with no open goal does nothing.
     */
    private static void bereik(ServerPlayer p, ServerLevel sl, String poi) {
        boolean telde = false;
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (d.type() != Quest.Doel.Type.GEBIED || !d.doel().equals("poi:" + poi)
                        || Questlog.doelKlaar(p, q, i)) continue;
                // The identity predicate restricts the count to this exact goal object, even when
                // other goals share its type.
                Questlog.tel(p, d.type(), x -> x == d, 1);
                telde = true;
            }
        }
        if (telde) bijPlek(p, sl, poi, Z5VerhaalPlekken.poi(poi));
    }

    /** Een klikplek waarvoor ook een vondst-look bestaat. */
    private static boolean klikbaar(String poi) {
        // Both conditions are needed for plekken to apply the VANZELF_NA wait; a KLIK entry
        // without a look counts on the first nearby pass.
        return Z5VerhaalPlekken.KLIK.containsKey(poi) && VondstLook.van("poi:" + poi) != null;
    }

    /** Telt en zegt of je er lang genoeg bent geweest om er ook écht iets van mee te krijgen. */
    private static boolean langHier(ServerPlayer p, String wat, boolean hier) {
        // Leaving the spot resets the count. Staying increments it, and the VANZELF_NA-th
        // consecutive call returns true and clears the key, so the next visit starts again from
        // zero. Through tick, 40 passes come 10 server ticks apart, which is 400 ticks of
        // standing.
        String k = p.getUUID() + "|" + wat;
        if (!hier) { STAAT.remove(k); return false; }
        if (STAAT.merge(k, 1, Integer::sum) < VANZELF_NA) return false;
        STAAT.remove(k);
        return true;
    }

    /** Aantal opeenvolgende tellingen voordat een plek vanzelf telt. */
    static final int VANZELF_NA = 40;

    /** Telt de klikplekken waar de speler dichtbij staat. */
    static void klikBij(ServerPlayer p, ServerLevel sl) {
        // Same nearness test as plekken, but it counts at once through bereik instead of waiting.
        for (String poi : Z5VerhaalPlekken.KLIK.keySet())
            if (NpcHaken.bij(p, Z5VerhaalPlekken.poi(poi), 6, 10)) bereik(p, sl, poi);
    }

    /**
     * Returns false for an unknown quest or an index past the end of its goal list.
     */
    static boolean doelKlaar(ServerPlayer p, String quest, int i) {
        Quest q = Quests.van(quest);
        return q != null && i < q.doelen().size() && Questlog.doelKlaar(p, q, i);
    }

    static boolean actief(ServerPlayer p, String quest) {
        return Questlog.actief(p, quest);
    }

    // Of het doel met deze naam in de quest klaar is.
    static boolean doelKlaar(ServerPlayer p, String quest, String doel) {
        // The first goal whose name matches decides; a quest without such a goal gives false.
        Quest q = Quests.van(quest);
        if (q == null) return false;
        for (int i = 0; i < q.doelen().size(); i++)
            if (q.doelen().get(i).doel().equals(doel)) return Questlog.doelKlaar(p, q, i);

        return false;
    }

    /** Alleen waar als het doel het eerstvolgende open doel van een actieve quest is. */
    static boolean wachtOpStreng(ServerPlayer p, String doel) {
        // For each active quest, the first unfinished goal is the only candidate, whatever its
        // type. With goals [A done, B open, C open], B gives true and C gives false.
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++) {
                boolean klaar = Questlog.doelKlaar(p, q, i);
                if (!klaar && q.doelen().get(i).doel().equals(doel)) return true;
                if (!klaar) break; // Niet verder dan de eerstvolgende stap.
            }
        return false;
    }

    /** Of een open MELD-doel wacht waarvan alle eerdere doelen klaar zijn, verhoren uitgezonderd. */
    static boolean wachtOp(ServerPlayer p, String doel) {
        // Only open MELD goals match. Every earlier goal must be done, except interrogation goals
        // (prefix z5_verhoor:), which may still be open. With [z5_verhoor:x open, z5:inspecteur
        // open], z5:inspecteur is waiting; with [z5:a open, z5:inspecteur open], it is not.
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (d.type() != Quest.Doel.Type.MELD || !d.doel().equals(doel) || Questlog.doelKlaar(p, q, i)) continue;
                boolean vrij = true;

                for (int j = 0; j < i; j++)
                    if (!Questlog.doelKlaar(p, q, j) && !q.doelen().get(j).doel().startsWith("z5_verhoor:")) vrij = false;

                if (vrij) return true;
            }
        return false;
    }

    /** Of dit eenmalige ding nog niet gegeven is. */
    static boolean eenmaligNog(ServerPlayer p, String id) {
        // Read-only form of eenmalig; it never sets the flag.
        return !Questlog.map(p, GEGEVEN).getBooleanOr(id, false);
    }

    /**
     * Map of one-time ids already handed out, shared by eenmalig and eenmaligNog.
     */
    public static final String GEGEVEN = "z5_gegeven";

    /**
     * Test-and-set: the first call for an id marks it and returns true, and every later call
     * returns false. bijPlek relies on this so revisiting a spot never gives an item twice.
     */
    static boolean eenmalig(ServerPlayer p, String id) {
        CompoundTag m = Questlog.map(p, GEGEVEN);
        if (m.getBooleanOr(id, false)) return false;
        m.putBoolean(id, true);
        return true;
    }

    // ----------------------------------------------------------------
    //  NPC's
    // ----------------------------------------------------------------

    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        // Returns true when a branch below handled the click, and false otherwise, including for
        // every id without the z5_ prefix. The order matters: the inspector step is checked before
        // open interrogations, then soup, then the two special NPCs.
        String id = g.npcId();
        if (!id.startsWith("z5_")) return false;

        // De inspecteur, op de juiste stap.
        if (id.equals("z5_inspecteur") && wachtOp(p, "z5:inspecteur")) {
            // The report is sent first; the dialogue comes from hq03's praat lines for this NPC,
            // keyed by the quest's sleutel. If the quest or the lines are missing, the click still
            // counts as handled.
            NpcApi.meld(p, "z5", "inspecteur");
            Quest q = Quests.van("z5_hq03_mol");
            List<String> sprekers = q == null ? null : q.praat().get(id);
            if (sprekers != null)
                Praat.scene(p, "vr_z5_verhaal", QuestMotor.regels(p, g, sprekers, q.sleutel() + ".praat." + id + "."));
            return true;
        }

        // Open verhoren
        Z5Speurwerk.Verhoor v = Z5Speurwerk.open(p, id);
        // An open interrogation with this NPC takes over the click before the soup and story
        // checks.
        if (v != null) { Z5Speurwerk.verhoor(p, g, v); return true; }

        // Soep voor de vluchtelingen
        if (id.startsWith("z5_vluchteling_") && wachtOp(p, "z5_soep:kom")) { soep(p, g); return true; }

        if (id.equals("z5_zachtpels") && Z5VerhaalApi.ontmaskerd(p)) {
            // Once unmasked, zachtpels answers with a fixed narrator line instead of whatever
            // QuestMotor would do.
            Praat.scene(p, "vr_z5_verhaal", List.of(new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z5verhaal.zachtpels.karton")));
            return true;
        }

        // Skipped while a Z5Verhaal scene runs, so the memory scene cannot start on top of another
        // one.
        if (id.equals("z5_mientje") && wachtOp(p, "z5:herinnering") && !Z5Verhaal.bezig(p)) {
            Z5Verhaal.herinnering(p);
            return true;
        }
        return false;
    }

    /**
     * Each refugee gets soup once; a repeat click only plays the "already had some" line.
     */
    static void soep(ServerPlayer p, RijkGuh g) {
        CompoundTag m = Questlog.map(p, SOEP);
        if (m.getBooleanOr(g.npcId(), false)) {
            Praat.scene(p, "vr_z5_verhaal", List.of(new Praat.Regel(g, "", "vadsrijk.z5verhaal.soep.al")));
            return;
        }
        // The flag is set before reporting, so the count passed on below already includes this
        // refugee. After the third refugee is served, m.size() is 3.
        m.putBoolean(g.npcId(), true);
        NpcApi.meld(p, "z5_soep", "kom");
        if (p.level() instanceof ServerLevel sl)
            sl.sendParticles(p, ParticleTypes.HEART, true, true,
                    g.getX(), g.getY() + 1.6, g.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
        // With a null player argument, no one near the NPC is excluded from hearing the sound.
        p.level().playSound(null, g.blockPosition(), SoundEvents.HONEY_DRINK.value(), SoundSource.PLAYERS, 1f, 1.2f);
        Praat.scene(p, "vr_z5_verhaal",
                List.of(new Praat.Regel(g, "", "vadsrijk.z5verhaal.soep.kom", m.size())));
    }

    // ----------------------------------------------------------------
    //  Verslagen en gebieden
    // ----------------------------------------------------------------

    static void verslagen(Haken.Verslagen v) {
        // Only mobs whose registry path starts with vr_z5_ and contains zilverstaart (the spy) or
        // droom count; when both appear, the spy branch wins.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).getPath();
        if (!type.startsWith("vr_z5_")) return;
        boolean spion = type.contains("zilverstaart"), droom = type.contains("droom");
        if (!spion && !droom) return;
        // Ook partijgenoten in de buurt tellen mee.
        Set<ServerPlayer> wie = new LinkedHashSet<>();
        // The LinkedHashSet removes duplicates, so a player who is both a killer and a nearby
        // party member (within 48 blocks) is credited once.
        for (ServerPlayer p : v.voorQuests()) { wie.add(p); wie.addAll(Partijen.ledenInBuurt(p, 48.0)); }
        for (ServerPlayer p : wie) {
            if (spion) Z5Finale.spionVerslagen(p);
            else Z5Finale.droomOpgevrolijkt(p);
        }
    }

    static void gebied(ServerPlayer p, String gebied) {
        // Every z5_ area except the cloud-whale dream shows the same safety tip.
        if (gebied.startsWith("z5_") && !gebied.equals("z5_wolkwaldroom"))
            Tips.toon(p, "vadsrijk.npc.tip.z5_veilig");
    }


    // ----------------------------------------------------------------
    //  De verbindingsroute naar zone 5
    // ----------------------------------------------------------------

    static QuestStap route(ServerPlayer p, QuestStap s) {
        // Rewrites a quest step only when the player and the step's target lie on opposite sides
        // of the zone 5 boundary. Without a target, outside the realm or on the same side, the
        // step is returned unchanged.
        BlockPos d = s.doel();
        if (d == null || !QuestStap.inRijk(p)) return s;
        boolean ik = Z5VerhaalPlekken.zone5(p.getX(), p.getY(), p.getZ());
        boolean doel = Z5VerhaalPlekken.zone5(d.getX(), d.getY(), d.getZ());
        if (ik == doel) return s;

        // Here the target is in zone 5 and the player is not. A high target (y at least 150)
        // before the arrival has been seen routes to the launch pier instead of a pilot.
        if (doel && d.getY() >= 150 && !Z5Verhaal.aankomstGezien(p))
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                    Component.translatable("vadsrijk.npc.plek.poi.z5_opstijgpier"),
                    Z5VerhaalPlekken.OPSTIJGPIER, s.extra());

        String piloot;
        if (ik) piloot = "z5_havenmeester";
        else {
            // Outside zone 5: z above 800 leaves the step alone. Otherwise zone 3 picks
            // z3_kapitein, z below -1700 picks z2_kapitein, x above 1700 picks z3_kapitein, and
            // anything else picks luchtschipper. At x 0, z -2000, outside zone 3, the result is
            // z2_kapitein.
            if (p.getZ() > 800) return s;
            piloot = Z3NpcPlekken.zone3(p.getX(), p.getZ()) ? "z3_kapitein"
                    : p.getZ() < -1700 ? "z2_kapitein"
                            : p.getX() > 1700 ? "z3_kapitein" : "luchtschipper";
        }
        // The new text wraps the old location text with the pilot's name and place, and the target
        // position becomes the pilot's.
        Component waar = Component.translatable("vadsrijk.npc.stap.luchtschip",
                s.waar(), QuestStap.naam(piloot), QuestStap.npcPlek(piloot));
        return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(), waar,
                QuestStap.npcPos(p, piloot), s.extra());
    }

    // ----------------------------------------------------------------
    //  Motor
    // ----------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // Work happens only on ticks where t mod 10 is 3, and quest start only where t mod 100 is
        // 3. Tick 103 does both; tick 113 only the location pass.
        long t = server.getTickCount();
        if (t % 10 != 3) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            // Starting runs for every non-spectator in the level, wherever they stand; the
            // location pass below needs zone 5 or the pier area and no running scene.
            if (t % 100 == 3) start(p);
            if (!Z5VerhaalPlekken.zone5(p.getX(), p.getY(), p.getZ())
                    && !NpcHaken.bij(p, Z5VerhaalPlekken.OPSTIJGPIER, 40, 40)) continue;
            if (RijkScenes.bezig(p) || Z5Verhaal.bezig(p)) continue;
            stap(p, sl);
        }
    }

    /**
     * hq01 is accepted automatically once the zone4_klaar flag is set and Questlog reports the
     * quest available.
     */
    static void start(ServerPlayer p) {
        Quest q = Quests.van("z5_hq01_stad");
        if (q != null && Questlog.vlag(p, "zone4_klaar") && Questlog.beschikbaar(p, q))
            Questlog.neemAan(p, q);
    }

    /**
     * Runs in this fixed order, so goals plekken counts in a pass are already done when inhalen
     * and verhaal check them.
     */
    static void stap(ServerPlayer p, ServerLevel sl) {
        plekken(p, sl);
        inhalen(p, sl);
        verhaal(p, sl);
        geheimen(p, sl);
    }

    // ---- Plekken ----

    // Telt GEBIED-doelen bij z5-plekken; klikplekken pas na een tijdje blijven staan.
    static void plekken(ServerPlayer p, ServerLevel sl) {
        // Handles open GEBIED goals for z5 spots across all active quests. Click spots need
        // VANZELF_NA consecutive nearby passes; other spots count on the first pass near them.
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (d.type() != Quest.Doel.Type.GEBIED || !d.doel().startsWith("poi:z5_")
                        || Questlog.doelKlaar(p, q, i)) continue;

                // Strips the four-character "poi:" prefix to get the spot name used by
                // Z5VerhaalPlekken and bijPlek.
                String poi = d.doel().substring(4);
                BlockPos b = Z5VerhaalPlekken.poi(poi);
                boolean hier = b != null && NpcHaken.bij(p, b, 6, 10);
                // Een klikplek telt vanzelf na VANZELF_NA tellingen op de plek.
                if (klikbaar(poi) && !langHier(p, poi, hier)) continue;

                if (hier) {
                    Questlog.tel(p, d.type(), x -> x == d, 1);
                    bijPlek(p, sl, poi, b);
                }
            }
    }

    // Vondsten die je bij een eerder bezochte plek alsnog kunt ophalen.
    private static final Map<String, Predicate<ServerPlayer>> GEMIST = Map.of(
            "z5_lessenaar", p -> !Z5Speurwerk.heeft(p, "haren"),
            "z5_kastje", p -> !Z5Speurwerk.heeft(p, "bevelbrief") || eenmaligNog(p, "bevelbrief"),
            "z5_logboek", p -> !Z5Speurwerk.heeft(p, "logboek"),
            "z5_flap", p -> eenmaligNog(p, "flap"));

    /**
     * Standing near a listed spot whose goal is already reached reruns bijPlek on every pass while
     * its predicate holds; eenmalig keeps items from being handed out twice.
     */
    static void inhalen(ServerPlayer p, ServerLevel sl) {
        for (Map.Entry<String, Predicate<ServerPlayer>> e : GEMIST.entrySet()) {
            BlockPos b = Z5VerhaalPlekken.poi(e.getKey());
            if (b == null || !NpcHaken.bij(p, b, 6, 10)) continue;
            if (e.getValue().test(p) && geweest(p, e.getKey())) bijPlek(p, sl, e.getKey(), b);
        }
    }

    // Of het plek-doel van een z5-quest al gehaald is.
    static boolean geweest(ServerPlayer p, String poi) {
        for (Quest q : Quests.alle().values()) {
            if (!q.id().startsWith("z5_")) continue;
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // && binds tighter than ||: the goal must match, and then the quest either counts
                // as finished, or is active with this goal done.
                if (d.type() == Quest.Doel.Type.GEBIED && d.doel().equals("poi:" + poi) && (Questlog.klaar(p, q.id())
                        || actief(p, q.id()) && Questlog.doelKlaar(p, q, i)))
                    return true;
            }
        }
        return false;
    }

    /** Wat er gebeurt als de speler bij een plek aankomt. */
    static void bijPlek(ServerPlayer p, ServerLevel sl, String poi, BlockPos b) {
        // Unknown spot names fall to the empty default; c is the block centre used for particle
        // positions.
        Vec3 c = Vec3.atCenterOf(b);
        switch (poi) {
            case "z5_lessenaar" -> Z5Speurwerk.vind(p, "haren");
            case "z5_kastje" -> {
                // The clue is given on every arrival; the letter item only once.
                Z5Speurwerk.vind(p, "bevelbrief");
                if (eenmalig(p, "bevelbrief"))
                    Questlog.geef(p, new ItemStack(Z5VerhaalRegistry.item("bevelbrief")));
            }
            case "z5_logboek" -> Z5Speurwerk.vind(p, "logboek");
            case "z5_spuitgat" -> {
                // With hq08 active, this spot starts the finale; otherwise it only narrates.
                if (actief(p, "z5_hq08_wolkwaldroom")) Z5Finale.start(p);
                else Z5Verhaal.zeg(p, "spuitgat.adem", ChatFormatting.AQUA);
            }
            case "z5_spuitgat_noord", "z5_spuitgat_zuid" -> {
                Z5Verhaal.zeg(p, "spuitgat.adem", ChatFormatting.AQUA);
                sl.sendParticles(p, ParticleTypes.CLOUD, true, true,
                        c.x, c.y + 2, c.z, 30, 0.8, 3.0, 0.8, 0.05);
            }
            case "z5_ooggaarde_balkon" -> {
                if (wachtOp(p, "z5:wolkwal_wakker")) Z5Verhaal.ontwaken(p);
            }
            case "z5_kanselarij" -> Z5Verhaal.brief(p);
            case "z5_pier_oost" -> {
                if (wachtOp(p, "z5:cliffhanger")) Z5Verhaal.cliffhanger(p);
            }
            case "z5_sterrenwacht" -> {
                // With the Oog quest active and the telescope in place, the player is told about
                // it; without the telescope, measuring happens right here.
                if (actief(p, OOG)) {
                    if (telescoopStaat(sl)) Z5Verhaal.zeg(p, "oog.telescoop", ChatFormatting.DARK_PURPLE);
                    else meetOog(p);
                }
            }
            case "z5_flap" -> {
                if (eenmalig(p, "flap")) {
                    Questlog.geef(p, new ItemStack(Z5VerhaalRegistry.item("flap")));
                    Z5Verhaal.zeg(p, "flap.gevonden", ChatFormatting.LIGHT_PURPLE);
                }
            }
            case "z5_bloesemboom_1", "z5_bloesemboom_2", "z5_bloesemboom_3", "z5_bloesemboom_4" -> {
                Z5Verhaal.zeg(p, "bloesem.water", ChatFormatting.LIGHT_PURPLE);
                sl.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, true,
                        c.x, c.y + 3, c.z, 40, 2, 2, 2, 0.02);
                sl.sendParticles(p, ParticleTypes.SPLASH, true, true,
                        c.x, c.y + 1, c.z, 20, 0.8, 0.3, 0.8, 0.1);
            }
            case "z5_roosvenster_noord", "z5_roosvenster_zuid", "z5_eerste_knuffel" -> {
                Z5Verhaal.zeg(p, "roosvenster", ChatFormatting.GOLD);
                sl.sendParticles(p, new DustParticleOptions(0xFFD24A, 1.6f), true, true,
                        c.x, c.y + 2, c.z, 40, 1.5, 2.0, 1.5, 0);
            }
            default -> {
            }
        }
    }

    // ---- Verhaal (wat niet te MELDen is) ----

    static void verhaal(ServerPlayer p, ServerLevel sl) {
        // Aangekomen in zone 5.
        if (actief(p, "z5_hq01_stad") && !doelKlaar(p, "z5_hq01_stad", 0)
                && Z5VerhaalPlekken.zone5(p.getX(), p.getY(), p.getZ()))
            NpcApi.meld(p, "z5", "aangekomen");

        // De herinnering, na de soep.
        if (wachtOp(p, "z5:herinnering") && doelKlaar(p, "z5_hq04_soep", 2)
                && !Spelers.data(p).gezien.contains("npc:z5_herinnering") && !Praat.bezig(p)) {
            // This branch and the unmasking branch return after starting, so at most one of those
            // scenes begins per pass, and the later checks wait for the next pass.
            Z5Verhaal.herinnering(p);
            return;
        }

        // De ontmaskering.
        if (wachtOp(p, "z5:ontmaskerd") && !Praat.bezig(p)) {
            Z5Verhaal.ontmasker(p);
            return;
        }

        // A second route into the finale besides bijPlek: goal 0 of hq08 done, no finale running,
        // and the player near the blowhole within 8 and 8.
        if (actief(p, "z5_hq08_wolkwaldroom") && doelKlaar(p, "z5_hq08_wolkwaldroom", 0)
                && !Z5Finale.bezig(p)
                && NpcHaken.bij(p, Z5VerhaalPlekken.SPUITGAT, 8, 8))
            Z5Finale.start(p);

        // Op het balkon bij het Oog.
        if (wachtOp(p, "z5:wolkwal_wakker") && NpcHaken.bij(p, Z5VerhaalPlekken.BALKON_OOG, 6, 6))
            Z5Verhaal.ontwaken(p);

        // De pier.
        if (wachtOp(p, "z5:cliffhanger") && NpcHaken.bij(p, Z5VerhaalPlekken.POI.get("z5_pier_oost"), 6, 6))
            Z5Verhaal.cliffhanger(p);

        // Zonder telescoop meten bij de sterrenwacht.
        if (wachtOp(p, "z5:oog_gemeten") && !telescoopStaat(sl)
                && NpcHaken.bij(p, Z5VerhaalPlekken.STERRENWACHT, 6, 10))
            meetOog(p);

        // De grauwe brief in de kanselarij.
        if (Z5VerhaalApi.ontmaskerd(p) && eenmaligNog(p, "grauwe_brief")
                && NpcHaken.bij(p, Z5VerhaalPlekken.POI.get("z5_kanselarij"), 3, 3))
            Z5Verhaal.brief(p);

        // Uitkijkpunten.
        for (String id : Z5VerhaalPlekken.UITKIJK_IDS) {
            BlockPos b = Z5VerhaalPlekken.poi(id);
            if (b == null || !NpcHaken.bij(p, b, 4, 4)) continue;
            // The continue fires when adding the lookout id reports it as already recorded, so
            // each panorama plays once per player.
            if (!Spelers.data(p).gezien.add("vr_w_uitkijk_" + id)) continue;
            Uitkijken.panorama(p, new WereldPlekken.Uitkijk(id, b));
            // The advancement needs every lookout id recorded; the return limits each pass to one
            // panorama.
            if (Z5VerhaalPlekken.UITKIJK_IDS.stream()
                    .allMatch(u -> Spelers.data(p).gezien.contains("vr_w_uitkijk_" + u)))
                GuhAdvancements.grant(p, "vr_z5_uitkijken_alle");
            return;
        }
    }

    // ---- De telescoop ----

    /** Of de telescoop op zijn plek staat. */
    static boolean telescoopStaat(ServerLevel sl) {
        // Load state is checked first, so an unloaded spot counts as having no telescope and its
        // block is not read.
        return sl.isLoaded(Z5VerhaalPlekken.TELESCOOP)
                && sl.getBlockState(Z5VerhaalPlekken.TELESCOOP).getBlock() instanceof TelescoopBlock;
    }

    /** Meet het Oog als de quest daarop wacht. */
    static boolean meetOog(ServerPlayer p) {
        Quest q = Quests.van(OOG);
        // Returns false for a missing or inactive quest, or once goal 1 is done. Otherwise it
        // counts goal 0 by identity and sends the oog_gemeten report.
        if (q == null || !actief(p, OOG) || doelKlaar(p, "z5_s04_oog", 1)) return false;
        Quest.Doel klim = q.doelen().get(0);
        Questlog.tel(p, klim.type(), d -> d == klim, 1);
        Z5Verhaal.zeg(p, "oog.gemeten", ChatFormatting.DARK_PURPLE);
        p.level().playSound(null, p.blockPosition(), SoundEvents.SPYGLASS_USE, SoundSource.PLAYERS, 1f, 1f);
        NpcApi.meld(p, "z5", "oog_gemeten");
        return true;
    }

    /** Klik op de telescoop: meten, of anders gewoon kijken. */
    static boolean telescoopKlik(ServerPlayer p, ServerLevel sl, BlockPos pos) {
        // True whenever the click is on the placed telescope, whether or not anything was
        // measured, so the caller treats the click as used.
        if (!pos.equals(Z5VerhaalPlekken.TELESCOOP) || !telescoopStaat(sl)) return false;
        if (!meetOog(p)) Z5Verhaal.zeg(p, "oog.kijk", ChatFormatting.DARK_PURPLE);
        return true;
    }

    static void telescoopKlik(PlayerInteractEvent.RightClickBlock e) {
        // Handles the event only for server players in the Vadsrijk level clicking the placed
        // telescope.
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl)) return;
        if (!Vadsrijk.in(sl) || !e.getPos().equals(Z5VerhaalPlekken.TELESCOOP) || !telescoopStaat(sl)) return;
        // The event is cancelled for both hands so the block's own interaction never runs. The
        // action itself runs only for the main hand, because this event fires once per hand.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getHand() == InteractionHand.MAIN_HAND && !p.isSpectator())
            telescoopKlik(p, sl, e.getPos());
    }

    // ---- Geheimen ----

    static void geheimen(ServerPlayer p, ServerLevel sl) {
        // Hugs and treasures can always be found; berries and wool balls only while their side
        // quest is active.
        zoek(p, sl, Z5VerhaalPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART, true);
        zoek(p, sl, Z5VerhaalPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON, true);
        zoek(p, sl, Z5VerhaalPlekken.BES, BESSEN, ParticleTypes.CHERRY_LEAVES, actief(p, "z5_s01_bessen"));
        zoek(p, sl, Z5VerhaalPlekken.BOL, BOLLEN, new DustParticleOptions(0xFF8AD0, 1.2f),
                actief(p, "z5_s10_wol"));
    }

    /**
     * Skips spots already flagged in this kind's map. With a Vondsten takeover, a spot counts only
     * after VANZELF_NA passes within the tight 1.5 and 3 range and shows no sparkle.
     */
    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
                             ParticleOptions glinster, boolean mag) {
        if (!mag) return;
        CompoundTag gevonden = Questlog.map(p, soort);
        for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
            if (gevonden.getBooleanOr(e.getKey(), false)) continue;
            BlockPos b = e.getValue();
            // Neemt een vondst het over, dan telt de plek pas na een tijdje staan.
            if (Vondsten.neemtOver(soort)) {
                if (langHier(p, e.getKey(), NpcHaken.bij(p, b, 1.5, 3))) vind(p, sl, soort, e.getKey(), b);
                continue;
            }
            // Sparkles show within a horizontal distance under 14 blocks (196 is 14 squared) and
            // 12 vertically. A player 10 east and 5 north gives 100 + 25 = 125, so particles
            // appear.
            double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
            if (dx * dx + dz * dz < 196 && Math.abs(p.getY() - b.getY()) < 12)
                sl.sendParticles(p, glinster, false, false,
                        b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5, 2, 0.25, 0.3, 0.25, 0.01);
            if (NpcHaken.bij(p, b, 4, 4)) vind(p, sl, soort, e.getKey(), b);
        }
    }

    /**
     * Public entry shared by zoek and the Vondsten callbacks; the flag check makes repeat calls
     * harmless.
     */
    public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        CompoundTag gevonden = Questlog.map(p, soort);
        if (gevonden.getBooleanOr(id, false)) return;
        gevonden.putBoolean(id, true);
        // n is the map size after marking, so it is the count found of this kind. The third hug
        // shows 3 out of KNUFFEL.size(), and the advancement comes when n reaches that size.
        int n = gevonden.size();
        Vec3 c = Vec3.atCenterOf(b);
        String KEY_PREFIX = "vadsrijk.z5verhaal.";
        switch (soort) {
            case KNUFFELS -> {
                sl.sendParticles(p, ParticleTypes.HEART, false, false,
                        c.x, c.y + 0.8, c.z, 8, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.5f);
                p.sendSystemMessage(Component.translatable(KEY_PREFIX + "knuffel.gevonden",
                        Component.translatable(KEY_PREFIX + "knuffel." + id),
                        n, Z5VerhaalPlekken.KNUFFEL.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
                if (n >= Z5VerhaalPlekken.KNUFFEL.size())
                    GuhAdvancements.grant(p, "vr_z5_knuffels_alle");
            }
            case SCHATTEN -> {
                p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.3f);
                RijkScenes.titel(p, Component.translatable(KEY_PREFIX + "schat.titel").withStyle(ChatFormatting.GOLD),
                        Component.translatable(KEY_PREFIX + "schat." + id), 60, 0xFFD24A);
                BasisType bt = stukVoor(p);
                // Without a base type the item list is empty, but the bundle is still dropped.
                // staartvin rolls epic and the rest rare, at the player's level but never below 1.
                List<ItemStack> buit = bt == null ? List.of() : List.of(
                        Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
                                id.equals("staartvin") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
                LootBundel.laatVallen(p, c.add(0, 0.8, 0),
                        new LootTabel.Resultaat(buit, 15000L), 2);
                GuhAdvancements.grant(p, "vr_z5_schat_" + id);
            }
            case BESSEN, BOLLEN -> {
                boolean bes = soort.equals(BESSEN);
                sl.sendParticles(p, bes ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.HEART, false, false,
                        c.x, c.y + 0.8, c.z, 12, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.6f);
                Questlog.geef(p, new ItemStack(Z5VerhaalRegistry.item(bes ? "wolkbes" : "wolbol")));
                p.sendSystemMessage(Component.translatable(KEY_PREFIX + (bes ? "bes" : "bol") + ".gevonden",
                        n, (bes ? Z5VerhaalPlekken.BES : Z5VerhaalPlekken.BOL).size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            default -> {
            }
        }
        // Runs for every kind, including the empty default branch.
        Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
        Questlog.kijkLive(p);
    }

    // ----------------------------------------------------------------
    //  Opnieuw beginnen
    // ----------------------------------------------------------------

    /** Wist alle zone-5-voortgang van de speler. */
    static void vergeet(ServerPlayer p) {
        // Besides the maps above, this also removes z5_brieven. The finale state, lookout ids and
        // z5 NPC ids are cleared, while STAAT counters are left as they are.
        for (String m : new String[]{KNUFFELS, SCHATTEN, BESSEN, BOLLEN, SOEP, GEGEVEN, "z5_brieven"})
            Questlog.data(p).remove(m);
        Z5Finale.vergeet(p);
        for (String id : Z5VerhaalPlekken.UITKIJK_IDS) Spelers.data(p).gezien.remove("vr_w_uitkijk_" + id);
        Spelers.data(p).gezien.removeIf(s -> s.startsWith("npc:z5_"));
    }

    /** Een basistype voor de buit, passend bij de klasse van de speler. */
    static @Nullable BasisType stukVoor(ServerPlayer p) {
        // Asks the zone 5 pool for a piece matching the player's class; it may return null, which
        // vind handles with an empty loot list.
        return ZonePools.stuk(5, Spelers.data(p).klasse, p.getRandom());
    }
}
