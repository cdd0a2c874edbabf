package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De Piep-wezens in het echt: hun bestanden, het album en de taal, de beloningen als rijdier
 * en huisdier, de weigering van schade, de bewoners rond hun thuis en de losse pieps.
 */
public class PpWezensGameTests {

    private static final String BATCH = "pp_wezens";

    /**
     * Returns null when the resource is missing or cannot be read or parsed as a JSON object, so
     * callers must check for null before they index into the result.
     */
    private static JsonObject json(String pad) {
        try (InputStream in = PpWezensGameTests.class.getResourceAsStream(pad)) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The path is relative to /assets/guhs/. Texture paths from look.tex(), gedrag and the album
     * icons are passed in as is, so they must be relative to that folder too.
     */
    private static boolean bestaat(String pad) {
        return PpWezensGameTests.class.getResource("/assets/guhs/" + pad) != null;
    }

    // ---- bestanden, per wezen ----

    /** Elk wezen heeft zijn model, zijn animaties, zijn huiden en zijn geluid op schijf. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void bestanden(GameTestHelper helper) {
        JsonObject geluiden = json("/assets/guhs/sounds.json");
        for (PpSoort s : PpSoort.values()) {
            helper.assertTrue(bestaat("geckolib/models/entity/" + s.look.model() + ".geo.json"), s + ": model");
            JsonObject a = json("/assets/guhs/geckolib/animations/entity/" + s.look.anim() + ".animation.json");
            // This is asserted before the name checks below, so a missing animation file fails
            // here and not when the map is indexed.
            helper.assertTrue(a != null, s + ": animations");
            List<String> nodig = new java.util.ArrayList<>(s.look.rust());
            nodig.addAll(List.of(s.look.idle(), s.look.loop(), s.look.blij(), s.look.slaap()));
            switch (s.gedrag) {
                case EENHOORN -> nodig.add("ren");
                case DRAAK -> nodig.addAll(List.of("zit", "blaas", "blaas_nest", "blij_nest", "hop"));
                case FEE -> nodig.add("vlieg");
                case PLONS -> nodig.addAll(List.of("op", "duik", "onder", "eet", "verlegen", "zwem"));
                // Birds are checked by a fully qualified animation name, unlike the short names
                // used for the other behaviours.
                case VOGEL -> nodig.add("animation.pluisvinkje.fly");
                default -> {
                }
            }
            for (String n : nodig) {
                helper.assertTrue(a.getAsJsonObject("animations").has(n), s + ": animation " + n);
            }
            // De huiden van dit wezen, allemaal.
            for (String t : s.look.tex()) {
                helper.assertTrue(bestaat(t), s + ": " + t);
                // A glow mask is required only for glowing kinds. Its name comes from the
                // texture's name: "x.png" becomes "x_glowmask.png".
                helper.assertTrue(!s.gloeit() || bestaat(t.replace(".png", "_glowmask.png")),
                        s + ": glow mask of " + t);
            }
            // Het geluid bestaat in sounds.json of in Minecraft zelf.
            helper.assertTrue(s.geluid.contains(":")
                            ? net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT
                                    .containsKey(net.minecraft.resources.Identifier.parse(s.geluid))
                            : geluiden.has(s.geluid),
                    s + ": sound " + s.geluid);
        }
        // De huisdieren, de bloemetjes en de bubbel.
        for (Huisdier h : PpWezens.huisdieren()) {
            helper.assertTrue(bestaat("geckolib/models/entity/" + h.model() + ".geo.json")
                            && bestaat(h.textuur()) && (h.gloed() == null || bestaat(h.gloed())),
                    h.id() + ": files");
            JsonObject a = json("/assets/guhs/geckolib/animations/entity/" + h.animatie() + ".animation.json");
            for (String n : List.of("idle", "hop", "sprong")) {
                // a != null comes first in the same assert, so a missing file fails instead of
                // throwing.
                helper.assertTrue(a != null && a.getAsJsonObject("animations").has(n), h.id() + ": animation " + n);
            }
        }
        for (int i = 0; i < 5; i++) {
            helper.assertTrue(bestaat("textures/particle/pp_bloemetje_" + i + ".png"), "flower " + i);
        }
        helper.assertTrue(bestaat("particles/pp_bloemetje.json") && bestaat("textures/vadsrijk/piep/zeepbel.png"),
                "particle + bubble");
        helper.succeed();
    }

    // ---- album en taal ----

    /** Het album is af in code en in de taal. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void albumData(GameTestHelper helper) {
        JsonObject nl = json("/assets/guhs/lang/nl_nl.json");
        JsonObject en = json("/assets/guhs/lang/en_us.json");
        // The album counts 24 regular kinds, and the three rare ones bring its rows to 27.
        helper.assertTrue(PpAlbum.TOTAAL == 24 && PpAlbum.rijen().size() == 27,
                "24 + 3 rare: " + PpAlbum.TOTAAL + "/" + PpAlbum.rijen().size());
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (PpAlbum.Rij r : PpAlbum.rijen()) {
            PpSoort s = PpSoort.van(r.id());
            // s != null is checked first, so zeldzaam() is never called on null. ids.add returns
            // false for a repeated id, so a duplicate row fails here.
            helper.assertTrue(s != null && s.zeldzaam() == r.zeldzaam() && ids.add(r.id()), r.id() + ": a kind");
            for (String k : List.of(r.naamKey(), r.hintKey(), r.weetjeKey())) {
                // Each key must exist in both language files.
                helper.assertTrue(nl.has(k) && en.has(k), "text " + k);
            }
            helper.assertTrue(bestaat(r.icoon().getPath()), "picture " + r.icoon());
        }
        // Elk wezen staat in het album en elk gewoon wezen woont ook ergens.
        for (PpSoort s : PpSoort.values()) {
            helper.assertTrue(ids.contains(s.id()), s + ": a row");
            // Rare kinds are exempt from needing a home in PpPlaatsen.
            helper.assertTrue(s.zeldzaam() || PpPlaatsen.ALLE.stream().anyMatch(t -> t.soort() == s),
                    s + ": lives somewhere");
        }
        // Elk huisdier in de taal, met zijn eigen altijd-bonus.
        for (Huisdier h : PpWezens.huisdieren()) {
            for (String k : List.of(h.naamKey(), h.tekstKey(), h.bronKey(), AltijdBonus.tekstKey(h.id()))) {
                helper.assertTrue(nl.has(k), "text " + k);
            }
            helper.assertTrue(AltijdBonus.van(h.id()) != null, h.id() + ": an always-bonus");
        }
        helper.succeed();
    }

    // ---- de album-opbouw, met een echte speler ----

    /** De hele ontdekking: voor het album vol is komt er geen rijdier, erna wel, samen met
     *  de huisdieren, en elke ontdekking kondigt zich aan. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void albumEnActies(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        // All three stores are reset before and after the test, so earlier or later tests see no
        // leftover album entries, mounts or pets.
        PpAlbum.reset(p);
        Rijdieren.reset(p);
        Huisdieren.reset(p);
        net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(1, 1, 1)));

        List<PpDier> dieren = new java.util.ArrayList<>();
        List<String> nieuw = new java.util.ArrayList<>();
        // NIEUW is shared, so only announcements for this player are recorded. The listener is
        // removed in finally so it cannot stay behind.
        java.util.function.BiConsumer<ServerPlayer, PpAlbum.Rij> luister = (s1, r) -> { if (s1 == p) nieuw.add(r.id()); };
        PpAlbum.NIEUW.add(luister);
        try {
            // Zonder album geen rijdier.
            QuestMotor.ACTIES.get("pp_rijdier").accept(p, "eenhoorn");
            // The mount action must do nothing until the album is full.
            helper.assertFalse(Rijdieren.heeft(p, RijdierSoort.PLUISEENHOORN), "no album: no mount");

            int n = 0;
            for (PpSoort s : PpSoort.values()) {
                PpDier d = PpDier.maak(sl, s, c, 0, 0, 1);
                helper.assertTrue(d != null && d.soort() == s && d.getType() == PpWezens.type(s), s + " spawns");
                dieren.add(d);
                // Tweemaal: de tweede aanraking geeft niets nieuws terug.
                for (int i = 0; i < 2; i++) {
                    // The same creature is touched twice. The album must record it once, and only
                    // one announcement may follow.
                    d.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
                }
                helper.assertTrue(PpAlbum.heeft(p, s.id()), s + " in the album");
                // Rare kinds are in the album but do not add to aantal, which counts regular kinds
                // only.
                n += s.zeldzaam() ? 0 : 1;
                helper.assertTrue(PpAlbum.aantal(p) == n, s + ": counts once, " + PpAlbum.aantal(p) + " of " + n);
            }
            // Announcements cover rare kinds too, so the expected number is every kind, each
            // exactly once.
            helper.assertTrue(nieuw.size() == PpSoort.values().length, "each one new exactly once: " + nieuw.size());
            helper.assertTrue(PpAlbum.vol(p) && PpAlbum.aantalZeldzaam(p) == 3 && PpAlbum.controleer(p),
                    "the album is full");
            // En nu mag het wel: het rijdier, en elk huisdier.
            QuestMotor.ACTIES.get("pp_rijdier").accept(p, "eenhoorn");
            helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.PLUISEENHOORN), "full album: the mount");
            for (String a : List.of("baby_pluiseenhoorntje", "baby_bellendraakje", "glimfeetje", "mini_plonsje")) {
                QuestMotor.ACTIES.get("pp_huisdier").accept(p, a);
                helper.assertTrue(Huisdieren.heeft(p, PpWezens.HUISDIEREN.get(a)), "pp_huisdier:" + a);
            }
            // Een onbekend huisdier komt er niet bij.
            QuestMotor.ACTIES.get("pp_huisdier").accept(p, "njeg");
            // The unknown id "njeg" must add nothing, so the count stays at the four pets granted
            // above.
            helper.assertTrue(Huisdieren.aantal(p) == 4, "four pets: " + Huisdieren.aantal(p));
            helper.assertTrue(Huisdieren.kies(p, "pp_draakje")
                    && Huisdieren.actief(p) == PpWezens.PET_DRAAKJE, "a pet can walk along");
        } finally {
            PpAlbum.NIEUW.remove(luister);
            dieren.forEach(e -> e.discard());
            PpAlbum.reset(p);
            Rijdieren.reset(p);
            Huisdieren.reset(p);
            p.discard();
        }
        helper.succeed();
    }

    // ---- niet doodbaar ----

    /** De diertjes nemen geen schade, van spelers noch van lava, en een klap doet niets. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
    public static void geenSchade(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(1, 1, 1)));
        for (PpSoort s : List.of(PpSoort.MUISJE, PpSoort.PLUISEENHOORNTJE, PpSoort.BELLENDRAAKJE,
                PpSoort.GLIMFEETJE, PpSoort.PLONSJE)) {
            PpDier d = PpDier.maak(sl, s, c, 0, 0, 1);
            // A false return means the damage was refused, even at 100 points.
            helper.assertFalse(d.hurtServer(sl, sl.damageSources().playerAttack(p), 100), s + ": no player damage");
            helper.assertFalse(d.hurtServer(sl, sl.damageSources().lava(), 100), s + ": no lava damage");
            helper.assertTrue(!d.isRemoved() && !d.isAttackable() && d.skipAttackInteraction(p),
                    s + ": no target, a hit does nothing");
            p.attack(d);
            helper.assertTrue(!d.isRemoved(), s + ": still there after an attack");
            // The entity type cannot be serialised, so these creatures are never written to disk
            // with the chunk.
            helper.assertTrue(!d.getType().canSerialize(), s + ": never saved");
            d.discard();
        }
        p.discard();
        helper.succeed();
    }

    // ---- thuis, op vloer en in water ----

    /** De wezens lopen en zwemmen rond hun thuis en komen niet in een muur of in het water
     *  terecht. Een half blok telt als vloer, water niet. */
    @GuhTest(template = "empty", batch = "pp_wezens_thuis", timeoutTicks = 200)
    public static void thuis(GameTestHelper helper) {
        // This test runs in its own batch. alleWeg() clears every group in the level-wide
        // registry, and a test sharing the batch would lose its groups.
        ServerLevel sl = helper.getLevel();
        PpBewoners.alleWeg();
        BlockPos c = helper.absolutePos(new BlockPos(1, 3, 1));
        // Een vijver met land erom, bodem eronder, lucht erboven.
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                boolean vijver = Math.abs(x) <= 3 && Math.abs(z) <= 3;
                for (int y = -4; y <= 0; y++) {
                    sl.setBlock(c.offset(x, y, z), (vijver && y > -4 ? net.minecraft.world.level.block.Blocks.WATER
                            : y == 0 ? net.minecraft.world.level.block.Blocks.GRASS_BLOCK
                                    : net.minecraft.world.level.block.Blocks.DIRT).defaultBlockState(), 2);
                }
                for (int y = 1; y <= 7; y++) {
                    sl.setBlock(c.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // Een half blok op het land.
        sl.setBlock(c.offset(6, 0, 0), net.minecraft.world.level.block.Blocks.STONE_SLAB.defaultBlockState(), 2);
        // The bottom slab's top is c.y + 0.5. A floor search that starts at c.y + 1 above it must
        // stop there and not drop to the grass below.
        helper.assertTrue(PpBewoners.vloer(
                sl, c.getX() + 6.5, c.getY() + 1, c.getZ() + 0.5, 1, 2) == c.getY() + 0.5, "half steps are floor");
        // The column at c lies inside the pond, where the top is water, so the result must be NaN
        // and not a number below the water.
        helper.assertTrue(Double.isNaN(PpBewoners.vloer(
                sl, c.getX(), c.getY() + 1, c.getZ(), 1, 2)), "water is no floor");

        // water is one block above the pond centre. wei at (5, 5) and oever at (4, 0) are both
        // land, because the pond only covers |x| and |z| up to 3. oever is one block from its edge
        // at x = 3.
        net.minecraft.world.phys.Vec3 water = net.minecraft.world.phys.Vec3.atBottomCenterOf(c).add(0, 1, 0);
        net.minecraft.world.phys.Vec3 wei = net.minecraft.world.phys.Vec3.atBottomCenterOf(c.offset(5, 1, 5));
        net.minecraft.world.phys.Vec3 oever = net.minecraft.world.phys.Vec3.atBottomCenterOf(c.offset(4, 1, 0));
        int n = 0;
        for (PpSoort s : PpSoort.values()) {
            net.minecraft.world.phys.Vec3 bij = s.gedrag.water() ? water
                    : s.gedrag == PpSoort.Gedrag.OEVER ? oever : wei;
            PpBewoners.Groep g = PpBewoners.maak(sl, "test:" + s.id(), s, bij, 3, 2, 1.0F, false);
            helper.assertTrue(g != null && g.aantal() >= 2, s + ": a group");
            n += g.aantal();
        }
        // This final copy of n is needed because the delayed lambda below cannot capture the
        // changing loop variable.
        final int totaal = n;
        // Laat ze zestig tikken lang lopen en zwemmen.
        for (int t = 1; t <= 60; t++) {
            helper.runAfterDelay(t, () -> PpBewoners.beweegAlles(sl));
        }
        // The check runs at tick 70, ten ticks after the last scheduled move at tick 60, so all
        // moves have run first.
        helper.runAfterDelay(70, () -> {
            helper.assertTrue(PpBewoners.groepen().size() == PpSoort.values().length
                            && PpBewoners.totaal() == totaal,
                    "all there: " + PpBewoners.totaal() + " of " + totaal);
            for (PpBewoners.Groep g : PpBewoners.groepen()) {
                for (PpDier d : g.dieren()) {
                    helper.assertTrue(!d.isRemoved() && d.position().distanceTo(g.thuis()) < 16,
                            g.soort + ": near home");
                    // Watersoorten, feeën en vlinders hoeven niet op de grond te staan.
                    if (!g.soort.gedrag.water() && g.soort.gedrag != PpSoort.Gedrag.FEE
                            && g.soort.gedrag != PpSoort.Gedrag.VLINDER) {
                        // The sample point is 0.55 above the feet. On the slab, feet at c.y + 0.5
                        // give c.y + 1.05, which is the air block above. A creature sunk into a
                        // ground block samples that solid block instead.
                        BlockPos b = BlockPos.containing(d.getX(), d.getY() + 0.55, d.getZ());
                        helper.assertTrue(sl.getFluidState(b).isEmpty()
                                        && sl.getBlockState(b).getCollisionShape(sl, b).isEmpty(),
                                g.soort + ": not in a wall or in water");
                    }
                }
            }
            PpBewoners.alleWeg();
            helper.assertTrue(PpBewoners.groepen().isEmpty() && PpBewoners.totaal() == 0,
                    "all gone again");
            helper.succeed();
        });
    }

    // ---- het diepe water, de Plonsjesrots en de bellen ----

    /** Een Plonsje woont in het diepe water, komt omhoog voor wie in de buurt is, eet, laat
     *  zich aaien en duikt weer onder als het schrikt. Er zweven hooguit twaalf bellen
     *  tegelijk, en een klik laat er een knappen. */
    @GuhTest(template = "empty", batch = "pp_wezens_plons", timeoutTicks = 300)
    public static void plonsje(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        PpBewoners.alleWeg();
        BlockPos c = helper.absolutePos(new BlockPos(1, 4, 1));
        // Een bekken: vijf blokken diep, open aan het oppervlak.
        for (int x = -12; x <= 12; x++) {
            for (int z = -5; z <= 5; z++) {
                boolean water = Math.abs(z) <= 4 && Math.abs(x) <= 11;
                for (int y = -5; y <= 0; y++) {
                    sl.setBlock(c.offset(x, y, z), (water && y > -5 ? net.minecraft.world.level.block.Blocks.WATER
                            : net.minecraft.world.level.block.Blocks.STONE).defaultBlockState(), 2);
                }
                for (int y = 1; y <= 4; y++) {
                    sl.setBlock(c.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // The player is later placed at x - 14.5, beyond the stone rim at x - 12 and 23 blocks
        // from the Plonsje's start at x + 8.5.
        ServerPlayer p = GuhMockPlayer.of(helper);
        PpBewoners.Groep g = PpBewoners.maak(sl, "test:plonsje",
                        PpSoort.PLONSJE, net.minecraft.world.phys.Vec3.atBottomCenterOf(c.above()),
                        8, 1, 1.0F, false);
        helper.assertTrue(g != null, "Plonsje lives in deep water");
        // This assumes the group has at least one member, which the assert above does not check.
        PpBewoners.Lid l = g.leden.get(0);
        helper.assertTrue(l.d.verstopt() && !l.d.isPickable(), "hidden: no target");
        // Er staat een speler aan de rand.
        p.snapTo(c.getX() - 14.5, c.getY() + 1, c.getZ() + 0.5);
        // Zet hem op een plek in het water en laat hem bewegen.
        l.t = 1;
        l.pos = new net.minecraft.world.phys.Vec3(c.getX() + 8.5, g.waterY, c.getZ() + 0.5);
        for (int t = 1; t <= 60; t++) {
            helper.runAfterDelay(t, () -> {
                PpBewoners.beweegAlles(sl);
                // The entity tick is driven here in step with beweegAlles, so state and animation
                // move forward together.
                l.d.tick();
            });
        }
        helper.runAfterDelay(65, () -> {
            // The state must have left 0 and the creature must be pickable again, which means it
            // surfaced and can be targeted.
            helper.assertTrue(l.toestand != 0 && l.d.isPickable(), "it came up (state " + l.toestand + ")");
            // Nu krijgt hij eten: een brood.
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD, 3));
            helper.assertTrue(!l.d.bezig() && PpPlonsje.lekkers(p.getMainHandItem()),
                    "ready to eat (" + l.d.anim() + ")");
            l.d.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
            // The stack of three loaves goes down to two, so exactly one item is eaten per
            // interaction.
            helper.assertTrue(p.getMainHandItem().getCount() == 2 && l.d.anim().equals("1:eet"), "one bite");
            // Feeding alone must not add the Plonsje to the album. Only an interaction that is not
            // a feeding counts as petting.
            helper.assertFalse(PpAlbum.heeft(p, "plonsje"), "feeding is not petting");
            // Zonder eten, met de hand: geaaid.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.ItemStack.EMPTY);
            l.d.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
            helper.assertTrue(PpAlbum.heeft(p, "plonsje"), "petted");
            // Elk gekookt gerecht, en ook de andere zaken die het lust.
            for (net.neoforged.neoforge.registries.DeferredItem<nl.qualero.guhs.feature.vadsrijk.ambacht.Eten
                    .EtenItem> e : nl.qualero.guhs.feature.vadsrijk.ambacht.Eten.ITEM.values()) {
                helper.assertTrue(PpPlonsje.lekkers(
                        new net.minecraft.world.item.ItemStack(e.get())), "a cooked dish: " + e.get());
            }
            for (String eet : List.of("vr_amb_piepkers", "vr_amb_piepkaasje",
                    "vr_amb_paradijshoning", "kaas_knabbels")) {
                helper.assertTrue(PpPlonsje.lekkers(new net.minecraft.world.item.ItemStack(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(Guhs.id(eet)))), "eats " + eet);
            }
            // Een stok of een koi eet hij niet.
            helper.assertFalse(PpPlonsje.lekkers(
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK))
                    || PpPlonsje.lekkers(new net.minecraft.world.item.ItemStack(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM
                                    .getValue(Guhs.id("vr_amb_parelkoi")))), "no sticks, no friends");
            // Zijn regel over wat hij niet lust komt pas als de quest loopt, en maar één keer.
            nl.qualero.guhs.feature.vadsrijk.npc.Quest q = nl.qualero.guhs.feature.vadsrijk.npc.Quests
                    .van("pp_plonsje2");
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK));
            // Without an accepted quest no dislike line is spoken, even when the held item is not
            // food.
            helper.assertFalse(PpPlonsje.lustNiet(p), "no quest: no line");
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.neemAan(p, q);
            PpAlbum.reset(p);
            helper.assertTrue(PpPlonsje.moetVoeren(p), "should feed");
            PpAlbum.vergeet(p);
            // Met een stok in de hand: toch geaaid, en de stok blijft.
            l.d.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
            helper.assertTrue(PpAlbum.heeft(p, "plonsje") && p.getMainHandItem().getCount() == 1,
                    "petted all the same, the stick stays");
            // Het aaien telt voor de quest, het voeren nog niet.
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.npc.Questlog.doelKlaar(p, q, 1)
                            && !nl.qualero.guhs.feature.vadsrijk.npc.Questlog.doelKlaar(p, q, 0),
                    "the petting counts, not the feeding");
            // The line was already spoken during the stick interaction above, so it comes only
            // once until PpPlonsje.vergeet clears that memory.
            helper.assertFalse(PpPlonsje.lustNiet(p), "it already said so");
            PpPlonsje.vergeet(p);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.ItemStack.EMPTY);
            // An empty hand is petting and never triggers the line, even after vergeet.
            helper.assertFalse(PpPlonsje.lustNiet(p), "an empty hand: only petting");
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK));
            helper.assertTrue(PpPlonsje.lustNiet(p), "a line with what it likes");
            // Elke regel staat voor echt in de taal.
            JsonObject nlTaal = json("/assets/guhs/lang/nl_nl.json");
            JsonObject enTaal = json("/assets/guhs/lang/en_us.json");
            for (int i = 1; i <= 3; i++) {
                String k = "vadsrijk.pp_wezens.plonsje.bah." + i;
                // All three lines must exist in both languages, and the Dutch text must name
                // "Piepkers".
                helper.assertTrue(nlTaal.has(k) && enTaal.has(k)
                        && nlTaal.get(k).getAsString().contains("Piepkers"), "line " + k);
            }
            // De tracker wijst naar zijn rots.
            helper.assertTrue(q.doelen().get(0).plek().equals("poi:pp_plonsjesrots"), "the tracker: the rock");
            // Nu het gerecht: klaar, en het wordt verbruikt.
            while (l.d.bezig()) l.d.tick();
            // The tick loop just before this waits until the earlier bite animation is over,
            // because while bezig() is true a new feeding may not be accepted.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getValue(Guhs.id("vr_amb_piepkers"))));
            l.d.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
            // A single Piepkers is held, so an empty hand shows it was eaten. Together with the
            // earlier petting, this completes every goal of the quest.
            helper.assertTrue(p.getMainHandItem().isEmpty()
                    && nl.qualero.guhs.feature.vadsrijk.npc.Questlog.allesKlaar(p, q), "fed a Piepkers: done");
            // The quest log is cleared here so the accepted quest does not stay on this player for
            // later tests.
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.wisAlles(p);
            // Schrikken: een klap laat hem weer onderduiken.
            l.d.skipAttackInteraction(p);
            // A hit sends the creature into state 4 and back into hiding.
            helper.assertTrue(l.toestand == 4 && l.d.verstopt(), "startled: it dives");
            // De diertjes vluchten voor de speler.
            net.minecraft.world.phys.Vec3 land = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                    c.offset(-12, 1, 0));
            PpBewoners.Groep e = PpBewoners.maak(sl, "test:eenhoorn", PpSoort.PLUISEENHOORNTJE,
                    land, 2, 1, 1.0F, false);
            helper.assertTrue(e != null, "a unicorn");
            PpNieuw.vlucht(e, e.leden.get(0), p);
            // The flee target must land more than 5 blocks from the player's position.
            helper.assertTrue(e.leden.get(0).doel.distanceTo(p.position()) > 5, "away from the player");
            // Bellen: hooguit twaalf tegelijk in de lucht, en knappend met één klik.
            int geblazen = 0;
            // Twenty attempts are made, but only twelve may succeed. The level-wide bubble count
            // must then also be exactly 12.
            for (int i = 0; i < 20; i++) {
                geblazen += PpZeepbel.blaas(
                        sl, land.add(0, 3, 0), new net.minecraft.world.phys.Vec3(1, 0, 0)) ? 1 : 0;
            }
            helper.assertTrue(geblazen == 12
                    && PpBewoners.bellen(sl) == 12, "capped: " + geblazen);
            // This needs at least one bubble within 30 blocks of the player. They are blown about
            // three blocks above the land point near the rim.
            PpZeepbel b = sl.getEntitiesOfClass(PpZeepbel.class,
                    p.getBoundingBox().inflate(30)).get(0);
            b.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
            // Popping one bubble removes it and lowers the count from 12 to 11.
            helper.assertTrue(b.isRemoved() && PpBewoners.bellen(sl) == 11, "popped");
            // En na het opruimen blijft er geen zeepbel meer.
            PpBewoners.alleWeg();
            helper.assertTrue(PpBewoners.bellen(sl) == 0, "bubbles gone");
            PpAlbum.reset(p);
            p.discard();
            helper.succeed();
        });
    }

    // ---- de bewaarde plekken ----

    /** Elk soort wezen heeft een bekende plek, en de plekken zitten stuk voor stuk in dit bekken. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void bekken(GameTestHelper helper) {
        // Plekken binnen en buiten het bekken.
        helper.assertTrue(PpPlaatsen.inBekken(4950, -1380) && PpPlaatsen.inBekken(4714, -1500)
                && PpPlaatsen.inBekken(5160, -1270), "inside the basin");
        helper.assertFalse(PpPlaatsen.inBekken(4950, -960) || PpPlaatsen.inBekken(3840, -1920)
                || PpPlaatsen.inBekken(0, 0), "not outside");
        // Elke bewaarde plek staat in het bekken, en alles tezamen niet over het budget.
        java.util.Set<String> sleutels = new java.util.HashSet<>();
        int muisjes = 0, alles = 0;
        for (PpPlaatsen.Thuis t : PpPlaatsen.ALLE) {
            helper.assertTrue(sleutels.add(t.sleutel()), "unique: " + t.sleutel());
            helper.assertTrue(PpPlaatsen.inBekken(t.plek().getX(), t.plek().getZ()), t.sleutel() + ": in the basin");
            alles += t.aantal();
            muisjes += t.soort() == PpSoort.MUISJE ? t.aantal() : 0;
        }
        // Only mouse homes may have a count of zero. Every other home must house at least one
        // creature, and mice must total at least 30.
        helper.assertTrue(PpPlaatsen.ALLE.stream().allMatch(t -> t.soort() == PpSoort.MUISJE || t.aantal() > 0)
                && muisjes >= 30, "mice are the main residents: " + muisjes);
        // Binnen tachtig blokken van elke plek wonen er niet te veel.
        for (PpPlaatsen.Thuis t : PpPlaatsen.ALLE) {
            // This sums every home within 80 blocks (squared distance below 6400), including the
            // home itself.
            int rond = PpPlaatsen.ALLE.stream()
                    .filter(u -> u.plek().distSqr(t.plek()) < 80 * 80)
                    .mapToInt(PpPlaatsen.Thuis::aantal).sum();
            // With 12 added, the sum must stay at or below 150, so the homes around any one place
            // may hold at most 138.
            helper.assertTrue(rond + 12 <= 150, t.sleutel() + ": " + rond + " around");
        }
        helper.assertTrue(alles < 230, "in all: " + alles);
        // Vijandige wezens worden in het bekken geweigerd, de bewoners niet.
        ServerLevel sl = helper.getLevel();
        net.minecraft.world.entity.Entity zombie = net.minecraft.world.entity.EntityType.ZOMBIE
                .create(sl, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        zombie.setPos(4950, 66, -1380);
        helper.assertTrue(PpWezens.weiger(zombie), "no hostile creature in the basin");
        zombie.setPos(4950, 66, -900);
        // Outside the basin weiger must leave even hostile creatures alone.
        helper.assertFalse(PpWezens.weiger(zombie), "outside: not our business");
        PpDier d = PpWezens.BEWONER.get().create(sl, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        d.setPos(4950, 66, -1380);
        helper.assertFalse(PpWezens.weiger(d), "the residents are welcome");
        // Het biome kent geen natuurlijke spawns.
        JsonObject biome = json("/data/guhs/worldgen/biome/vadsrijk_vl_paradijs.json");
        // The biome must declare an empty spawners object, so nothing spawns there naturally.
        helper.assertTrue(biome.getAsJsonObject("spawners").isEmpty(), "no natural spawns in the biome");
        helper.succeed();
    }

    // ---- het bijpassende rijdier ----

    /** Het Pluiseenhoorn-rijdier: zijn bestanden, zijn vachten en zijn waarden. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void rijdier(GameTestHelper helper) {
        // Registration is called explicitly so the lookups below do not depend on test order.
        PpWezens.registreer();
        RijdierSoort s = RijdierSoort.PLUISEENHOORN;
        String id = s.id();

        // Het dier en het zadel bestaan.
        helper.assertTrue(EcoSpul.soort(EcoSpul.type(s)) == s
                && net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getOptional(Guhs.id("vr_item_zadel_" + id)).isPresent(), "entity + saddle");

        // De modelbestanden.
        JsonObject a = json("/assets/guhs/geckolib/animations/entity/vr_eco_" + id + ".animation.json");
        for (String n : List.of("idle", "hop", "ren", "sprong")) {
            helper.assertTrue(a != null && a.getAsJsonObject("animations").has(n), "animation " + n);
        }
        helper.assertTrue(bestaat("geckolib/models/entity/vr_eco_" + id + ".geo.json")
                && bestaat("textures/entity/vr_eco_" + id + "_glowmask.png")
                && bestaat("textures/item/vadsrijk/economie/vr_item_zadel_" + id + ".png"), "files");

        // Vier vachten, elk met een eigen textuur en naam.
        List<Uiterlijk.Variant> vachten = Uiterlijk.van(s, Uiterlijk.As.VACHT);
        helper.assertTrue(vachten.size() == 4, "four coats: " + vachten.size());
        JsonObject nl = json("/assets/guhs/lang/nl_nl.json");
        for (Uiterlijk.Variant v : vachten) {
            // The "naturel" coat uses the base texture without a suffix, vr_eco_<id>.png. Other
            // coats use vr_eco_<id>_<coat>.png.
            helper.assertTrue(bestaat("textures/entity/vr_eco_" + id
                    + (v.id().equals("naturel") ? "" : "_" + v.id()) + ".png")
                    && nl.has("vadsrijk.rijdier.vacht." + id + "." + v.id()), "coat " + v.id());
        }

        // Verdienbaar, maar niet te koop.
        helper.assertTrue(Aankleden.SOORT_BRON.containsKey(s) && s.prijs == 0, "a source, not for sale");
        // Trager dan de Pluimguh en de Guhwolf, lager springend dan het Knuffelhert en de Duinhupper.
        helper.assertTrue(s.snelheid(1) < RijdierSoort.PLUIMGUH.snelheid(1)
                        && s.snelheid(1) < RijdierSoort.GUHWOLF.snelheid(1)
                        && s.sprong(1) < RijdierSoort.KNUFFELHERT.sprong(1)
                        && s.sprong(1) < RijdierSoort.DUINHUPPER.sprong(1),
                "not the fastest, not the highest jumper");
        // The bonus must equal the Pluimguh's, which is taken as the usual value.
        helper.assertTrue(s.continentBonus() == RijdierSoort.PLUIMGUH.continentBonus(),
                "the continent bonus as usual");
        // Geen enkele bijzondere eigenschap.
        for (RijdierSoort.Eigenschap e : RijdierSoort.Eigenschap.values()) {
            helper.assertFalse(s.heeft(e), "no special trait: " + e);
        }
        helper.succeed();
    }

    // ---- de losse pieps ----

    /** De losse pieps liggen verspreid in het bekken, buiten de drukke wijken, met een vaste
     *  verhouding tussen muizen- en Blub-plekken en een redelijk aantal rond elke speler. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void lossePieps(GameTestHelper helper) {
        int muis = 0, muisjes = 0, blub = 0, meest = 0, minst = 999, metingen = 0, som = 0;
        int dagen = 8;
        // Cells depend on the day, so eight days are sampled to even out day-to-day variation.
        for (long dag = 0; dag < dagen; dag += 1) {
            // Cells are 24 blocks wide. x runs from cell 191 (4600/24 rounded down) to 220, and z
            // from -72 (floorDiv(-1720, 24)) to -44 (floorDiv(-1040, 24)).
            for (int cx = Math.floorDiv(4600, 24); cx <= 220; cx++) {
                for (int cz = Math.floorDiv(-1720, 24); cz <= Math.floorDiv(-1040, 24); cz++) {
                    PpLosse.Cel c = PpLosse.cel(cx, cz, dag);
                    if (c == null) continue;
                    helper.assertTrue(PpPlaatsen.inBekken(c.x(), c.z()) && !PpLosse.druk(c.x(), c.z())
                            && c.aantal() >= 1 && c.aantal() <= 4, c + ": in the basin, not in a busy quarter");
                    muis += c.soort() == PpSoort.MUISJE ? 1 : 0;
                    muisjes += c.soort() == PpSoort.MUISJE ? c.aantal() : 0;
                    blub += c.soort() == PpSoort.BLUB ? 1 : 0;
                }
            }
        }
        // De verhouding tussen muizen- en Blub-plekken.
        double verhouding = (double) muis / Math.max(1, blub);
        // Every 20 blocks from 4760 to 5140 and from -1560 to -1180 gives a 20x20 grid of up to
        // 400 sample points, and points outside the basin are skipped. minst starts at 999, so if
        // no point lies in the basin the range assert fails.
        for (int x = 4760; x <= 5140; x += 20) {
            for (int z = -1560; z <= -1180; z += 20) {
                if (!PpPlaatsen.inBekken(x, z)) continue;
                int n = PpLosse.rond(x, z, 66, 1).stream().mapToInt(PpLosse.Cel::aantal).sum();
                meest = Math.max(meest, n);
                minst = Math.min(minst, n);
                som += n;
                metingen++;
            }
        }
        // The per-day and mean figures use integer division and are only logged. The asserts use
        // the unrounded ratio.
        LogUtils.getLogger().info(
                "pp losse pieps: per day {} mouse spots ({} mice), {} Blub spots (1 per {}); "
                        + "planned round a player {}..{}, mean {} ({} places)",
                muis / dagen, muisjes / dagen, blub / dagen,
                String.format("%.1f", verhouding), minst, meest, som / Math.max(1, metingen), metingen);
        // There must be between 7.5 and 10.8 mouse spots per Blub spot. Math.max(1, blub) avoids
        // dividing by zero when there are no Blub spots.
        helper.assertTrue(verhouding > 7.5 && verhouding < 10.8, "mouse spots per Blub spot: " + verhouding);
        helper.assertTrue(minst >= 8 && meest <= 75, "round a player: " + minst + ".." + meest);
        helper.succeed();
    }

    /** Meet wat het bewegen van veel losse pieps per tik kost, en dat ze daarbij thuis en op
     *  de grond blijven. */
    @GuhTest(template = "empty", batch = "pp_wezens_los", timeoutTicks = 100)
    public static void lossePiepsKosten(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        PpBewoners.alleWeg();
        BlockPos c = helper.absolutePos(new BlockPos(1, 3, 1));
        // Een speelveld: gras met een wegje, en overal verspreide bloemen.
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                sl.setBlock(c.offset(x, -1, z), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 2);
                // A dirt path's top is at 15/16 = 0.9375 of a block, so the later check at y +
                // 0.94 sits just above a path surface, while grass is checked at its full height
                // of y + 1.
                sl.setBlock(c.offset(x, 0, z), (x == 0
                        ? net.minecraft.world.level.block.Blocks.DIRT_PATH
                        : net.minecraft.world.level.block.Blocks.GRASS_BLOCK).defaultBlockState(), 2);
                boolean bloem = Math.floorMod(x * 7 + z * 3, 11) == 0 && x != 0;
                sl.setBlock(c.offset(x, 1, z), (bloem ? net.minecraft.world.level.block.Blocks.PINK_TULIP
                        : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 2);
                // The layer at y 2 is cleared, so each block above the ground has two blocks of
                // air (the tulip layer and this one) and no leftover block from an earlier run
                // stands in the way.
                sl.setBlock(c.offset(x, 2, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
            }
        }
        // Gras is zacht, een pad niet.
        helper.assertTrue(PpLosse.zacht(sl, c.getX() + 3.5, c.getY() + 1, c.getZ() + 0.5)
                && !PpLosse.zacht(sl, c.getX() + 0.5, c.getY() + 0.94, c.getZ() + 0.5), "grass yes, road no");

        // Minstens 117 losse pieps in kleine groepjes, om de tien een Blub.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.snapTo(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5);
        int i = 0;
        // Spawns groups until at least 117 creatures exist. Each offset i*13%25-12 and i*29%25-12
        // lies in -12..12, so every group starts within the 65x65 field. Every tenth group (i%10
        // == 0) is a Blub, and group sizes cycle 1..4. Each round asserts g != null, so a failed
        // spawn ends the loop with a failure.
        while (PpLosse.aantal() < 117) {
            net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(
                    c.getX() + 1.5 + (i * 13 % 25 - 12), c.getY() + 1, c.getZ() + 0.5 + (i * 29 % 25 - 12));
            PpBewoners.Groep g = PpBewoners.maakPiep(sl, "test:piep" + i,
                            i % 10 == 0 ? PpSoort.BLUB : PpSoort.MUISJE, v, 8, 1 + i % 4);
            helper.assertTrue(g != null, "a little family");
            i++;
        }
        int n = PpLosse.aantal();
        // Every creature must be counted as a loose piep, none under vast(), and the per-kind
        // tally must add up to the same total.
        helper.assertTrue(PpBewoners.vast() == 0
                && PpBewoners.totaal() == n
                && PpBewoners.telling().values().stream().mapToInt(Integer::intValue).sum() == n,
                "counted, apart from the homes: " + n);

        // Opwarmen voor de meting.
        List<PpDier> dieren = PpBewoners.groepen().stream().flatMap(g -> g.dieren().stream()).toList();
        // These 300 warm-up rounds run before the clock starts, so start-up effects and the first
        // moves do not count toward the measured cost.
        for (int warm = 0; warm < 300; warm++) {
            PpBewoners.beweegAlles(sl);
            dieren.forEach(PpDier::tick);
        }
        // Meet het denken, de entiteit-tikken en het zoeken naar cellen apart.
        long t0 = System.nanoTime();
        // Each part is timed over 400 runs on its own, so the three figures can be told apart.
        for (int t = 0; t < 400; t++) PpBewoners.beweegAlles(sl);
        long t1 = System.nanoTime();
        for (int t = 0; t < 400; t++) dieren.forEach(PpDier::tick);
        long t2 = System.nanoTime();
        for (int t = 0; t < 400; t++) PpLosse.rond(4950 + t, -1380, 66, 1);
        long t3 = System.nanoTime();
        // This converts nanoseconds per 400 runs into milliseconds per run. For example,
        // 800,000,000 ns / 400e6 = 2.0 ms a tick.
        double denk = (t1 - t0) / 400e6, entiteit = (t2 - t1) / 400e6, zoek = (t3 - t2) / 400e6;
        LogUtils.getLogger().info(
                "pp losse pieps timing: {} creatures in {} groups: thinking {} ms/tick, "
                        + "entity tick {} ms/tick, cell search {} ms per player per 40 ticks",
                n, PpBewoners.groepen().size(), String.format("%.4f", denk),
                String.format("%.4f", entiteit), String.format("%.4f", zoek));
        // Only thinking and entity ticks count toward the per-tick budget. The cell search is
        // logged but has no limit here.
        helper.assertTrue(denk + entiteit < 4.0, "cheap: " + denk + " + " + entiteit + " ms a tick");

        // Iedereen blijft bij zijn thuis, op de grond, en een deel loopt echt rond.
        int op = 0;
        for (PpBewoners.Groep g : PpBewoners.groepen()) {
            for (PpDier d : g.dieren()) {
                // Feet must be within 0.2 of the grass top at c.y + 1, so a creature that sinks
                // into the ground or climbs onto a tulip fails.
                helper.assertTrue(d.position().distanceTo(g.thuis()) < 20
                                && Math.abs(d.getY() - c.getY() - 1) < 0.2,
                        "near home, on the ground: " + d.position() + " home " + g.thuis());
                // A squared distance above 0.04 means the creature has moved more than 0.2 blocks
                // from its home point.
                op += (d.position().distanceToSqr(g.thuis()) > 0.04) ? 1 : 0;
            }
        }
        helper.assertTrue(op > n / 3, "they wander: " + op + " of " + n);
        // Opruimen laat niets over.
        PpBewoners.alleWeg();
        // The creature list was taken before cleanup, so this can confirm that every entity was
        // really removed.
        helper.assertTrue(PpLosse.aantal() == 0 && dieren.stream().allMatch(net.minecraft.world.entity.Entity::isRemoved),
                "cleanup");
        p.discard();
        helper.succeed();
    }
}
