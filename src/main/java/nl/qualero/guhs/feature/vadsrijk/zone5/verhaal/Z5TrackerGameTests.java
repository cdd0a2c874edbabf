package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4Haken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * <h2>Zone-5 quest tracker — no step may point outside Hoogvads</h2>
 *
 * <p>Every stand spot of the zone-5 world walks every step of every zone-5
 * quest; for a player in Hoogvads each tracker target must lie in Hoogvads.
 * The middle blowhole lies in the zone-4/5 overlap, so it must not count as
 * zone 4's coast.</p>
 */
public class Z5TrackerGameTests {

    private static final String TRACKER_BATCH = "vadsrijk_z5_tracker";
    private static final String ADEM = "z5_s05_adem";

    private static boolean hoogvads(BlockPos b) {
        return Z5VerhaalPlekken.zone5(b.getX(), b.getY(), b.getZ());
    }

    /** Whether a tracker label is the given translation key. */
    private static boolean sleutel(Component c, String key) {
        return c.getContents() instanceof TranslatableContents t
                && t.getKey().equals(key);
    }

    /** Forces a quest state, as if progress had been earned. */
    private static void zet(ServerPlayer p, Quest q, int status, int[] v) {
        // Put the compound back under "q" so the quest entry lands in the log even when "q" was
        // absent and an empty tag was returned.
        CompoundTag qs = Questlog.data(p).getCompoundOrEmpty("q");
        Questlog.data(p).put("q", qs);
        CompoundTag t = new CompoundTag();
        t.putInt("s", status);
        // A null progress array writes no "v" entry at all, as speler does for the finished
        // prerequisite.
        if (v != null) {
            t.putIntArray("v", v);
        }
        qs.put(q.id(), t);
    }

    /** A test player: hq05_klodderreus set to status 2, the zone-5 arrival seen, counted as in the Vadsrijk. */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Start from an empty quest log so progress from earlier tests cannot change which step
        // the tracker picks.
        Questlog.wisAlles(p);
        zet(p, Quests.van("hq05_klodderreus"), 2, null);
        Spelers.data(p).gezien.add("npc:z5_aankomst");
        // Without this entry the mock player would not pass QuestStap.inRijk, which the walk test
        // checks first.
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        return p;
    }

    private static void terug(ServerPlayer p) {
        Questlog.wisAlles(p);
        Spelers.data(p).gezien.remove("npc:z5_aankomst");
        QuestStap.TEST_IN_RIJK.remove(p.getUUID());
    }

    /** The player's current tracker step while standing at {@code (x, feet=y, z)}. */
    private static QuestStap stapOp(ServerPlayer p, Quest q, double x, double y, double z) {
        // The tracker step depends on where the player stands, so the old position is saved here
        // and restored in finally, even when the lookup throws.
        double ox = p.getX();
        double oy = p.getY();
        double oz = p.getZ();
        p.setPos(x, y, z);
        try {
            return QuestStap.van(p, q);
        } finally {
            p.setPos(ox, oy, oz);
        }
    }

    private static QuestStap stapOp(ServerPlayer p, Quest q, BlockPos b) {
        // Centre on the block in x and z, with the feet at the block's own Y.
        return stapOp(p, q, b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
    }

    /** The blowholes lie in Hoogvads, not on the coast; the sea under the whale's head is the coast. */
    @GuhTest(template = "empty", batch = TRACKER_BATCH)
    public static void walvisIsNietDeKust(GameTestHelper helper) {
        BlockPos midden = Z5VerhaalPlekken.SPUITGAT;
        BlockPos noord = Z5VerhaalPlekken.poi("z5_spuitgat_noord");
        BlockPos zuid = Z5VerhaalPlekken.poi("z5_spuitgat_zuid");
        // x 2560 splits the spots: the middle blowhole lies in the zone-4/5 overlap, so the coast
        // check below must reject it by more than x alone.
        helper.assertTrue(midden.getX() < 2560 && noord.getX() >= 2560
                        && zuid.getX() >= 2560,
                "self-check: the middle blowhole lies in the zone-4/5 overlap (x < 2560), the other two east of it: "
                        + midden + " " + noord + " " + zuid);
        // The spots on the whale are Hoogvads, not zone 4's coast.
        for (BlockPos b : List.of(midden, noord, zuid, Z5VerhaalPlekken.BALKON_OOG,
                Z5VerhaalPlekken.OOGGAARDE, Z5VerhaalPlekken.AANKOMST)) {
            helper.assertTrue(hoogvads(b) && !Z4Haken.opDeKust(b.getX() + 0.5, b.getY(), b.getZ() + 0.5),
                    "in Hoogvads, not on the coast: " + b);
        }
        // Same x and z as the middle blowhole, but at y 66: height alone decides whether that
        // column counts as coast.
        helper.assertTrue(Z4Haken.opDeKust(midden.getX() + 0.5, 66, midden.getZ() + 0.5),
                "the sea under the whale's head is the coast");
        // Lampionhaven is the coast at any height.
        helper.assertTrue(Z4Haken.opDeKust(1800.5, 66, -465.5)
                        && Z4Haken.opDeKust(1800.5, 230, -465.5),
                "Lampionhaven is the coast at any height");
        // The coast ends at zone 4's box.
        helper.assertTrue(!Z4Haken.opDeKust(2700.5, 66, -519.5),
                "east of zone 4's box: not the coast");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = TRACKER_BATCH, timeoutTicks = 400)
    public static void elkeStapBlijftInHoogvads(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            helper.assertTrue(QuestStap.inRijk(p), "the mock player counts as in the Vadsrijk");

            // Stand spots: the POIs inside Hoogvads plus every NPC spot.
            Map<String, BlockPos> sta = new LinkedHashMap<>();
            Z5VerhaalPlekken.POI.forEach((id, b) -> {
                if (hoogvads(b)) {
                    sta.put("poi " + id, b);
                }
            });
            Z5VerhaalPlekken.NPC.forEach((id, b) -> sta.put("npc " + id, b));
            // The size and both-sides checks keep the walk from passing with nothing to check, for
            // example when POI or NPC is empty.
            helper.assertTrue(sta.size() > 60
                            && sta.values().stream().anyMatch(b -> b.getX() < 2560)
                            && sta.values().stream().anyMatch(b -> b.getX() >= 2560),
                    "stand spots on both sides of x 2560: " + sta.size());

            List<String> fout = new ArrayList<>();
            int stappen = 0;
            for (Quest q : Quests.alle().values()) {
                if (!q.id().startsWith("z5_")) {
                    continue;
                }
                // Step -1: quest not started; step i: the first i goals done.
                for (int i = -1; i <= q.doelen().size(); i++) {
                    if (i < 0) {
                        Questlog.vergeet(p, q.id());
                    } else {
                        int[] v = new int[q.doelen().size()];
                        for (int j = 0; j < i; j++) {
                            // Goals before i get their full count n(); goals from i onwards stay
                            // at 0.
                            v[j] = q.doelen().get(j).n();
                        }
                        zet(p, q, 1, v);
                    }
                    stappen++;
                    for (Map.Entry<String, BlockPos> e : sta.entrySet()) {
                        QuestStap s = stapOp(p, q, e.getValue());
                        if (s.doel() != null && !hoogvads(s.doel())) {
                            // Only the first 12 failures get text; later ones add empty entries,
                            // so fout.size() still gives the full count.
                            if (fout.size() < 12) {
                                fout.add(q.id() + " step " + i + " from " + e.getKey() + " "
                                        + e.getValue().toShortString() + " -> "
                                        + s.doel().toShortString() + " ("
                                        + Math.round(Math.sqrt(s.doel().distSqr(e.getValue()))) + " blocks)");
                            } else {
                                fout.add("");
                            }
                        }
                    }
                    // Clear the quest after each step so the next quest starts from an empty
                    // entry.
                    Questlog.vergeet(p, q.id());
                }
            }
            // Guards against no quest id starting with "z5_", which would leave fout empty and
            // pass.
            helper.assertTrue(stappen > 60, "walked the steps of the zone-5 quests: " + stappen);
            helper.assertTrue(fout.isEmpty(), fout.size()
                    + " tracker targets outside Hoogvads for a player in Hoogvads: "
                    + fout.subList(0, Math.min(12, fout.size())));
        } finally {
            // In finally so the shared mock player leaves TEST_IN_RIJK and drops its quests even
            // when an assert fails.
            terug(p);
        }
        helper.succeed();
    }

    /**
     * z5_s05_adem with the middle and south blowholes heard: in Hoogvads the
     * target is the north blowhole, from the coast it is first an airship, and
     * once the north blowhole is heard the step is handing in, in Hoogvads.
     */
    @GuhTest(template = "empty", batch = TRACKER_BATCH, timeoutTicks = 400)
    public static void ademVanMoederWolkwal(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Quest q = Quests.van(ADEM);
            helper.assertTrue(q != null && q.doelen().size() == 3
                            && q.doelen().get(0).doel().equals("poi:z5_spuitgat_noord")
                            && q.doelen().get(1).doel().equals("poi:z5_spuitgat")
                            && q.doelen().get(2).doel().equals("poi:z5_spuitgat_zuid"),
                    "self-check: three blowholes, north / middle / south");
            BlockPos noord = Z5VerhaalPlekken.poi("z5_spuitgat_noord");
            BlockPos midden = Z5VerhaalPlekken.SPUITGAT;
            BlockPos zuid = Z5VerhaalPlekken.poi("z5_spuitgat_zuid");
            for (BlockPos b : List.of(noord, zuid)) {
                // Compared squared: 40 blocks apart is 1600.
                helper.assertTrue(b.distSqr(midden) < 40.0 * 40.0,
                        "the three blowholes lie together: " + b + " / " + midden);
            }

            // In goal order {north, middle, south}, this means only the north blowhole is still
            // unheard.
            zet(p, q, 1, new int[]{0, 1, 1});

            // From the other spots in Hoogvads the target is the north blowhole.
            for (BlockPos sta : List.of(midden, zuid, Z5VerhaalPlekken.BALKON_OOG,
                    Z5VerhaalPlekken.NPC.get("z5_professor"))) {
                QuestStap s = stapOp(p, q, sta);
                helper.assertTrue(noord.equals(s.doel())
                                && sleutel(s.waar(), "vadsrijk.npc.plek.poi.z5_spuitgat_noord"),
                        "from " + sta.toShortString() + ": the north blowhole ("
                                + noord.toShortString() + "), was the airship in Lampionhaven: "
                                + s.doel() + " " + s.waar());
            }
            // From the coast the target lies outside Hoogvads: first an airship.
            for (Vec3 kust : List.of(new Vec3(1800.5, 66, -465.5),
                    new Vec3(midden.getX() + 0.5, 66, midden.getZ() + 0.5))) {
                QuestStap s = stapOp(p, q, kust.x, kust.y, kust.z);
                helper.assertTrue(s.doel() != null && !hoogvads(s.doel()),
                        "from the coast at " + kust + ": first an airship, not straight up: " + s.doel());
            }

            // Stand next to the north blowhole so it counts, then read the next step.
            double ox = p.getX();
            double oy = p.getY();
            double oz = p.getZ();
            // Five blocks west of the north blowhole, block-centred, where Z5Haken.plekken should
            // count it as heard.
            p.setPos(noord.getX() - 5 + 0.5, noord.getY(), noord.getZ() + 0.5);
            Z5Haken.plekken(p, helper.getLevel());
            // Read the step before moving back, since the target depends on the standing position.
            QuestStap inl = QuestStap.van(p, q);
            p.setPos(ox, oy, oz);
            helper.assertTrue(Questlog.allesKlaar(p, q),
                    "the north blowhole counted: all three heard");
            helper.assertTrue(inl.doel() != null && hoogvads(inl.doel())
                            && sleutel(inl.wat(), "vadsrijk.npc.stap.inleveren"),
                    "then: hand in to Professor Brilsma, in Hoogvads: " + inl.doel() + " " + inl.wat());
        } finally {
            terug(p);
        }
        helper.succeed();
    }
}
