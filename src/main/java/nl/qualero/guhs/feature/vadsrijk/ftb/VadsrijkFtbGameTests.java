/*
 * Gametests that check how a player's Vadsrijk progress (quest log, zone 9 slots, raid flag, found
 * secrets, zone gate) becomes FTB Quests ticks through VrFtb, and that the claim rule, the trophy
 * blocks and the shipped chapter and language files match. Every test but the first starts from
 * speler, which wipes the quest log and takes back every tick. A tick comes either at once from
 * Questlog.voltooi at hand-in or from the periodic VrFtb.controleer, which the tests call by hand
 * after changing state. Most tests undo their changes to player data and to static config such as
 * ZonePoortConfig.TEST in a finally block, so later tests in the batch start clean.
 */
package nl.qualero.guhs.feature.vadsrijk.ftb;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huizen.Kwartier;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakters;
import nl.qualero.guhs.feature.vadsrijk.karakter.Modus;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Gametests voor de FTB Quests-koppeling van het Vadsrijk.
 */
public class VadsrijkFtbGameTests {

    /**
     * All tests in the class share this batch name, so they run together.
     */
    private static final String BATCH = "vadsrijk_ftb";

    /**
     * The expected last main quest for zones 1 to 8. Zone 9 has no entry, so EIND.get(9) is null;
     * eindQuestPerZone skips zone 9 before it looks one up.
     */
    static final Map<Integer, String> EIND = Map.of(
            1, "hq12_schaduw",
            2, "z2_hq12_hartsplinter",
            3, "z3_hq15_hoogvads",
            4, "z4_hq07_opstijgpier",
            5, "z5_hq10_stormrand",
            6, "z6_hq10_moederoase",
            7, "z7_hq05_wijstoren",
            8, "z8_hq05_ronde_tafel");

    /**
     * Builds a mock player in survival with an empty quest log and with every tick from VrFtb.alle
     * taken back, so a test sees only the ticks it causes itself. Survival also matters in
     * decoBlokken, where placing a trophy must use up one item.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        for (String a : VrFtb.alle()) VrFtb.neemTerug(p, a);
        return p;
    }

    /**
     * Elke zone 1-8 heeft een laatste hoofdquest; zone 9 heeft er geen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void eindQuestPerZone(GameTestHelper helper) {
        // The loop runs to 9 inclusive so that zone 9's null case is checked too.
        for (int z = 1; z <= 9; z++) {
            String e = VrFtb.eindQuest(z);
            if (z == 9) {
                helper.assertTrue(e == null, "zone 9 has no main quest: " + e);
                continue;
            }
            // The expected id comes first, so a null result fails the assertion instead of
            // throwing.
            helper.assertTrue(EIND.get(z).equals(e),
                    "zone " + z + ": last main quest " + EIND.get(z) + ", found " + e);
            // The null check comes before hoofd(), so an unknown id fails the assertion instead of
            // throwing.
            helper.assertTrue(Quests.van(e) != null && Quests.van(e).hoofd(),
                    "it is a main quest: " + e);
        }
        helper.assertTrue(Quests.van("hq05_klodderreus") != null && Quests.van("hq05_klodderreus").hoofd(),
                "the recruit quest exists");
        helper.succeed();
    }

    /**
     * Het inleveren van de laatste hoofdquest vinkt de zone meteen af, in elke speelmodus.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void hoofdquestEindeVinktAf(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // De voorlaatste hoofdquest vinkt zone 1 nog niet af.
            Questlog.voltooi(p, Quests.van("hq11_opperzwam"));
            helper.assertTrue(!VrFtb.heeft(p, "vr_ftb_zone1"), "the second-last main quest does not tick zone 1");

            // De Knuffelkamp-training vinkt 'Word rekruut' af.
            Questlog.voltooi(p, Quests.van("hq05_klodderreus"));
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_rekruut"), "the Knuffelkamp training ticks 'Word rekruut'");

            // Indexed by z - 1, so zones 1 and 4 are handed in as survival, 2 and 5 as adventure,
            // 3 and 6 as creative.
            GameType[] modi = {GameType.SURVIVAL, GameType.ADVENTURE, GameType.CREATIVE,
                    GameType.SURVIVAL, GameType.ADVENTURE, GameType.CREATIVE};
            for (int z = 1; z <= 6; z++) {
                p.setGameMode(modi[z - 1]);

                Quest q = Quests.van(EIND.get(z));
                // Checking that the zone is unticked before the hand-in shows that the tick comes
                // from voltooi itself and not from earlier state.
                helper.assertTrue(!VrFtb.heeft(p, "vr_ftb_zone" + z), "zone " + z + " not ticked yet");
                Questlog.voltooi(p, q);
                helper.assertTrue(VrFtb.heeft(p, "vr_ftb_zone" + z),
                        "zone " + z + " ticked at once by the hand-in (" + modi[z - 1] + ")");
            }

            // De periodieke controle vinkt een al gedane zone opnieuw af.
            VrFtb.neemTerug(p, "vr_ftb_zone3");
            // Zone 3's last quest is still done in the quest log, so controleer must tick it again
            // and return at least 1.
            helper.assertTrue(VrFtb.controleer(p) >= 1 && VrFtb.heeft(p, "vr_ftb_zone3"),
                    "the periodic check ticks a zone that was already done");
        } finally {
            // The loop leaves the player in creative (zone 6), so survival is set back for later
            // tests.
            p.setGameMode(GameType.SURVIVAL);
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /**
     * Een vinkje hoort bij de speler, niet bij het karakter: het blijft staan bij het wisselen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkKarakterTelt(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            helper.assertTrue(Karakter.modus(p) == Modus.NORMAAL, "slot 0 = Normaal");
            Questlog.voltooi(p, Quests.van(EIND.get(1)));
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_zone1"), "zone 1 on the Normaal knight");

            // Makes a character in slot 2 and switches to it; both calls must return true.
            helper.assertTrue(Karakters.maak(p, 2, "Eenvads Test") && Karakters.wissel(p, 2, true),
                    "a new Eénvads knight, switched to");
            // The new character has his own empty quest log, so zone 1's quest shows as not done.
            helper.assertTrue(Karakter.modus(p) == Modus.EENVADS && !Questlog.klaar(p, EIND.get(1)),
                    "his quest log is empty");
            // Even though this character's log lacks zone 1's quest, the periodic check must not
            // take away the player's tick.
            VrFtb.controleer(p);   // het vinkje hoort bij de speler, niet bij het karakter
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_zone1"), "zone 1 stays ticked (the player has it, not the knight)");

            Questlog.voltooi(p, Quests.van(EIND.get(2)));
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_zone2"), "zone 2 on the Eénvads knight");
            helper.assertTrue(Karakters.wissel(p, 0, true) && VrFtb.heeft(p, "vr_ftb_zone2"),
                    "back on the Normaal knight: zone 2 stays ticked");
        } finally {
            // Only switches back if still on another slot, so a failure halfway through does not
            // leave the player on slot 2.
            if (Karakter.slot(p) != 0) Karakters.wissel(p, 0, true);
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /**
     * Zone 9 is pas af als alle sprookjes uit {@link Z9Ids#SPROOKJES} zijn afgesloten en de wolfbaas
     * is verslagen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zone9Slotregels(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Each check runs before the slot is set, so zone 9 must stay unticked until all fairy
            // tales and the boss are done.
            for (String s : Z9Ids.SPROOKJES) {
                VrFtb.controleer(p);
                helper.assertTrue(!VrFtb.heeft(p, "vr_ftb_zone9"), "not before " + s);
                Z9Stand.zetSlot(p, s, true);
            }

            // Het dertiende: de wolfbaas verslagen.
            Spelers.data(p).gezien.add("baaskill:guhs:vr_z9_baas_wolf");

            // Only now are all slots set and the boss kill recorded.
            VrFtb.controleer(p);
            // No zone 9 secrets were found, so the secrets tick must stay off while the zone and
            // the wolf are ticked.
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_zone9") && VrFtb.heeft(p, "vr_ftb_z9_wolf")
                    && !VrFtb.heeft(p, "vr_ftb_geheimen9"), "thirteen: done");
            // Element 1 of geheimen is the zone's total: 8 + 27 + 4 + 4 = 43, in the order of the
            // message.
            helper.assertTrue(VrFtb.geheimen(p, 9)[1] == 8 + 27 + 4 + 4,
                    "secrets, strips, treasures, letters: " + VrFtb.geheimen(p, 9)[1]);
        } finally {
            // Removes the boss kill marker so that other tests do not see zone 9's boss as beaten.
            Spelers.data(p).gezien.remove("baaskill:guhs:vr_z9_baas_wolf");
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /**
     * De raid wordt afgevinkt zodra Ringeling is opgevrolijkt, of via de 'clear'-vlag van een eerdere clear.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void raidEersteClear(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Clears a leftover 'clear' flag first, so the first check really has nothing to tick.
            Spelers.data(p).extra("z6raid").remove("clear");
            VrFtb.controleer(p);
            helper.assertTrue(!VrFtb.heeft(p, "vr_ftb_raid"), "no clear, no tick");
            VrFtb.raidOpgevrolijkt(p);
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_raid"), "Ringeling cheered up: ticked");
            // Takes the tick back so the second half shows that the flag path ticks it on its own.
            VrFtb.neemTerug(p, "vr_ftb_raid");
            Spelers.data(p).extra("z6raid").putBoolean("clear", true);
            VrFtb.controleer(p);
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_raid"), "the raid's 'clear' flag (an earlier clear) ticks it too");
        } finally {
            Spelers.data(p).extra("z6raid").remove("clear");
        }
        helper.succeed();
    }

    /**
     * De geheimen van zone 1 worden pas afgevinkt als het laatste geheim gevonden is.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geheimenZone1(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Element 0 counts the secrets found and element 1 the total; a fresh player must have
            // found none.
            int[] g = VrFtb.geheimen(p, 1);
            helper.assertTrue(g[1] > 5 && g[0] == 0, "zone 1 has secrets to find: " + g[0] + "/" + g[1]);

            // Alle geheimen van de zone-1-pagina, een voor een gevonden.
            List<Voltooiing.Ding> dingen = new ArrayList<>();
            // Takes only the categories that are not marked later and are in GEHEIM_CATS, the same
            // secrets the tick has to wait for.
            for (Voltooiing.Categorie c : Voltooiing.categorieen(Voltooiing.zone("zone1")))
                if (!c.later() && VrFtb.GEHEIM_CATS.contains(c.id()))
                    dingen.addAll(c.dingen());
            for (int i = 0; i < dingen.size(); i++) {
                vind(p, dingen.get(i).id());
                VrFtb.controleer(p);
                // With, say, 10 secrets the tick must stay off after 1 to 9 finds and appear only
                // after the tenth (i = 9).
                boolean laatste = i == dingen.size() - 1;
                helper.assertTrue(VrFtb.heeft(p, "vr_ftb_geheimen1") == laatste,
                        "after " + (i + 1) + "/" + dingen.size() + " (" + dingen.get(i).id() + "): ticked = " + laatste);
            }
            helper.assertTrue(!VrFtb.heeft(p, "vr_ftb_geheimen2"), "zone 2's secrets are another quest");
        } finally {
            // Puzzle results sit in the player's extra data, which wisAlles does not cover, so
            // they are removed here.
            Spelers.data(p).extra.remove("puzzels");
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /** Markeert één geheim als gevonden: een puzzel in de puzzeldata, de rest in zijn questlog-map. */
    private static void vind(ServerPlayer p, String id) {
        // A 'pz_' id is stored without its prefix as a true flag under 'opgelost' in the puzzle
        // data; that compound is made first if it is missing or of another type.
        if (id.startsWith("pz_")) {
            net.minecraft.nbt.CompoundTag d = Spelers.data(p).extra("puzzels");
            if (!(d.get("opgelost") instanceof net.minecraft.nbt.CompoundTag))
                d.put("opgelost", new net.minecraft.nbt.CompoundTag());
            ((net.minecraft.nbt.CompoundTag) d.get("opgelost")).putBoolean(id.substring(3), true);
            return;
        }
        // Any other secret's id is split at its map prefix, e.g. 'schatten_x' sets key 'x' in the
        // quest-log map 'schatten'.
        for (String map : new String[] {"knuffels", "aanwijzingen", "schatten"})
            if (id.startsWith(map + "_")) {
                Questlog.map(p, map).putBoolean(id.substring(map.length() + 1), true);
                return;
            }
        // An unknown kind would otherwise stay unfound and make the per-step tick check fail later
        // and less clearly.
        throw new IllegalStateException("unknown kind of secret on the zone-1 page: " + id);
    }

    /**
     * De zonepoort maakt de poort-quests zichtbaar tot en met de open zone; een verlaagde poort neemt niets terug.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zonepoort(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Gate 1 opens only zone 1, so none of the gate quests for zones 2 to 6 may be ticked.
            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.TEST = 1;
            VrFtb.controleer(p);
            for (int z = 2; z <= 6; z++)
                helper.assertTrue(!VrFtb.heeft(p, "vr_ftb_poort" + z), "gate 1: zone " + z + " stays hidden");

            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.TEST = 3;
            VrFtb.controleer(p);
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_poort2") && VrFtb.heeft(p, "vr_ftb_poort3")
                    && !VrFtb.heeft(p, "vr_ftb_poort4"), "gate 3: zones 2 and 3 appear, 4 not");

            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.TEST = 6;
            VrFtb.controleer(p);
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_poort6"), "gate 6: everything");

            // Lowering the gate back to 1 must leave the gate 6 tick in place.
            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.TEST = 1;
            VrFtb.controleer(p);
            helper.assertTrue(VrFtb.heeft(p, "vr_ftb_poort6"), "a lowered gate takes nothing back");
        } finally {
            // Resets the test override so the gate config in other tests is not affected.
            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.TEST = null;
        }
        helper.succeed();
    }

    /**
     * Claimen mag overal behalve in het Vadsrijk ({@code guhs:vadsrijk}). De weigering hangt op waar de
     * speler staat ({@link Vadsrijk#in}); zonder speler wordt niets geweigerd.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void claimAlleenBuitenHetVadsrijk(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel thuis = p.level();
        // This may be null; the check further down then ends the test before any Vadsrijk part.
        ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
        helper.assertTrue(!FtbClaimRegel.magClaimenIn(Vadsrijk.DIM), "the Vadsrijk dimension: no claims");
        helper.assertTrue(FtbClaimRegel.magClaimenIn(Level.OVERWORLD)
                && FtbClaimRegel.magClaimenIn(ModDimensions.GUHMENSION)
                && FtbClaimRegel.magClaimenIn(Kwartier.DIM)
                && FtbClaimRegel.magClaimenIn(Level.NETHER),
                "overworld, Guhmensie, Knuffelkwartier, Nether: claims");
        // Reads the refusal counter after vergeet as a baseline, so only this test's refusals are
        // counted.
        FtbClaimRegel.vergeet();
        int voor = FtbClaimRegel.geweigerd;

        helper.assertTrue(thuis.dimension() == Level.OVERWORLD
                && FtbClaimRegel.magClaimen(p) && !FtbClaimRegel.weiger(p), "the overworld: claim allowed");

        // In de andere dimensies die er zijn mag claimen ook.
        for (ServerLevel l : new ServerLevel[] {
                helper.getLevel().getServer().getLevel(ModDimensions.GUHMENSION),
                helper.getLevel().getServer().getLevel(Kwartier.DIM),
                helper.getLevel().getServer().getLevel(Level.NETHER)}) {
            // Dimensions that this server does not have are skipped.
            if (l == null) continue;
            p.teleportTo(l, 0.5, 200, 0.5, java.util.Set.of(), 0, 0, true);
            helper.assertTrue(p.level() == l && !FtbClaimRegel.weiger(p), l.dimension().identifier() + ": claim allowed");
        }

        // Without a Vadsrijk level the player is sent home and the test passes without the refusal
        // checks.
        if (vr == null) { p.teleportTo(thuis, p.getX(), 100, p.getZ(), java.util.Set.of(), 0, 0, true); helper.succeed(); return; }
        p.teleportTo(vr, 0.5, 300, 0.5, java.util.Set.of(), 0, 0, true);
        try {
            helper.assertTrue(Vadsrijk.in(p), "the player is in the Vadsrijk");
            helper.assertTrue(!FtbClaimRegel.magClaimen(p) && FtbClaimRegel.weiger(p),
                    "the Vadsrijk: claim refused");
            // These two calls plus the one above give the three refusals the next assertion
            // counts.
            helper.assertTrue(FtbClaimRegel.weiger(p) && FtbClaimRegel.weiger(p),
                    "claim all: every reward refused (one message)");
            helper.assertTrue(FtbClaimRegel.geweigerd - voor == 3, "three refusals counted: " + (FtbClaimRegel.geweigerd - voor));
        } finally {
            // Sends the player home even if an assertion failed, so later checks and tests do not
            // run in the Vadsrijk.
            p.teleportTo(thuis, p.getX(), 100, p.getZ(), java.util.Set.of(), 0, 0, true);
        }

        helper.assertTrue(FtbClaimRegel.magClaimen(p) && !FtbClaimRegel.weiger(p), "home again: claim allowed");
        // A claim without a player is never refused.
        helper.assertTrue(FtbClaimRegel.magClaimen(null), "no player (a server-side claim): not ours to refuse");
        helper.succeed();
    }

    /**
     * De trofeeblokken: item, tooltip, vertaling, plaatsen met rechtsklik en de regel dat ze niet in
     * het Vadsrijk geplaatst kunnen worden.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void decoBlokken(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // A missing language file gives an empty object, so the key checks fail as assertions
        // instead of throwing.
        JsonObject nl = lang("nl_nl");

        // Both maps must hold the same 22 trophy ids; the loop below looks each trophy's item up
        // by its id.
        helper.assertTrue(VrFtbRegistry.TROFEEEN.size() == 22 && VrFtbRegistry.ITEMS_PER_ID.size() == 22, "22 trophies (z9: + zone 9, secrets 9)");

        ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());

        int x = 0;
        for (var e : VrFtbRegistry.TROFEEEN.entrySet()) {
            String id = e.getKey();

            // Ids die met 'vr_' beginnen tellen als Vadsrijk-items.
            helper.assertTrue(!id.startsWith("vr_"), id + ": not a 'vr_' id (those count as Vadsrijk items)");

            var item = VrFtbRegistry.ITEMS_PER_ID.get(id);
            // The item must place exactly the block registered under the same id.
            helper.assertTrue(item.get().getBlock() == e.getValue().get(), id + ": its item places it");

            List<Component> regels = new ArrayList<>();
            ItemStack st = new ItemStack(item);
            // Gathers the tooltip lines; the first must be a translatable line with the lore key.
            item.get().appendHoverText(st, net.minecraft.world.item.Item.TooltipContext.EMPTY, net.minecraft.world.item.component.TooltipDisplay.DEFAULT, regels::add, net.minecraft.world.item.TooltipFlag.NORMAL);
            String key = "block.guhs." + id + ".lore";
            helper.assertTrue(!regels.isEmpty() && regels.get(0).getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                    && t.getKey().equals(key), id + ": tooltip " + key);
            helper.assertTrue(nl.has(key) && nl.get(key).getAsString().startsWith("Beloning: ") && nl.has("block.guhs." + id), id + ": Dutch name + 'Beloning: ...' line");

            if (id.startsWith("vadsrijk_trofee_zone")) {
                // For example 'vadsrijk_trofee_zone3' gives n = "3", so the line must read
                // "Beloning: Zone 3 van Het Vadsrijk uitgespeeld".
                String n = id.substring("vadsrijk_trofee_zone".length());
                helper.assertTrue(nl.get(key).getAsString().equals("Beloning: Zone " + n + " van Het Vadsrijk uitgespeeld"), id + ": " + nl.get(key));
            }

            // Op een vloer zetten met rechtsklik; hij kijkt naar de speler.
            BlockPos vloer = new BlockPos(1, 1, 1);
            // Clears the space above and lays a stone floor at relative (1,1,1); absolutePos turns
            // it into the world position the hit result needs.
            helper.setBlock(vloer.above(), Blocks.AIR);
            helper.setBlock(vloer, Blocks.STONE);
            net.minecraft.core.BlockPos abs = helper.absolutePos(vloer);

            // Two items in hand, so the survival check can see exactly one used up.
            ItemStack hand = new ItemStack(item, 2);
            p.setItemInHand(InteractionHand.MAIN_HAND, hand);
            // Aims at the top face of the stone (its centre plus half a block), as a right click
            // on the floor would.
            item.get().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false)));

            helper.assertBlockPresent(e.getValue().get(), vloer.above());
            helper.assertTrue(p.getMainHandItem().getCount() == 1, id + ": survival uses one up");
            // The placed block must face the way opposite to the player's facing.
            helper.assertTrue(helper.getBlockState(vloer.above()).getValue(TrofeeBlock.FACING) == p.getDirection().getOpposite(),
                    id + ": faces the player");

            // Niet plaatsbaar in het Vadsrijk, wel thuis en in het Knuffelkwartier.
            helper.assertTrue(TrofeeBlock.magNietIn(Vadsrijk.DIM)
                    && !TrofeeBlock.magNietIn(Level.OVERWORLD) && !TrofeeBlock.magNietIn(Kwartier.DIM),
                    id + ": the rule: not in the Vadsrijk, yes at home and in the Knuffelkwartier");
            // With a Vadsrijk level, placement there must give no block state at all.
            if (vr != null) {
                net.minecraft.core.BlockPos ergens = new net.minecraft.core.BlockPos(0, 200, 0);
                net.minecraft.world.item.context.BlockPlaceContext ctx = new net.minecraft.world.item.context.BlockPlaceContext(
                        vr, p, InteractionHand.MAIN_HAND, new ItemStack(item),
                        new BlockHitResult(Vec3.atCenterOf(ergens), Direction.UP, ergens, false));
                helper.assertTrue(e.getValue().get().getStateForPlacement(ctx) == null,
                        id + ": cannot be placed in the Vadsrijk");
            }

            // Clears the spot so the next trophy is placed on an empty floor.
            helper.setBlock(vloer.above(), Blocks.AIR);
            x++;
        }
        // Empties the hand so the leftover trophy does not stay with the player.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.succeed();
    }

    /** Het meegeleverde FTB Quests-hoofdstuk: beloningen, onzichtbare en verborgen quests. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void hoofdstukBestand(GameTestHelper helper) {
        // Reads the chapter from the class path as text and checks it with plain string and regex
        // matching, not by parsing it.
        String h = tekst("ftbquests/chapters/guhs_vadsrijk.json5");
        helper.assertTrue(h != null, "the chapter ships");
        // Quests geteld aan hun "shape:"- of "icon:"-regel.
        int quests = (int) Pattern.compile("(?m)^\\s*shape:|^\\s*\"?icon\"?\\s*:").matcher(h).results().count();
        // Rejects xp rewards written in either json5 or JSON quoting.
        helper.assertTrue(!h.contains("kaas_knabbels") && !h.contains("type: \"xp\"") && !h.contains("\"type\": \"xp\""),
                "no kaasknabbels, no xp");
        for (String id : VrFtbRegistry.TROFEEEN.keySet())
            helper.assertTrue(h.contains("guhs:" + id), "the reward " + id + " is in the chapter");
        // Counts lines that set invisible to true, with or without quotes around the key.
        int invisible = (int) Pattern.compile("(?m)^\\s*\"?invisible\"?\\s*:\\s*true")
                .matcher(h).results().count();
        helper.assertTrue(invisible == 8,
                "eight gate quests stay invisible until their zone opens: " + invisible);
        // Counts lines that set hide_until_deps_complete to true in the same way.
        int verborgen = (int) Pattern.compile("(?m)^\\s*\"?hide_until_deps_complete\"?\\s*:\\s*true")
                .matcher(h).results().count();
        helper.assertTrue(verborgen == 34, "34 quests hidden behind the gate: " + verborgen
                + " (icons/lines: " + quests + ")");
        helper.succeed();
    }

    /**
     * Reads a class-path resource as UTF-8; gives null when it is missing or cannot be read, which
     * callers check.
     */
    private static String tekst(String pad) {
        try (var in = VadsrijkFtbGameTests.class.getClassLoader().getResourceAsStream(pad)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) { return null; }
    }
    /**
     * Loads a language file from the mod's assets as a JSON object.
     */
    private static JsonObject lang(String taal) {
        String t = tekst("assets/guhs/lang/" + taal + ".json");
        return t == null ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
    }
}
