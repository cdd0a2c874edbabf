package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.band.Roepen;
import nl.qualero.guhs.feature.erfenis.koppeling.Makelaarsbrief;
import nl.qualero.guhs.feature.erfenis.sherlock.Guhrrit;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Guhs-NPC's en guhs van thuis blijven buiten het Vadsrijk. Deze test vangt de
 * teleport, de spawn, de roep en het bezorgen af.
 */
public class VadsrijkBuitenstaandersGameTests {

    private static final String BATCH = "vadsrijk_buitenstaanders";

    @GuhTest(template = "empty", batch = BATCH)
    public static void makelaarBlijftBuiten(GameTestHelper helper) {
        // Welke entitytypes horen in het Vadsrijk.
        helper.assertTrue(!Buitenstaanders.hoortErbij(ModEntities.GUH_NPC.get()),
                "a Guhs NPC (makelaar, Postguh, cast) does not belong");
        // Guhs NPCs and guhs are refused by entity type, whatever their kind.
        helper.assertTrue(!Buitenstaanders.hoortErbij(ModEntities.GUH.get()),
                "a guh from home does not belong");
        helper.assertTrue(Buitenstaanders.hoortErbij(HuisdierenRegistry.HUISDIER.get()),
                "a Vadsrijk pet belongs");
        helper.assertTrue(Buitenstaanders.hoortErbij(ModEntities.GUH_VIS.get()),
                "the ambient guh fish belongs");
        helper.assertTrue(Buitenstaanders.hoortErbij(EntityType.PIG),
                "vanilla entities are left alone");

        // De makelaar zelf.
        GuhNpcEntity makelaar = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(1, 2, 1));
        // The kind is set before the check; the same makelaar is refused in Vadsrijk.DIM but
        // accepted in the test level's dimension.
        makelaar.setKind(GuhNpcEntity.Kind.MAKELAAR_GUHRRIT);
        helper.assertTrue(Buitenstaanders.weigert(Vadsrijk.DIM, makelaar),
                "the makelaar is refused in the Vadsrijk");
        helper.assertTrue(!Buitenstaanders.weigert(helper.getLevel().dimension(), makelaar),
                "...but not at home");

        // Spelers komen altijd langs.
        ServerPlayer p = GuhMockPlayer.of(helper);
        helper.assertTrue(!Buitenstaanders.weigert(Vadsrijk.DIM, p),
                "players always belong");
        makelaar.discard();

        // De inventaris van thuis reist niet mee: post voor thuis wacht bewaard
        // tot de speler terug is.
        Inventaris.naarRijk(p);
        // The count is read after naarRijk, which fills opgeborgen with the home inventory.
        int voor = Spelers.data(p).opgeborgen.size();
        // While in the Vadsrijk, post goes to the stored home inventory and not the live one.
        Inventaris.legThuis(p, new ItemStack(Items.PAPER));
        helper.assertTrue(!p.getInventory().contains(new ItemStack(Items.PAPER)),
                "the post is not in the Vadsrijk inventory");
        helper.assertTrue(Spelers.data(p).opgeborgen.size() == voor + 1,
                "the post waits with the home inventory");
        // Terug thuis ligt de post in de inventaris.
        Inventaris.naarThuis(p);
        helper.assertTrue(p.getInventory().contains(new ItemStack(Items.PAPER)),
                "back home the post is in the inventory");

        // When the Vadsrijk level isn't loaded, this whole block is skipped and the test still
        // succeeds.
        ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
        if (vr != null) {
            BlockPos plek = new BlockPos(8, 65, 8);
            // Loading the chunk first keeps the spawn and addFreshEntity checks from failing on an
            // unloaded chunk.
            vr.getChunk(plek); // een chunk om op te spawnen
            // Guhrrit mag er nooit verschijnen.
            helper.assertTrue(Guhrrit.verschijn(vr, plek) == null,
                    "Guhrrit does not appear in the Vadsrijk");
            // Ook geen makelaar die direct in het Vadsrijk gespawnd wordt.
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(vr, EntitySpawnReason.TRIGGERED);
            npc.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5);
            // addFreshEntity returns false when the entity is refused.
            helper.assertTrue(!vr.addFreshEntity(npc),
                    "a makelaar spawned in the Vadsrijk is refused");

            // Hem rechtstreeks naar het Vadsrijk sturen wordt geweigerd.
            GuhNpcEntity buiten = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(1, 2, 1));
            Entity aangekomen = buiten.teleport(new TeleportTransition(vr,
                    Vec3.atBottomCenterOf(plek), Vec3.ZERO, 0, 0, Set.of(), TeleportTransition.DO_NOTHING));
            // A cancelled teleport returns null and leaves the entity alive where it was.
            helper.assertTrue(aangekomen == null && buiten.isAlive(),
                    "the trip in is cancelled, he stays home");
            buiten.discard();

            // Vanuit het Vadsrijk kan geen guh geroepen worden.
            ServerLevel thuis = helper.getLevel();
            // The position is saved so the player can be sent back home afterwards.
            Vec3 terug = p.position();
            p.teleport(new TeleportTransition(vr, Vec3.atBottomCenterOf(plek), Vec3.ZERO, 0, 0, Set.of(),
                    TeleportTransition.DO_NOTHING));
            // A random UUID is enough; the expected outcome depends on where the player is, not
            // which guh is called.
            helper.assertTrue(Roepen.roep(p, UUID.randomUUID()) == Roepen.Uitkomst.NIET_THUIS,
                    "no guh can be called into the Vadsrijk");

            // Post bezorgen in het Vadsrijk brengt geen Postguh.
            Makelaarsbrief.bezorgPost(p, new ItemStack(Items.PAPER), Component.literal("test"));
            // Only a 6-block box around the player is searched for a Postguh.
            helper.assertTrue(vr.getEntitiesOfClass(GuhNpcEntity.class,
                            p.getBoundingBox().inflate(6)).isEmpty(),
                    "no Postguh in the Vadsrijk");

            // terug naar huis
            p.teleport(new TeleportTransition(thuis, terug, Vec3.ZERO, 0, 0, Set.of(),
                    TeleportTransition.DO_NOTHING));
        }

        helper.succeed();
    }
}
