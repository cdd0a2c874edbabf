/*
 * Game tests for the bond (guild) feature, each one founding a fresh bond through nieuweBond,
 * which wipes all bonds and pending invitations on the server first. They cover the rank ladder
 * and its permissions, the bond bank's refusal of every extraction route below the needed rank,
 * the XP levels, daily cap, week tasks and perks, and the castle actually placed in a level. The
 * static switches Kasteel.BOUWEN, BondBank.OVERAL and Vallei.TEST are shared by every test in the
 * batch, so each test sets what it needs and puts it back before succeeding. Two helpers tally
 * diamonds, one in a player's hands and one across a bond's vault pages, so moves can be checked
 * as conserved totals.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.opslag.Vak;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gilden. Rechtenmatrix, bondsbank (dupe-vrij!), XP/bondsniveaus/perks,
 * en het kasteel dat echt in de wereld staat (bouw, teleport, kluis, trofeeën).
 */
public class VadsrijkUGildenGameTests {
    /**
     * All tests share this batch name, so they run together in one batch and share the static
     * flags listed above.
     */
    private static final String BATCH = "vadsrijk_u_gilden";

    /**
     * Switches castle building off, clears invitations, points Bonden at this server and wipes
     * every bond before founding, so each test starts with exactly one bond led by the given
     * player. The five-argument maak call is the form that succeeds in these tests. A failed
     * founding stops the test with the returned text.
     */
    private static Bond nieuweBond(GameTestHelper helper, ServerPlayer leider, String tag) {
        Kasteel.BOUWEN = false;
        BondActies.wisUitnodigingen();
        MinecraftServer s = helper.getLevel().getServer();
        Bonden.server = s;
        Bonden.get(s).wisAlles();
        BondActies.Uitslag u = BondActies.maak(leider, "Test Bond " + tag, tag, true, true);
        helper.assertTrue(u.ok(), "founded: " + u.tekst().getString());
        return Bonden.van(leider);
    }

    /**
     * Counts diamonds in every inventory slot plus the stack on the cursor. With the cursor
     * included, picking a stack up or dropping it into a slot leaves the total unchanged, so only
     * real transfers to or from the vault show up.
     */
    private static long tel(ServerPlayer p, Bond b) {
        long n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(Items.DIAMOND)) n += p.getInventory().getItem(i).getCount();
        }
        if (p.containerMenu.getCarried().is(Items.DIAMOND)) n += p.containerMenu.getCarried().getCount();
        return n;
    }

    /**
     * Sums diamonds across every vault page (Vak) the bond returns, so a stack moved between tabs
     * keeps the total and only deposits or withdrawals change it.
     */
    private static long bank(Bond b, MinecraftServer s) {
        long n = 0;
        for (Vak v : b.bank(s.registryAccess())) {
            for (int i = 0; i < v.getContainerSize(); i++) {
                if (v.getItem(i).is(Items.DIAMOND)) n += v.getItem(i).getCount();
            }
        }
        return n;
    }

    /**
     * Walks the rank ladder from rekruut to lid, officier and leider, checking which actions each
     * rank may perform and that leadership passes only through draagOver.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void rechten(GameTestHelper helper) {
        ServerPlayer leider = GuhMockPlayer.of(helper);
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer c = GuhMockPlayer.of(helper);
        Bond b = nieuweBond(helper, leider, "RCH");
        String ka = Bonden.sleutel(a), kc = Bonden.sleutel(c);
        helper.assertTrue(b.lid(Bonden.sleutel(leider)).rang == Rang.LEIDER, "founder is leider");

        helper.assertTrue(BondActies.nodigUit(leider, a).ok(), "leider invites");
        // A newly accepted member always starts at REKRUUT, the bottom rank.
        helper.assertTrue(BondActies.accepteer(a).ok() && b.lid(ka).rang == Rang.REKRUUT, "a joins as rekruut");
        // Rekruut mag niets
        helper.assertTrue(!BondActies.nodigUit(a, c).ok(), "rekruut can't invite");
        helper.assertTrue(!BondActies.verwijder(a, Bonden.sleutel(leider)).ok(), "rekruut can't kick");
        helper.assertTrue(!BondActies.rang(a, ka, true).ok(), "rekruut can't promote");
        helper.assertTrue(!BondActies.banierBasis(a, DyeColor.BLUE).ok(), "rekruut can't change the banner");
        // promoveren door de ladder
        helper.assertTrue(BondActies.rang(leider, ka, true).ok() && b.lid(ka).rang == Rang.LID, "-> lid");
        helper.assertTrue(BondActies.rang(leider, ka, true).ok() && b.lid(ka).rang == Rang.OFFICIER, "-> officier");
        // A third promotion from OFFICIER is refused and the rank stays OFFICIER, so promotion can
        // never produce a second leader.
        helper.assertTrue(!BondActies.rang(leider, ka, true).ok() && b.lid(ka).rang == Rang.OFFICIER,
                "never a 2nd leider by promoting");
        // Officier: mag nodigen + graden t/m lid, niet hoger
        helper.assertTrue(BondActies.nodigUit(a, c).ok() && BondActies.accepteer(c).ok(), "officier invites c");
        // An officer may raise c from REKRUUT to LID but not one step further, as the following
        // check confirms.
        helper.assertTrue(BondActies.rang(a, kc, true).ok() && b.lid(kc).rang == Rang.LID, "officier: c -> lid");
        helper.assertTrue(!BondActies.rang(a, kc, true).ok() && b.lid(kc).rang == Rang.LID,
                "officier can't make officers");
        helper.assertTrue(!BondActies.verwijder(a, Bonden.sleutel(leider)).ok(), "officier can't kick the leider");
        // Eén bond p/karakter: een leider moet zijn ambt eerst overdragen
        helper.assertTrue(!BondActies.nodigUit(leider, c).ok(), "c is already in a bond");
        helper.assertTrue(!BondActies.verlaat(leider).ok(), "leider must hand over first");
        // After the handover the old leader drops to OFFICIER rather than leaving, which is why
        // verlaat only succeeds afterwards.
        helper.assertTrue(BondActies.draagOver(leider, ka).ok() && b.lid(ka).rang == Rang.LEIDER
                && b.lid(Bonden.sleutel(leider)).rang == Rang.OFFICIER, "leadership handed over");
        // The kick is done by a, now the leader, and leaves c with no bond at all.
        helper.assertTrue(BondActies.verwijder(a, kc).ok() && Bonden.van(c) == null, "new leider kicks c");
        // Daarna mag de oude leider gewoon verlaten
        helper.assertTrue(BondActies.verlaat(leider).ok() && Bonden.van(leider) == null && b.leden.size() == 1,
                "old leider leaves");

        // Aanmelden + keuren
        b.werft = true; b.vrij = false;
        // With werft on and vrij off the bond takes applications instead of open joins, so meldAan
        // only files c under its key in aanvragen until an officer or leader approves it.
        helper.assertTrue(BondActies.meldAan(c, b).ok() && b.aanvragen.containsKey(kc), "c applies");
        helper.assertTrue(BondActies.keurGoed(a, kc, true).ok() && Bonden.van(c) == b, "application accepted");

        // Oprichten alleen bij de Bondsklerk + één bond per karakter
        helper.assertTrue(!BondActies.maak(leider, "Andere Bond", "AND", false).ok(), "founding only at the Bondsklerk");
        // c is a member again after the approved application, so founding a second bond is
        // refused.
        helper.assertTrue(!BondActies.maak(c, "Andere Bond", "AND", true, true).ok(), "one bond per character");
        Kasteel.BOUWEN = true;
        helper.succeed();
    }

    /**
     * Tries every click type a recruit could use to pull diamonds out of the vault, then checks
     * that deposits still work, that rank and bond level unlock tabs, and that the bank survives
     * NBT save and load.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bankDupeVeilig(GameTestHelper helper) {
        ServerPlayer leider = GuhMockPlayer.of(helper);
        ServerPlayer r = GuhMockPlayer.of(helper);
        Bond b = nieuweBond(helper, leider, "BNK");
        MinecraftServer s = helper.getLevel().getServer();
        BondActies.treedToe(r, b);
        // OVERAL is switched on for the whole test and reset in the finally block, so a failing
        // assertion cannot leave it on for later tests.
        BondBank.OVERAL = true;
        try {
            // Leider stort 64 diamanten via shift-klik uit zijn hotbar (eigen slots vanaf 54)
            leider.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 64));
            BondBank.Menu m = BondBank.menuVoorTest(leider, b);
            // Own slots start at 54; after the 27 main-inventory slots the first hotbar slot lands
            // at 81, where the 64 diamonds were placed.
            int hotbar0 = 81;
            m.quickMoveStack(leider, hotbar0);
            helper.assertTrue(bank(b, s) == 64 && tel(leider, b) == 0, "leader deposited 64");
            leider.closeContainer();

            // REKRUUT-aanval: 10 diamanten erin, dan elke dupe-poging
            r.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 10));
            BondBank.Menu mr = BondBank.menuVoorTest(r, b);
            // de diamanten van de leider in de kluisslots (0..44)
            int slot = -1;
            // Keeps the last vault slot in 0..44 holding diamonds; after the single 64-stack
            // deposit there is exactly one.
            for (int i = 0; i < 45; i++) if (mr.getSlot(i).getItem().is(Items.DIAMOND)) slot = i;
            helper.assertTrue(slot >= 0, "the rekruut sees the diamonds");
            // elke poging om uit de kluis te pakken moet falen
            mr.clicked(slot, 0, ContainerInput.PICKUP, r);   // pak op
            mr.clicked(slot, 1, ContainerInput.PICKUP, r);   // rechts: half
            mr.clicked(slot, 0, ContainerInput.QUICK_MOVE, r); // shift: hele stapel weg
            mr.clicked(slot, 3, ContainerInput.SWAP, r);     // hotbar-swap
            mr.clicked(slot, 1, ContainerInput.THROW, r);    // gooien
            helper.assertTrue(bank(b, s) == 64 && tel(r, b) == 10 && mr.getCarried().isEmpty(),
                    "rekruut took nothing (" + bank(b, s) + ")");
            // Pak eerst de eigen diamanten op, dan pick-all en een gelockt tabblad → mag niets raken
            mr.clicked(81, 0, ContainerInput.PICKUP, r); // eigen stapel opgepakt
            helper.assertTrue(mr.getCarried().getCount() == 10, "carrying own 10");
            mr.clicked(54, 0, ContainerInput.PICKUP_ALL, r); // pick-all over het kluisvenster
            helper.assertTrue(bank(b, s) == 64 && tel(r, b) == 10, "pick-all takes nothing from the vault");
            // Slot 46 is the second tab icon; a recruit's click must leave tab() at 0 and no
            // diamonds moved.
            mr.clicked(46, 0, ContainerInput.PICKUP, r); // locked tab 2 — kliks doen niets
            helper.assertTrue(mr.tab() == 0 && bank(b, s) == 64 && tel(r, b) == 10, "locked tab refused, icons stay");
            // Een leeg kluisslot is WEL welkom: storten mag
            int leeg = (slot == 0) ? 1 : 0;
            // leeg is any vault slot other than the one holding the leader's stack, e.g. slot 1
            // when the diamonds sit in slot 0, so dropping the carried 10 there is a plain
            // deposit: 64 + 10 = 74.
            mr.clicked(leeg, 0, ContainerInput.PICKUP, r); // eigen 10 storten is gewoon
            helper.assertTrue(bank(b, s) == 74 && tel(r, b) == 0, "rekruut deposits 10");
            r.closeContainer();

            // Als LID mag r wel uit tab 1 pakken
            b.lid(Bonden.sleutel(r)).rang = Rang.LID;
            // A fresh menu is opened after the rank change to LID.
            BondBank.Menu ml = BondBank.menuVoorTest(r, b);
            // Shift-moving from tab 1 is allowed for a LID, taking the 10 back: 74 - 10 = 64 in
            // the vault.
            ml.clicked(leeg, 0, ContainerInput.QUICK_MOVE, r); // pak 10 terug uit tab 1
            helper.assertTrue(bank(b, s) == 64 && tel(r, b) == 10, "lid takes 10 back from tab 1");
            // Bondsniveau 3 → tab 2 open voor het lid
            BondXp.bijXp(s, b, BondXp.DREMPELS[2]);
            // Adding XP equal to DREMPELS[2] raises the bond to level 3, after which the same tab
            // click switches tab() to 1.
            ml.clicked(46, 0, ContainerInput.PICKUP, r); // tabblad 2
            helper.assertTrue(ml.tab() == 1, "tab 2 open at bond level 3");
            // Storten in tab 2 via shift-klik op de eigen stapel
            int eigen = -1;
            // Scans the player's own slots from 54 upward for the diamonds just taken back; they
            // may not sit in the hotbar slot used before.
            for (int i = 54; i < ml.slots.size(); i++) {
                if (ml.getSlot(i).getItem().is(Items.DIAMOND)) { eigen = i; }
            }
            helper.assertTrue(eigen >= 0, "the lid has its 10 diamonds");
            // Depositing into tab 2 brings the vault back to 64 + 10 = 74.
            ml.quickMoveStack(r, eigen);
            helper.assertTrue(bank(b, s) == 74, "lid deposits in tab 2");
            // Both shift-move and pickup on tab 2 slot 0 must fail for a LID, leaving 74 and an
            // empty cursor.
            ml.clicked(0, 0, ContainerInput.QUICK_MOVE, r);  // pakken uit tab 2 moet falen
            ml.clicked(0, 0, ContainerInput.PICKUP, r);
            helper.assertTrue(bank(b, s) == 74 && ml.getCarried().isEmpty(), "lid can't take from tab 2");
            r.closeContainer();

            // Bundels worden geweigerd
            helper.assertTrue(!BondBank.toegestaan(new ItemStack(Items.BUNDLE)) && BondBank.toegestaan(new ItemStack(Items.DIAMOND)),
                    "bundles refused");
            // Een gekickt lid kan nooit meer verder
            BondBank.Menu mk = BondBank.menuVoorTest(r, b);
            // The menu is opened before the kick, so stillValid is tested on a screen that was
            // already open.
            BondActies.verwijder(leider, Bonden.sleutel(r));
            helper.assertTrue(!mk.stillValid(r), "a kicked member's vault screen closes");
            r.closeContainer();

            // Save/load door het echte pad NBT
            CompoundTag t = b.save(s.registryAccess());
            // The save goes through the real NBT path and load builds a new Bond, so the vault
            // total of 74, the name and the member count must all come back from the tag.
            Bond terug = Bond.load(t);
            helper.assertTrue(bank(terug, s) == 74 && terug.naam.equals(b.naam)
                    && terug.leden.size() == b.leden.size(), "saved + loaded");
            // Bond met kluis non-leeg: ontbinden weigert
            helper.assertTrue(!BondActies.hefOp(leider).ok() && Bonden.van(leider) == b, "no disband with a full vault");
        } finally {
            // Restored even when an assertion throws; BOUWEN is reset as well because nieuweBond
            // switched it off.
            BondBank.OVERAL = false;
            Kasteel.BOUWEN = true;
        }
        helper.succeed();
    }

    /**
     * Checks the level thresholds, the daily XP cap, week tasks, the level perks, building castle
     * level 2 from the depot and the ranking export.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bondsXp(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Bond b = nieuweBond(helper, p, "XPX");
        MinecraftServer s = helper.getLevel().getServer();
        // Drempels → niveau
        helper.assertTrue(BondXp.levelVan(0) == 1 && BondXp.levelVan(999) == 1
                && BondXp.levelVan(1000) == 2 && BondXp.levelVan(70000) == 10
                && BondXp.levelVan(10_000_000) == 10, "level thresholds");
        // Dagelijks plafond (600)
        long g = BondXp.geef(s, b, Bonden.sleutel(p), 500, "test") + BondXp.geef(s, b, Bonden.sleutel(p), 500, "test");
        // Two grants of 500 return 600 in total, so the second grant is cut to 100 by the daily
        // cap; b.xp equals g because the bond was just wiped.
        helper.assertTrue(g == 600 && b.xp == 600, "daily cap " + g);
        // Weektaken: 3 verschillende
        BondXp.week(b);
        // Three distinct task ids means week never picks the same task twice in one draw.
        helper.assertTrue(b.taken.size() == 3 && b.taken.stream().distinct().count() == 3, "3 different week tasks");
        // Voltooien via progressie
        long xpVoor = b.xp, kasVoor = b.kas;
        String taak = b.taken.get(0);
        // A progress amount of 1_000_000 passes the task's target, so one call completes it and
        // pays 400 XP and 1000 kas.
        BondXp.voortgang(s, b, taak, 1_000_000);
        helper.assertTrue(b.taakKlaar[0] && b.xp == xpVoor + 400 && b.kas == kasVoor + 1000, "a week task pays out");
        // Further progress on the finished task adds nothing: the XP stays at the single 400
        // payout.
        BondXp.voortgang(s, b, taak, 5);
        helper.assertTrue(b.xp == xpVoor + 400, "a finished task pays once");
        // Niveauperks
        helper.assertTrue(BondXp.bankTabs(1) == 1 && BondXp.bankTabs(10) == 5
                && BondXp.tpMinuten(1) == 30 && BondXp.tpMinuten(10) == 5
                && BondXp.reisKorting(3) == 0.0 && BondXp.reisKorting(8) > 0.1, "perks");
        // Kasteel level 2: eerst ontbreekt er iets, met kas, materialen en XP wordt het gebouwd
        b.kasteel = 1;
        // Before anything is supplied, the bond misses something for the next level and
        // bouwVolgende refuses.
        helper.assertTrue(!Kasteel.mist(b).isEmpty() && !Kasteel.bouwVolgende(p).ok(), "level 2 not yet");
        // k holds exactly what level 2 needs; the next three lines supply kas, the depot materials
        // and enough XP to reach k.bondLevel().
        Kasteel.Kosten k = Kasteel.volgende(b);
        b.kas = k.kas();
        k.materialen().forEach(b.depot::put);
        // DREMPELS is indexed by level minus one, as DREMPELS[2] giving level 3 in the bank test
        // shows.
        BondXp.bijXp(s, b, BondXp.DREMPELS[k.bondLevel() - 1]);
        // The build spends precisely what was supplied: kas returns to 0 and the depot is emptied.
        helper.assertTrue(Kasteel.mist(b).isEmpty() && Kasteel.bouwVolgende(p).ok()
                && b.kasteel == 2 && b.kas == 0 && b.depot.isEmpty(), "level 2 built");
        // JSON-export voor de ranglijst
        helper.assertTrue(BondExport.json(s).getAsJsonArray("rijen").size() == 1, "ranking export");
        Kasteel.BOUWEN = true;
        helper.succeed();
    }

    /**
     * Checks that membership keys are per character slot and that the name and tag patterns reject
     * markup and overlong tags.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void perKarakter(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Bond b = nieuweBond(helper, p, "KAR");
        String k = Bonden.sleutel(p);
        // The key is the player UUID plus the character slot; a mock player uses slot 0.
        helper.assertTrue(k.equals(p.getUUID() + "/0"), "key = uuid/slot");
        Bonden d = Bonden.get(helper.getLevel().getServer());
        // The same UUID with slot 1 finds no bond, so a second character of the same account is
        // not a member.
        helper.assertTrue(d.vanSleutel(p.getUUID() + "/1") == null && d.vanSleutel(k) == b,
                "membership is per character");
        // Namen-validatie
        helper.assertTrue(!BondActies.NAAM.matcher("<b>hack</b>").matches()
                && BondActies.NAAM.matcher("Roze Ridders").matches()
                && !BondActies.TAG.matcher("TOOLONG").matches(), "name rules");
        Kasteel.BOUWEN = true;
        helper.succeed();
    }

    /**
     * Builds the castle in the test level and checks blocks, banners, railings, access rules and
     * the level-5 vault and trophy; the longer timeout allows for the building.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void kasteelInDeWereld(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        MinecraftServer s = helper.getLevel().getServer();
        ServerLevel sl = helper.getLevel();
        // Vallei.TEST is reset in finally, so a failing assertion inside the helper cannot leave
        // later code building in this test level.
        Vallei.TEST = sl; // bouwen in het testlevel in plaats van de overworld
        try {
            kasteelInDeWereld(helper, p, s, sl);
        } finally {
            Vallei.TEST = null;
        }
        helper.succeed();
    }

    private static void kasteelInDeWereld(GameTestHelper helper, ServerPlayer p, MinecraftServer s, ServerLevel sl) {
        Bond b = nieuweBond(helper, p, "WRD");
        // Bouw level 1 in het testlevel
        Bonden.get(s).gestempeld = 0;
        Bonden.get(s).plein = false;
        Kasteel.BOUWEN = true;
        Kasteel.bouw(s, b);
        // h is the corner of the bond's plot; every tower check below is an offset from it.
        BlockPos h = Vallei.kavelHoek(b.kavel);
        helper.assertTrue(b.gebouwd == 1, "level 1 stands");
        // Teleportsteen en kluiskist in de toren
        helper.assertTrue(sl.getBlockState(h.offset(32, 1, 33)).is(Blocks.LODESTONE), "teleport stone in the tower");
        helper.assertTrue(sl.getBlockState(h.offset(28, 1, 32)).is(Blocks.CHEST), "vault chest in the tower");
        // Checked at fixed absolute coordinates rather than relative to the plot.
        helper.assertTrue(sl.getBlockState(new BlockPos(-12000, 120, 11994)).isSolid(), "the square is there");
        // De kavel ligt op gras
        helper.assertTrue(sl.getBlockState(h.offset(10, 0, 10)).is(Blocks.GRASS_BLOCK), "the plot ground");

        // De banieren in de toren dragen de bondskleur; er blijft geen witte over
        int roze = 0;
        // One mutable position is reused for all tower scans.
        var m = new BlockPos.MutableBlockPos();
        // Scans x and z 20..43 from the plot corner and y 121..144, with heights counted from the
        // fixed base 120 rather than from h.
        for (int x = 20; x < 44; x++) {
            for (int z = 20; z < 44; z++) {
                for (int y = 1; y < 25; y++) {
                    m.set(h.getX() + x, 120 + y, h.getZ() + z);
                    String id = BuiltInRegistries.BLOCK
                            .getKey(sl.getBlockState(m).getBlock()).getPath();
                    if (id.equals("pink_wall_banner") || id.equals("pink_banner")) roze++;
                    // Every scanned block is checked, so one leftover white banner anywhere in the
                    // tower fails the test.
                    helper.assertTrue(!id.equals("white_wall_banner") && !id.equals("white_banner"), "no white banner left");
                }
            }
        }
        // roze counts wall and standing pink banners together.
        helper.assertTrue(roze >= 2, "pink banners: " + roze); // minstens twee roze banieren
        // Het hek bij cel 0 is met beide buren verbonden
        BlockPos c0 = Vallei.celHoek(0);
        // The fence must be cherry and joined on both east and west, so its connection state was
        // updated against both neighbours.
        BlockState hek =
                sl.getBlockState(c0.offset(3, 1, 0));
        helper.assertTrue(hek.is(Blocks.CHERRY_FENCE)
                && hek.getValue(FenceBlock.EAST)
                && hek.getValue(FenceBlock.WEST),
                "railing connected");

        // Een lid gebruikt de steen; een vreemde krijgt de kluis niet open
        ServerPlayer vreemd = GuhMockPlayer.of(helper);
        // klik returns whether the click was handled.
        helper.assertTrue(Kasteel.klik(p, h.offset(32, 1, 33), sl.getBlockState(h.offset(32, 1, 33))),
                "member clicks the stone");
        // The stranger's click is still handled, yet the open menu must not be a bond bank screen.
        helper.assertTrue(Kasteel.klik(vreemd, h.offset(28, 1, 32), sl.getBlockState(h.offset(28, 1, 32)))
                && !(vreemd.containerMenu instanceof BondBank.Menu), "a stranger can't open the vault");

        // Level 5 met een trofee: de kluis in de burcht en een trofee in de hal
        b.kasteel = 5;
        // Setting kasteel to 5 directly skips the paid upgrade path tested in bondsXp.
        b.trofeeen.put("vadsrijk.bazen.koning_klodder", 1L);
        // Rebuilding after the change must bring gebouwd up to 5.
        Kasteel.bouw(s, b);
        helper.assertTrue(b.gebouwd == 5 && sl.getBlockState(h.offset(26, 1, 30)).is(Blocks.CHEST), "the keep's vault");
        // Looks for a text display tagged vr_bond_trofee in a box stretching from the plot corner
        // 64 by 40 by 64 blocks, where the trophy entry added above should appear.
        helper.assertTrue(!sl.getEntitiesOfClass(Display.TextDisplay.class, new AABB(h).expandTowards(64.0, 40.0, 64.0),
                e -> e.entityTags().contains("vr_bond_trofee")).isEmpty(), "a trophy in the hall");
    }
}
