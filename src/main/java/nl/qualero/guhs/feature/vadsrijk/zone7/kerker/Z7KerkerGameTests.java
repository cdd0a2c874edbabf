/*
 * Gametests for the zone-7 dungeon code, each calling the feature's static methods directly and
 * then asserting on world blocks, entities or shared state. The tests cover the quest actions, the
 * arenas, the mine's room set, the lift cage, the bosses, the town-life exclusion, the gear-wheel
 * spoke displays and the fall-out-of-the-mine countdown. Most tests start from a mock player built
 * by `speler`. The spoke test runs as a chain: it loads two chunks, polls `wachtOpEntiteiten`
 * until their entities are loaded, and then runs `spakenKern`. Shared static state
 * (`Kopermijn.vloer`, `TEST`, `GEVALLEN`, `Hart.RADEN`, the player's `gezien` set) is restored or
 * cleared so that later runs start clean.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadsLeven;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.Steden;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.GroteDemper;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Ketelsmoor;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

/**
 * Gametests voor de zone-7-kerker: De Kopermijn, de liftkooi, de bazen, de tandwielen en het vallen
 * uit de mijn.
 */
public class Z7KerkerGameTests {

    /**
     * Base batch name. Most tests add a suffix to it, and the boss test spells the suffixed name
     * out in full, so each test runs in its own batch.
     */
    private static final String BATCH_NAME = "vadsrijk_z7kerker";

    /**
     * Builds a mock player in creative or survival mode and places it at an absolute world
     * position, not a template-relative one. It then sets the player's vads to `Spelers.maxVads`,
     * after the game mode has been set.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p); // volle vads
        return p;
    }

    /** Quest-acties, arenas, de kerkerdeur, de mijnruimte, golven en teksten. */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 100)
    public static void contractEnData(GameTestHelper helper) {
        // Template cell (1,2,1) is turned into absolute coordinates and then into the bottom
        // centre of that block.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))), false);
        // Clears the hatch flag so the first access check does not depend on what an earlier run
        // left in the player's data.
        Spelers.data(p).gezien.remove("z7kerker:open");
        helper.assertTrue(QuestMotor.ACTIES.containsKey("z7_kerker")
                && QuestMotor.ACTIES.containsKey("z7_grot"), "both actions registered");

        // Access must be closed at the start; this depends on the flag removal just above.
        helper.assertTrue(!Z7Toegang.kerker(p), "no access before step 4");
        // The registered action takes the player and an argument string; "open" and "dicht" toggle
        // the same access that `Z7Toegang.kerker` reports.
        QuestMotor.ACTIES.get("z7_kerker").accept(p, "open");
        helper.assertTrue(Z7Toegang.kerker(p), "z7_kerker:open opens the hatch");
        QuestMotor.ACTIES.get("z7_kerker").accept(p, "dicht");
        helper.assertTrue(!Z7Toegang.kerker(p), "z7_kerker:dicht closes it");
        QuestMotor.ACTIES.get("z7_grot").accept(p, "open");
        // The grot action must do two things: grant access and record "z7grot:open" in the
        // player's `gezien` set.
        helper.assertTrue(Z7Toegang.grot(p) && Spelers.data(p).gezien.contains("z7grot:open"),
                "z7_grot:open marks the mine");
        // Removes the mine flag again so repeated runs begin with the mine closed.
        Spelers.data(p).gezien.remove("z7grot:open");

        // drie baas-arenas, los van elkaar
        for (String a : List.of("z7kerker:ketelsmoor", "z7kerker:opperdemper", "z7kerker:grote_demper")) {
            // `Arenas.van` must resolve each of the three boss ids to an arena.
            helper.assertTrue(Arenas.van(a) != null, "arena " + a);
        }
        // Only the Ketelsmoor and Grote Demper arenas are tested for overlap against each other.
        helper.assertTrue(!Arenas.van("z7kerker:ketelsmoor").overlapt(Arenas.van("z7kerker:grote_demper")),
                "arenas apart");

        // de hoofdingang: De Kopermijn, zone 7, met een koperen deur
        helper.assertTrue(Dungeons.van("kopermijn") != null && Dungeons.van("kopermijn").zone() == 7,
                "De Kopermijn is a zone-7 dungeon");
        // The main door's `voor` position must lie outside the mine box and its `binnen` position
        // inside it, so that passing through the door moves the player into the mine.
        DungeonDeurData.Deur hoofd = DungeonDeur.hoofd("kopermijn");
        helper.assertTrue(hoofd != null && hoofd.thema().equals("koper"), "its copper door");
        helper.assertTrue(!Z7KerkerPlekken.inMijn(hoofd.voor().getX(), hoofd.voor().getY(), hoofd.voor().getZ())
                && Z7KerkerPlekken.inMijn(hoofd.binnen().getX(), hoofd.binnen().getY(), hoofd.binnen().getZ()),
                "outside / inside of the door");

        // lucht in de schacht bij elke stop, galerijen met een vloer, de Boorput met een bodem
        Set<Long> r = MijnBouw.ruimte();
        // `r` holds packed `BlockPos` longs, so each cell is checked with `asLong`. At each stop
        // the shaft column (x 3690, z -2436) must be air one and three blocks above the stop's
        // floor level.
        for (int s = 0; s < Z7KerkerPlekken.STOP_Y.length; s++) {
            BlockPos c = new BlockPos(3690, Z7KerkerPlekken.STOP_Y[s] + 1, -2436);
            helper.assertTrue(r.contains(c.asLong()) && r.contains(c.above(2).asLong()),
                    "shaft air at stop " + s);
            // `galerij` returns null for stops without a gallery. Where a gallery exists, its cell
            // must be room while the block below it is not, which means it has a floor.
            BlockPos g = Z7KerkerPlekken.galerij(s);
            if (g != null) {
                helper.assertTrue(r.contains(g.asLong()) && !r.contains(g.below().asLong()),
                        "gallery " + s + " with a floor");
            }
        }
        // At the last stop the floor level itself is not room, even though the loop above found
        // air one block higher. This also means `STOP_Y` has at least five entries.
        helper.assertTrue(!r.contains(new BlockPos(3690, Z7KerkerPlekken.STOP_Y[4], -2436).asLong()),
                "the Boorput has a floor");
        // The secret crack and the Guhrad room must both be part of the carved room set.
        helper.assertTrue(r.contains(Z7KerkerPlekken.SCHEUR.asLong())
                && r.contains(Z7KerkerPlekken.GUHRAD_KAMER.asLong()), "the secret crack and room");
        // alle ruimte ligt binnen de mijn en nooit in de ingangstunnel
        for (Long l : r) {
            BlockPos b = BlockPos.of(l);
            helper.assertTrue(Z7KerkerPlekken.inMijn(b.getX(), b.getY(), b.getZ()),
                    "every room cell inside the mine's box: " + b.toShortString());
            helper.assertTrue(!MijnBouw.tunnel(b.getX(), b.getY(), b.getZ()),
                    "never in the tiles' entrance tunnel: " + b.toShortString());
        }
        // golven: groter bij een grotere groep, een elite bij stop 3
        helper.assertTrue(Kopermijn.golfVoor(1, 1).size() < Kopermijn.golfVoor(1, 4).size(),
                "bigger waves for a bigger group");
        // `golfVoor(stop, groupSize)`: the stop-3 wave for a single player must contain at least
        // one member flagged elite.
        helper.assertTrue(Kopermijn.golfVoor(3, 1).stream().anyMatch(Kopermijn.Golflid::elite),
                "the elite at stop 3");

        // The text keys are checked against the loaded language, so a missing entry in the lang
        // file fails the test.
        Language t = Language.getInstance();
        for (String k : List.of("vadsrijk.z7kerker.baas.grote_demper",
                "vadsrijk.z7kerker.baas.grote_demper.onder", "vadsrijk.z7grot.naam",
                "vadsrijk.z7grot.stop.3", "vadsrijk.z7grot.geheim.titel", "entity.guhs.vr_z7_baas_boorkop",
                "effect.guhs.vr_z7_gedempt", "vadsrijk.z7kerker.tip.ketelsmoor",
                "entity.guhs.vr_z7kerker_dekenhaak")) {
            helper.assertTrue(t.has(k), "text " + k);
        }
        helper.succeed();
    }

    /** De liftkooi: bouwen, deur en loopbrug, één stap omlaag en wissen. */
    @GuhTest(template = "empty", batch = BATCH_NAME + "_lift", timeoutTicks = 100)
    public static void liftkooi(GameTestHelper helper) {
        // Works in absolute world coordinates at the shaft column, not in the test template. `h`
        // is the cage's half-width, so the walls sit at z±3 and x±3.
        ServerLevel sl = helper.getLevel();
        int f = Z7KerkerPlekken.STOP_Y[0];
        int x = 3690;
        int z = -2436;
        int h = 3;
        // Clears any cage left in the world before building, so the block checks only see this
        // run's cage.
        Liftkooi.wisAlles(sl);
        // Builds the cage at stop 0. The assertions that follow expect the south side open and the
        // gangway in place.
        Liftkooi.bouwOp(sl, 0, true);
        helper.assertTrue(sl.getBlockState(new BlockPos(x, f, z)).is(Blocks.WAXED_CUT_COPPER), "the cage floor");
        // The south wall at head height (`f + 2`) is where the door gap must be. The north wall at
        // the same height holds bars.
        BlockState zuid = sl.getBlockState(new BlockPos(x, f + 2, z + h)); // open naar de Liftstation
        BlockState noord = sl.getBlockState(new BlockPos(x, f + 2, z - h)); // tralies
        helper.assertTrue(zuid.isAir() && !noord.isAir(), "open to the south (the Liftstation), bars on the north");
        // z + 4 is one block past the south wall; the gangway bridges the gap there.
        helper.assertTrue(!sl.getBlockState(new BlockPos(x, f, z + 4)).isAir(), "the gangway over the gap");
        // de loopbrug loopt over de hele zijde van de kooi, met een leuning aan beide uiteinden
        int g = 4;
        // The gangway must reach both wall edges (x±3) at z + 4, not just the door column.
        helper.assertTrue(!sl.getBlockState(new BlockPos(x + h, f, z + g)).isAir()
                && !sl.getBlockState(new BlockPos(x - h, f, z + g)).isAir(), "113: the gangway spans the cage's whole side");
        // The railing stands one block beyond the gangway's ends (x±4). It is checked at f + 1 on
        // the east and f + 2 on the west.
        helper.assertTrue(!sl.getBlockState(new BlockPos(x + g, f + 1, z + g)).isAir()
                && !sl.getBlockState(new BlockPos(x - g, f + 2, z + g)).isAir(),
                "113: a railing closes the gap at both ends of the gangway");
        // dicht: tralies rondom, loopbrug en leuning weg
        Map<BlockPos, BlockState> dicht = Liftkooi.blokken(f, -2);
        helper.assertTrue(dicht.containsKey(new BlockPos(x, f + 2, z + h)), "shut: bars all round");
        // `deur` applies the shut state to the world: it fills the door and removes the gangway
        // and its railing, as the next three checks show.
        Liftkooi.deur(sl, f, 0, -2);
        helper.assertTrue(!sl.getBlockState(new BlockPos(x, f + 2, z + h)).isAir(), "the door shuts");
        helper.assertTrue(sl.getBlockState(new BlockPos(x, f, z + 4)).isAir(), "the gangway goes");
        helper.assertTrue(sl.getBlockState(new BlockPos(x + 4, f + 1, z + 4)).isAir(), "and its railing");

        // één blok omlaag: vloer en dak gaan mee
        Liftkooi.stap(sl, f, -1, java.util.List.of());
        // After one step the floor is at f − 1 and the old floor cell at f has become air.
        helper.assertTrue(sl.getBlockState(new BlockPos(x, f - 1, z)).is(Blocks.WAXED_CUT_COPPER)
                && sl.getBlockState(new BlockPos(x, f, z)).isAir(), "one block down: the new floor, the old one gone");
        // The roof check uses x + 1 instead of the middle column, because the chain hangs above
        // the middle. The roof moved from f + 4 to f + 3.
        helper.assertTrue(sl.getBlockState(new BlockPos(x + 1, f + 4, z)).isAir()
                && !sl.getBlockState(new BlockPos(x + 1, f + 3, z)).isAir(),
                "the roof came along (the chain hangs above the middle)");
        // `wisAlles` must also find the cage at its moved height, f − 1, not only at the stop
        // where it was built.
        Liftkooi.wisAlles(sl);
        helper.assertTrue(sl.getBlockState(new BlockPos(x, f - 1, z)).isAir(), "a reset clears the cage");

        helper.succeed();
    }

    /** De bazen: de Ketelsmoor, de Boorkop en de deken van de Grote Demper. */
    @GuhTest(template = "empty", batch = "vadsrijk_z7kerker_bazen", timeoutTicks = 200)
    public static void bazen(GameTestHelper helper) {
        // Lays a 13×13 tuff-brick floor one block below the centre. Flag 2 sends the change to
        // clients without neighbour updates.
        ServerLevel sl = helper.getLevel();
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                sl.setBlock(BlockPos.containing(c).offset(dx, -1, dz), Blocks.TUFF_BRICKS.defaultBlockState(), 2);
            }
        }
        // A creative player four blocks east of the centre; the Ketelsmoor's filter accepts only
        // this player.
        ServerPlayer p = speler(helper, c.add(4, 0, 0), true);

        // de Ketelsmoor, alleen gericht op de testspeler
        Ketelsmoor k = Z7KerkerRegistry.KETELSMOOR.get().create(sl, EntitySpawnReason.COMMAND);
        // Places the Ketelsmoor at the centre, configures it with `stelIn`, and makes the centre
        // its home before it enters the world.
        k.snapTo(c.x, c.y, c.z, 0, 0);
        k.stelIn(66, null, false, Set.of());
        k.zetThuis(c);
        // Restricts the boss's targeting to the test player, so other players in the level don't
        // affect `tegelijk` or `drukTijd`.
        k.testFilter = q -> q == p;
        // Only the Ketelsmoor is added to the world, because it must tick before the delayed
        // check. The Boorkops are only scaled.
        sl.addFreshEntity(k);

        // de Boorkop: HP schaalt met de groep
        Boorkop b1 = Z7KerkerRegistry.BOORKOP.get().create(sl, EntitySpawnReason.COMMAND);
        // Two Boorkops with the same setup, differing only in `vasteSpelers` and the group size
        // passed to `schaal`.
        Boorkop b3 = Z7KerkerRegistry.BOORKOP.get().create(sl, EntitySpawnReason.COMMAND);
        for (Boorkop b : List.of(b1, b3)) {
            b.snapTo(c.x - 3, c.y, c.z - 3, 0, 0);
            b.stelIn(68, null, false, Set.of());
        }
        b1.vasteSpelers = 1;
        b3.vasteSpelers = 3;
        b1.schaal(1);
        b3.schaal(3);
        // Three players must give more than twice the solo HP. For example, if the solo value is
        // 100, the value for three players must exceed 200.
        helper.assertTrue(b3.maxVads() > b1.maxVads() * 2.0,
                "the Boorkop's HP follows the run's group (" + b1.maxVads() + " / " + b3.maxVads() + ")");

        // de Grote Demper: de deken op de kern
        sl.getChunk(Z7KerkerPlekken.KERN);
        // `dekenOp` lays the blanket on the core, and `dekenOver` counts what remains. More than
        // 20 pieces must be present.
        GroteDemper.dekenOp(sl);
        int vol = GroteDemper.dekenOver(sl);
        helper.assertTrue(vol > 20, "the blanket lies on the core (" + vol + ")");
        GroteDemper.dekenEraf(sl, 0); // een kwart eraf
        int na = GroteDemper.dekenOver(sl);
        // `dekenEraf(sl, 0)` must remove some but less than half. With vol = 40, for example, na
        // must be between 21 and 39.
        helper.assertTrue(na < vol && na > vol / 2, "a quarter off (" + vol + " -> " + na + ")");
        // Argument −1 means beaten, and the count must then drop to zero.
        GroteDemper.dekenEraf(sl, -1); // hij is verslagen
        helper.assertTrue(GroteDemper.dekenOver(sl) == 0, "all off when beaten");

        // na 10 ticks de Ketelsmoor nakijken
        helper.runAfterDelay(10, () -> {
            // After 10 ticks, with one player, the boss must run one boiler at a time and have a
            // pressure time of at least 200.
            helper.assertTrue(k.tegelijk() == 1 && k.drukTijd() >= 200,
                    "solo: one boiler at a time with a long time (" + k.drukTijd() + ")");
            // Discards the boss before succeeding so it doesn't stay in the shared test level.
            k.discard();
            helper.succeed();
        });
    }

    /** In de kerkers geen stadsleven, op het plein erboven wel. */
    @GuhTest(template = "empty", batch = BATCH_NAME + "_leven", timeoutTicks = 100)
    public static void geenStadslevenInKerkers(GameTestHelper helper) {
        // `Steden.op` returning a town for the boiler hall shows that these dungeon spots lie
        // inside Vadswatt's town area. This is why `geenLeven` must exclude them explicitly.
        Vec3 ketel = Vec3.atBottomCenterOf(Z7KerkerPlekken.KETELZAAL);
        Vec3 kern = Vec3.atBottomCenterOf(Z7KerkerPlekken.KERNHAL);
        helper.assertTrue(Steden.op(ketel) != null, "(the cause: the Hart lies in Vadswatt's town area)");

        // Checks zone-7 dungeon spots, the zone-7 and zone-6 raid anchors raised two blocks, and
        // the zone-6 dungeon arrival.
        for (Vec3 v : List.of(ketel, kern,
                Vec3.atBottomCenterOf(Z7KerkerPlekken.AANKOMST),
                Vec3.atBottomCenterOf(Z7KerkerPlekken.MIJN_BINNEN),
                Vec3.atBottomCenterOf(Z7KerkerPlekken.boorput()),
                Vec3.atBottomCenterOf(Z7KerkerPlekken.GUHRAD_KAMER),
                Vec3.atBottomCenterOf(nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidPlekken.anker())
                        .add(0, 2, 0),
                Vec3.atBottomCenterOf(nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidPlekken.anker())
                        .add(0, 2, 0),
                Vec3.atBottomCenterOf(nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken.KERKER_AANKOMST))) {
            helper.assertTrue(StadsLeven.geenLeven(v), "no town life at " + v);
        }
        // en ter contrast: op het Centrale plein bóven mag het wel leven
        BlockPos plein = Z7KerkerPlekken.BOVEN_PLEIN;
        // The square above the dungeon must still have town life, so the exclusion cannot be a
        // blanket cut-off for the whole area.
        helper.assertTrue(!StadsLeven.geenLeven(Vec3.atBottomCenterOf(plein)), "town life on the Centrale plein above");
        helper.succeed();
    }

    /**
     * De spaken van de tandwielen blijven bij hun hub; een spaak die naar 0,0,0 verdwaalt, wordt als wees
     * herkend en het rad herbouwd.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME + "_rad", timeoutTicks = 400)
    public static void tandwielSpakenBlijven(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // `rad(i)` returns an array of positions. Index 0 is the wheel's hub, and index 1 is used
        // later as the input to `draai`.
        Vec3 hub = nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.rad(0)[0];
        // laad de chunk van het rad en die van 0,0,0
        sl.getChunk(BlockPos.containing(hub));
        // The chunk at the origin is loaded as well, because orphan spokes end up at 0,0,0 and the
        // checks near it need its entities.
        sl.getChunk(BlockPos.ZERO);
        // A creative player three blocks below the hub.
        speler(helper, hub.add(0, -3, 0), true);
        // Starts polling at attempt 0; the chain continues in `wachtOpEntiteiten`.
        wachtOpEntiteiten(helper, hub, 0);
    }

    /** Wacht (hooguit 30 keer 10 ticks) tot de entity-secties van het rad en van 0,0,0 geladen zijn. */
    private static void wachtOpEntiteiten(GameTestHelper helper, Vec3 hub, int poging) {
        ServerLevel sl = helper.getLevel();
        // Both chunk positions are packed into longs for `areEntitiesLoaded`.
        boolean klaar = sl.areEntitiesLoaded(ChunkPos.containing(BlockPos.containing(hub)).pack())
                && sl.areEntitiesLoaded(ChunkPos.containing(BlockPos.ZERO).pack());
        // Retries every 10 ticks, at most 30 times. That is 300 ticks, which fits inside the
        // 400-tick timeout.
        if (!klaar && poging < 30) {
            helper.runAfterDelay(10, () -> wachtOpEntiteiten(helper, hub, poging + 1));
            return;
        }
        // Fails if the sections are still unloaded after the last attempt; otherwise the spoke
        // checks run.
        helper.assertTrue(klaar, "the entity sections of the wheel and of 0,0 did not load");
        spakenKern(helper, hub);
    }

    private static void spakenKern(GameTestHelper helper, Vec3 hub) {
        ServerLevel sl = helper.getLevel();
        // schone lei: geen raden uit een eerdere test
        nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.radenWeg(sl);
        // The finally block always removes the wheels, even when an assertion throws.
        try {
            long nu = sl.getGameTime();
            // Rounds the start time down to a multiple of four. For example, 1027 − 3 = 1024.
            nu -= Math.floorMod(nu, 4); // begin op een veelvoud van 4 ticks
            nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.raden(sl, nu);
            // Takes a snapshot copy, so the later comparison is against this moment's UUIDs and
            // not a list that updates may change.
            List<UUID> eerst = List.copyOf(nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.RADEN.get(0));
            helper.assertTrue(eerst.size() == 4, "wheel 0: 3 spokes + hub: " + eerst.size());
            // lees de ruwe transformatie om te zien dat de spaak draait
            CompoundTag tf0 = Nbt.saveWithoutId(sl.getEntity(eerst.get(0))).getCompoundOrEmpty("transformation");
            for (long k = 1; k <= 12; k++) {
                nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.raden(sl, nu + k);
            }
            // The same UUIDs after 12 updates: updating must not rebuild the wheel or spawn extra
            // displays.
            helper.assertTrue(eerst.equals(nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.RADEN.get(0)),
                    "the same spokes after the updates (no rebuild, no leak)");
            // elk rad: levende, getagde block displays met een blok, bij hun hub
            for (Map.Entry<Integer, List<UUID>> e : nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.RADEN
                    .entrySet()) {
                Vec3 h = nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.rad(e.getKey())[0];
                for (UUID u : e.getValue()) {
                    helper.assertTrue(sl.getEntity(u) instanceof Display.BlockDisplay,
                            "wheel " + e.getKey() + ": a block display");
                    Display.BlockDisplay d = (Display.BlockDisplay) sl.getEntity(u);
                    // A squared distance below 1.0 keeps each spoke within one block of its own
                    // wheel's hub.
                    helper.assertTrue(d.position().distanceToSqr(h) < 1.0,
                            "wheel " + e.getKey() + ": the spoke stays at its hub, is at " + d.position());
                    helper.assertTrue(d.entityTags().contains("guhs_z7_rad"),
                            "wheel " + e.getKey() + ": the spoke keeps its tag");
                    // Reads the saved block state name, falling back to air when it is missing.
                    String blok = Nbt.saveWithoutId(d).getCompoundOrEmpty("block_state")
                            .getStringOr("Name", "minecraft:air");
                    helper.assertTrue(!blok.equals("minecraft:air"),
                            "wheel " + e.getKey() + ": the spoke keeps its block: " + blok);
                    helper.assertTrue(!Hart.wees(d), "a living spoke is no orphan");
                }
            }
            CompoundTag tf1 = Nbt.saveWithoutId(sl.getEntity(eerst.get(0))).getCompoundOrEmpty("transformation");
            helper.assertTrue(!tf0.equals(tf1), "the spoke did turn (its transformation changed)");
            helper.assertTrue(geenSpaakBijNul(sl), "no spoke display near 0,0,0");
            // een spaak die toch naar 0,0,0 verdwaalt, wordt opgeruimd en het rad herbouwd
            Display.BlockDisplay oud = (Display.BlockDisplay) sl.getEntity(eerst.get(0));
            CompoundTag tag = nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.spaakTag(
                    nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.draai(
                            nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.rad(0)[1], 0.0), 3.2f, 0.6f, 4);
            Nbt.load(oud, tag);
            helper.assertTrue(Hart.wees(oud),
                    "the old bare load: at 0,0,0, no tags, air = an orphan (" + oud.position() + ")");
            // The next update, at nu + 13, must notice the orphaned spoke and rebuild wheel 0.
            nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.raden(sl, nu + 13);
            List<UUID> nieuw = nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.RADEN.get(0);
            // The rebuilt wheel has four spokes and shares no UUID with the first set.
            helper.assertTrue(nieuw != null && nieuw.size() == 4
                            && nieuw.stream().noneMatch(eerst::contains),
                    "a wheel with a wandered spoke is rebuilt");
            for (UUID u : nieuw) {
                helper.assertTrue(sl.getEntity(u) != null
                                && sl.getEntity(u).position().distanceToSqr(hub) < 1.0,
                        "the rebuilt spokes are at the hub");
            }
            // The old entity must be removed and nothing may remain near the origin.
            helper.assertTrue(oud.isRemoved() && geenSpaakBijNul(sl),
                    "the wandered spoke is gone");
        } finally {
            nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.radenWeg(sl);
        }

        // alleen ongetagde lucht-block-displays bij 0,0,0 zijn wezen
        Display.BlockDisplay wees = EntityType.BLOCK_DISPLAY.create(sl,
                EntitySpawnReason.TRIGGERED);
        helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.wees(wees),
                "a tagless air block display at 0,0,0 is an orphan");
        // Sets only `block_state.Name` through NBT, so this display is untagged at the origin but
        // shows stone.
        Display.BlockDisplay steen = EntityType.BLOCK_DISPLAY.create(sl,
                EntitySpawnReason.TRIGGERED);
        CompoundTag st = new CompoundTag();
        CompoundTag naam = new CompoundTag();
        naam.putString("Name", "minecraft:stone");
        st.put("block_state", naam);
        Nbt.load(steen, st);
        helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.wees(steen),
                "a block display showing a block is no orphan");
        Display.BlockDisplay getagd = EntityType.BLOCK_DISPLAY.create(sl,
                EntitySpawnReason.TRIGGERED);
        // Carries the wheel tag, so it is not an orphan even at the origin.
        getagd.addTag("guhs_z7_rad");
        helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.wees(getagd),
                "a tagged block display is no orphan");
        Display.BlockDisplay elders = EntityType.BLOCK_DISPLAY.create(sl,
                EntitySpawnReason.TRIGGERED);
        // Untagged and showing air, but moved to the hub, away from the origin.
        elders.snapTo(hub.x, hub.y, hub.z, 0, 0);
        helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.wees(elders),
                "away from 0,0,0 no orphan");
        // An item display at the origin must never count as an orphan.
        helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Hart.wees(
                        EntityType.ITEM_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED)),
                "only block displays");
        helper.succeed();
    }

    /** Geen BlockDisplay (ongetagd of met de rad-tag) binnen 1.5 blok van 0,0,0. */
    private static boolean geenSpaakBijNul(ServerLevel sl) {
        // The box spans ±1.5 around the origin. Displays with other tags are ignored.
        return sl.getEntitiesOfClass(Display.BlockDisplay.class,
                        new AABB(-1.5, -1.5, -1.5, 1.5, 1.5, 1.5),
                        d -> d.entityTags().isEmpty()
                                || d.entityTags().contains("guhs_z7_rad"))
                .isEmpty();
    }

    /** Wie onder de kooi de schacht in valt, krijgt een bericht en staat na VAL_TICKS buiten de mijn. */
    @GuhTest(template = "empty", batch = BATCH_NAME + "_val", timeoutTicks = 100)
    public static void gevallenUitDeMijn(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // A survival player at y 20 near the shaft column. The first `valt` check relies on this
        // height being below the stop-1 cage floor.
        ServerPlayer p = speler(helper, new Vec3(3691.5, 20.0, -2435.5), false);
        // Saves the static floor and test flag so the finally block can restore them for other
        // tests.
        int oud = Kopermijn.vloer;
        boolean test = Kopermijn.TEST;
        try {
            Kopermijn.TEST = true;
            // Puts the cage floor at stop 1.
            Kopermijn.vloer = Z7KerkerPlekken.STOP_Y[1];
            // laad de chunk van de speler
            sl.getChunk(p.blockPosition());
            helper.assertTrue(Kopermijn.valt(p), "below the cage in the shaft = fell");
            // The first `gevallen` call registers the player in `GEVALLEN`, which starts the
            // countdown.
            long nu = sl.getGameTime();
            Kopermijn.gevallen(sl, List.of(p), nu);
            helper.assertTrue(Kopermijn.GEVALLEN.containsKey(p.getUUID()), "the message + 10 s countdown");
            helper.assertTrue(Language.getInstance().getOrDefault("vadsrijk.z7grot.gevallen").startsWith("Oh.. Das nie slim he..."),
                    "the user's text");
            // Twenty ticks (one second) later, the player must still be inside the mine.
            Kopermijn.gevallen(sl, List.of(p), nu + 20);
            helper.assertTrue(Z7KerkerPlekken.inMijn(p.getX(), p.getY(), p.getZ()), "not yet after 1 s");
            // At exactly `VAL_TICKS` after the start, the player must be outside the mine box and
            // removed from `GEVALLEN`.
            Kopermijn.gevallen(sl, List.of(p), nu + Kopermijn.VAL_TICKS);
            helper.assertTrue(!Z7KerkerPlekken.inMijn(p.getX(), p.getY(), p.getZ())
                    && !Kopermijn.GEVALLEN.containsKey(p.getUUID()), "out of the cave after 10 s");
            // in de kooi staan is niet vallen
            p.snapTo(3690.5, Z7KerkerPlekken.STOP_Y[1] + 1, -2435.5);
            helper.assertTrue(!Kopermijn.valt(p), "standing in the cage is not falling");
        } finally {
            // Restores the floor and flag and empties `GEVALLEN`, even when an assertion has
            // failed.
            Kopermijn.vloer = oud;
            Kopermijn.TEST = test;
            Kopermijn.GEVALLEN.clear();
        }
        helper.succeed();
    }
}
