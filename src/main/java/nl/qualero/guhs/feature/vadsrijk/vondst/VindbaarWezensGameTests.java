package nl.qualero.guhs.feature.vadsrijk.vondst;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;

/**
 * Gametests voor het vinden van wezens bij quest-doelen:
 * - elk wezen-doel heeft spawnplekken van echte spawners, buiten de veilige steden;
 * - de aanwijzing kiest de dichtstbijzijnde spot en springt niet heen en weer;
 * - een levend wezen in de buurt krijgt een merk en de pijl wijst ernaar;
 * - elk doel wijst ergens heen, op de afgesproken uitzonderingen na.
 */
public class VindbaarWezensGameTests {

    private static final String BATCH = "vindbaar_wezens";
    private static final Logger LOG = LogUtils.getLogger();

    /** Doelen die bewust geen plek hebben. */
    static final Set<String> NERGENS = Set.of(
            "z03_knuffels/0", "geheim_spion/0");

    /**
     * Compare translation keys rather than rendered text, so the checks do not depend on the
     * active language.
     */
    private static String key(Component c) {
        return c.getContents() instanceof TranslatableContents t
                ? t.getKey() : c.getString();
    }

    /**
     * Clear the quest log and any remembered tracker state so nothing from an earlier test leaks
     * into this one.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        VondstWezens.vergeet(p.getUUID());
        return p;
    }

    /**
     * Moving alone does not update the tracker; the refresh makes the next step see the new
     * position.
     */
    private static void naar(ServerPlayer p, double x, double y, double z) {
        p.setPos(x, y, z);
        VondstWezens.ververs(p);
    }

    /** Wezen-doelen zonder plek of met een heel gebied als plek. */
    private static boolean bekend(Quest.Doel d) {
        // Objectives with an exact place are left out; only an empty place or a whole area relies
        // on spawn spots.
        return VondstWezens.mobs(d) != null && (d.plek().isEmpty() || d.plek().startsWith("gebied:"));
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void elkWezenDoelHeeftSpawnplekken(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        VondstWezens.vergeetSpots();
        List<String> fout = new ArrayList<>();
        int n = 0;

        for (Quest q : Quests.alle().values()) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (!bekend(d)) continue;
                n++;
                String wie = q.id() + "/" + i;
                String mobs = VondstWezens.mobs(d);

                List<VondstWezens.Spot> l = VondstWezens.spots(d);
                // Voor het overzicht in de log: spots per soort en per gebied.
                Map<String, Integer> soorten = new TreeMap<>();
                Map<String, Integer> gebieden = new TreeMap<>();
                for (VondstWezens.Spot s : l) {
                    // The prefix is stripped only to shorten the log; the checks use the full
                    // type.
                    soorten.merge(s.type().replace("guhs:vr_", ""), 1, Integer::sum);
                    gebieden.merge(s.gebied(), 1, Integer::sum);
                }
                // Elke spot moet voor het doel meetellen en mag niet in een veilige stad liggen.
                for (VondstWezens.Spot s : l) {
                    double y = s.pos().getY();
                    // The block centre is looked up so the area check matches where a mob would
                    // stand.
                    Gebieden.Gebied g = Gebieden.op(s.pos().getX() + 0.5, y, s.pos().getZ() + 0.5);
                    if (!NpcHaken.pastMob(mobs, s.type(), s.gebied())) {
                        fout.add(wie + ": " + s.spawner() + " does not count");
                    }
                    if (g != null && g.stad()) fout.add(wie + ": " + s.spawner()
                            + " points into the safe town " + g.id() + " " + s.pos().toShortString());
                }
                LOG.info("[vindbaar] wezens {} {} {} ({}): {} spots {} {}", wie, d.type(), mobs, d.plek(),
                        l.size(), gebieden, soorten);
                // Without spots there is nothing for the tracker to land on, so the per-spot
                // checks are skipped.
                if (l.isEmpty()) { fout.add(wie + ": no spawn spot for " + mobs); continue; }

                // Vanaf 70 blokken naast elke spot moet de aanwijzing op een spot uitkomen,
                // met een wezen-tekst erbij.
                for (VondstWezens.Spot s : l.subList(0, Math.min(6, l.size()))) {
                    // An offset of 70.5 on both X and Z puts the player about 99 blocks (70 times
                    // root 2) from the spot's block centre.
                    naar(p, s.pos().getX() + 70.5, s.pos().getY(), s.pos().getZ() + 70.5);
                    // Forget the remembered pick after every move, or the choice made near the
                    // previous spot could stick and hide whether this spot is reachable from here.
                    VondstWezens.vergeet(p.getUUID());
                    QuestStap st = QuestStap.van(p, q, i);
                    boolean spot = st.doel() != null && l.stream().anyMatch(o2
                            -> o2.pos().getX() == st.doel().getX() && o2.pos().getZ() == st.doel().getZ());
                    if (!spot || !key(st.waar()).startsWith("vadsrijk.vondst.wezen.")) {
                        fout.add(wie + " from " + s.pos().toShortString() + ": " + st.doel() + " " + st.waar());
                    }
                }
                LOG.info("[vindbaar]    {}", QuestStap.van(p, q, i).waar().getString());
            }
        }
        Questlog.wisAlles(p);

        // A lower bound guards against the loop passing with nothing checked, for instance if no
        // objective were recognised as a creature objective.
        helper.assertTrue(n >= 30, "creature objectives: " + n);
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + String.join("; ", fout));
        for (String k : new String[]{"bij", "vlakbij", "elite"}) {
            helper.assertTrue(Language.getInstance().has("vadsrijk.vondst.wezen." + k), "text " + k);
        }
        helper.succeed();
    }

    /** De aanwijzing kiest de dichtstbijzijnde spot, blijft daar bij en slaat een lege spot over. */
    @GuhTest(template = "empty", batch = BATCH + "_keuze")
    public static void dichtstbijEnBlijftStaan(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Quest q = Quests.van("z12_kleuren");
        List<VondstWezens.Spot> l = VondstWezens.spots(q.doelen().get(0));
        helper.assertTrue(l.size() >= 10, "many spawn spots in the Klodderweide: " + l.size());

        // Vanaf verschillende plekken: steeds de dichtstbijzijnde spot.
        for (int[] van : new int[][]{{200, 0}, {560, -260}, {560, 360}, {300, 200}}) {
            // Clear the earlier pick before each start position so stickiness from the last one
            // cannot decide the result.
            VondstWezens.vergeet(p.getUUID());
            naar(p, van[0], 70, van[1]);
            BlockPos b = QuestStap.van(p, q, 0).doel();
            double bd = l.stream().mapToDouble(s -> plat(p, s.pos())).min().orElse(0);
            helper.assertTrue(
                    b != null && plat(p, b) <= bd + 0.01
                            // Met een vaste spot hoeft het niet de dichtstbijzijnde te zijn.
                            || l.stream().anyMatch(VondstWezens.Spot::vast),
                    "nearest from " + van[0] + "," + van[1] + ": " + b + " " + bd);
        }

        // Heen en weer lopen naast een spot: de pijl blijft op dezelfde spot.
        VondstWezens.vergeet(p.getUUID());
        VondstWezens.Spot a = l.get(0);
        VondstWezens.Spot ver = l.stream()
                .max(Comparator.comparingDouble(s -> s.pos().distSqr(a.pos()))).orElseThrow();
        naar(p, a.pos().getX() + 30.5, 70, a.pos().getZ() + 0.5);
        BlockPos eerst = QuestStap.van(p, q, 0).doel();
        for (int i = 0; i < 8; i++) {
            // Even steps go 4 blocks further out and odd steps 4 blocks back, so x swings between
            // a+34.5 and a+26.5 around the first position at a+30.5.
            naar(p, a.pos().getX() + 30.5 + (i % 2 == 0 ? 4 : -4), 70, a.pos().getZ() + 0.5);
            BlockPos nu = QuestStap.van(p, q, 0).doel();
            helper.assertTrue(nu.getX() == eerst.getX() && nu.getZ() == eerst.getZ(),
                    "the arrow does not jump: " + eerst + " -> " + nu);
        }

        // Ver weg: een spot daar in de buurt. Wie op die spot staat, krijgt een andere.
        naar(p, ver.pos().getX() + 20.5, 70, ver.pos().getZ() + 0.5);
        BlockPos daar = QuestStap.van(p, q, 0).doel();
        // The player stands 20 blocks from the far spot, so a nearby pick must be within 45 blocks
        // and not one back near the start.
        helper.assertTrue(plat(p, daar) <= 45, "far away: a spot over there: " + daar);
        naar(p, daar.getX() + 0.5, 70, daar.getZ() + 0.5);
        // The result of this first call is dropped; only the pick on the next call has to move
        // away from daar.
        QuestStap.van(p, q, 0);
        BlockPos verder = QuestStap.van(p, q, 0).doel();
        helper.assertTrue(verder.getX() != daar.getX() || verder.getZ() != daar.getZ(),
                "an empty spot is skipped: " + daar);
        helper.succeed();
    }

    /** Horizontale afstand van de speler tot het midden van het blok. */
    private static double plat(ServerPlayer p, BlockPos b) {
        // For a block at (10, 0) and a player at (0.5, 0.5) this gives dx 10, dz 0, so 10.
        return Math.hypot(b.getX() + 0.5 - p.getX(), b.getZ() + 0.5 - p.getZ());
    }

    private static VadsrijkMob zet(ServerLevel sl, EntityType<?> t, BlockPos b, boolean elite) {
        // The cast only holds for entity types that create a VadsrijkMob.
        VadsrijkMob m = (VadsrijkMob) t.create(sl, EntitySpawnReason.COMMAND);
        m.stelIn(1, null, elite, Set.of());
        // Without AI and gravity the mobs stay where they were put, so blockPosition() keeps
        // matching the positions asserted below.
        m.setNoAi(true);
        m.setNoGravity(true);
        // Placing at the block centre makes blockPosition() equal b.
        m.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0, 0);
        sl.addFreshEntity(m);
        return m;
    }

    private static EntityType<?> soort(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
    }

    /** Een levend wezen in de buurt gaat voor een spawnplek en krijgt een merk;
     * zonder levend wezen wijst de aanwijzing weer naar de spawners. */
    @GuhTest(template = "empty", batch = BATCH + "_levend")
    public static void levendWezenEnMerk(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        BlockPos o = helper.absolutePos(new BlockPos(1, 2, 1));
        List<VadsrijkMob> weg = new ArrayList<>();
        try {
            naar(p, o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
            Quest q = Quests.van("z7_uit1_vonken");
            Questlog.neemAan(p, q);

            // The stoomkever (2 blocks) and the proefklodder (3 blocks) are closer than either
            // Vonkje, so a match on any creature would pick them instead.
            VadsrijkMob dichtbij = zet(sl, soort("guhs:vr_z7_mob_vonkje"), o.offset(6, 0, 0), false);
            VadsrijkMob verder   = zet(sl, soort("guhs:vr_z7_mob_vonkje"), o.offset(0, 0, 10), false);
            VadsrijkMob ander    = zet(sl, soort("guhs:vr_z7_mob_stoomkever"), o.offset(2, 0, 0), false);
            // Ook een vadsrijk-mob, maar geen Vonkje.
            VadsrijkMob klodder  = zet(sl, KernRegistry.PROEFKLODDER.get(), o.offset(3, 0, 0), false);
            weg.addAll(List.of(dichtbij, verder, ander, klodder));
            VondstWezens.ververs(p);

            // Het dichtstbijzijnde Vonkje wint, met de tekst "vlakbij".
            QuestStap s = QuestStap.van(p, q, 1);
            helper.assertTrue(dichtbij.blockPosition().equals(s.doel())
                    && key(s.waar()).equals("vadsrijk.vondst.wezen.vlakbij"),
                    "the nearest living vonkje: " + s.doel() + " " + s.waar());
            // Na een stap blijft hij bij hem, tot een ander twee keer zo dichtbij is.
            naar(p, o.getX() + 0.5, o.getY(), o.getZ() + 4.5);
            helper.assertTrue(dichtbij.blockPosition().equals(QuestStap.van(p, q, 1).doel()), "sticky");
            naar(p, o.getX() + 0.5, o.getY(), o.getZ() + 8.5);
            helper.assertTrue(verder.blockPosition().equals(QuestStap.van(p, q, 1).doel()),
                    "another one is twice as near");

            // Merken op de Vonkjes, niet op de andere wezens.
            Map<Integer, Integer> m = VondstWezens.merken(p, sl);
            // Only the two Vonkjes are marked, both with the same colour; the other species and
            // the proefklodder get none.
            helper.assertTrue(m.equals(Map.of(dichtbij.getId(), 0xFFF27A, verder.getId(), 0xFFF27A)),
                    "marks: " + m);

            // Alleen wie er nog voor moet: met genoeg tandwielveren valt het merk weg.
            Quest veer = Quests.van("z7_hq03_raderstation");
            Questlog.neemAan(p, veer);
            VadsrijkMob poetser = zet(sl, soort("guhs:vr_z7_mob_automaat_poetser"), o.offset(-4, 0, 0), false);
            weg.add(poetser);
            VondstWezens.ververs(p);
            m = VondstWezens.merken(p, sl);
            // Three marks means the two Vonkjes plus the Poetser, which gets its own colour.
            helper.assertTrue(m.size() == 3 && m.get(poetser.getId()) == 0xFFB21A,
                    "the Poetser can drop a gear spring: " + m);
            // En wie er nog voor moet, krijgt ook de pijl: recht naar hem toe.
            helper.assertTrue(poetser.blockPosition().equals(QuestStap.van(p, veer, 1).doel()),
                    "... and the tracker points at it");
            for (int i = 0; i < 3; i++) Questlog.geef(p, new ItemStack(
                    Questlog.item("guhs:vr_z7_npc_tandwielveer")));
            helper.assertTrue(!VondstWezens.merken(p, sl).containsKey(poetser.getId()),
                    "enough springs: no mark any more");

            // Verslagen: geen doel en geen merk meer.
            verder.verslagen(null);
            // Refresh after the defeat so the tracker re-evaluates before the next check.
            VondstWezens.ververs(p);
            helper.assertTrue(dichtbij.blockPosition().equals(QuestStap.van(p, q, 1).doel()),
                    "the beaten one is dropped");
            helper.assertTrue(!VondstWezens.merken(p, sl).containsKey(verder.getId()),
                    "... and has no mark");

            // Is het doel gehaald, dan geen merken meer.
            Questlog.tel(p, Quest.Doel.Type.OPVROLIJK, d -> d == q.doelen().get(1), 6);
            // With the objective counted as done, every mark is gone, including the Vonkjes.
            helper.assertTrue(VondstWezens.merken(p, sl).isEmpty(), "done: no marks");

            // Geen levend beest, dan weer de spawners.
            weg.forEach(Entity::discard);
            VondstWezens.ververs(p);
            // With every test mob discarded, the text falls back to the spawner wording.
            helper.assertTrue(key(QuestStap.van(p, q, 1).waar()).equals("vadsrijk.vondst.wezen.bij"),
                    "nothing near: where they spawn");
        } finally {
            // Altijd opruimen, ook als een controle mislukt.
            weg.forEach(Entity::discard);
            Questlog.wisAlles(p);
            VondstWezens.vergeet(p.getUUID());
        }
        helper.succeed();
    }

    /** Voor een elite-doel tellen alleen elites, en een doel met wezens op een
     * eigen plek wijst naar die plek. */
    @GuhTest(template = "empty", batch = BATCH + "_elite")
    public static void eliteEnEigenPlek(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        BlockPos o = helper.absolutePos(new BlockPos(1, 2, 1));
        List<VadsrijkMob> weg = new ArrayList<>();
        try {
            VadsrijkMob gewoon = zet(sl, KernRegistry.PROEFKLODDER.get(), o.offset(3, 0, 0), false);
            VadsrijkMob elite  = zet(sl, KernRegistry.PROEFKLODDER.get(), o.offset(8, 0, 0), true);
            weg.addAll(List.of(gewoon, elite));

            Quest.Doel d = new Quest.Doel(Quest.Doel.Type.ELITE, "*", 1, "", 0);
            helper.assertTrue(VondstWezens.past(d, "*", elite, new HashMap<>())
                    && !VondstWezens.past(d, "*", gewoon, new HashMap<>()), "only elites count for an elite objective");

            // z3_hq02 vraagt om wezens op het plein: de stap wijst dan naar het plein.
            naar(p, o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
            Quest hq02 = Quests.van("z3_hq02_bezoek");
            // volgende gives no creature for this objective, so the step has to fall back to the
            // plaza point.
            helper.assertTrue(VondstWezens.volgende(p, hq02, 0) == null,
                    "z3_hq02: only creatures at the square");
            helper.assertTrue(QuestStap.van(p, hq02, 0).doel().equals(QuestPlek.pos(null, "poi:z3_plein")),
                    "... so the square");
        } finally {
            weg.forEach(Entity::discard);
            VondstWezens.vergeet(p.getUUID());
        }
        helper.succeed();
    }

    /** Elk doel wijst ergens heen, op de afgesproken uitzonderingen na; de soorten gaan naar de log. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void elkDoelHeeftEenPlek(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        naar(p, 0.5, 70, 0.5);
        // Insertion order keeps the kinds in the order they were first seen; tel is sorted by
        // name.
        Map<String, List<String>> tabel = new LinkedHashMap<>();
        List<String> fout = new ArrayList<>();
        Map<String, Integer> tel = new TreeMap<>();

        for (Quest q : Quests.alle().values()) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                QuestStap s = QuestStap.van(p, q, i);
                String wie = q.id() + "/" + i;
                // Order matters in this chain: item finds first, then creatures, then multi-point
                // secret or report objectives, then area entry, then whole areas, and only the
                // rest counts as exact.
                Vondsten.Soort soort = Vondsten.alle().get(d.doel());
                VondstLook look = VondstLook.van(d.doel());
                String wat;
                if (s.doel() != null) {
                    wat = soort != null
                        ? (look != null && look.puzzel() ? "voorwerpen (puzzel)" : "voorwerpen")
                        : (VondstWezens.mobs(d) != null && key(s.waar()).startsWith("vadsrijk.vondst.wezen."))
                                ? "wezens"
                                : d.n() > 1 && (d.type() == Quest.Doel.Type.GEHEIM || d.type() == Quest.Doel.Type.MELD) ? "EEN PUNT VOOR " + (d.type() == Quest.Doel.Type.GEHEIM ? "N VONDSTEN" : "N KEER")
                                : (d.type() == Quest.Doel.Type.GEBIED && !d.doel().startsWith("poi:"))
                                        ? (d.plek().startsWith("poi:") || d.plek().startsWith("npc:"))
                                                ? "kom in gebied (met punt)" : "kom in gebied"
                                : (d.plek().startsWith("gebied:") || (d.plek().isEmpty()
                                        && (d.type() == Quest.Doel.Type.OPVROLIJK || d.type() == Quest.Doel.Type.ELITE
                                                || d.type() == Quest.Doel.Type.VERZAMEL)))
                                ? "HEEL GEBIED" : "precies";
                } else if (NERGENS.contains(wie) || d.type() == Quest.Doel.Type.LEVEL) {
                    // Level objectives and the listed exceptions may point nowhere without
                    // failing.
                    wat = "geen (afgesproken)";
                } else {
                    wat = "GEEN PLEK";
                    fout.add(wie + " " + d.type() + " " + d.doel());
                }
                tel.merge(wat, 1, Integer::sum);
                // The common kinds are only counted, which keeps the logged table to the unusual
                // ones.
                if (wat.equals("precies") || wat.equals("wezens") || wat.startsWith("voorwerpen")) continue;
                tabel.computeIfAbsent(wat, k -> new ArrayList<>()).add(String.format(
                        "%-28s %-9s n=%-2d %-34s plek=%-28s -> %s",
                        wie, d.type(), d.n(), d.doel(), d.plek(),
                        s.doel() == null ? "-" : s.doel().toShortString()));
            }
        }

        StringBuilder b = new StringBuilder("objectives per kind: " + tel);
        tabel.forEach((k, l) -> {
            b.append("\n== ").append(k).append(" (").append(l.size()).append(")");
            l.forEach(x -> b.append("\n   ").append(x));
        });
        // Each line gets its own log call so every one carries the prefix.
        for (String r : b.toString().split("\n")) LOG.info("[vindbaar] {}", r);
        Questlog.wisAlles(p);
        VondstWezens.vergeet(p.getUUID());

        helper.assertTrue(fout.isEmpty(), "objectives that point nowhere: " + fout);
        helper.succeed();
    }
}
