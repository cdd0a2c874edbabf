/*
 * Game tests that put a mock player at fixed spots in zone 3 and check which target and where-text
 * QuestStap.van and NpcVolg.bouw pick, measured against a lift's top stop and Wasja's NPC
 * position. Each test wipes the player's Questlog first and again in a finally block, so quest
 * state never leaks between tests in the batch. Quest entries are written straight into the
 * Questlog data to reach the wanted state. stapOp moves the player only for one computation and
 * then puts it back.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De via-routes in zone 3: vanaf het dek en de grond wijst de stap eerst naar
 * de lift, binnen het gebouw naar het doel zelf.
 */
public class VadsrijkZ3ViaGameTests {
    private static final String B = "vadsrijk_z3_via";
    private static final String KAPEL = "vadsrijk.npc.stap.via.z3_nestkapel";

    /**
     * True only when the component has translatable contents with exactly this key, so literal
     * text or other content types fail; checks compare keys, not rendered text.
     */
    private static boolean sleutel(net.minecraft.network.chat.Component c, String key) {
        return c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getKey().equals(key);
    }

    /**
     * Accepts the quest, then replaces its entry under "q" with a fresh tag holding only s=2. If
     * the data has no compound under "q", the cast or the put throws.
     */
    private static void zetKlaar(ServerPlayer p, String id) {
        nl.qualero.guhs.feature.vadsrijk.npc.Quest q = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van(id);
        nl.qualero.guhs.feature.vadsrijk.npc.Questlog.neemAan(p, q);
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.putInt("s", 2);
        ((CompoundTag) nl.qualero.guhs.feature.vadsrijk.npc.Questlog.data(p).get("q")).put(q.id(), t);
    }

    /**
     * The original position is restored in finally, even when QuestStap.van throws, so every later
     * step in a test starts from the same place.
     */
    private static QuestStap stapOp(ServerPlayer p, nl.qualero.guhs.feature.vadsrijk.npc.Quest q, double x, double y, double z) {
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        p.setPos(x, y, z);
        try {
            return QuestStap.van(p, q);
        } finally {
            p.setPos(ox, oy, oz);
        }
    }

    /** De kapellift eerst vanaf het dek en de grond; in de kapel en onderaan de lift wijst de stap naar Wasja. */
    @GuhTest(template = "empty", batch = B)
    public static void kapelliftEerst(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
        try {
            Z3WereldPlekken.Lift lift = Z3Liften.lift("lift_kapel");
            BlockPos wasja = nl.qualero.guhs.feature.vadsrijk.npc.QuestStap.npcPos(p, "z3_wasja");
            // Guards the lookups before any of them is dereferenced below.
            helper.assertTrue(lift != null && wasja != null && nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.van("z3_nestkapel") != null,
                    "the kapellift, Wasja and the via entry exist");
            nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.Via via = nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.van("z3_nestkapel");
            // Checks the route geometry: Wasja lies in gebied, the top stop lies outside it, and
            // the bottom stop's block centre (+0.5 on x and z) counts as binnen.
            helper.assertTrue(via.gebied().in(wasja)
                    && !via.gebied().in(lift.boven())
                    && via.binnen().in(lift.onder().getX() + 0.5, lift.onder().getY(), lift.onder().getZ() + 0.5),
                    "Wasja inside, the top stop outside, the bottom stop counts as inside");
            // Writes the z3_hq01_boom entry before any hq02 step is computed.
            zetKlaar(p, "z3_hq01_boom");
            nl.qualero.guhs.feature.vadsrijk.npc.Quest hq02 = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van("z3_hq02_bezoek");
            BlockPos plein = Z3WereldPlekken.plek("rijpad_honingplein");
            // Op het dek: de kapellift eerst.
            QuestStap s = stapOp(p, hq02, plein.getX() + 0.5, plein.getY(), plein.getZ() + 0.5);
            // KAPEL equals the key Z3Liften.via builds for this route ("vadsrijk.npc.stap.via." +
            // id).
            helper.assertTrue(lift.boven().equals(s.doel()) && sleutel(s.waar(), KAPEL),
                    "on the deck: the kapellift first: " + s.doel() + " " + s.waar());
            // Only the where-text is redirected; the what-text must still be one of these two
            // keys.
            helper.assertTrue(sleutel(s.wat(), "vadsrijk.npc.stap.level") || sleutel(s.wat(), "vadsrijk.npc.stap.praat"),
                    "the 'what' stays (talk to Wasja): " + s.wat());
            // Op de boven-stop zelf: de lift.
            s = stapOp(p, hq02, lift.boven().getX() + 0.5, lift.boven().getY(), lift.boven().getZ() + 0.5);
            // Even when standing on the top stop, the target stays the lift.
            helper.assertTrue(lift.boven().equals(s.doel()), "standing at the top stop: the lift itself: " + s.doel());
            // Vanaf de grond: de kapellift.
            BlockPos voet = Z3WereldPlekken.plek("honinglift_onder");
            s = stapOp(p, hq02, voet.getX() + 0.5, voet.getY(), voet.getZ() + 0.5);
            // The route has no van area, so it also applies from the ground.
            helper.assertTrue(lift.boven().equals(s.doel()), "from the ground: the kapellift: " + s.doel());
            // In de kapel en onderaan de lift: Wasja.
            BlockPos binnen = Z3WereldPlekken.plek("gebouw.nestkapel.binnen");
            s = stapOp(p, hq02, binnen.getX() + 0.5, binnen.getY(), binnen.getZ() + 0.5);
            // Inside the building the target is Wasja and the where-text is no longer the via key.
            helper.assertTrue(wasja.equals(s.doel()) && !sleutel(s.waar(), KAPEL),
                    "inside: Wasja (her own where-text): " + s.doel() + " " + s.waar());
            s = stapOp(p, hq02, lift.onder().getX() + 0.5, lift.onder().getY(), lift.onder().getZ() + 0.5);
            // binnen includes the cylinder around the bottom stop, so this also resolves to Wasja.
            helper.assertTrue(wasja.equals(s.doel()), "off the lift at the bottom: Wasja: " + s.doel());
            // hq15: alleen nog inleveren — op het dek wijst de volgregel naar
            // de kapellift, in de kapel naar Wasja.
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
            nl.qualero.guhs.feature.vadsrijk.npc.Quest hq15 = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van("z3_hq15_hoogvads");
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.neemAan(p, hq15);
            ((CompoundTag) ((CompoundTag) nl.qualero.guhs.feature.vadsrijk.npc.Questlog.data(p).get("q")).get(hq15.id()))
                    .putIntArray("v", new int[] {1});
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.npc.Questlog.allesKlaar(p, hq15),
                    "hq15: only the hand-in at Wasja is left");
            // Stores hq15's id under volg_pin before the tracker payloads are built.
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.data(p).putString("volg_pin", hq15.id());
            // Builds one payload at the deck spot and one inside the Nestkapel, then restores the
            // position.
            double ox = p.getX(), oy = p.getY(), oz = p.getZ();
            p.setPos(plein.getX() + 0.5, plein.getY(), plein.getZ() + 0.5);
            NpcPayloads.Volg op = nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg.bouw(p);
            p.setPos(binnen.getX() + 0.5, binnen.getY(), binnen.getZ() + 0.5);
            NpcPayloads.Volg in = nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg.bouw(p);
            p.setPos(ox, oy, oz);
            // Picks the hq15 line by quest id; an empty Optional makes the assertion below fail.
            java.util.Optional<NpcPayloads.VolgRegel> rOp = op.regels().stream()
                    .filter(r -> r.quest().equals(hq15.id())).findFirst();
            java.util.Optional<NpcPayloads.VolgRegel> rIn = in.regels().stream()
                    .filter(r -> r.quest().equals(hq15.id())).findFirst();
            // The tracker line's doel is an Optional, so it is compared with Optional.of.
            helper.assertTrue(rOp.isPresent() && rOp.get().doel().equals(java.util.Optional.of(lift.boven()))
                    && sleutel(rOp.get().waar(), KAPEL),
                    "tracker on the deck: the kapellift: " + rOp);
            helper.assertTrue(rIn.isPresent() && rIn.get().doel().equals(java.util.Optional.of(wasja)),
                    "tracker in the Nestkapel: Wasja: " + rIn);
        } finally {
            // Wiped in finally, so a failed assertion still leaves no quests behind.
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
        }
        // Reached only when no assertion threw.
        helper.succeed();
    }

    /** De raattroslift alleen vanaf het dek: binnen en op de tak wijst de
     *  stap niet naar de lift. */
    @GuhTest(template = "empty", batch = B)
    public static void raattrosAlleenVanafHetDek(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
        try {
            nl.qualero.guhs.feature.vadsrijk.npc.Quest hq06 = nl.qualero.guhs.feature.vadsrijk.npc.Quests.van("z3_hq06_voetjes");
            // Writes the progress array v = {1, 0} on the fresh hq06 entry.
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.neemAan(p, hq06);
            ((CompoundTag) ((CompoundTag) nl.qualero.guhs.feature.vadsrijk.npc.Questlog.data(p).get("q")).get(hq06.id()))
                    .putIntArray("v", new int[] {1, 0});
            Z3WereldPlekken.Lift lift = Z3Liften.lift("lift_raattros");
            BlockPos plein = Z3WereldPlekken.plek("rijpad_honingplein");
            // From the deck, the raattros route sends the player to its top stop.
            QuestStap s = stapOp(p, hq06, plein.getX() + 0.5, plein.getY(), plein.getZ() + 0.5);
            helper.assertTrue(lift.boven().equals(s.doel())
                    && sleutel(s.waar(), "vadsrijk.npc.stap.via.z3_raattros"), "on the deck: the raattroslift first: " + s.doel());
            // In de Raattrossen: wel de Raattrossen.
            BlockPos binnen = Z3WereldPlekken.plek("gebouw.raattros.binnen");
            s = stapOp(p, hq06, binnen.getX() + 0.5, binnen.getY(), binnen.getZ() + 0.5);
            // Inside, the target must be within 3 blocks of the inside spot (distSqr < 9 = 3²) and
            // must not be the lift.
            helper.assertTrue(s.doel() != null && !lift.boven().equals(s.doel())
                    && s.doel().distSqr(binnen) < 9, "inside: the Raattrossen: " + s.doel());
            // Op de tak daarbuiten: niet naar de raattroslift.
            s = stapOp(p, hq06, 1483.5, 160.0, -554.5);
            // A fixed spot outside the Raattrossen; outside the deck area the route does not
            // apply.
            helper.assertTrue(s.doel() != null && !lift.boven().equals(s.doel()), "on the branch: straight on: " + s.doel());
        } finally {
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
        }
        helper.succeed();
    }
}
