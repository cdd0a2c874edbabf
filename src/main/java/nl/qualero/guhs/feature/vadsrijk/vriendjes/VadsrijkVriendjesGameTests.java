/*
 * Gametests for the pet nameplates and the Roze Draak, all run in the same batch on an empty
 * template. The first test checks the naam_van language entry, builds nameplates for two pets, and
 * summons a pet to compare its custom name. The second registers a dragon prop with DraakVriendjes
 * and uses two delayed callbacks: the first checks that critters have gathered and then removes
 * the dragon, the second checks that the critters are gone. The third spawns a nest dragon for two
 * mock players that differ only in the zone3_klaar flag, then checks visibility, damage immunity,
 * petting, visit eligibility and the visit anchors.
 */
package nl.qualero.guhs.feature.vadsrijk.vriendjes;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests: de huisdierennamen + de Roze Draak. */
public class VadsrijkVriendjesGameTests {

    private static final String BATCH = "vadsrijk_vriendjes";

    /** Controleert dat een naam de vorm naam_van(<huisdiernaam>, <speler>) heeft. */
    private static void naamKlopt(GameTestHelper helper, Component naam, Huisdier h, ServerPlayer p) {
        // Passes only if the top component is the translatable naam_van with exactly two
        // arguments. The first argument must be a translatable with the pet's own naamKey, and the
        // second must render as the player's name. The chained pattern matches bind tc, a, ta and
        // b, and short-circuiting stops any later test from running on a value of the wrong type.
        helper.assertTrue(naam != null && naam.getContents() instanceof TranslatableContents tc
                        && tc.getKey().equals("vadsrijk.huisdieren.naam_van")
                        && tc.getArgs().length == 2
                        && tc.getArgs()[0] instanceof Component a
                                && a.getContents() instanceof TranslatableContents ta
                                && ta.getKey().equals(h.naamKey())
                        && tc.getArgs()[1] instanceof Component b
                                && b.getString().equals(p.getName().getString()),
                "nameplate of " + h.id() + " = naam_van(<pet name>, <player>): " + naam);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void huisdierNaamVanSpeler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Language t = Language.getInstance();
        // Either the Dutch or the English pattern is accepted, so the test passes whichever
        // language is loaded.
        helper.assertTrue(t.has("vadsrijk.huisdieren.naam_van")
                        && Set.of("%s van %s", "%s of %s").contains(t.getOrDefault("vadsrijk.huisdieren.naam_van")),
                "lang naam_van");
        Huisdier vahoegje = Huisdieren.van("vahoegje");
        helper.assertTrue(vahoegje != null, "Vahoegje is a pet");
        for (Huisdier h : new Huisdier[] { Huisdieren.KONING_KLODDER, vahoegje }) {
            helper.assertTrue(t.has(h.naamKey()), "pet name text " + h.naamKey());
            naamKlopt(helper, Huisdieren.naamVan(h, p.getName()), h, p);
        }
        // The pet state is reset both before and in finally, so a failed assertion cannot leave
        // this player's pets behind for other tests.
        Huisdieren.reset(p);
        try {
            Huisdieren.geef(p, "koning_klodder");
            HuisdierEntity e = Huisdieren.roepVoorTest(p, Huisdieren.KONING_KLODDER);
            helper.assertTrue(e != null && e.hasCustomName() && !e.isCustomNameVisible(),
                    "the summoned pet carries its name (shown on look only)");
            naamKlopt(helper, e.getCustomName(), Huisdieren.KONING_KLODDER, p);
            // If the custom name were missing, getName would show the raw entity translation key,
            // which contains "entity.guhs".
            helper.assertTrue(!e.getName().getString().contains("entity.guhs"),
                    "never the raw key: " + e.getName().getString());
            e.discard();
        } finally {
            Huisdieren.reset(p);
        }
        helper.succeed();
    }

    /**
     * The 400-tick timeout leaves room for the delayed checks at 140 and 320 ticks.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void vriendjesRondRozeDraak(GameTestHelper helper) {
        GuhMockPlayer.of(helper);
        ServerLevel sl = helper.getLevel();
        BlockPos m = helper.absolutePos(new net.minecraft.core.BlockPos(2, 1, 2));
        // A Z3Figurant prop stands in for the dragon here; after volg registers it, roze reports
        // it as pink.
        Z3Figurant draak = Z3Figurant.maak(sl, Vec3.atBottomCenterOf(m), 0f,
                "vadsrijk/wezens/draak", "textures/vadsrijk/z3bazen/vahoegnir_5.png",
                "vr_z3_baas_vahoegnir", "idle", 1.6f);
        helper.assertTrue(draak != null, "dragon prop");
        DraakVriendjes.volg(draak);
        helper.assertTrue(DraakVriendjes.roze(draak), "registered = pink");
        // After 140 ticks there must be at least ten critters, none saved or pickable and each
        // within 65 blocks. Discarding the dragon then starts the cleanup that the next check
        // waits for.
        helper.runAfterDelay(140, () -> {
            int n = DraakVriendjes.aantal(draak);
            helper.assertTrue(n >= 10, "critters gathered around the pink dragon: " + n);
            for (VriendjeEntity f : DraakVriendjes.rond(draak)) {
                helper.assertTrue(!f.shouldBeSaved() && !f.isPickable(),
                        "never saved, never in the way");
                helper.assertTrue(f.position().distanceTo(draak.position()) < 65,
                        "near the dragon");
            }
            draak.discard();
        });
        // This runs 180 ticks after the dragon was discarded; the count must have dropped to zero.
        helper.runAfterDelay(320, () -> {
            helper.assertTrue(DraakVriendjes.aantal(draak) == 0,
                    "all gone after the dragon left: " + DraakVriendjes.aantal(draak));
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void rozeDraakPerSpelerEnAaien(GameTestHelper helper) {
        ServerPlayer klaar = GuhMockPlayer.of(helper);
        ServerPlayer nieuw = GuhMockPlayer.of(helper);
        ServerLevel sl = helper.getLevel();
        Questlog.zetVlag(klaar, "zone3_klaar", true);
        Questlog.zetVlag(nieuw, "zone3_klaar", false);

        // nestPlek falls back to the Vahoegnir arena, but this assertion still requires one of the
        // two POIs to be known.
        helper.assertTrue(RozeDraakBeheer.nestPlek() != null, "the nest POI (nest_eierkuil) exists");

        Vec3 m = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 1, 3)));
        // Calling maakNest directly skips tickNest's watcher, Dubbel and Vahoegnir conditions. It
        // also leaves RozeDraakBeheer's static nest field untouched, so the finally block is the
        // only cleanup.
        RozeDraak draak = RozeDraakBeheer.maakNest(sl, m);
        helper.assertTrue(draak != null && draak.opGrond() && DraakVriendjes.roze(draak),
                "a resting pink dragon");
        try {
            helper.assertTrue(draak.broadcastToPlayer(klaar) && !draak.broadcastToPlayer(nieuw),
                    "only sent to whoever finished zone 3");
            helper.assertTrue(!draak.shouldBeSaved() && !draak.isAttackable()
                    && !draak.canBeHitByProjectile() && !draak.hurtServer(sl, sl.damageSources().generic(), 50f),
                    "never saved, attacked, shot or hurt");
            helper.assertTrue(draak.aai(klaar) && draak.geaaid.contains(klaar.getUUID()), "petting works");
            // An immediate second pet by the same player must fail.
            helper.assertTrue(!draak.aai(klaar), "not twice in a row (a short wait)");
            helper.assertTrue(!draak.aai(nieuw), "someone who doesn't see him can't pet him");
            helper.assertTrue(draak.anim().startsWith("1:"), "he bows when petted: " + draak.anim());

            // The player without the flag fails the ziet check. The other player is expected to
            // fail because the test level lies outside the Vadsrijk.
            helper.assertTrue(!RozeDraakBeheer.magBezoek(nieuw)
                    && !RozeDraakBeheer.magBezoek(klaar), "no visit without the flag / outside the Vadsrijk");

            // anker matches "plein" exactly, any "_plein" suffix or any "kampvuur_" prefix, and
            // "zwamtempel_voorhal" matches none of these. ankers gathers matches from both place
            // maps and must find more than ten.
            helper.assertTrue(RozeDraakBeheer.anker("plein") && RozeDraakBeheer.anker("kampvuur_zwamzoet")
                    && RozeDraakBeheer.anker("haven_plein")
                    && !RozeDraakBeheer.anker("zwamtempel_voorhal")
                    && RozeDraakBeheer.ankers().size() > 10, "visit anchors = town squares + campfires");
        } finally {
            draak.discard();
        }
        helper.succeed();
    }
}
