/*
 * GameTests for the zone-9 mounts, covering registration and bundled assets, balance against other
 * mounts, the quest action that hands them out, where the rider sits, how the book hovers compared
 * with the carpet, and the mice beside the coach. The helpers read assets from the classpath under
 * /assets/guhs/ and build entities that are not yet in the world. Tests that change a mock player
 * reset its mounts and quest flags in finally, so a failed assertion does not leak that state into
 * later tests. Tests that build terrain place blocks relative to the helper's structure.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.economie.Stal;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtEntity;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Zone 9's mounts: every one has all of its files (icon, model, animations,
 * bones, texture, texts), and their numbers stay below the Guhwolf and the
 * Duinhupper.
 *
 * <p>The bones used by the animations are compared name by name with the
 * bones of the model.</p>
 */
public class Z9RijdierenGameTests {

    /**
     * Tests that change a player or blocks add a suffix to this base name, so they run in their
     * own batches.
     */
    private static final String BATCH = "z9_rijdieren";

    /**
     * Shorthands for the two zone-9 kinds that are checked by name, and for the carpet that the
     * book is measured against.
     */
    private static final RijdierSoort KOETS = RijdierSoort.POMPOENKOETS;
    private static final RijdierSoort BOEK = RijdierSoort.VOORLEESBOEK;
    private static final RijdierSoort TAPIJT = RijdierSoort.TAPIJT;

    /**
     * The path is relative to assets/guhs, for example "textures/entity/vr_eco_pompoenkoets.png".
     * getResource returns null when no such file is on the classpath, so this is true only for a
     * bundled file.
     */
    private static boolean bestaat(String pad) {
        return Z9RijdierenGameTests.class.getResource("/assets/guhs/" + pad) != null;
    }

    /**
     * A missing file gives a null stream, and the reader constructor then throws a
     * NullPointerException. That exception, like a parse error or a root that is not an object, is
     * rethrown as IllegalStateException carrying the path, so the failing test names the file.
     */
    private static JsonObject json(String pad) {
        try (InputStreamReader r = new InputStreamReader(
                Z9RijdierenGameTests.class.getResourceAsStream("/assets/guhs/" + pad), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (RuntimeException | java.io.IOException ex) {
            throw new IllegalStateException(pad, ex);
        }
    }

    /**
     * The entity comes from the type registered for the kind and is placed with yaw and pitch
     * zero. It is not added to the level, so callers that need it to tick must call addFreshEntity
     * themselves.
     */
    private static RijdierEntity maak(ServerLevel sl, RijdierSoort s, Vec3 v) {
        RijdierEntity e = EcoSpul.type(s).create(sl, EntitySpawnReason.COMMAND);
        e.snapTo(v.x, v.y, v.z, 0F, 0F);
        return e;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void registratieEnBestanden(GameTestHelper helper) {
        Z9Rijdieren.registreer();
        Language taal = Language.getInstance();

        // List equality also checks order, so SOORTEN must list the kinds in the same order as
        // Z9Ids.RIJDIEREN, not just the same set.
        helper.assertTrue(Z9Rijdieren.SOORTEN.stream().map(RijdierSoort::id).toList()
                        .equals(Z9Ids.RIJDIEREN),
                "the ids of Z9_IDS");

        for (RijdierSoort s : Z9Rijdieren.SOORTEN) {
            String id = s.id();
            // Going from kind to entity type and back must return the same kind object, so each
            // kind needs its own entity type.
            helper.assertTrue(EcoSpul.soort(EcoSpul.type(s)) == s, "entity type " + id);
            helper.assertTrue(BuiltInRegistries.ITEM.getOptional(Guhs.id("vr_item_zadel_" + id)).isPresent(),
                    "saddle item " + id);
            helper.assertTrue(bestaat("items/vr_item_zadel_" + id + ".json")
                            && bestaat("models/item/vr_item_zadel_" + id + ".json"),
                    "icon " + id);
            helper.assertTrue(bestaat("textures/entity/vr_eco_" + id + ".png"), "texture " + id);

            // Only the first geometry of the model file is read, so bones defined in any later
            // geometry do not count.
            Set<String> botten = new HashSet<>();
            for (JsonElement b : json("geckolib/models/entity/vr_eco_" + id + ".geo.json")
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
                botten.add(b.getAsJsonObject().get("name").getAsString());
            }

            JsonObject anims = json("geckolib/animations/entity/vr_eco_" + id + ".animation.json")
                    .getAsJsonObject("animations");
            // Gliding kinds need idle, zweef and snel, and walking kinds need idle, hop, ren and
            // sprong. Extra animations are allowed, but the next loop still checks their bones.
            for (String an : s.glijdt() ? List.of("idle", "zweef", "snel") : List.of("idle", "hop", "ren", "sprong")) {
                helper.assertTrue(anims.has(an), id + ": animation " + an);
            }
            // Every animation in the file, required or not, may only drive bones that exist in the
            // model. One misspelt bone name fails the test for that animation.
            for (String an : anims.keySet()) {
                helper.assertTrue(botten.containsAll(anims.getAsJsonObject(an).getAsJsonObject("bones").keySet()),
                        id + ": the bones of " + an);
            }
            // The bones that move must exist in the model.
            helper.assertTrue(botten.containsAll(s == KOETS
                            ? List.of("muis_l", "muis_r", "wiel_vl", "wiel_vr", "wiel_al", "wiel_ar")
                            : List.of("helft_l", "helft_r",
                            "blad_l0", "blad_l1", "blad_l2", "blad_r0", "blad_r1", "blad_r2")),
                    id + ": what moves");

            // A source: no patterns, no harness, no variants.
            helper.assertTrue(Uiterlijk.van(s, Uiterlijk.As.PATROON).isEmpty()
                            && Uiterlijk.van(s, Uiterlijk.As.TUIG).isEmpty()
                            && !Uiterlijk.heeftVarianten(s),
                    id + " looks like itself");
            // Each kind needs an entry in SOORT_BRON and a price of exactly zero. That entry's
            // text key is also checked among the translations below.
            helper.assertTrue(Aankleden.SOORT_BRON.containsKey(s) && s.prijs == 0,
                    "a source, not for sale: " + id);
            // Each mount has its own seat.
            double[] zit = Uiterlijk.zit(s, "||");
            // The first value of the seat array must equal the kind's own zit field exactly, and
            // the second value must be negative.
            helper.assertTrue(zit != null && zit[0] == s.zit && zit[1] < 0,
                    "its own seat: " + id);

            // Seven translation keys per kind, including the key of its SOORT_BRON entry.
            // Language.has looks them up in the loaded language.
            for (String k : List.of("entity.guhs.vr_eco_" + id, "item.guhs.vr_item_zadel_" + id,
                    "vadsrijk.economie.rijdier." + id, "vadsrijk.economie.rijdier.eigen." + id,
                    "vadsrijk.economie.stal.nog_niet." + id, "vadsrijk.z9rijdier.tip." + id,
                    Aankleden.SOORT_BRON.get(s).tekstKey())) {
                helper.assertTrue(taal.has(k), "text " + k);
            }
        }
        helper.assertTrue(taal.has("vadsrijk.z9rijdier.nog_slotregels")
                        && taal.has("vadsrijk.z9rijdier.bong"),
                "the other texts");

        // The lantern windows glow.
        helper.assertTrue(bestaat("textures/entity/vr_eco_pompoenkoets_glowmask.png"),
                "the lanterns glow");

        // The book is a carpet entity inside.
        helper.assertTrue(maak(helper.getLevel(), BOEK, Vec3.ZERO) instanceof TapijtEntity
                        && !(maak(helper.getLevel(), KOETS, Vec3.ZERO) instanceof TapijtEntity),
                "the book is a carpet inside, the coach is not");
        // The id lookup covers only zone-9 kinds, so "tapijt" is not found even though the carpet
        // is a RijdierSoort.
        helper.assertTrue(Z9Rijdieren.soort("tapijt") == null, "only zone-9 mounts");

        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void balans(GameTestHelper helper) {
        // Baselines at level 1: the Guhwolf's speed, and the Duinhupper's jump strength turned
        // into a height by springHoogte. Each zone-9 kind must stay strictly below both.
        double wolf = RijdierSoort.GUHWOLF.snelheid(1);
        double hupper = RijdierSoort.springHoogte(RijdierSoort.DUINHUPPER.sprong(1));
        for (RijdierSoort s : Z9Rijdieren.SOORTEN) {
            // The speed is compared for both values of the flag, so neither setting may reach the
            // Guhwolf.
            helper.assertTrue(s.snelheidOp(1, false) < wolf && s.snelheidOp(1, true) < wolf,
                    s.id() + ": not faster than the Guhwolf");
            helper.assertTrue(RijdierSoort.springHoogte(s.sprong(1)) < hupper,
                    s.id() + ": jumps lower than the Duinhupper");
            // This sets a lower bound: with the flag false, each kind must beat the Vadsfiets at
            // the same level.
            helper.assertTrue(s.snelheidOp(1, false) > RijdierSoort.VADSFIETS.snelheidOp(1, false),
                    s.id() + ": faster than the Vadsfiets off the road");
            // No hovering, flying, sturdiness, water or second seat.
            helper.assertTrue(!s.zweeft() && !s.vliegt() && !s.stevig() && !s.water()
                            && s.zitplaatsen() == 1,
                    s.id() + ": no flying, no tandem");
        }

        // The book moves exactly like the carpet.
        helper.assertTrue(BOEK.snelheid == TAPIJT.snelheid && BOEK.sprong == TAPIJT.sprong
                        && BOEK.breedte == TAPIJT.breedte && BOEK.hoogte == TAPIJT.hoogte
                        && BOEK.glijdt(),
                "the Voorleesboek moves exactly like the flying carpet: the same numbers, on purpose");

        // The coach is an ordinary walker.
        helper.assertTrue(!KOETS.glijdt() && KOETS.stap() == 2.0
                        && KOETS.snelheid == 0.335 && KOETS.sprong == 0.45,
                "the coach is an ordinary mount");
        // The coach's level-1 jump, turned into a height, must lie strictly between 1.2 and 1.7
        // blocks.
        double hup = RijdierSoort.springHoogte(KOETS.sprong(1));
        helper.assertTrue(hup > 1.2 && hup < 1.7, "a small hop: " + hup);

        helper.succeed();
    }

    /**
     * The quest action: it gives zone-9 mounts only, the book only after all
     * thirteen closing lines, and each once; both end up on the mount list.
     */
    @GuhTest(template = "empty", batch = BATCH + "_actie")
    public static void questActie(GameTestHelper helper) {
        // A fresh mock player is reset and every closing-line flag is cleared first, so progress
        // from another test cannot unlock the book early.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Rijdieren.reset(p);
        for (String k : Z9Ids.SPROOKJES) {
            Questlog.zetVlag(p, Z9Ids.slotVlag(k), false);
        }
        try {
            // The action is looked up by name and takes the player and a mount id string.
            BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z9_rijdier");
            helper.assertTrue(actie != null, "the action is registered");

            // The coach first — the one without a condition — and it is chosen.
            actie.accept(p, "Pompoenkoets");
            // After the reset the coach is the player's only mount, and it must also become the
            // active one.
            helper.assertTrue(Rijdieren.heeft(p, KOETS)
                    && Rijdieren.actief(p) == KOETS, "the coach is given and (the first mount) chosen");
            // A repeated id, a mount from outside the zone, an unknown id, an empty string and
            // null must all be ignored. Any exception thrown here fails the test.
            actie.accept(p, "pompoenkoets");   // once
            actie.accept(p, "guhwolf");        // not from this action
            actie.accept(p, "onzin");
            actie.accept(p, "");
            actie.accept(p, null);
            helper.assertTrue(!Rijdieren.heeft(p, RijdierSoort.GUHWOLF)
                    && !Rijdieren.heeft(p, TAPIJT), "only zone-9 mounts through this action");

            // The book needs all thirteen — before the last line it does not
            // come, not half.
            actie.accept(p, "voorleesboek");
            // With no closing flags set, asking for the book gives nothing.
            helper.assertTrue(!Rijdieren.heeft(p, BOEK), "no closing lines: no book");
            // Sets flags for the first twelve of the thirteen tales.
            for (int i = 0; i < 12; i++) {
                Questlog.zetVlag(p, Z9Ids.slotVlag(Z9Ids.SPROOKJES.get(i)), true);
            }
            // With twelve flags counted, geef returns false and the player still lacks the book,
            // so the check needs all thirteen.
            helper.assertTrue(Z9Stand.aantal(p) == 12 && !Z9Rijdieren.geef(p, BOEK)
                    && !Rijdieren.heeft(p, BOEK), "twelve closing lines: still no book");
            // The thirteenth flag completes the set, and only now does the action hand out the
            // book.
            Questlog.zetVlag(p, Z9Ids.slotVlag(Z9Ids.SPROOKJES.get(12)), true);
            actie.accept(p, "voorleesboek");
            // The book is a carpet entity inside, but owning it must not also count as owning the
            // carpet.
            helper.assertTrue(Rijdieren.heeft(p, BOEK) && !Rijdieren.heeft(p, TAPIJT),
                    "all thirteen: the book, and not the carpet");
            // geef reports false for a kind the player already owns, so each kind is given at most
            // once.
            helper.assertTrue(!Z9Rijdieren.geef(p, BOEK), "once");

            // Both on the mount list.
            CompoundTag d = Stal.data(p, false);
            // Collects the soort of each entry in the "rijdieren" list whose "heeft" flag is true.
            // After the reset at the start, this set must be exactly the zone's ids.
            Set<String> rijen = new HashSet<>();
            for (int i = 0; i < d.getListOrEmpty("rijdieren").size(); i++) {
                CompoundTag t = d.getListOrEmpty("rijdieren").getCompoundOrEmpty(i);
                if (t.getBooleanOr("heeft", false)) {
                    rijen.add(t.getStringOr("soort", ""));
                }
            }
            helper.assertTrue(rijen.equals(Set.copyOf(Z9Ids.RIJDIEREN)),
                    "both are in the mount list: " + rijen);
        } finally {
            // Runs even when an assertion throws, so the shared mock player never keeps zone-9
            // flags or mounts.
            for (String k : Z9Ids.SPROOKJES) {
                Questlog.zetVlag(p, Z9Ids.slotVlag(k), false);
            }
            Rijdieren.reset(p);
        }
        helper.succeed();
    }

    /**
     * Sits on a real passenger: the feet at the mount's own seat height, and
     * set toward the back.
     */
    @GuhTest(template = "empty", batch = BATCH + "_zit")
    public static void zitplaats(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Rijdieren.reset(p);
        try {
            for (RijdierSoort s : Z9Rijdieren.SOORTEN) {
                // roep must also seat the player on the mount it returns, or the first assertion
                // fails.
                Rijdieren.geef(p, s);
                RijdierEntity r = Rijdieren.roep(p, s);
                helper.assertTrue(r != null && p.getVehicle() == r, "on the " + s.id());
                // At yaw 0 the mount faces +Z, so a rider behind it has a smaller Z and achter
                // comes out positive. positionRider applies the seat at once, without waiting for
                // a tick.
                r.setYRot(0F);
                r.positionRider(p);

                double hoog = p.getY() - r.getY();
                double achter = r.getZ() - p.getZ();
                // The feet must sit 0.6 below the kind's zit, within 0.05: a zit of 1.6 would put
                // the feet 1.0 above the mount.
                helper.assertTrue(Math.abs(hoog - (s.zit - 0.6)) < 0.05,
                        s.id() + ": feet " + hoog + " above it");
                // The coach seats the rider 0.21 back and the book 0.87 back, each within 0.02.
                helper.assertTrue(s == KOETS ? Math.abs(achter - 0.21) < 0.02
                                : Math.abs(achter - 0.87) < 0.02,
                        s.id() + ": sits " + achter + " toward the back");
                Rijdieren.poef(r);
            }
        } finally {
            Rijdieren.reset(p);
        }
        helper.succeed();
    }

    /**
     * The book hovers like the carpet: the same numbers, and the same height
     * above the ground after a while.
     */
    @GuhTest(template = "empty", batch = BATCH + "_zweef", timeoutTicks = 120)
    public static void zweeftAlsHetTapijt(GameTestHelper helper) {
        // A 5×5 stone floor at relative y 0. Flag 2 sends the change to clients without neighbour
        // updates.
        ServerLevel sl = helper.getLevel();
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                sl.setBlock(helper.absolutePos(new BlockPos(x, 0, z)), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // The start point is the bottom centre of relative (2, 3, 2). The floor's top is at
        // relative y 1, which is why the ground below is taken as c.y - 2.0.
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 2)));
        TapijtEntity boek = (TapijtEntity) maak(sl, BOEK, c);
        TapijtEntity tapijt = (TapijtEntity) maak(sl, TAPIJT, c);
        sl.addFreshEntity(boek);
        sl.addFreshEntity(tapijt);

        // Both entities must share the same top, ride jump and step height, and the book must
        // count as a flying vehicle.
        helper.assertTrue(boek.top() == tapijt.top()
                        && boek.rijSprong() == tapijt.rijSprong()
                        && boek.maxUpStep() == tapijt.maxUpStep()
                        && boek.isFlyingVehicle(),
                "the same numbers");

        // After 80 ticks both hover at the same height above the stone floor.
        double grond = c.y - 2.0;
        // 80 ticks fall inside the 120-tick timeout. By then both must be within 0.02 of each
        // other above the floor and within 0.1 of the book's target height.
        helper.runAfterDelay(80, () -> {
            double a = boek.getY() - grond;
            double b = tapijt.getY() - grond;
            helper.assertTrue(Math.abs(a - b) < 0.02 && Math.abs(a - boek.doel()) < 0.1,
                    "both hover at the same height: book " + a + ", carpet " + b + ", aim " + boek.doel());
            // Both entities are removed so they do not stay in the level after the test.
            boek.discard();
            tapijt.discard();
            helper.succeed();
        });
    }

    /**
     * Two mice next to the coach: one on either side on the ground, climbing
     * a half step, going behind the coach at a wall, and waiting when there
     * is no room at all.
     */
    @GuhTest(template = "empty", batch = BATCH + "_muizen")
    public static void muizen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // A 9×9 stone floor with three layers of air above it. Every block the test places later
        // lies inside this box, so the clearing loop at the end removes all of them.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                sl.setBlock(helper.absolutePos(new BlockPos(x, 0, z)), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 1; y < 4; y++) {
                    sl.setBlock(helper.absolutePos(new BlockPos(x, y, z)), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4)));
        RijdierEntity koets = maak(sl, KOETS, c);
        // The coach is never spawned. Ten ticks on a fresh Muizen at coach yaw 0 let both mice
        // settle into place.
        Muizen m = new Muizen();
        for (int i = 0; i < 10; i++) {
            m.tik(koets);
        }

        // Next to it, one on either side, in the open, and on the ground.
        for (int i = 0; i < 2; i++) {
            Muizen.Muis x = m.muizen[i];
            // Mouse 0 stands at +1.65 in x and mouse 1 at -1.65, both at floor height, fully
            // visible with zicht 1.
            helper.assertTrue(x.zicht == 1f && Math.abs(x.y - c.y) < 0.01
                            && Math.abs(x.x - c.x - (i == 0 ? 1.65 : -1.65)) < 0.02,
                    "mouse " + i + " beside it: " + x.op(1f));
            // In model space, next to the coach body.
            float[] p = Muizen.inModel(x.op(1f), x.yaw, c, 0f);
            helper.assertTrue(Math.abs(p[0] - (i == 0 ? -1.65 : 1.65)) < 0.02
                            && Math.abs(p[2] - 0.35) < 0.02 && Math.abs(p[3]) < 0.01,
                    "in the model");
            // Whatever way round the coach faces — in the model.
            float[] q = Muizen.inModel(c.add(1, 0, 0), -90f, c, -90f);
            helper.assertTrue(Math.abs(q[0]) < 1e-4 && Math.abs(q[2] - 1) < 1e-4 && Math.abs(q[3]) < 1e-4,
                    "any yaw");
        }

        // On a half step the mouse climbs onto it.
        sl.setBlock(BlockPos.containing(c.add(-1.65, 0, 0.35)), Blocks.STONE_SLAB.defaultBlockState(), 2);
        helper.assertTrue(Math.abs(Muizen.doel(sl, c, 0f, 1)[1] - c.y - 0.5) < 0.01, "on the half step");

        // Against a wall it goes behind the coach.
        for (int z = -4; z <= 4; z++) {
            for (int y = 0; y < 3; y++) {
                // A wall three blocks high along the +x side, from z -4 to +4, blocks that spot.
                // The side -1 target then moves to 2.1 behind the coach.
                sl.setBlock(BlockPos.containing(c.add(1.65, y, z)), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        double[] d = Muizen.doel(sl, c, 0f, -1);
        helper.assertTrue(d != null && Math.abs(d[2] - (c.z - 2.1)) < 0.01, "a wall: it runs behind the coach");

        // No room at all: the mouse does not stand in the block, it waits.
        for (int y = 0; y < 3; y++) {
            // A column at (+0.65, -2.1) fills that fallback spot as well, so doel finds no place
            // and returns null.
            sl.setBlock(BlockPos.containing(c.add(0.65, y, -2.1)), Blocks.STONE.defaultBlockState(), 2);
        }
        helper.assertTrue(Muizen.doel(sl, c, 0f, -1) == null, "no room at all");

        // After six more ticks, mouse 0 on the walled +x side has faded to zicht 0 or below, while
        // mouse 1 stays fully visible.
        for (int i = 0; i < 6; i++) {
            m.tik(koets);
        }
        helper.assertTrue(m.muizen[0].zicht <= 0f && m.muizen[1].zicht == 1f,
                "...then it is not drawn (the other one is)");

        // Clear the area again.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                for (int y = 0; y < 4; y++) {
                    sl.setBlock(helper.absolutePos(new BlockPos(x, y, z)), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        helper.succeed();
    }
}
