/*
 * Game tests for RijkDialoog: mood lookup, the faction, voice and pitch classification, the option
 * icons, versier applied to hand-built NBT scenes, and the Doel tag built for a real spawned guh.
 * Tests that call versier directly build their input with scene and read back the decorated page.
 * watMoetIkDoen instead goes through QuestMotor and reads what the decorator registered by luister
 * captured in GEZIEN, so luister must run before the click. Registered emotions and the OUD set
 * are static state shared with RijkDialoog; OUD is emptied again right after use.
 */
package nl.qualero.guhs.feature.vadsrijk.dialoog;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Tests voor het Vadsrijk-dialoog: emoties, factie/stem/toon, de {@code Rijk}-vlag, de
 *  optie-iconen en het doel. */
public class VadsrijkDialoogGameTests {

    /**
     * Batch name shared by all four tests.
     */
    private static final String B = "vadsrijk_dialoog";

    /**
     * Latest decorated dialogue data per player UUID, written by the decorator from luister and
     * read by watMoetIkDoen.
     */
    private static final java.util.Map<UUID, CompoundTag> GEZIEN =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Guards luister so the capturing decorator is handed to Praat at most once per class load.
     */
    private static boolean luistert;

    private static void luister() {
        if (!luistert) {
            luistert = true;
            // Stores a copy, so later changes to data do not alter what the test inspects.
            Praat.versierder((p, sleutel, spreker, data) -> GEZIEN.put(p.getUUID(), data.copy()));
        }
    }

    @GuhTest(template="empty", batch=B)
    public static void emoties(GameTestHelper helper) {
        // --- Emotiewoorden, nl en en, in elke hoofdletterstand ---
        helper.assertTrue(Emotie.van("blij") == Emotie.BLIJ && Emotie.van("SAD") == Emotie.VERDRIETIG
                && Emotie.van("verrast") == Emotie.VERRAST && Emotie.van("boos") == Emotie.BOOS
                && Emotie.van("??") == null && Emotie.van(null) == null,
                "mood words (nl + en)");

        // --- Raden uit de zin ---
        helper.assertTrue(Emotie.raad("Hoera, je bent er!") == Emotie.BLIJ
                && Emotie.raad("Dankjewel, ridder.") == Emotie.BLIJ, "joy");
        // "Wat?!" and "Ooh" are expected to win over the neutral fallback.
        helper.assertTrue(Emotie.raad("Wat?! Een draak?") == Emotie.VERRAST
                && Emotie.raad("Ooh, kijk eens!") == Emotie.VERRAST, "surprise");
        helper.assertTrue(Emotie.raad("Grr, die Mika's!") == Emotie.BOOS, "anger");
        helper.assertTrue(Emotie.raad("Helaas is alles grauw.") == Emotie.VERDRIETIG
                && Emotie.raad("Ik mis hem zo...") == Emotie.VERDRIETIG, "sadness");
        // Uitleg zonder emotie blijft neutraal.
        helper.assertTrue(Emotie.raad("Loop maar naar het plein.") == Emotie.NEUTRAAL
                && Emotie.raad("") == Emotie.NEUTRAAL, "most lines: neutral");

        // --- Expliciete emoties ---
        RijkDialoog.emotie("test.t_dialoog.x", "boos");
        // Een regel die op .klaar.0 eindigt is blij.
        helper.assertTrue(RijkDialoog.emotieVan("test.t_dialoog.x") == Emotie.BOOS
                && RijkDialoog.emotieVan("vadsrijk.npc.q.iets.klaar.0") == Emotie.BLIJ
                && RijkDialoog.emotieVan("vadsrijk.npc.q.iets.klaar.1") == null,
                "explicit moods, and a hand-in's first line is glad");
        helper.succeed();
    }

    @GuhTest(template="empty", batch=B)
    public static void factiesEnStemmen(GameTestHelper helper) {
        // --- De speler ---
        helper.assertTrue(RijkDialoog.kenmerk(true, "vadsrijk.npc.jij", "player", false, null)
                .equals(new RijkDialoog.Kenmerk("speler", "speler")), "you");
        // --- De verteller en een bordje ---
        helper.assertTrue(RijkDialoog.kenmerk(false, "vadsrijk.npc.verteller", "", false, null)
                .factie().equals("verteller")
                && RijkDialoog.kenmerk(false, "vadsrijk.npc.aanwijzing.naam", "", false, null)
                .stem().equals("verteller"), "the narrator, a sign");
        // --- Een Mika-portret wint ---
        helper.assertTrue(RijkDialoog.kenmerk(false, "vadsrijk.z3npc.imker.naam",
                "guhs:mika", true, null).equals(new RijkDialoog.Kenmerk("mika", "mika")),
                "the Mika-imker (a Mika portrait)");
        // Empty name and no definition, so only the type decides: "vr_vahoegnir" contains
        // "vahoeg", which kenmerk checks before any guh rule.
        helper.assertTrue(RijkDialoog.kenmerk(false, "", "vr_vahoegnir",
                true, null).stem().equals("draak"), "the dragon");
        // --- De zone zit in de NPC-id ---
        helper.assertTrue(RijkDialoog.kenmerk(false, "", "guh", true, Npcs.van("z2_poollicht"))
                .equals(new RijkDialoog.Kenmerk("z2", "guh")), "a zone-2 guh");
        // Zone comes from the id prefix: "z3_imker_1" has 'z', a digit and '_' at positions 0 to
        // 2, giving "z3".
        helper.assertTrue(RijkDialoog.kenmerk(false, "", "guh", true, Npcs.van("z3_imker_1"))
                .factie().equals("z3"), "a zone-3 guh");
        // "oma_truus" has no zone prefix and the name key is empty, so zone falls back to "z1".
        helper.assertTrue(RijkDialoog.kenmerk(false, "", "guh", true, Npcs.van("oma_truus"))
                .factie().equals("z1"), "a zone-1 guh");
        // --- De trainers van de Knuffelorde ---
        helper.assertTrue(RijkDialoog.kenmerk(false, "", "guh", true, Npcs.van("trainer_ridder"))
                .factie().equals("orde"), "a trainer: Knuffelorde");
        // --- Elk ander wezen ---
        helper.assertTrue(RijkDialoog.kenmerk(false, "", "zombie", true, null)
                .factie().equals("wezen"), "any other creature");

        // --- De toon: vast per NPC, Mika lager dan een guh ---
        float a = RijkDialoog.toon("guh", "oma_truus");
        float b = RijkDialoog.toon("guh", "oma_truus");
        // Guh base 1.35 plus an offset of -10..+10 times 0.025 gives 1.10..1.60, inside the
        // asserted range. With the same speaker "x" both voices get the same offset, so Mika's
        // base 0.80 always stays lower.
        helper.assertTrue(a == b && a >= 1.0F && a <= 1.7F
                && RijkDialoog.toon("mika", "x") < RijkDialoog.toon("guh", "x"),
                "voices: stable per NPC, Mika lower");

        // --- De iconen ---
        helper.assertTrue(RijkDialoog.optieSoort("vadsrijk.npc.optie.ja").equals("opdracht")
                && RijkDialoog.optieSoort("vadsrijk.npc.optie.later").equals("weg")
                && RijkDialoog.optieSoort("vadsrijk.npc.optie.rol.winkel").equals("winkel")
                && RijkDialoog.optieSoort("vadsrijk.npc.optie.rol.bank").equals("bank")
                && RijkDialoog.optieSoort("vadsrijk.npc.optie.vlieg.kandijkom.slot").equals("reis_slot")
                && RijkDialoog.optieSoort("vadsrijk.npc.optie.reiskaart").equals("kaart")
                && RijkDialoog.optieSoort("iets.anders").isEmpty(), "option icons");
        // Includes "vlieg...slot", which must give reis_slot rather than reis, and an unmatched
        // key, which gives "".
        helper.succeed();
    }

    @GuhTest(template="empty", batch=B)
    public static void rijkVlag(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);

        // --- Een vr_-dialoog wordt Rijk en versierd ---
        RijkDialoog.emotie("test.t_dialoog.x", "boos");
        net.minecraft.nbt.CompoundTag data = scene("test.t_dialoog.x");
        // Passes "vr_", so rijk is true whatever Vadsrijk.in reports, unless the player is in OUD.
        RijkDialoog.versier(p, "vr_test", null, data);
        net.minecraft.nbt.CompoundTag pg = data.getListOrEmpty("Paginas").getCompoundOrEmpty(0);
        helper.assertTrue(data.getBooleanOr("Rijk", false), "a vr_ conversation is drawn in the Vadsrijk style");
        // Expected values traced from scene: the name key resolves oma_truus, the portrait type
        // contains "guh", no zone prefix gives z1, and "boos" was registered just above. Toon is
        // always at least 0.5 because of the clamp.
        helper.assertTrue(pg.getStringOr("Factie", "").equals("z1")
                && pg.getStringOr("Stem", "").equals("guh")
                && pg.getFloatOr("Toon", 0f) > 0f
                && pg.getStringOr("Emotie", "").equals("boos"),
                "page: faction, voice, pitch, explicit mood (" + pg + ")");

        // --- Een niet-vr_-dialoog blijft onaangeroerd ---
        net.minecraft.nbt.CompoundTag ander = scene("x");
        // Holds only while the mock player is not counted as inside the Vadsrijk, since the key
        // lacks the "vr_" prefix.
        RijkDialoog.versier(p, "erfenis_iets", null, ander);
        helper.assertTrue(!ander.getBooleanOr("Rijk", false)
                && !ander.getListOrEmpty("Paginas").getCompoundOrEmpty(0).contains("Factie"),
                "outside the Vadsrijk (Erfenis, Knuffeldal...): untouched, the old screen");

        // --- Het oude scherm op verzoek ---
        RijkDialoog.OUD.add(p.getUUID());
        net.minecraft.nbt.CompoundTag oud = scene("x");
        RijkDialoog.versier(p, "vr_test", null, oud);
        // Removed before the assertion, so a failing check cannot leave the player stuck on the
        // old screen.
        RijkDialoog.OUD.remove(p.getUUID());
        helper.assertTrue(!oud.getBooleanOr("Rijk", false), "/guhs vadsrijk dialoog oud: the old screen on request");

        // --- "npc:blij": deze NPC, met een blije regel ---
        List<Praat.Regel> r = QuestMotor.regels(p, null, List.of("npc:blij", "jij"), "test.t_dialoog.q.");
        // Expects "npc:blij" to give a line with no name key and to register BLIJ for prefix plus
        // "0", and "jij" to give a line spoken by the player.
        helper.assertTrue(r.size() == 2 && r.get(0).naamKey().isEmpty()
                && RijkDialoog.emotieVan("test.t_dialoog.q.0") == Emotie.BLIJ && r.get(1).spreker() == p,
                "\"npc:blij\" = this NPC, glad");
        helper.succeed();
    }

    @GuhTest(template="empty", batch=B, timeoutTicks=100)
    public static void watMoetIkDoen(GameTestHelper helper) {
        // Must precede QuestMotor.klik, or nothing lands in GEZIEN.
        luister();
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts from an empty quest log so the rekruteerder offers rather than reports an active
        // quest.
        Questlog.wisAlles(p);
        RijkGuh r = (RijkGuh) helper.spawn((EntityType) NpcRegistry.GUH.get(), new BlockPos(2, 1, 2));
        r.stelIn(Npcs.van("rekruteerder"));

        // [aanbod] de eerste hoofdquest bij de rekruteerder.
        helper.assertTrue(RijkDialoog.doel(p, "niemand_hier") == null, "an NPC without quest business: no button");
        // Args always has exactly three entries (title, what, where), because doel adds Extra as a
        // separate tag.
        CompoundTag aanbod = RijkDialoog.doel(p, "rekruteerder");
        helper.assertTrue(aanbod != null && aanbod.getStringOr("Soort", "").equals("aanbod")
                && aanbod.getListOrEmpty("Args").size() == 3,
                "the sergeant offers hq01: \"if you say yes\" + title/what/where");

        // Clears any earlier capture so a missing decoration shows up as null.
        GEZIEN.remove(p.getUUID());
        QuestMotor.klik(p, r);
        CompoundTag gezien = GEZIEN.get(p.getUUID());
        helper.assertTrue(gezien != null && gezien.getBooleanOr("Rijk", false)
                && gezien.getCompoundOrEmpty("Doel").getStringOr("Soort", "").equals("aanbod"),
                "QuestMotor's offer arrives with Rijk + Doel: " + gezien);
        ListTag pgs = gezien.getListOrEmpty("Paginas");
        // Only the first page is inspected.
        helper.assertTrue(!pgs.isEmpty() && pgs.getCompoundOrEmpty(0).contains("Factie"), "every page decorated");
        QuestMotor.vergeet(p);

        // [actief] na het aannemen: de huidige stap.
        Questlog.neemAan(p, nl.qualero.guhs.feature.vadsrijk.npc.Quests.van("hq01_welkom"));
        // With hq01_welkom accepted, doel's loop over active quests matches this NPC and returns
        // before the offer loop is reached.
        CompoundTag actief = RijkDialoog.doel(p, "rekruteerder");
        helper.assertTrue(actief != null && actief.getStringOr("Soort", "").equals("actief"),
                "after accepting: the current step");
        // Leaves no accepted quest behind for later tests with this player.
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /**
     * Minimal dialogue: one page, no "Scherm" key, so versier's default "verhaal" check passes.
     */
    private static net.minecraft.nbt.CompoundTag scene(String tekst) {
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        net.minecraft.nbt.CompoundTag pg = new net.minecraft.nbt.CompoundTag();
        // A negative id keeps versierPagina from looking up an entity in the level.
        pg.putInt("Spreker", -1);
        // The "vadsrijk.npc.naam." prefix lets versierPagina resolve the NPC definition oma_truus.
        pg.putString("Naam", "vadsrijk.npc.naam.oma_truus");
        pg.putString("Tekst", tekst);
        net.minecraft.nbt.CompoundTag portret = new net.minecraft.nbt.CompoundTag();
        portret.putString("Type", "guhs:vr_npc_guh");
        // Having a portrait makes heeftPortret true, so the page is not classified as the
        // narrator.
        pg.put("Portret", portret);
        l.add(pg);
        data.put("Paginas", l);
        return data;
    }
}
