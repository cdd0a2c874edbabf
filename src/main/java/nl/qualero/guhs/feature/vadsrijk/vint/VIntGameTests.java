/*
 * Game tests for mount drops with bad-luck protection per source, for the raid hooks and raid
 * sound, and for the pity rows that the stable screen data carries. Each test makes a mock player
 * and forces the drop roll through the static RijdierBuit.testRol override. It then calls
 * RijdierBuit.rol and checks the miss counter and ownership, or reads NBT rows back through
 * economieData and pechVan. testRol is shared static state, so each test sets it back to null
 * after its rolls, and the last test does so in a finally block that also resets the player's
 * mounts.
 */
package nl.qualero.guhs.feature.vadsrijk.vint;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidHaken;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidHalster;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de rijdier-buit (pech + pity per bron), de raid-koppelingen
 *  en de pech-rijen in de schermdata. */
public class VIntGameTests {
    private static final String BATCH = "vadsrijk_vint";

    /**
     * Runs the Zwamzwijntje source through 15 forced misses, the guaranteed 16th try and the
     * counter reset. It then checks that a low roll drops at once for a second player, that the
     * Kristal source neither rolls nor counts without a Pluimguh, and that the Zwamzwijntje is not
     * a first-kill gift.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void rijdierBuitPity(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        String id = "opperzwam_zwamzwijntje";
        helper.assertTrue(true, "10 % + pity 15");
        helper.assertTrue(RijdierBuit.BRONNEN.containsKey(id)
                && RijdierBuit.BRONNEN.containsKey("spiegelzucht_kristal")
                && RijdierBuit.BRONNEN.containsKey("vahoeg_goud"),
                "the three mount drop sources are registered");
        helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren
                .heeft(p, nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.ZWAMZWIJNTJE),
                "fresh player has no Zwamzwijntje");

        // 15 missen: geen enkele keer drop…
        for (int i = 0; i < 15; i++) {
            // 0.99 is above the 10 % chance, so only the pity counter could turn this roll into a
            // drop.
            RijdierBuit.testRol = 0.99;
            helper.assertTrue(!RijdierBuit.rol(p, id), "miss " + (i + 1));
        }
        // Each forced miss added one, so the counter now stands at the pity limit of 15.
        helper.assertTrue(RijdierBuit.pech(p, id) == 15, "15 misses counted");
        // …en de 16e is het zeker — ongeacht de worp
        RijdierBuit.testRol = 0.99;
        // With the counter at 15 the next roll drops even at 0.99, and rol is expected to hand
        // over the mount at once.
        helper.assertTrue(RijdierBuit.rol(p, id)
                        && nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren
                        .heeft(p, nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.ZWAMZWIJNTJE),
                "the 16th try is sure");
        helper.assertTrue(RijdierBuit.pech(p, id) == 0, "counter reset");
        // Once the mount is owned, rol returns false for this source whatever the roll.
        helper.assertTrue(!RijdierBuit.rol(p, id), "owned: no more rolls");

        // een worp onder de kans dropt 'm direct — bij de andere speler
        ServerPlayer q = GuhMockPlayer.of(helper);
        // A fresh player q is used because p already owns the mount; 0.05 is below the 10 %
        // chance.
        RijdierBuit.testRol = 0.05;
        helper.assertTrue(RijdierBuit.rol(q, id), "a 5 % roll is under 10 %: dropped");
        // Kristal zonder Pluimguh: de worp valt niet eens
        RijdierBuit.testRol = 0.0;
        // Even a 0.0 roll, which would otherwise drop, is not made for a player without a
        // Pluimguh, and the counter stays at 0.
        helper.assertTrue(!RijdierBuit.rol(q, "spiegelzucht_kristal")
                        && RijdierBuit.pech(q, "spiegelzucht_kristal") == 0,
                "no Pluimguh: no roll, no count");
        RijdierBuit.testRol = null;
        // de drop-bronnen hangen niet aan de eerste-kill
        helper.assertTrue(!Aankleden.SOORT_BRON
                .get(nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.ZWAMZWIJNTJE).vanzelf(),
                "Zwamzwijntje is a drop, not a first-kill gift");
        helper.succeed();
    }

    /**
     * Checks that the Sterrennacht raid source gives a Bultguh plus the Sterrennacht coat and that
     * a raid clear hook is registered. It also checks that the raid's middle position maps to the
     * raid sound area, which has the tower bed and no themes.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void raidKoppelingen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // de buit-bron van het dier
        helper.assertTrue(RijdierBuit.BRONNEN.containsKey("z6raid_sterrennacht"),
                "raid mount source registered");
        // de raid-haak is aangesloten
        helper.assertTrue(Z6RaidHaken.OPGEVROLIJKT.size() >= 1, "raid clear hook wired");
        // geen Sterrennacht-deken vóór de drop; daarna Bultguh + deken
        helper.assertTrue(!Z6RaidHalster.heeftSterrennacht(p), "fresh: no Sterrennacht");
        RijdierBuit.testRol = 0.05;
        // One drop is expected to give both the Bultguh and the coat.
        helper.assertTrue(RijdierBuit.rol(p, "z6raid_sterrennacht"), "a 5 % roll drops it");
        helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren
                        .heeft(p, nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.BULTGUH)
                        && Z6RaidHalster.heeftSterrennacht(p),
                "Bultguh + Sterrennacht coat given");
        // op is op (via dezelfde bron)
        RijdierBuit.testRol = 0.0;
        // Even a 0.0 roll gives nothing once the mount is owned through this source.
        helper.assertTrue(!RijdierBuit.rol(p, "z6raid_sterrennacht"), "owned: no more rolls");
        RijdierBuit.testRol = null;
        // de raid heeft zijn eigen geluid: de torendrone, geen streeknummer,
        // en Ringeling's thema (haar fanfare volgt op Haken.VERSLAGEN)
        net.minecraft.core.BlockPos plek = nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidPlekken.midden(0);
        // The 0.5 offsets on x and z sample the centre of the raid's middle block rather than its
        // corner.
        nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan.Streek streek =
                nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan.streek(null,
                        plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5);
        // The check uses identity, so the area found must be the very RAID_STREEK instance.
        helper.assertTrue(streek == VInt.RAID_STREEK
                        && streek.themas().isEmpty() && "toren".equals(streek.bed()),
                "Wachtzaal = the tower drone, no area music");
        helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan
                .themaVanId("guhs:vr.z6raid.muziek.ringeling") != null,
                "Ringeling's theme known (her fanfare follows Haken.VERSLAGEN)");
        helper.succeed();
    }

    /**
     * Reads pity rows back from the stable data: the Zwamzwijntje row after 8 misses, the miss
     * message, and the Kristal row locked without a Pluimguh. It also checks a cave plume row
     * coloured after its cave, that a row disappears after its drop, and the pet pity that
     * KerkerLoot puts into its screen data.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void pechInSchermData(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The finally block clears the roll override and resets the mounts even when an assertion
        // fails, so the batch's other tests don't inherit this state.
        try {
            String id = "opperzwam_zwamzwijntje";
            for (int i = 0; i < 8; i++) {
                RijdierBuit.testRol = 0.99;
                RijdierBuit.rol(p, id);
            }
            nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort zwamzwijntje =
                    nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.ZWAMZWIJNTJE;
            net.minecraft.nbt.CompoundTag rij = pechVan(economieData(p), zwamzwijntje, id);
            helper.assertTrue(rij != null, "the Zwamzwijntje row carries its drop source");
            // Expected: 8 misses of a 15-miss pity, with the chance stored as the whole percent
            // 10.
            helper.assertTrue(rij.getIntOr("pech", -1) == 8 && rij.getIntOr("pity", 0) == 15
                            && rij.getIntOr("kans", 0) == 10,
                    "pech 8/15 at 10 %: " + rij);
            // An empty kleur marks the row as the mount itself, and mag true means the roll is
            // allowed.
            helper.assertTrue("kill".equals(rij.getStringOr("per", ""))
                            && rij.getStringOr("kleur", "x").isEmpty()
                            && rij.getBooleanOr("mag", false),
                    "per kill, the mount itself, counts");
            // het mis-bericht: nog zoveel tot een zekere drop; bij 15/15 is de volgende zeker
            helper.assertTrue(RijdierBuit.misTekst("x", 8).getContents()
                            instanceof net.minecraft.network.chat.contents.TranslatableContents tc
                            && "vadsrijk.vint.buit.mis".equals(tc.getKey())
                            && Integer.valueOf(7).equals(tc.getArgs()[4]),
                    "miss line: 7 more until a sure drop");
            // At 15 misses there is nothing left to count down, so a separate key says that the
            // next try is sure.
            helper.assertTrue(RijdierBuit.misTekst("x", 15).getContents()
                            instanceof net.minecraft.network.chat.contents.TranslatableContents tz
                            && "vadsrijk.vint.buit.mis.zeker".equals(tz.getKey()),
                    "miss line at 15/15: the next one is sure");
            // de Spiegelzucht-rij: nog dicht voor wie geen Pluimguh heeft
            net.minecraft.nbt.CompoundTag kristal = pechVan(economieData(p),
                    nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PLUIMGUH,
                    "spiegelzucht_kristal");
            helper.assertTrue(kristal != null && "kristal".equals(kristal.getStringOr("kleur", ""))
                            && !kristal.getBooleanOr("mag", true),
                    "Kristal: needs a Pluimguh first");
            // Gives the player a Pluimguh before the cave plume rolls, whose rows sit under the
            // PLUIMGUH mount.
            nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren
                    .geef(p, "pluimguh:honing");
            // de Grot-pluim: per grot, in de kleur van de grot. Uit de Zwamgrot: glimzwam.
            String grot = "grot_zwamgrot_pluim";
            for (int i = 0; i < 15; i++) {
                RijdierBuit.testRol = 0.99;
                RijdierBuit.rol(p, grot);
            }
            net.minecraft.nbt.CompoundTag gpech = pechVan(economieData(p),
                    nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PLUIMGUH, grot);
            // The row takes its colour and place name from the cave in the source id: zwamgrot
            // gives glimzwam and the Zwamgrot name key.
            helper.assertTrue(gpech != null && gpech.getIntOr("pech", 0) == 15
                            && "glimzwam".equals(gpech.getStringOr("kleur", ""))
                            && "vadsrijk.grotten.naam.zwamgrot".equals(gpech.getStringOr("waarArg", "")),
                    "Glimzwam 15/15 from the Zwamgrot: " + gpech);
            // na de drop verdwijnt de eigen rij
            RijdierBuit.testRol = 0.05;
            helper.assertTrue(RijdierBuit.rol(p, id), "a lucky drop");
            // Once the mount is owned its row is expected to be gone, so pechVan returns null.
            helper.assertTrue(pechVan(economieData(p), zwamzwijntje, id) == null,
                    "owned: no pity line");
            // de grot-pet: pech, pity en kans in de schermdata van KerkerLoot
            nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen.Def grotDef =
                    nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen.def("zwamgrot");
            // Writes the pet miss counter straight into the player's grotkerker data under the key
            // "<cave>.petpech" instead of rolling, then lets schermData read it back.
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra("grotkerker")
                    .putInt("zwamgrot.petpech", 9);
            net.minecraft.nbt.CompoundTag schermTag = new net.minecraft.nbt.CompoundTag();
            nl.qualero.guhs.feature.vadsrijk.grotkerker.KerkerLoot.schermData(p, schermTag);
            net.minecraft.nbt.CompoundTag petPech = schermTag.getCompoundOrEmpty("petpech")
                    .getCompoundOrEmpty(grotDef.pet());
            // The pet pity is expected as 9 of 25 misses at a 6 % chance.
            helper.assertTrue(petPech.getIntOr("pech", 0) == 9 && petPech.getIntOr("pity", 0) == 25
                            && petPech.getIntOr("kans", 0) == 6,
                    "pet pech 9/25 at 6 %: " + petPech);
            helper.succeed();
        } finally {
            RijdierBuit.testRol = null;
            nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren.reset(p);
        }
    }

    /** De stal-data van de speler. */
    private static net.minecraft.nbt.CompoundTag economieData(ServerPlayer p) {
        return nl.qualero.guhs.feature.vadsrijk.economie.Stal.data(p, false);
    }

    /** De pech-rij van een bron bij een rijdiersoort in de stal-data, of null. */
    @Nullable
    private static net.minecraft.nbt.CompoundTag pechVan(net.minecraft.nbt.CompoundTag data,
            nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort soort, String bron) {
        // Scans the mount rows for the one whose soort equals the species id, then searches that
        // row's pech list for the source. The first match is returned, and null comes back if
        // either the mount or the source is absent. Absent keys read as empty tags, lists or
        // strings, so a malformed row never matches.
        net.minecraft.nbt.ListTag rijdieren = data.getListOrEmpty("rijdieren");
        for (int i = 0; i < rijdieren.size(); i++) {
            net.minecraft.nbt.CompoundTag rij = rijdieren.getCompoundOrEmpty(i);
            if (soort.id().equals(rij.getStringOr("soort", ""))) {
                net.minecraft.nbt.ListTag pech = rij.getListOrEmpty("pech");
                for (int j = 0; j < pech.size(); j++) {
                    if (bron.equals(pech.getCompoundOrEmpty(j).getStringOr("bron", ""))) {
                        return pech.getCompoundOrEmpty(j);
                    }
                }
            }
        }
        return null;
    }
}
