/*
 * Game tests for the imker boss, one per fight phase plus one for the story gate. Each phase test
 * force-loads the chunks, lays a stone floor, spawns the boss and a survival mock player, then
 * drives the boss's methods directly from callbacks scheduled with runAfterDelay and checks its
 * public counters and lists. Those callbacks fire at fixed ticks and share the boss, so a later
 * check relies on state an earlier one left behind, such as the smoke cloud made at tick 30 and
 * used at tick 34. The story test runs in one tick and clears its quest and scenes at the end.
 */
package nl.qualero.guhs.feature.vadsrijk.imker;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Spel-toetsen voor de imker-baas, per fase.
 */
public class VadsrijkImkerGameTests {
    private static final String BATCH = "vadsrijk_imker";

    /** Speler in survival, op de gegeven plek en met volle vads. */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        // Starting from full vads gives the damage checks a known baseline, for example the stream
        // check that reads the player's vads and expects it to drop.
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /** Stenen vloer met straal r onder c; de chunks eromheen blijven geladen. */
    private static void vloer(ServerLevel sl, BlockPos c, int r) {
        // The chunk range is the floor radius plus an 8-block margin, turned into chunk
        // coordinates by an arithmetic shift that rounds negatives down. With c.x = 0 and r = 14
        // this gives (0 - 22) >> 4 = -2 up to 22 >> 4 = 1, so chunks -2 to 1.
        for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++)
            for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++)
                sl.setChunkForced(cx, cz, true);
        // Lays (2r + 1)² blocks one layer below c, which is 841 for r = 14; flag 2 sends the
        // change to clients without neighbour updates.
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                sl.setBlock(c.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
    }

    /**
     * The boss is configured with stelIn before addFreshEntity puts it into the level, and it is
     * centred on the block so the floor surrounds it evenly.
     */
    private static MikaImker zet(ServerLevel sl, BlockPos c) {
        MikaImker m = ImkerRegistry.MIKA.get().create(sl, EntitySpawnReason.COMMAND);
        m.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        m.stelIn(47, null, false, java.util.Set.of());
        sl.addFreshEntity(m);
        return m;
    }

    /**
     * The timeout of 200 ticks leaves room after the last callback at tick 91.
     */
    @GuhTest(template = "empty", batch = "vadsrijk_imker_fase1", timeoutTicks = 200)
    public static void fase1RookEnZwerm(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 14);
        MikaImker m = zet(sl, c);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 6));
        m.testFilter = q -> q == p;
        m.testStil = true;

        // de korf staat in de ruimte, met drie rookpotten
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(m.korf() != null && !m.korf().isRemoved(), "the queen's hive stands in the room");
            helper.assertTrue(m.potten().size() == 3, "three smoke pots (" + m.potten().size() + ")");
            helper.assertTrue(m.strijders().contains(p) && m.aanvallenGedaan >= 1,
                    "he fights the player (" + m.laatsteAanval + ")");

            // R-klik op de korf: die draait een zesde verder
            int r0 = m.richting();
            m.doelGebruikt(m.korf(), p);
            // Six directions wrap around, so a hive at direction 5 must end up at 0.
            helper.assertTrue(m.richting() == (r0 + 1) % 6, "right-click turns the hive a sixth (" + r0 + " -> " + m.richting() + ")");

            // R-klik op een pot: een rookwolk, daarna moet de pot afkoelen
            Z3Doel pot = m.potten().get(0);
            m.doelGebruikt(pot, p);
            helper.assertTrue(m.rook.size() == 1, "the pot makes a smoke cloud");
            // The second use comes in the same tick, so the cloud count staying at 1 shows the pot
            // is cooling down.
            m.doelGebruikt(pot, p);
            helper.assertTrue(m.rook.size() == 1, "the pot must cool down first");

            // een zwerm die in de rook komt, valt in slaap
            m.zwermen.clear();
            m.zwerm(sl, p);
            helper.assertTrue(m.zwermen.size() == 1, "a swarm chases the player");
            // Moving the swarm one block above the cloud means that by tick 34 the boss's own
            // ticking should have put it to sleep.
            m.zwermen.get(0).plek = m.rook.get(0).plek().add(0, 1, 0);
        });
        helper.runAfterDelay(34, () -> {
            helper.assertTrue(m.zwermen.isEmpty() && m.gesust == 1,
                    "the swarm fell asleep in the smoke (" + m.zwermen.size() + ", " + m.gesust + ")");

            // een honingklodder naar de speler, die een plas achterlaat
            m.klodder(sl, java.util.List.of(p));
        });
        helper.runAfterDelay(66, () -> {
            helper.assertTrue(!m.plassen.isEmpty(), "the lob left a grey honey puddle");
            // The player stands on the first puddle, and 25 ticks later the sticky status is
            // checked.
            p.snapTo(m.plassen.get(0).plek().x, m.plassen.get(0).plek().y, m.plassen.get(0).plek().z);
        });
        helper.runAfterDelay(91, () -> {
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.Statussen.heeft(p,
                    nl.qualero.guhs.feature.vadsrijk.kern.Status.PLAKKERIG), "standing in the puddle makes you sticky");
            // reset ruimt alles op, ook de neergezette doelen
            m.discard();
            helper.assertTrue(m.korf().isRemoved() && m.potten().stream().allMatch(net.minecraft.world.entity.Entity::isRemoved),
                    "a reset takes the hive and pots along");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = "vadsrijk_imker_fase2", timeoutTicks = 260)
    public static void fase2KorfSteektHem(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 14);
        MikaImker m = zet(sl, c);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 7));
        m.testFilter = q -> q == p;
        m.testStil = true;

        // bij 65% vads: fase 2, hij giet vanaf een stok
        helper.runAfterDelay(20, () -> {
            // The damage is the current vads minus 65 % of the maximum, so vads lands exactly on
            // 65 %: with 1000 of 1000 the damage is 350, which leaves 650.
            m.krijgSchade(m.vads() - m.maxVads() * 0.65, p);
            helper.assertTrue(m.fase() == 2 && m.giet() && m.stok >= 0,
                    "phase 2 at 66 %: he pours on a perch (" + m.fase() + ")");
        });
        helper.runAfterDelay(50, () -> {
            double v = m.vads();
            // A hit of 1000 would end the fight if it got through, so an unchanged value shows he
            // is immune while pouring.
            m.krijgSchade(1000, p); // tijdens het gieten komt er geen schade door
            helper.assertTrue(m.vads() == v, "he can't be hit while he pours");

            // de korf-straal raakt een speler op zijn baan
            p.snapTo(m.korfPlek().x, m.korfPlek().y, m.korfPlek().z);
            Vec3 d = nl.qualero.guhs.feature.vadsrijk.imker.MikaImker.dir(m.richting());
            // Five blocks along the hive's direction vector puts the player on the stream's line.
            Vec3 in = m.korfPlek().add(d.scale(5)); // recht vóór de korf: op de lijn
            p.snapTo(in.x, in.y, in.z);
            double vp = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).vads;
            m.zetRichting(m.richting());
            int voor = m.mechanieken;
            m.korfVuur(sl, 2);
            // This nested delay fires 4 ticks after tick 50, so at 54. It passes if either the
            // mechanieken counter rose or the player's vads dropped.
            helper.runAfterDelay(4, () -> helper.assertTrue(m.mechanieken > voor
                    || nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).vads < vp,
                    "the stream hits a player in its lane"));
        });
        helper.runAfterDelay(70, () -> {
            // de korf richt op de stok waar hij op staat: de straal moet hem steken
            p.snapTo(m.korfPlek().x + 0.5, m.korfPlek().y, m.korfPlek().z + 9);
            // STOKKEN maps a perch index to a hive direction, so the stream aims at the perch he
            // is standing on.
            m.zetRichting(nl.qualero.guhs.feature.vadsrijk.imker.MikaImker.STOKKEN[m.stok]);
            m.snapTo(m.stokPlek(m.stok).x, m.stokPlek(m.stok).y, m.stokPlek(m.stok).z, 0, 0);
            // Setting grauw to 300 gives a known value, so the later check can see the sting lower
            // it.
            m.grauw = 300;
            m.korfVuur(sl, 2);
        });
        helper.runAfterDelay(76, () -> {
            helper.assertTrue(m.gestoken == 1, "the stream stung him (" + m.gestoken + ")");
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.Statussen.heeft(m,
                    nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD) && !m.giet(),
                    "he is stunned and off his perch");
            helper.assertTrue(m.grauw < 300, "the grey meter dropped (" + m.grauw + ")");

            // nu is hij wél te slaan; bij 30% fase 3, dan de grote bom
            double v = m.vads();
            m.krijgSchade(100, p);
            helper.assertTrue(m.vads() < v, "now he can be hit");
            // Same arithmetic as the phase-2 hit, now down to 30 % of the maximum.
            m.krijgSchade(m.vads() - m.maxVads() * 0.30, p);
            helper.assertTrue(m.fase() == 3 && !m.giet(), "phase 3 at 33 %: he stops pouring (" + m.fase() + ")");

            m.groteBom(sl);
            // The bomb counts as a bomb and also leaves at least one open task, which the boss
            // works through on later ticks.
            helper.assertTrue(m.bommen == 1 && m.takenOpen() >= 1, "the big bomb waits on its circle");
            m.discard();
            helper.succeed();
        });
    }

    /** De verhaal-poort: niet vechten zonder quest, het portret is de imker, Zoempje bestaat. */
    @GuhTest(template = "empty", batch = "vadsrijk_imker_verhaal", timeoutTicks = 60)
    public static void verhaalPoortEnPortret(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Clearing the quest and the intro-seen key makes the gate start from a player with no
        // quest, whatever state the mock player was given.
        nl.qualero.guhs.feature.vadsrijk.npc.Questlog.vergeet(p, "z3_geheim_imker");
        nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).gezien.remove("t_imker:intro");

        helper.assertTrue(!ImkerVerhaal.magVechten(p) && !ImkerVerhaal.introNodig(p),
                "no quest: no intro, no fight");
        // klaarzetten starts the quest and sets the hatch flag, but the intro is still unread, so
        // fighting stays blocked.
        ImkerVerhaal.klaarzetten(p);
        helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.npc.Questlog.actief(p, "z3_geheim_imker")
                && nl.qualero.guhs.feature.vadsrijk.npc.Questlog.vlag(p, "z3_imker_open"),
                "klaarzetten: the quest runs, the hatch is open");
        helper.assertTrue(ImkerVerhaal.introNodig(p) && !ImkerVerhaal.magVechten(p),
                "the intro first, then the fight");
        ImkerVerhaal.introGelezen(p);
        helper.assertTrue(!ImkerVerhaal.introNodig(p) && ImkerVerhaal.magVechten(p),
                "after the intro he may wake");

        // het portret is de imker zelf, onder beide naamsleutels
        CompoundTag t = ImkerVerhaal.portret("vadsrijk.z3imker.naam");
        // getStringOr with an empty default makes a missing Type fail the equals check instead of
        // throwing.
        helper.assertTrue(t != null && t.getStringOr("Type", "").equals("guhs:vr_z3_imker_mika"),
                "the portrait is the Mika-imker himself");
        helper.assertTrue(ImkerVerhaal.portret("vadsrijk.z3npc.imker.naam") != null,
                "also under z3-npc's name key");
        helper.assertTrue(ImkerVerhaal.portret("vadsrijk.npc.verteller") == null,
                "the narrator stays the book");
        helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.van("zoempje") != null,
                "the pet Zoempje exists");

        // Removes the quest and the scene flags this test set, so they do not carry over to other
        // tests.
        nl.qualero.guhs.feature.vadsrijk.npc.Questlog.vergeet(p, "z3_geheim_imker");
        ImkerVerhaal.vergeetScenes(p);
        helper.succeed();
    }
}
