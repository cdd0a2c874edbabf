/*
 * Game tests for the chapter-4 and finale story chains, run on mock survival players. The chain
 * test uses dev helpers (zetTot, winVoorTest, zet) to jump between steps, then reads steps, flags,
 * unlocks and rewards, keeping a second player as an untouched control. The dance and duel tests
 * build real ground: they force-load chunks, point Plek.testOorsprong at a computed origin for one
 * player, and drive ticks by hand. The scene and hint tests only check registration tables against
 * their limits. Every test wipes its players' chain state and removes them from the level, and
 * releases only the chunks it forced itself.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De ketens van hoofdstuk 4 ({@code guhvatar_vuur}) en de finale ({@code guhvatar_finale}): de keten
 * zelf, de drakendans op het echte terras, de eerste ronde van het duel, de scènes en de hints.
 */
public class E2H4VuurGameTests {

    /**
     * Puts all five tests in one gametest batch.
     */
    private static final String BATCH = "einde2_h4_vuur";

    /**
     * Every test player is a GuhMockPlayer switched to survival mode.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * Counts only a statue item that carries a PROFILE component; a bare statue item does not
     * pass, and equipment slots are not searched.
     */
    private static boolean heeftBeeld(ServerPlayer p) {
        for (ItemStack s : p.getInventory().getNonEquipmentItems())
            if (s.is(E2H4VuurFeature.BEELD_ITEM.get()) && s.get(DataComponents.PROFILE) != null) return true;
        return false;
    }

    /**
     * The whole chain runs synchronously inside one call, so the 200-tick timeout is never
     * approached unless a step hangs.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void einde2H4VuurKeten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // q gets the same step settings as p but is never advanced, so every "only p" assertion
        // below compares against it.
        ServerPlayer q = speler(helper); // een tweede: de keten is per-speler, niet per-wereld
        try {
            // nog geen vermomming vóór de aankomst
            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 0);
            E2VerhaalDev.zetTot(q, "guhvatar_vuur", 0);
            helper.assertTrue(!E2H4Vuur.vermomd(p) && Look.van(p) == 0, "no disguise before the arrival");

            // de aankomst: de vermomming, en de [Look] springt om
            E2H4Vuur.VUUR.verder(p, 0);
            helper.assertTrue(E2H4Vuur.vermomd(p) && Look.van(p) == 1 && !E2H4Vuur.vermomd(q),
                    "in disguise after the arrival (only p)");

            // het feest gewonnen: de schildpad-eenden zijn de volgende stap
            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 2);
            Dansfeest.winVoorTest(p);
            helper.assertTrue(E2H4Vuur.VUUR.stap(p) == 3 && !Dansfeest.actief(p),
                    "the party won: the turtle-ducks are next");

            // na de Zwarte Zon geen vermomming meer
            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 5);
            helper.assertTrue(!E2H4Vuur.vermomd(p), "no disguise after the Black Sun");

            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 7);
            E2VerhaalDev.zetTot(q, "guhvatar_vuur", 7);
            // Answer 2 is a wrong choice for Toph: no flag, still step 7.
            Goedmaken.antwoordToph(p, null, 2); // een fout antwoord: niets
            helper.assertTrue(!E2H4Vuur.VUUR.vlag(p, "toph") && E2H4Vuur.VUUR.stap(p) == 7,
                    "a wrong answer: nothing");

            // Answer 1 sets the toph flag but the step stays 7; only the key changes to
            // "7_katara", so the key, not the step number, marks progress inside a step.
            Goedmaken.antwoordToph(p, null, 1);
            helper.assertTrue(E2H4Vuur.VUUR.vlag(p, "toph") && E2H4Vuur.VUUR.sleutel(p).equals("7_katara")
                            && E2H4Vuur.VUUR.stap(p) == 7,
                    "Toph made up: Katara is next");

            // Answer 3 for Katara is rejected just like a wrong one.
            Goedmaken.antwoordKatara(p, null, 3); // grappen worden niet beloond
            helper.assertTrue(!E2H4Vuur.VUUR.vlag(p, "katara"), "a silly answer for Katara: nothing");

            // With both flags set the chain moves to step 8, while q, also placed on 7, keeps step
            // 7 and no toph flag.
            Goedmaken.antwoordKatara(p, null, 1);
            helper.assertTrue(E2H4Vuur.VUUR.stap(p) == 8 && E2H4Vuur.VUUR.stap(q) == 7
                            && !E2H4Vuur.VUUR.vlag(q, "toph"),
                    "both made up: Het Kokend Rotsblok; the other player untouched");

            // Step 9 is before the dragons, so the fire element must still be unlearnt; the dragon
            // win then sets zuka_team and geleerd and moves to step 10.
            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 9); // vóór de draken
            helper.assertTrue(!E2Verhaal.elementGeleerd(p, Einde2Ids.Element.VUUR), "fire not learnt before the dragons");
            Drakendans.winVoorTest(p);
            helper.assertTrue(E2Verhaal.vlag(p, "guhvatar_vuur", "zuka_team")
                            && E2Verhaal.vlag(p, "guhvatar_vuur", "geleerd")
                            && E2Verhaal.elementGeleerd(p, Einde2Ids.Element.VUUR)
                            && E2H4Vuur.VUUR.stap(p) == 10
                            && !E2Verhaal.vlag(q, "guhvatar_vuur", "zuka_team"),
                    "the dragons: zuka_team and geleerd (p only); the theatre is next");

            // de lijn ligt door tot het slot van hoofdstuk 4
            E2H4Vuur.VUUR.zet(p, 12);
            // Setting step 12 finishes chapter 4 and unlocks the disguise clothing for p alone.
            helper.assertTrue(E2Verhaal.klaar(p, "guhvatar_vuur")
                            && KledingUnlocks.heeft(p, GuhClothes.VUURNATIE_VERMOMMING)
                            && !KledingUnlocks.heeft(q, GuhClothes.VUURNATIE_VERMOMMING),
                    "chapter 4 done: the Vuurnatie disguise for p");

            // de finale: de dev-sprong naar de luchtvloot
            helper.assertTrue(E2H4VuurCommando.zet(p, "luchtvloot") && E2H4Vuur.FINALE.stap(p) == 2
                            && E2Verhaal.vlag(p, "guhvatar_finale", "witte_lotus")
                            && E2Verhaal.klaar(p, "guhvatar_vuur"),
                    "the dev jump to the fleet");

            // The fleet win moves the finale from step 2 to 3.
            Luchtvloot.winVoorTest(p);
            helper.assertTrue(E2H4Vuur.FINALE.stap(p) == 3, "the fleet flown: the Agni Kai");

            // From step 4 a duel win gives step 5, ends the duel and resets Look.van to 0.
            E2VerhaalDev.zetTot(p, "guhvatar_finale", 4);
            Duel.winVoorTest(p);
            helper.assertTrue(E2H4Vuur.FINALE.stap(p) == 5 && !Duel.actief(p) && Look.van(p) == 0,
                    "the duel won: the coronation");

            // Until step 7 neither the finale is done nor a statue handed out.
            helper.assertTrue(!E2Verhaal.finaleKlaar(p) && !heeftBeeld(p), "no reward before the end");
            // Step 7 grants the title, the statue and the scar unlock together.
            E2H4Vuur.FINALE.zet(p, 7);

            // The title is looked up by id and may be null, so the null check comes before
            // Titels.heeft.
            Titels.Titel titel = Titels.van("guhvatar");
            helper.assertTrue(E2Verhaal.finaleKlaar(p) && titel != null && Titels.heeft(p, titel)
                            && !Titels.heeft(q, titel),
                    "the title Guhvatar (p only)");
            helper.assertTrue(heeftBeeld(p) && KledingUnlocks.heeft(p, GuhClothes.ZUKA_LITTEKEN)
                            && !heeftBeeld(q),
                    "the statue and the scar");

            // Sums stack counts rather than slots, so a second statue stacked into the same slot
            // would still make the count 2; both totals must be exactly 1.
            int beelden = 0;
            for (ItemStack s : p.getInventory().getNonEquipmentItems())
                beelden += s.is(E2H4VuurFeature.BEELD_ITEM.get()) ? s.getCount() : 0;
            E2H4Vuur.FINALE.zet(p, 7); // nog eens: het beeld komt maar één keer
            int daarna = 0;
            for (ItemStack s : p.getInventory().getNonEquipmentItems())
                daarna += s.is(E2H4VuurFeature.BEELD_ITEM.get()) ? s.getCount() : 0;
            helper.assertTrue(beelden == 1 && daarna == 1, "the statue only once");
        } finally {
            // Runs even when an assertion throws: chain state, every chapter in HOOFDSTUKKEN and
            // the player itself are cleared for both p and q.
            for (ServerPlayer s : new ServerPlayer[]{p, q}) {
                E2H4Vuur.wisEigen(s);
                for (String l : E2Verhaal.HOOFDSTUKKEN) E2VerhaalDev.wis(s, l);
                helper.getLevel().removePlayerImmediately(s, Entity.RemovalReason.DISCARDED);
            }
        }
        // succeed is reached only after cleanup, so a failed assertion still leaves nothing
        // behind.
        helper.succeed();
    }

    /**
     * Places real structure pieces, hence the longer 400-tick timeout.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void einde2H4VuurDrakendans(GameTestHelper helper) {
        // The three markers come from the vuurnatie_hoofdstad build; each route must hold seven
        // points.
        Plekken.Plek jij = Plekken.plek("vuurnatie_hoofdstad", "drakendans_speler");
        Plekken.Plek zuka = Plekken.plek("vuurnatie_hoofdstad", "drakendans_zuka");
        Plekken.Plek zone = Plekken.plek("vuurnatie_hoofdstad", "drakendans");
        helper.assertTrue(jij != null && zuka != null && zone != null
                        && jij.punten().size() == 7 && zuka.punten().size() == 7,
                "two routes of seven steps");

        // geen stap van de speler ligt op een tegel van Zuka
        for (int i = 0; i < jij.punten().size(); i++)
            for (BlockPos z : zuka.punten())
                helper.assertTrue(!jij.punten().get(i).equals(z), "your step " + i + " is never one of Zuka's tiles: " + z);

        // een gedeelde tegel licht één blok op
        Vec3 een = new Vec3(3.5, 70, 3.5);
        // A tile is the block under a position: the same point twice lights one block, while
        // (3.5,70,3.5) and (5.5,70,3.5) lie two blocks apart and light two.
        helper.assertTrue(Drakendans.tegels(een, een).size() == 1
                        && Drakendans.tegels(een, een.add(2, 0, 0)).size() == 2,
                "a shared tile lights one block");

        // het terras echt plaatsen: de stukken van de hoofdstad, in vastgehouden chunks
        var level = helper.getLevel();
        // The terrace zone runs from pos to tot; dividing by 32 gives the indices of the 32-block
        // build pieces it spans, e.g. x from 70 to 100 gives i0 = 2 and i1 = 3.
        BlockPos a = zone.pos();
        BlockPos b = zone.tot();
        BlockPos at = helper.absolutePos(new BlockPos(0, 70, 0));
        int i0 = a.getX() / 32, i1 = b.getX() / 32;
        int j0 = a.getZ() / 32, j1 = b.getZ() / 32;
        // Shifts the origin back by the first piece, so piece (i0, j0) lands at at and every
        // build-relative marker offset from oorsprong hits the same block it has in the build.
        BlockPos oorsprong = at.offset(-i0 * 32, 0, -j0 * 32);
        java.util.List<net.minecraft.world.level.ChunkPos> vast = new java.util.ArrayList<>();
        // Block coordinates shift right by 4 to chunk coordinates; e.g. at.x = 100 over two pieces
        // covers chunks 100>>4 = 6 through 164>>4 = 10.
        for (int cx = at.getX() >> 4; cx <= (at.getX() + (i1 - i0 + 1) * 32) >> 4; cx++)
            for (int cz = at.getZ() >> 4; cz <= (at.getZ() + (j1 - j0 + 1) * 32) >> 4; cz++) {
                // setChunkForced returns true only when it changed the forced state, so vast lists
                // just the chunks this test forced and must later release.
                if (level.setChunkForced(cx, cz, true)) vast.add(new net.minecraft.world.level.ChunkPos(cx, cz));
                // Loads the chunk now so the pieces are written into a loaded chunk.
                level.getChunk(cx, cz);
            }
        for (int i = i0; i <= i1; i++)
            for (int j = j0; j <= j1; j++) {
                // Each piece is the template stuk_i_j; orElseThrow fails the test if one is
                // missing from the resources.
                var tegel = level.getStructureManager()
                        .get(Guhs.id("vuurnatie_hoofdstad/stuk_" + i + "_" + j)).orElseThrow();
                BlockPos hier = oorsprong.offset(i * 32, 0, j * 32);
                tegel.placeInWorld(level, hier, hier, new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                        .setKnownShape(true), level.getRandom(), 2);
            }

        ServerPlayer p = speler(helper);
        // The previous hook is saved and put back in finally, so other tests keep their own origin
        // rule.
        var oud = Plek.testOorsprong;
        // Only p sees the moved origin; every other player gets null.
        Plek.testOorsprong = q -> q == p ? oorsprong : null;
        try {
            // onder de eerste stap van de speler ligt een vloer
            BlockPos eerste = oorsprong.offset(jij.punten().get(0));
            // The first step must sit on placed blocks, which proves the pieces landed where the
            // markers expect them.
            helper.assertTrue(!level.getBlockState(eerste.below()).isAir(),
                    "the terrace has a floor under the first step: " + level.getBlockState(eerste.below()));
            // Adds 0.5 on x and z to stand in the middle of the block.
            p.teleportTo(eerste.getX() + 0.5, eerste.getY(), eerste.getZ() + 0.5);
            helper.assertTrue(Plek.in(p, "drakendans"), "the player stands on the terrace");

            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 9);
            Drakendans.start(p);
            // A fresh start must sit at step 0.
            helper.assertTrue(Drakendans.actief(p) && Drakendans.stap(p) == 0, "the dance starts (no duplicate key)");

            // Right after the start exactly two blocks are lit, one shroomlight and one sea
            // lantern, and one of them is the floor under the first step.
            Map<BlockPos, BlockState> licht = Oplichten.van(p);
            helper.assertTrue(licht.size() == 2 && licht.containsValue(Blocks.SHROOMLIGHT.defaultBlockState())
                            && licht.containsValue(Blocks.SEA_LANTERN.defaultBlockState())
                            && licht.containsKey(eerste.below()),
                    "two tiles lit: " + licht);

            // de zes volgende stappen: tikken, het nieuwe doel lezen en erheen
            for (int stap = 0; stap < 6; stap++) {
                // Each tick advances one step because the player already stands on the current
                // target; the new target is then read and reached, so six rounds take the dance
                // from step 0 to 6 across the seven points.
                Drakendans.tick(p);
                helper.assertTrue(Drakendans.stap(p) == stap + 1,
                        "step " + stap + " danced: " + Drakendans.stap(p));
                Vec3 volgende = Drakendans.doel(p);
                p.teleportTo(volgende.x, volgende.y, volgende.z);
                helper.assertTrue(Oplichten.van(p).size() == 2, "step " + (stap + 1) + ": two tiles lit");
            }
        } finally {
            // Restored before the player is removed, and the chunks are released last.
            Plek.testOorsprong = oud;
            E2H4Vuur.wisEigen(p);
            for (String l : E2Verhaal.HOOFDSTUKKEN) E2VerhaalDev.wis(p, l);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            // Unforces only the chunks listed in vast, leaving any that were forced before the
            // test.
            for (net.minecraft.world.level.ChunkPos c : vast)
                level.setChunkForced(c.x(), c.z(), false);
        }
        helper.succeed();
    }

    /**
     * The duel runs in real ticks until round 1 ends, hence the 1400-tick timeout.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1400)
    public static void einde2H4VuurDuelLucht(GameTestHelper helper) {
        Plekken.Plek start = Plekken.plek("vuurnatie_hoofdstad", "duel_speler");
        Plekken.Plek mikai = Plekken.plek("vuurnatie_hoofdstad", "duel_mikai");
        helper.assertTrue(start != null && mikai != null
                        && Plekken.plek("vuurnatie_hoofdstad", "duel_arena") != null,
                "the duel's markers are in the build");

        // de chunks rond de arena vasthouden
        var level = helper.getLevel();
        // oorsprong is chosen so the duel_speler marker maps exactly onto at.
        BlockPos at = helper.absolutePos(new BlockPos(1, 20, 1));
        BlockPos oorsprong = at.subtract(start.pos());
        java.util.List<net.minecraft.world.level.ChunkPos> vast = new java.util.ArrayList<>();
        // Forces every chunk within 48 blocks on each axis, e.g. at.x = 100 covers chunks 52>>4 =
        // 3 to 148>>4 = 9.
        for (int cx = (at.getX() - 48) >> 4; cx <= (at.getX() + 48) >> 4; cx++)
            for (int cz = (at.getZ() - 48) >> 4; cz <= (at.getZ() + 48) >> 4; cz++) {
                if (level.setChunkForced(cx, cz, true)) vast.add(new net.minecraft.world.level.ChunkPos(cx, cz));
                level.getChunk(cx, cz);
            }

        ServerPlayer p = speler(helper);
        Plek.testOorsprong = q -> q == p ? oorsprong : null;
        Duel.start(p);
        // The start must open round 1 with the player already inside duel_arena.
        helper.assertTrue(Duel.actief(p) && Duel.ronde(p) == 1 && Plek.in(p, "duel_arena"),
                "round 1 starts, on the first pillar");

        // ontwijken over drie plekken dwars op de lijn naar Mikai: de eerste stoot laten we raken,
        // daarna springt de speler opzij zodra een stoot op zijn plek dichtbij komt
        Vec3 thuis = p.position();
        // Horizontal unit vector from the player's start to Mikai's marker; multiply(1,0,1) drops
        // the height before normalizing.
        Vec3 naarMikai = Vec3.atBottomCenterOf(oorsprong.offset(mikai.pos())).subtract(thuis)
                .multiply(1, 0, 1).normalize();
        // Rotates that direction a quarter turn in the horizontal plane, e.g. (1,0,0) becomes
        // (0,0,1); the three spots k = -1, 0, 1 lie 3 blocks apart on this line.
        Vec3 opzij = new Vec3(-naarMikai.z, 0, naarMikai.x);
        Map<Integer, Integer> doel = new HashMap<>();  // per stoot: op welke van de drie plekken de speler stond toen zij verscheen
        Set<Integer> alle = new HashSet<>();           // elke stoot die ooit bestond (voor de som)
        // One-element arrays let the tick lambda change these values; plek holds the current spot
        // index, starting at 0, the start position.
        int[] plek = {0};
        int[] meest = {0};         // de hoogste stand van de ontwijk-teller
        boolean[] eersteRaak = {false};
        StringBuilder log = new StringBuilder();
        // tik counts duel ticks in round 1, vorig the last logged dodge count, eerste the id of
        // the first blast (-1 until one appears).
        int[] tik = {0}; int[] vorig = {0}; int[] eerste = {-1};
        // The test calls Duel.tick itself on each game tick and stops once round 1 is over.
        helper.onEachTick(() -> {
            if (!Duel.actief(p) || Duel.ronde(p) != 1) return;
            Duel.tick(p);
            // The tick may just have ended round 1; the return skips the bookkeeping, so the dodge
            // that wins the round never reaches meest.
            if (Duel.ronde(p) != 1) return; // zojuist afgelopen
            tik[0]++;
            if (Duel.ontweken(p) != vorig[0]) { log.append(" t").append(tik[0]).append(":dodge").append(Duel.ontweken(p)); vorig[0] = Duel.ontweken(p); }
            meest[0] = Math.max(meest[0], Duel.ontweken(p));

            // lezen: welke stoten leven nu, op welke plek vliegen zij?
            java.util.List<VuurbalEntity> stoten = Duel.stoten(p);
            Set<Integer> nu = new HashSet<>();
            for (VuurbalEntity b : stoten) {
                nu.add(b.getId()); alle.add(b.getId());
                // putIfAbsent returns null only on a blast's first sighting, so its spot is the
                // one the player held when it appeared.
                if (doel.putIfAbsent(b.getId(), plek[0]) == null) log.append(" t").append(tik[0]).append(":fire@").append(plek[0]);
            }
            // Logs removed blasts before retainAll drops them from doel.
            for (Integer id : doel.keySet()) if (!nu.contains(id)) log.append(" t").append(tik[0]).append(":gone");
            doel.keySet().retainAll(nu); // opgeruimde stoten wissen we

            // de eerste stoot mag raken. Weg is weg (geraakt of op).
            if (!eersteRaak[0]) {
                // The first blast's id is taken from alle on the first tick it is non-empty.
                if (eerste[0] < 0 && !alle.isEmpty()) eerste[0] = alle.iterator().next();
                // When that blast is gone it has hit the player, who never moved, so the dodge
                // counter must still be 0.
                if (eerste[0] >= 0 && !nu.contains(eerste[0])) {
                    helper.assertTrue(Duel.ontweken(p) == 0,
                            "a blast that hits you is not a dodge: " + Duel.ontweken(p));
                    eersteRaak[0] = true;
                }
                // Until the first blast is gone the player stands still so it hits.
                return;
            }

            // een stoot op de eigen plek, dichterbij dan 7 blokken: naar de eerste plek waar geen stoot op mikt
            Vec3 jij = p.position().add(0, 1, 0);
            for (VuurbalEntity b : stoten) {
                // Only a blast aimed at the current spot and closer than 7 blocks triggers a move.
                if (doel.get(b.getId()) != plek[0] || b.position().distanceTo(jij) >= 7.0) continue;

                // Takes the lowest spot with no blast aimed at it, e.g. a blast on 0 with nothing
                // on -1 moves the player to thuis minus 3 times opzij.
                for (int k = -1; k <= 1; k++) if (!doel.containsValue(k)) {
                    plek[0] = k;
                    Vec3 naar = thuis.add(opzij.scale(3.0 * k));
                    p.teleportTo(naar.x, naar.y, naar.z);
                    return;
                }
                // With all three spots targeted the player stays put.
                return;
            }
        });
        // Checked every tick until it passes or the timeout fails the test; cleanup runs inside
        // it, so it happens only on success.
        helper.succeedWhen(() -> {
            helper.assertTrue(Duel.ronde(p) == 2, "round 1 over: round 2 (dodged so far: " + Duel.ontweken(p) + ", blasts: " + alle.size() + ")");
            // Nine blasts are one hit plus eight dodges; meest peaks at 7 because the eighth dodge
            // ends the round before it is recorded.
            helper.assertTrue(eersteRaak[0] && meest[0] == 7 && alle.size() == 9,
                    "the first blast hit (" + eersteRaak[0] + "), the counter went up to 7 before the eighth dodge won"
                            + " (" + meest[0] + "), and Mikai fired one hit + eight dodges = 9 blasts, not " + alle.size() + ";" + log);
            Duel.stop(p);
            Plek.testOorsprong = null;
            E2H4Vuur.wisEigen(p);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            for (net.minecraft.world.level.ChunkPos c : vast)
                level.setChunkForced(c.x(), c.z(), false);
        });
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void einde2H4VuurScenes(GameTestHelper helper) {
        // Each LENGTES entry maps a scene name to a minimum and maximum length in seconds.
        for (var e : Scenes.LENGTES.entrySet()) {
            Cutscene s = Cutscene.van("einde2_h4_vuur_" + e.getKey());
            helper.assertTrue(s != null, "scene " + e.getKey() + " registered");
            // Durations are in ticks at 20 per second, e.g. 64 ticks is 3.2 s.
            double sec = s.duur() / 20.0;
            helper.assertTrue(sec >= e.getValue()[0] && sec <= e.getValue()[1],
                    "scene " + e.getKey() + " lasts " + sec + " s, not " + e.getValue()[0] + "-" + e.getValue()[1]);
            // Replaying needs the scene's line to be one of the two chains.
            helper.assertTrue(s.lijn() != null
                            && (s.lijn().equals("guhvatar_vuur") || s.lijn().equals("guhvatar_finale")),
                    "scene " + e.getKey() + " replayable");
            for (Cutscene.Zeg z : s.zinnen()) {
                // A lied line is allowed only in the aftiteling scene.
                helper.assertTrue(!z.lied() || e.getKey().equals("aftiteling"),
                        "only the credits run on: " + e.getKey() + "." + z.key());
                // An empty speaker needs no actor; any other must be one of the scene's actors.
                helper.assertTrue(z.spreker().isEmpty() || s.acteur(z.spreker()) != null,
                        "a speaker is an actor: " + e.getKey() + "." + z.key());
                // Each line's start plus length must fit within the scene.
                helper.assertTrue(z.t() + z.ticks() <= s.duur(),
                        "the line ends in time: " + e.getKey() + "." + z.key());
            }
        }
        // Registered scenes with this prefix, minus the kijk_ ones, must match LENGTES exactly, so
        // an unlisted or missing scene fails.
        long eigen = Cutscene.alle().stream().filter(s -> s.id().startsWith("einde2_h4_vuur_")
                && !s.id().startsWith("einde2_h4_vuur_kijk_")).count();
        helper.assertTrue(eigen == Scenes.LENGTES.size(),
                Scenes.LENGTES.size() + " scenes (18 + the six fix3-h4 why-scenes + the fix4-finale duel_begin), not " + eigen);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void einde2H4VuurHints(GameTestHelper helper) {
        // stap 1 t/m 11 van hoofdstuk 4 hebben een hint
        for (int s = 1; s < 12; s++)
            helper.assertTrue(StapHint.hint("guhvatar_vuur", s) != null, "a hint for chapter 4 step " + s);
        // en stap 0 t/m 6 van de finale
        for (int s = 0; s < 7; s++)
            helper.assertTrue(StapHint.hint("guhvatar_finale", s) != null, "a hint for finale step " + s);
        // 18 marker-sets, en elke marker staat in de build
        helper.assertTrue(H4Hints.MARKERS.size() == 18, "one marker set per step: " + H4Hints.MARKERS.size());
        // Every marker named by a hint must exist in the vuurnatie_hoofdstad build.
        for (var e : H4Hints.MARKERS.entrySet())
            for (String m : e.getValue())
                helper.assertTrue(Plekken.plek("vuurnatie_hoofdstad", m) != null,
                        "marker " + m + " of hint " + e.getKey() + " is in the build");
        // elke kijk-scene is geregistreerd: 3.2 s, één doorlopende regel
        for (Cutscene k : new Cutscene[]{H4Hints.kijkSchool, H4Hints.kijkDans, H4Hints.kijkEendjes,
                H4Hints.kijkStrand, H4Hints.kijkKamp, H4Hints.kijkDrakendans, H4Hints.kijkToneel,
                H4Hints.kijkTent, H4Hints.kijkKroning, H4Hints.kijkSuki})
            helper.assertTrue(k != null && Cutscene.van(k.id()) == k && k.duur() == 64
                            && k.zinnen().size() == 1 && k.zinnen().get(0).lied(),
                    "look scene " + (k == null ? "?" : k.id()) + ": 3.2 s, one run-on caption");
        // The kijk scenes above must each be registered under their own id, last 64 ticks and hold
        // a single lied line.
        helper.succeed();
    }
}
