/*
 * Checks Roquefort's arena on the real map tiles, then replays the sinking fight on a copy of
 * them. The test first reads deck and wreck through TegelBlokken and asserts floor, drop height,
 * the pink circle, the step-off edge and a walkable line between them. A throwaway boss answers
 * veiligOpWrak for those checks. It then copies the area to a far corner with forced chunks and
 * spawns a boss there with three mock players. Timed steps scheduled with runAfterDelay push the
 * boss through phases 2 and 3 and inspect the sinking hits, and the last step cleans up and
 * succeeds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Roquefort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Roquefort op de echte kaart: controleert dek en wrak op de kaarttegels en
 * speelt daarna het zinken na op een kopie van dek en wrak.
 */
public class VadsrijkZ3RoquefortGameTests {

    private static final String BATCH = "vadsrijk_z3_roquefort";

    /**
     * A cell counts as free only when its block state on the map tiles is air.
     */
    private static boolean vrij(TegelBlokken t, BlockPos p) {
        return t.staat(p).isAir();
    }

    /**
     * Standable means a solid-render block underneath plus air in the cell and in the one above
     * it, which is room for a player's height.
     */
    private static boolean stand(TegelBlokken t, BlockPos p) {
        var vloer = t.staat(p.below());
        return vloer.isSolidRender() && vrij(t, p) && vrij(t, p.above());
    }

    /**
     * Builds a creative mock player at the given spot and fills its vads to the maximum, so each
     * test player starts at full value.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.CREATIVE);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 500)
    public static void roquefortZinktOpDeEchteKaart(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        TegelBlokken tegels = new TegelBlokken(sl);
        BlockPos dek = Z3BazenPlekken.ROQUEFORT_CENTRUM;
        BlockPos wrak = Z3BazenPlekken.ROQUEFORT_WRAK;

        helper.assertTrue(tegels.heeftTegel(dek) && tegels.heeftTegel(wrak),
                "the deck " + dek.toShortString() + " and the wreck " + wrak.toShortString()
                        + " are on the map tiles");

        // Een losse baas, alleen om veiligOpWrak te vragen.
        Roquefort maat = Z3BazenRegistry.ROQUEFORT.get().create(sl, EntitySpawnReason.COMMAND);

        // -- de aannames over dek en wrak ----------------------------------
        helper.assertTrue(stand(tegels, dek) && stand(tegels, wrak),
                "the deck centre and the wreck centre are standable");
        // Drop from deck to wreck; a negative value would put the wreck above the deck, and
        // anything over 3 is rejected as a fall.
        int zakt = dek.getY() - wrak.getY();
        helper.assertTrue(zakt >= 0 && zakt <= 3,
                "the wreck floor lies at most 3 below the deck (no fall damage): " + zakt);

        // Vrijwel de hele roze cirkel (r 6) op het wrak moet vloer hebben.
        int cirkel = 0;
        int vloer = 0;
        int rand = 0;
        java.util.List<BlockPos> wrakVloer = new java.util.ArrayList<>();
        // Scans a 21 by 21 square around the wreck centre: cells up to radius 6 form the circle,
        // cells between 6 and 9.5 are the hull rim, and the corners beyond 9.5 are ignored.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                double d = Math.sqrt(x * x + z * z);
                BlockPos p = wrak.offset(x, 0, z);
                if (d <= 6.0) {
                    cirkel++;
                    if (stand(tegels, p)) {
                        vloer++;
                        wrakVloer.add(p);
                        // Every standable cell in the circle must also count as safe for the boss,
                        // not just exist.
                        helper.assertTrue(maat.veiligOpWrak(Vec3.atBottomCenterOf(p)),
                                "standing on the wreck floor at " + p.toShortString() + " is safe");
                    }
                } else if (d <= 9.5) {
                    // De romprand buiten de cirkel telt ook als op het wrak.
                    for (int dy = -3; dy <= -1; dy++) {
                        // The rim is searched 1 to 3 blocks below wreck level; each standable
                        // height counts on its own, so one column can add up to three.
                        if (stand(tegels, p.above(dy))) {
                            rand++;
                            helper.assertTrue(
                                    maat.veiligOpWrak(Vec3.atBottomCenterOf(p.above(dy))),
                                    "the hull rim at " + p.above(dy).toShortString()
                                            + " counts as on the wreck");
                        }
                    }
                }
            }
        }
        // Integer arithmetic: radius 6 holds 113 lattice cells, so 113 * 9 / 10 = 101 of them must
        // be standable.
        helper.assertTrue(vloer >= cirkel * 9 / 10,
                "the pink circle (r 6) lies on a floor: " + vloer
                        + " of " + cirkel + " cells standable");
        // The deck centre must be unsafe, otherwise players could simply stay put after the
        // sinking.
        helper.assertTrue(!maat.veiligOpWrak(Vec3.atBottomCenterOf(dek)),
                "the middle of the deck is not safe once it sank");

        // Dekcellen langs de rand van de wrakvloer: je stapt eraf zonder te springen.
        int grens = 0;
        // Counts pairs of a wreck floor cell and a neighbour, so one deck cell bordering two wreck
        // cells counts twice.
        for (BlockPos p : wrakVloer) {
            for (BlockPos n : new BlockPos[] {p.north(), p.south(), p.east(), p.west()}) {
                // The neighbour raised by the drop is the deck cell; the two air blocks above the
                // wreck cell at that height keep the step down unobstructed.
                BlockPos boven = n.above(zakt);
                if (zakt > 0 && stand(tegels, boven) && vrij(tegels, p.above(zakt))
                        && vrij(tegels, p.above(zakt + 1))) {
                    grens++;
                }
            }
        }
        // With no drop there is no edge to step off, so a zero drop passes without any count.
        helper.assertTrue(zakt == 0 || grens >= 5,
                "deck cells right above the wreck floor's edge (step off, no jump): " + grens);

        // De rechte lijn van dek naar wrak heeft overal een vloer.
        var a = Vec3.atBottomCenterOf(dek);
        var b = Vec3.atBottomCenterOf(wrak);
        // Horizontal distance only; heights are handled by the descent loop below.
        double lang = Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.z - a.z, 2));
        // Samples the line every quarter block; each sample starts at deck height and descends
        // while the block below is air, but never below wreck height, so with a drop of 2 the
        // floor may lie at deck Y down to deck Y minus 2.
        for (double s = 0; s <= lang; s += 0.25) {
            BlockPos p = BlockPos.containing(a.x + (b.x - a.x) * s / lang,
                    dek.getY(), a.z + (b.z - a.z) * s / lang);
            int y = dek.getY();
            while (y > wrak.getY() && vrij(tegels, p.atY(y - 1))) {
                y--;
            }
            // After the descent there must be something solid underneath and two air blocks to
            // stand in.
            helper.assertTrue(!vrij(tegels, p.atY(y - 1))
                            && vrij(tegels, p.atY(y)) && vrij(tegels, p.atY(y + 1)),
                    "the walk deck -> wreck has a floor at " + p.atY(y).toShortString()
                            + " (" + s + " of " + lang + ")");
        }

        // De roze cirkel ligt binnen 14 blokken lopen van het dekmidden.
        helper.assertTrue(lang - 6.0 <= 14.0,
                "from the deck centre the pink circle is " + (lang - 6.0)
                        + " blocks away (10 s = 43 blocks walking)");

        // -- en een echt gevecht op een kopie van dek en wrak ---------------
        // Kopieer dek en wrak naar een eigen hoek en houd die chunks geladen.
        BlockPos naar = new BlockPos(61_016, dek.getY(), 61_016);
        // Offset that maps each real tile position onto its place in the copy.
        BlockPos d = naar.subtract(dek);
        // Copy box is the union of deck plus or minus 22 and wreck plus or minus 11 on both axes.
        int x0 = Math.min(dek.getX() - 22, wrak.getX() - 11);
        int x1 = Math.max(dek.getX() + 22, wrak.getX() + 11);
        int z0 = Math.min(dek.getZ() - 22, wrak.getZ() - 11);
        int z1 = Math.max(dek.getZ() + 22, wrak.getZ() + 11);
        // Chunk range with 8 blocks of margin; the shift floors for negative coordinates too, so
        // -1 >> 4 gives chunk -1.
        for (int cx = (x0 + d.getX() - 8) >> 4; cx <= (x1 + d.getX() + 8) >> 4; cx++) {
            for (int cz = (z0 + d.getZ() - 8) >> 4; cz <= (z1 + d.getZ() + 8) >> 4; cz++) {
                sl.setChunkForced(cx, cz, true);
            }
        }
        // Only placed positions are recorded; cleared cells are already air and need no cleanup.
        java.util.List<BlockPos> gezet = new java.util.ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Copies 8 layers above and below deck height.
                for (int y = dek.getY() - 8; y <= dek.getY() + 8; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockPos q = p.offset(d);
                    var s = tegels.staat(p);
                    if (!s.isAir()) {
                        // Flag 18 is UPDATE_CLIENTS (2) plus UPDATE_KNOWN_SHAPE (16): clients see
                        // the block while neighbours skip shape updates, so the copy stays as
                        // read.
                        sl.setBlock(q, s, 18);
                        gezet.add(q);
                    } else if (!sl.getBlockState(q).isAir()) {
                        sl.setBlock(q, Blocks.AIR.defaultBlockState(), 18);
                    }
                }
            }
        }

        Roquefort baas = Z3BazenRegistry.ROQUEFORT.get().create(sl, EntitySpawnReason.COMMAND);
        baas.snapTo(naar.getX() + 0.5, naar.getY(), naar.getZ() + 0.5, 0f, 0f);
        baas.stelIn(40, null, false, java.util.Set.of());
        // The boss must look for its wreck in the copy, not on the real tiles.
        baas.wrak = wrak.offset(d);
        baas.zetArena(new Arena("t:roquefort", naar, 19, naar, 1, naar, "vadsrijk.z3bazen.roquefort")
                .met(19, 6, 14));
        sl.addFreshEntity(baas);
        // Drie spelers: op het dek, midden op het wrak en achter het wrak.
        Vec3 w = Vec3.atBottomCenterOf(baas.wrak);
        Vec3 m = Vec3.atBottomCenterOf(naar);
        // Unit horizontal vector from deck centre to wreck; the vertical part is zeroed before
        // normalizing so the offsets below are pure horizontal distances.
        Vec3 weg = w.subtract(m).multiply(1, 0, 1).normalize();
        // The deck player stands 6 blocks from the centre on the side away from the wreck; the far
        // player stands 5 blocks past the wreck centre.
        ServerPlayer opDek = speler(helper, m.subtract(weg.scale(6)));
        ServerPlayer opWrak = speler(helper, w);
        ServerPlayer achter = speler(helper, w.add(weg.scale(5)));
        // Subtracting the offset maps the copy positions back onto the tiles, where stand can read
        // them.
        helper.assertTrue(stand(tegels, opDek.blockPosition().subtract(d))
                        && stand(tegels, achter.blockPosition().subtract(d)),
                "the test players stand on real floor");
        // Wie achter het wrak staat, valt buiten de schijf van de arena.
        helper.assertTrue(!baas.arena().binnen(achter.getX(), achter.getY(), achter.getZ()),
                "the far half of the wreck lies outside the arena's disc");
        // Restricts the boss's candidates to these three players.
        baas.testFilter = kand -> kand == opDek || kand == opWrak || kand == achter;
        // Runs only in the last step: discards every non-player entity within 40 blocks of the
        // copy centre, clears the placed blocks and releases the same chunk range that was forced.
        Runnable opruimen = () -> {
            for (Entity e : sl.getEntitiesOfClass(Entity.class,
                    new AABB(naar).inflate(40), e -> !(e instanceof Player))) {
                e.discard();
            }
            for (BlockPos q : gezet) {
                sl.setBlock(q, Blocks.AIR.defaultBlockState(), 18);
            }
            for (int cx = (x0 + d.getX() - 8) >> 4; cx <= (x1 + d.getX() + 8) >> 4; cx++) {
                for (int cz = (z0 + d.getZ() - 8) >> 4; cz <= (z1 + d.getZ() + 8) >> 4; cz++) {
                    sl.setChunkForced(cx, cz, false);
                }
            }
        };

        // Tick at which phase 3 is triggered; the later steps are timed from it.
        int start = 60;
        // Fase 2 en de ballonnen kapot.
        helper.runAfterDelay(20L, () -> {
            helper.assertTrue(baas.zDoetMee(opDek) && baas.zDoetMee(opWrak)
                            && !baas.zDoetMee(achter),
                    "before the sinking only the arena's disc is the fight");
            // Damage equal to current vads minus 60 % of the maximum leaves exactly 60 %: with 100
            // of 100 that is 40 damage, leaving 60.
            baas.krijgSchade(baas.vads() - baas.maxVads() * 0.60, opDek);
            helper.assertTrue(baas.fase() == 2, "fase 2 at 66 % (" + baas.fase() + ")");
            // Prik alle ballonnen meteen.
            for (Z3Doel ballon : sl.getEntitiesOfClass(Z3Doel.class,
                    new AABB(naar).inflate(40))) {
                // Pops each Z3Doel within 40 blocks of the copy centre on behalf of the deck
                // player; four must have been counted.
                baas.doelKapot(ballon, opDek);
            }
            helper.assertTrue(baas.geprikt == 4,
                    "the 4 balloons popped (" + baas.geprikt + ")");
        });

        // Fase 3 om 33 procent: dan gaat het dek.
        helper.runAfterDelay(start, () -> {
            // Same trick, now down to 30 % of the maximum.
            baas.krijgSchade(baas.vads() - baas.maxVads() * 0.30, opDek);
            helper.assertTrue(baas.fase() == 3 && !baas.opWrak(),
                    "fase 3 at 33 %: the deck sinks, but not yet (" + baas.fase() + ")");
            helper.assertTrue(
                    baas.zinkRest() == 200,
                    "the sinking telegraph lasts 200 ticks (" + baas.zinkRest() + ")");
            // Vanaf het zinken hoort het hele wrak bij het gevecht.
            helper.assertTrue(baas.zDoetMee(achter) && baas.inGevecht(achter),
                    "from the sinking on the whole wreck is part of the fight");
        });

        // Vlak voor het einde van de waarschuwing staat het dek nog en valt er geen klap.
        helper.runAfterDelay(start + 190, () -> {
            // 190 ticks into a 200-tick telegraph about 10 should remain; the window of 1 to 15
            // leaves room for a tick or so of slack.
            helper.assertTrue(!baas.opWrak() && baas.zinkRest() > 0
                            && baas.zinkRest() <= 15,
                    "9.5 s later the deck still holds (" + baas.zinkRest() + " ticks left)");
            helper.assertTrue(baas.zinkHits.isEmpty(),
                    "no sinking hit before the telegraph ends: " + baas.zinkHits);
        });

        // Na 10 s is het dek gezonken, maar de eerste klap komt pas later.
        helper.runAfterDelay(start + 212, () -> {
            // A negative rest means the sinking has happened and its countdown has run past zero.
            helper.assertTrue(baas.opWrak() && baas.zinkRest() < 0,
                    "after 10 s the deck sank");
            helper.assertTrue(baas.zinkHits.isEmpty(),
                    "the first sinking hit comes a second after the deck sank, not at once: "
                            + baas.zinkHits);
        });

        // Wie op het dek blijft, krijgt elke seconde een klap; de eerste twee gehalveerd.
        helper.runAfterDelay(start + 290, () -> {
            // Hits are stored per player UUID; a missing key yields an empty list, so the size
            // check fails with its message instead of throwing.
            java.util.List<Double> l = baas.zinkHits.getOrDefault(opDek.getUUID(), java.util.List.of());
            // The deck sinks near tick 260 and the first hit follows a second later, then one per
            // second, so by 350 about four hits are expected; 3 to 5 allows timing slack.
            helper.assertTrue(l.size() >= 3 && l.size() <= 5,
                    "whoever stays on the deck is hit every second (" + l + ")");
            // Exact comparison on doubles, so the boss must record exactly these values.
            helper.assertTrue(l.get(0) == 0.15
                            && l.get(1) == 0.15 && l.get(2) == 0.3,
                    "the first two sinking hits are halved, the third is full: " + l);
            // The fourth hit is only checked when it has already landed.
            helper.assertTrue(l.size() < 4 || l.get(3) == 0.3,
                    "and it stays full: " + l);

            // Wie op het wrak staat, krijgt geen klap.
            helper.assertTrue(!baas.zinkHits.containsKey(opWrak.getUUID())
                            && !baas.zinkHits.containsKey(achter.getUUID()),
                    "nobody inside the pink circle on the wreck is hit: " + baas.zinkHits.keySet());
            helper.assertTrue(baas.zDoetMee(achter),
                    "the far half of the wreck is still in the fight");

            // Cleanup runs before succeed so the copied area and forced chunks do not linger.
            opruimen.run();
            helper.succeed();
        });
    }

}
