package nl.qualero.guhs.feature.vadsrijk.npc;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Quests met wezens tegen de spawners van de wereld: kan er voor elk doel iets spawnen,
 * blijven de Z7-straatspawners in hun straat, en is een kleine guh in het gras aan te klikken.
 */
public class VadsrijkQuestWezensGameTests {

    private static final String batch = "vadsrijk_questwezens";

    /**
     * The registry key string, "namespace:path", is what the "guhs:vr_z7_mob_..." prefixes below
     * are matched against.
     */
    private static String type(Spawners.Spawner s) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(s.type().get()).toString();
    }

    /** Alle niet-stad-gebieden binnen de straal van de spawner, op een rooster bemonsterd. */
    private static List<String> gebieden(Spawners.Spawner s) {
        List<String> uit = new ArrayList<>();
        int r = s.straal();
        // Samples a 7x7 grid with a step of r/3, at least 1. Example: r = 10 gives step 3 and
        // offsets -9..9; the corner (9, 9) is skipped because 162 > 100.
        int stap = Math.max(1, r / 3);
        for (int dx = -stap * 3; dx <= stap * 3; dx += stap) {
            for (int dz = -stap * 3; dz <= stap * 3; dz += stap) {
                if (dx * dx + dz * dz > r * r) continue;
                // bij een grot-spawner telt de hoogte halverwege minY en maxY
                var c = s.centrum();
                var g = nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(
                        c.getX() + dx + 0.5,
                        s.grot() ? (s.minY() + s.maxY()) / 2.0 : c.getY(),
                        c.getZ() + dz + 0.5);
                // Town areas are dropped and each area id is listed once, in the order first
                // found.
                if (g != null && !g.stad() && !uit.contains(g.id())) uit.add(g.id());
            }
        }
        return uit;
    }

    /** Kan er voor elke wezens-quest iets spawnen? */
    @GuhTest(template = "empty", batch = batch, timeoutTicks = 200)
    public static void elkeWezenQuestKan(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            for (Quest.Doel d : q.doelen()) {
                // Loot goals only count when they have a drop chance. Cheer-up and elite goals use
                // their target instead of a source.
                boolean buit = d.type() == Quest.Doel.Type.VERZAMEL && d.kans() > 0;
                if (!buit && d.type() != Quest.Doel.Type.OPVROLIJK && d.type() != Quest.Doel.Type.ELITE) continue;
                // An empty source means any mob, written "*", which any remaining spawner
                // satisfies.
                String doel = buit ? (d.bron().isEmpty() ? "*" : d.bron()) : d.doel();
                // test-, kerker- en raid-spawners tellen niet mee
                boolean kan = Spawners.alle().stream()
                        .filter(s -> !s.id().startsWith("test:") && !s.id().startsWith("z7kerker:")
                                && !s.id().startsWith("z8kerker:") && !s.id().startsWith("z8raid:"))
                        .anyMatch(s -> doel.equals("*")
                                || gebieden(s).stream().anyMatch(g -> NpcHaken.pastMob(doel, type(s), g)));
                if (!kan) fout.add(q.id() + ": nothing spawns for " + doel);
            }
        }
        LogUtils.getLogger().info("[questwezens] {} problems: {}", fout.size(), fout);
        helper.assertTrue(fout.isEmpty(), String.join("; ", fout));
        helper.succeed();
    }

    /** De straatspawners van Z7 blijven op straat en in hun eigen straat. */
    @GuhTest(template = "empty", batch = batch)
    public static void stilleStraten(GameTestHelper helper) {
        int n = 0;
        for (var s : Spawners.alle()) {
            if (s.id().startsWith("z7wezens:z7w_straat_")) {
                n++;
                // Street spawners must be cave-style, so their height is fixed by minY..maxY, and
                // must stay in 62-66.
                helper.assertTrue(s.grot() && s.minY() >= 62 && s.maxY() <= 66,
                        s.id() + ": on the street, never on a roof");
                helper.assertTrue(gebieden(s).stream().allMatch(g -> g.startsWith("z7_stil_")),
                        s.id() + ": in its street: " + gebieden(s));
            }
            if (s.id().startsWith("z7wezens:")) {
                // een spawner die helemaal in de veilige stad ligt, spawnt nooit iets
                helper.assertFalse(gebieden(s).isEmpty(),
                        s.id() + ": its whole circle is in the safe town, nothing can spawn");
            }
        }
        // Requires at least 14 street spawners, so a renamed id prefix cannot let the loop pass
        // with nothing checked.
        helper.assertTrue(n >= 14, "street spawners: " + n);
        // elke straat van een groep heeft een spawner van de juiste soort en een trackerplek
        nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalPlekken.GEBIED_KEUZE.forEach((groep, straten) -> {
            // Maps each group to a mob prefix. The fallback "automaat" is a prefix match, so any
            // automaat_ variant satisfies it.
            String soort = groep.equals("z7_poetsers") ? "automaat_poetser"
                    : groep.equals("z7_bezorgers") ? "automaat_bezorger"
                    : groep.equals("z7_dempers") ? "demper" : "automaat";
            for (String st : straten) {
                helper.assertTrue(Spawners.alle().stream().anyMatch(s1 -> type(s1)
                        .startsWith("guhs:vr_z7_mob_" + soort) && gebieden(s1).contains(st)),
                        groep + ": " + st + " has no " + soort);
                // Both the street and its group need a tracker position, looked up without a
                // player.
                helper.assertTrue(QuestPlek.pos(null, "gebied:" + st) != null
                        && QuestPlek.pos(null, "gebied:" + groep) != null, st + ": tracker spot");
            }
        });
        // de veren vallen van Poetsers en Bezorgers, niet van Dempers
        String veer = Quests.van("z7_hq03_raderstation").doelen().get(1).bron();
        helper.assertTrue(NpcHaken.pastMob(veer, "guhs:vr_z7_mob_automaat_poetser", "z7_stil_ertsplein")
                        && NpcHaken.pastMob(veer, "guhs:vr_z7_mob_automaat_bezorger", "")
                        && !NpcHaken.pastMob(veer, "guhs:vr_z7_mob_demper", "z7_stil_ertsplein"),
                "the gear springs drop from Poetsers and Bezorgers");
        // elke soort Demper telt voor het doel
        String demper = Quests.van("z7_hq02_stille_bevel").doelen().get(3).doel();
        // The empty suffix is the plain Demper; the others are its variants.
        for (String k : new String[]{"", "_toeteraar", "_rookguh", "_posterplakker"}) {
            helper.assertTrue(NpcHaken.pastMob(demper, "guhs:vr_z7_mob_demper" + k, ""),
                    "every kind of Demper counts: " + k);
        }
        helper.succeed();
    }

    /**
     * Een kleine guh (schaal 0.42) in hoog gras is aan te klikken, maar niet door een muur,
     * niet als je ernaast kijkt en niet als het blok geen plant is.
     */
    @GuhTest(template = "empty", batch = batch)
    public static void npcInHetGras(GameTestHelper helper) {
        var sl = helper.getLevel();
        BlockPos gras = helper.absolutePos(new BlockPos(1, 2, 3));
        // een open gang met een grasvloer
        for (int z = -4; z <= 2; z++) {
            for (int x = -1; x <= 1; x++) {
                // Flag 2 only notifies clients, so building the corridor triggers no neighbour
                // updates.
                sl.setBlock(gras.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                for (int y = 0; y <= 2; y++) {
                    sl.setBlock(gras.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        sl.setBlock(gras, Blocks.SHORT_GRASS.defaultBlockState(), 2);
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.COMMAND);
        // Scale 0.42 shrinks the guh. refreshDimensions makes its hitbox follow the new scale
        // before the click checks.
        g.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(0.42);
        g.refreshDimensions();
        g.snapTo(gras.getX() + 0.5, gras.getY(), gras.getZ() + 0.5, 0, 0);
        sl.addFreshEntity(g);
        ServerPlayer p = GuhMockPlayer.of(helper);
        // de speler staat voor het gras en kijkt net onder het midden van het grasblok
        p.snapTo(gras.getX() + 0.5, gras.getY(), gras.getZ() - 1.5, 0, 0);
        var ogen = net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES;
        // Aims 0.35 below the block centre, about 0.15 above the cell floor, where the shrunken
        // guh's hitbox is.
        net.minecraft.world.phys.Vec3 doel = net.minecraft.world.phys.Vec3.atCenterOf(gras).add(0, -0.35, 0);
        p.lookAt(ogen, doel);
        helper.assertTrue(NpcKlik.achter(p, gras) == g,
                "the baby guh in the grass is clicked");

        // niet door een muur heen
        for (int y = 0; y <= 2; y++) sl.setBlock(gras.north().above(y), Blocks.STONE.defaultBlockState(), 2);
        helper.assertTrue(NpcKlik.achter(p, gras) == null,
                "not through a wall");
        // en niet als je ernaast kijkt
        for (int y = 0; y <= 2; y++) sl.setBlock(gras.north().above(y), Blocks.AIR.defaultBlockState(), 2);
        // Aims 3 blocks to the side, so the ray misses the guh.
        p.lookAt(ogen, doel.add(3, 0, 0));
        helper.assertTrue(NpcKlik.achter(p, gras) == null,
                "not when looking past it");
        // Restores the aim, so in the last check only the block type differs.
        p.lookAt(ogen, doel);

        // op een blok dat geen plant is blijft de klik bij het blok
        sl.setBlock(gras, Blocks.TORCH.defaultBlockState(), 2);
        helper.assertTrue(NpcKlik.achter(p, gras) == null,
                "not a plant: that block stays the click");
        g.discard();
        helper.succeed();
    }

}
