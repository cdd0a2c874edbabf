package nl.qualero.guhs.feature.vadsrijk.bazenboek;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.KoningKlodder;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasStats;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor het Bazenboek: stats per baas-id na een kill, alleen open zones met de
 * pech-tellers van zeldzame drops, de toegangsregel van de Boormeester en de arena-respawnklok.
 * De zonetest draait met {@code ZonePoort.TEST_STRENG} aan.
 */
public class BazenboekGameTests {

    /**
     * All tests share one batch. The static flags and arena registrations below are therefore
     * reset in finally blocks, so later tests in the batch are not affected.
     */
    private static final String BATCH = "vadsrijk_bazenboek";

    @GuhTest(template = "empty", batch = BATCH)
    public static void statsOpKill(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        net.minecraft.server.level.ServerPlayer p = GuhMockPlayer.of(helper);

        // Koning Klodder op niveau 8 spawnen, schade en heal van de speler bijdragen en verslaan.
        KoningKlodder k = BazenRegistry.KONING_KLODDER.get().create(sl, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // The template is relative, so the boss is placed at an absolute position inside the test
        // area.
        var b = helper.absolutePos(new BlockPos(1, 1, 1));
        k.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0f, 0f);
        k.stelIn(8, Element.WATER, false, java.util.Set.of());
        sl.addFreshEntity(k);
        // Contributions are recorded before verslagen so the kill stats can pick up 970 damage and
        // 40 healing for this player.
        k.bijdragen().schade(p.getUUID(), 970);
        k.bijdragen().heal(p.getUUID(), 40);
        k.verslagen(p);

        net.minecraft.nbt.CompoundTag s = BaasStats.alle(p).getCompoundOrEmpty("koning_klodder");
        helper.assertTrue(s.getIntOr("kills", 0) == 1, "one kill counted under the boss id: " + BaasStats.alle(p));
        // Doubles are compared within 0.01 rather than with ==.
        helper.assertTrue(Math.abs(s.getDoubleOr("schade", 0) - 970) < 0.01
                && Math.abs(s.getDoubleOr("heal", 0) - 40) < 0.01, "damage + healing: " + s);
        helper.assertTrue(s.getIntOr("lv", 0) == 8 && s.contains("eerste"), "level + first-kill date: " + s);
        // de buit: stukken per rij plus items, of anders munten
        int stukken = 0;
        // Adds up the counts under every row key in "r". The drop check passes on pieces plus
        // items, or on coins alone.
        for (String z : s.getCompoundOrEmpty("r").keySet()) stukken += s.getCompoundOrEmpty("r").getIntOr(z, 0);
        helper.assertTrue(stukken + s.getIntOr("items", 0) > 0 || s.getLongOr("munten", 0) > 0,
                "the boss chest counted as its drops: " + s);
        // en in het boek: bekend, één keer verslagen
        net.minecraft.nbt.CompoundTag e = baas(Bazenboek.scherm(p), "koning_klodder");
        helper.assertTrue(e != null && e.getBooleanOr("bekend", false) && e.getIntOr("kills", 0) == 1,
                "in the tab: beaten once: " + e);

        // Een tweede kill telt door.
        BaasStats.registreer(p, "koning_klodder", "guhs:vr_baas_koning_klodder", sl.getGameTime() + 5000, 61, 100, 0, 0, 8);
        helper.assertTrue(BaasStats.alle(p).getCompoundOrEmpty("koning_klodder").getIntOr("kills", 0) == 2, "two kills");

        // Drie delen onder dezelfde baas-id kort na elkaar tellen als één kill.
        long t = sl.getGameTime();
        // Three parts 40 ticks apart under one boss id: kills stays at 1, and the damage 10 + 10 +
        // 10 = 30 is summed.
        BaasStats.registreer(p, "z6raid_sterrenbeelden", "guhs:vr_z6raid_baas_ster_knuffel", t, 30, 10, 0, 0, 70);
        BaasStats.registreer(p, "z6raid_sterrenbeelden", "guhs:vr_z6raid_baas_ster_bultguh", t + 40, 31, 10, 0, 0, 70);
        BaasStats.registreer(p, "z6raid_sterrenbeelden", "guhs:vr_z6raid_baas_ster_pluis", t + 80, 32, 10, 0, 0, 70);
        net.minecraft.nbt.CompoundTag st = BaasStats.alle(p).getCompoundOrEmpty("z6raid_sterrenbeelden");
        helper.assertTrue(st.getIntOr("kills", 0) == 1 && Math.abs(st.getDoubleOr("schade", 0) - 30) < 0.01, "three parts = one kill, damage summed: " + st);

        // de type -> baas-id sleutel
        helper.assertTrue("koning_klodder".equals(BaasStats.idVan("guhs:vr_baas_koning_klodder"))
                && "grot_zwamgrot".equals(BaasStats.idVan("guhs:vr_grot_baas_zwamgrot")), "type -> boss id");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void alleenOpenZonesEnPech(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer p = GuhMockPlayer.of(helper);
        // A static flag; the finally block turns it off again even when an assertion throws.
        nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.TEST_STRENG = true;
        try {
            // pech-teller voor het Zwamzwijntje uit de Vint-buit
            Spelers.data(p).extra("vint_buit").putInt("opperzwam_zwamzwijntje", 7);
            // pech-teller voor het grot-huisdier
            Spelers.data(p).extra("grotkerker").putInt("zwamgrot.petpech", 9);

            // The streak counters must be written before the screen is built, because the screen
            // reads them.
            net.minecraft.nbt.CompoundTag d = Bazenboek.scherm(p);
            net.minecraft.nbt.ListTag zl = d.getListOrEmpty("zones");
            // streng: alleen zone 1, plus hooguit de eerstvolgende dichte zone
            helper.assertTrue(zl.size() >= 1 && zl.size() <= 2, "zone 1 + at most the next closed one: " + zl.size());
            net.minecraft.nbt.CompoundTag z1 = zl.getCompoundOrEmpty(0);
            helper.assertTrue(z1.getIntOr("zone", 0) == 1 && z1.getBooleanOr("open", false)
                    && !z1.getListOrEmpty("bazen").isEmpty(), "zone 1 open with bosses");
            if (zl.size() == 2) {
                // een dichte zone: alleen de eis, geen bazen
                net.minecraft.nbt.CompoundTag z2 = zl.getCompoundOrEmpty(1);
                helper.assertTrue(!z2.getBooleanOr("open", true) && z2.getListOrEmpty("bazen").isEmpty()
                        && !z2.getStringOr("eis", "").isEmpty(), "the closed zone: only its requirement, no bosses (no spoilers)");
            }

            // Opperzwam staat erin, maar onbekend tot je hem verslagen hebt.
            net.minecraft.nbt.CompoundTag oz = baas(d, "opperzwam");
            // assertTrue throws on failure, so oz is non-null in the lines after this.
            helper.assertTrue(oz != null && !oz.getBooleanOr("bekend", true), "Opperzwam listed, unknown (???) until beaten");
            // de eerste zeldzame drop: pech 7 van 15, nog niet in bezit
            net.minecraft.nbt.CompoundTag drop = oz.getListOrEmpty("zeldzaam").getCompoundOrEmpty(0);
            helper.assertTrue(drop.getIntOr("pech", 0) == 7 && drop.getIntOr("pity", 0) == 15
                    && !drop.getBooleanOr("heeft", true), "the Zwamzwijntje: dry streak 7/15: " + drop);
            // de kansregel erbij
            helper.assertTrue(drop.getStringOr("regel", "").contains("vadsrijk.vint.pech.kans"),
                    "the chance line: " + drop.getStringOr("regel", ""));
            // het grot-huisdier: 9/25 bij de Zwamgrot-baas
            net.minecraft.nbt.CompoundTag grot = baas(d, "grot_zwamgrot");
            boolean pet = false;
            // A missing Zwamgrot entry becomes an empty list, so the assertion fails with a
            // message instead of a NullPointerException.
            net.minecraft.nbt.ListTag gl = grot == null ? new net.minecraft.nbt.ListTag() : grot.getListOrEmpty("zeldzaam");
            for (int i = 0; i < gl.size(); i++) {
                // Passes if any rare-drop entry shows 9 out of 25.
                pet |= gl.getCompoundOrEmpty(i).getIntOr("pech", 0) == 9 && gl.getCompoundOrEmpty(i).getIntOr("pity", 0) == 25;
            }
            helper.assertTrue(pet, "the cave pet: 9/25 in the Zwamgrot boss: " + gl);
            // de zone-2-baas staat niet in de lijst
            helper.assertTrue(baas(d, "galmwolf") == null, "no zone-2 boss in the list");
            helper.succeed();
        } finally {
            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.TEST_STRENG = false;
        }
    }

    /**
     * De Boormeester: slaapt tot hij ontgrendeld is. Tot dan noemt de toegang het aantal gevonden
     * aanwijzingen en het totaal uit Z2NpcPlekken; na ontgrendelen is hij wakker.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void boormeesterToegang(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer p = GuhMockPlayer.of(helper);
        java.util.function.Function<net.minecraft.server.level.ServerPlayer, Bazenboek.Toegang> regel
                = Bazenboek.REGELS.get("boormeester");
        helper.assertTrue(regel != null, "the Boormeester has a rule");

        Bazenboek.Toegang t = regel.apply(p);
        // Argument 1 of the "asleep" text is the number of clues found; argument 2 is the total.
        helper.assertTrue(!t.ja() && args(t, "vadsrijk.bazenboek.toegang.boormeester.slaapt")[1]
                .equals(0), "asleep, 0 clues: " + t.reden().getString());

        // 2 van de aanwijzingen gevonden
        Questlog.map(p, "z2_aanwijzingen").putBoolean("olievlek", true);
        Questlog.map(p, "z2_aanwijzingen").putBoolean("tweede", true);
        t = regel.apply(p);
        Object[] a = args(t, "vadsrijk.bazenboek.toegang.boormeester.slaapt");
        // The expected total is taken from Z2NpcPlekken.AANWIJZING, so adding clues there does not
        // break the test.
        helper.assertTrue(!t.ja() && a[1].equals(2) && a[2].equals(Z2NpcPlekken.AANWIJZING.size()),
                "still asleep, 2 of the clues: " + t.reden().getString());

        // ontgrendeld: nu wakker
        nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra("z2bazen").putBoolean("boormeester_ontgrendeld", true);
        t = regel.apply(p);
        helper.assertTrue(t.ja() && t.reden().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc
                && tc.getKey().endsWith("boormeester.wakker"), "awake after ontgrendel: right-click the machine");
        helper.succeed();
    }

    /**
     * Een arena met een respawnklok: zolang de baas nog moet terugkomen geeft de toegang geen
     * toestemming (met de resterende tijd); is hij weer aan de beurt, dan is er geen bezwaar.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void arenaOpRespawn(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer p = GuhMockPlayer.of(helper);
        String id = "test:bazenboek";
        BlockPos c = helper.absolutePos(new BlockPos(2, 1, 2));
        nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.registreer(new nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena(
                id, c, 6, c, 900, c.above(3), "vadsrijk.kern.baas.klodderreus"), x -> null);
        try {
            // 15000 ticks at 20 per second is 750 s, or 12:30. 12:29 is also accepted in case a
            // tick passes or the value rounds down.
            nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.testRespawn(id, p.level().getGameTime() + 15000);
            Bazenboek.Toegang t = Bazenboek.arenaToegang(p, id);
            helper.assertTrue(t != null && !t.ja(), "on respawn: not now");
            Object[] a = args(t, "vadsrijk.bazenboek.toegang.terug");
            helper.assertTrue("12:30".equals(a[0]) || "12:29".equals(a[0]), "back in 12:30: " + a[0]);
            // net verslagen: nog geen toegang
            nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.testRespawn(id, -2);
            helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek.arenaToegang(p, id).ja(), "just beaten: back soon");
            // weer aan de beurt: geen bezwaar
            nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.testRespawn(id, -1);
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek.arenaToegang(p, id) == null,
                    "due again (no living boss known): no objection");
            helper.succeed();
        } finally {
            // Unregisters in finally, so the static arena registry keeps no test arena.
            nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.afmelden(id);
        }
    }

    /**
     * Returns the arguments only when the reason is a translatable text with exactly this key. Any
     * other reason fails the test and shows what came back.
     */
    private static Object[] args(Bazenboek.Toegang t, String key) {
        if (t.reden().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc
                && tc.getKey().equals(key)) return tc.getArgs();
        throw new AssertionError("expected " + key + ", got " + t.reden().getContents());
    }

    /** De baas-entry op id uit een scherm (voor de test). */
    @Nullable
    static net.minecraft.nbt.CompoundTag baas(net.minecraft.nbt.CompoundTag scherm, String id) {
        // Returns the first entry with this id across all zones, or null. Closed zones list no
        // bosses, so they never match.
        net.minecraft.nbt.ListTag zl = scherm.getListOrEmpty("zones");
        for (int i = 0; i < zl.size(); i++) {
            net.minecraft.nbt.ListTag bl = zl.getCompoundOrEmpty(i).getListOrEmpty("bazen");
            for (int j = 0; j < bl.size(); j++) {
                if (id.equals(bl.getCompoundOrEmpty(j).getStringOr("id", ""))) return bl.getCompoundOrEmpty(j);
            }
        }
        return null;
    }
}
