/*
 * Game tests for choosing the family on a habitat board. Each test places a board on a floor
 * template, assigns a species and reads member roles and UUIDs through the board entity captured
 * in the lambdas. It then waits ticks for animals to spawn, calls zetFamilie with a role per slot
 * and checks both the board's view and the ThuisDier entities found around it. familie() collects
 * only live entities bound to this board, and tel() counts them by variant. The delays matter
 * because spawning and swapping happen in the world after the call, so counting right away would
 * see a stale set.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.gametest.GuhTest;

public class VerblijfFamilieGameTests {
    private static final String BATCH = "safari_verblijf_familie";
    private static final String VLOER = "px_test_16";
    /**
     * The position is relative to the test structure. bord() and familie() both convert it with
     * absolutePos, so the entity filter compares world positions.
     */
    private static final BlockPos BORD = new BlockPos(8, 1, 8);

    /** Een bord midden op een vloer, opgeleverd voor {@code soort}. */
    private static VerblijfsbordBlockEntity bord(GameTestHelper helper, String soort) {
        helper.setBlock(BORD, VerblijfFeature.BORD.get().defaultBlockState());
        // The block must be set first so the level creates the block entity. A failed cast or a
        // null result ends the test here.
        VerblijfsbordBlockEntity be = (VerblijfsbordBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(BORD));
        helper.assertTrue(be != null, "the board has its block entity");
        // Assigns the species, with the second argument left null.
        be.plaats(helper.getLevel(), null, soort);
        be.zetStraal(helper.getLevel(), 8);
        return be;
    }

    private static List<ThuisDier> familie(GameTestHelper helper) {
        BlockPos m = helper.absolutePos(BORD);
        // The 40-block box only bounds the search. What makes an entity a member is the match of
        // bord() against this board's position, and removed entities that are still listed are
        // skipped.
        return helper.getLevel().getEntitiesOfClass(ThuisDier.class,
                new AABB(m).inflate(40),
                d -> !d.isRemoved() && d.bord().equals(m));
    }

    private static long tel(List<ThuisDier> f, String rol) {
        // Counts members whose variant string equals the role, for example "baby".
        return f.stream().filter(d -> d.variant().equals(rol)).count();
    }

    /** Een vers bord vraagt een familie, en de groep krijgt de standaardfamilie. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void standaardFamilie(GameTestHelper helper) {
        VerblijfsbordBlockEntity be = bord(helper, "leeuw");
        // A fresh board reports no choice yet, but rol(i) already returns the defaults from
        // FAMILIE.
        helper.assertTrue(!be.familieGekozen(), "not chosen yet: the dialog opens");
        for (int i = 0; i < VerblijfsbordBlockEntity.FAMILIE.length; i++) {
            helper.assertTrue(be.rol(i).equals(VerblijfsbordBlockEntity.FAMILIE[i]),
                    "member " + i + " is " + VerblijfsbordBlockEntity.FAMILIE[i]);
        }
        // Five ticks let the board spawn its members before they are counted.
        helper.runAfterDelay(5, () -> {
            List<ThuisDier> f = familie(helper);
            // Four entities with counts 1/1/2 pins the default family to one man, one vrouw and
            // two babies.
            helper.assertTrue(f.size() == 4 && tel(f, "man") == 1 && tel(f, "vrouw") == 1 && tel(f, "baby") == 2,
                    "1 male, 1 female, 2 little ones");
            helper.succeed();
        });
    }

    /** Alleen wisselen wat je anders wilt: de rest loopt gewoon door, en niemand komt dubbel. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 60)
    public static void eigenFamilieWisseltZonderDubbelen(GameTestHelper helper) {
        VerblijfsbordBlockEntity be = bord(helper, "leeuw");
        // Het kleine krijgt een naam; die mag niet verloren gaan omdat je van rol wisselt.
        be.hernoem(helper.getLevel(), 2, "Simba");
        helper.runAfterDelay(5, () -> {
            // The UUIDs are captured before the change so each slot can be compared afterwards.
            UUID man = be.lid(0), vrouw = be.lid(1), welp = be.lid(2), tweede = be.lid(3);
            // Only slot 2 changes role, from baby to vrouw. The assertions below expect only that
            // slot to get a new UUID and the old animal to be gone from the level right after the
            // call.
            helper.assertTrue(be.zetFamilie(helper.getLevel(), new String[] {"man", "vrouw", "vrouw", "baby"}),
                    "a valid family");
            helper.assertTrue(be.familieGekozen(), "chosen");
            // De drie die hetzelfde blijven zijn dezelfde dieren — zelfde UUID.
            helper.assertTrue(man.equals(be.lid(0)) && vrouw.equals(be.lid(1)) && tweede.equals(be.lid(3)),
                    "the unchanged members stay the same animals");
            // Het kleine wisselde van rol: de oude is weg en er is een nieuwe.
            helper.assertTrue(!welp.equals(be.lid(2)) && helper.getLevel().getEntity(welp) == null,
                    "the changed member is swapped: the old one is gone");
            // A second delay lets the replacement spawn before the count, so four means the old
            // cub was not kept next to the new lioness.
            helper.runAfterDelay(5, () -> {
                List<ThuisDier> f = familie(helper);
                helper.assertTrue(f.size() == 4, "still four, never more (" + f.size() + ")");
                helper.assertTrue(tel(f, "man") == 1 && tel(f, "vrouw") == 2 && tel(f, "baby") == 1,
                        "a lion, two lionesses, one cub");
                // En de naam blijft bij het dier.
                Entity entiteit = helper.getLevel().getEntity(be.lid(2));
                // The name was set before the role change. It must survive both on the board
                // (naam(2)) and as the custom name on the new entity.
                helper.assertTrue(be.naam(2).equals("Simba")
                        && entiteit instanceof ThuisDier d
                        && d.getCustomName() != null && d.getCustomName().getString().equals("Simba"),
                        "the name stays");
                // Opnieuw: hetzelfde is hetzelfde, dus er gebeurt niets.
                helper.assertTrue(be.zetFamilie(helper.getLevel(), new String[] {"man", "vrouw", "vrouw", "baby"})
                        && familie(helper).size() == 4,
                        "the same choice again changes nothing");
                // Repeating an identical choice still returns true and leaves the count at four.
                helper.succeed();
            });
        });
    }

    /** Zonder ouder, met onzin of met te weinig leden wordt er niets gewisseld. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void minstensEenOuder(GameTestHelper helper) {
        VerblijfsbordBlockEntity be = bord(helper, "zebra");
        helper.runAfterDelay(5, () -> {
            // Slot 0's UUID proves below that the rejected calls did not swap any animal.
            UUID eerste = be.lid(0);
            // Three rejections: no parent role at all, an unknown role "draak", and two roles
            // where four slots exist. Each must return false.
            helper.assertTrue(!be.zetFamilie(helper.getLevel(), new String[] {"baby", "baby", "baby", "baby"}),
                    "four little ones alone: no");
            helper.assertTrue(!be.zetFamilie(helper.getLevel(), new String[] {"man", "draak", "baby", "baby"}),
                    "nonsense: no");
            helper.assertTrue(!be.zetFamilie(helper.getLevel(), new String[] {"man", "vrouw"}), "too few: no");
            // After the rejections, slot 0 keeps its animal and its "man" role, and the family
            // still counts as not chosen.
            helper.assertTrue(eerste.equals(be.lid(0)) && be.rol(0).equals("man") && !be.familieGekozen(),
                    "nothing changed");
            helper.succeed();
        });
    }

    /** Welke soorten een zichtbaar geslacht hebben, en welke rol een "ouder" krijgt. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void geslachtAlleenBijVerschil(GameTestHelper helper) {
        // heeftGeslacht is static and depends only on the species key.
        for (var ziet : List.of("leeuw", "olifant", "giraffe", "nijlpaard"))
            helper.assertTrue(VerblijfsbordBlockEntity.heeftGeslacht(ziet), ziet + ": male and female look different");
        for (var allemaalHetzelfde : List.of("zebra", "struisvogel", "pinguin", "stokstaartje"))
            helper.assertTrue(!VerblijfsbordBlockEntity.heeftGeslacht(allemaalHetzelfde),
                    allemaalHetzelfde + ": male and female look the same");

        // Ostriches have no visible sex, so the placeholder role "ouder" is resolved by the board
        // into a real role.
        VerblijfsbordBlockEntity be = bord(helper, "struisvogel");
        helper.runAfterDelay(5, () -> {
            // Met één ouder wordt die ouder een vrouw.
            helper.assertTrue(be.zetFamilie(helper.getLevel(), new String[] {"baby", "baby", "ouder", "baby"}),
                    "one parent, three chicks");
            // With a single "ouder", that slot becomes "vrouw".
            helper.assertTrue(be.rol(2).equals("vrouw"),
                    "the one new parent is a female (she lays the egg): " + be.rol(2));
            // En bij twee ouders komt er een man bij.
            helper.assertTrue(be.zetFamilie(helper.getLevel(), new String[] {"ouder", "baby", "ouder", "baby"}),
                    "two parents");
            // With two "ouder" slots, the first (slot 0) becomes "man" and the second (slot 2)
            // becomes "vrouw".
            helper.assertTrue(be.rol(0).equals("man") && be.rol(2).equals("vrouw"),
                    "then a male joins: " + be.rol(0) + "/" + be.rol(2));
            helper.runAfterDelay(5, () -> {
                List<ThuisDier> f = familie(helper);
                // Two babies out of four confirms that the placeholders were resolved to parent
                // roles and not counted as babies.
                helper.assertTrue(f.size() == 4 && tel(f, "baby") == 2, "four, two chicks (" + f.size() + ")");
                helper.succeed();
            });
        });
    }

    /** Twee aankruisen van hetzelfde geslacht mag: dan heb je twee hengsten of twee merries. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 60)
    public static void geslachtKiezenTweeHetzelfde(GameTestHelper helper) {
        // Zebras have no visible sex, yet explicit "man" and "vrouw" are still accepted, and two
        // of the same are allowed.
        VerblijfsbordBlockEntity be = bord(helper, "zebra");
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(be.zetFamilie(helper.getLevel(), new String[] {"vrouw", "vrouw", "baby", "baby"}),
                    "two females");
            helper.assertTrue(be.rol(0).equals("vrouw") && be.rol(1).equals("vrouw"),
                    "two females: " + be.rol(0) + "/" + be.rol(1));
            // Daarna twee mannen: de vrouwen worden gewisseld.
            helper.assertTrue(be.zetFamilie(helper.getLevel(), new String[] {"man", "man", "baby", "baby"}),
                    "two males");
            // Going from two females to two males changes slots 0 and 1, so both parents are
            // swapped.
            helper.assertTrue(be.rol(0).equals("man") && be.rol(1).equals("man"),
                    "two males: " + be.rol(0) + "/" + be.rol(1));
            helper.runAfterDelay(5, () -> {
                List<ThuisDier> f = familie(helper);
                // Two males and two babies among four entities shows that the swapped females were
                // removed and not left beside their replacements.
                helper.assertTrue(f.size() == 4 && tel(f, "man") == 2 && tel(f, "baby") == 2,
                        "two males, two foals (" + f.size() + ")");
                helper.succeed();
            });
        });
    }
}
