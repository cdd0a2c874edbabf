/*
 * Manages thin guhs kept in cells, each tagged with its own cell position. controleer spawns a new
 * guh in every loaded cell whose own guh is missing or already freed. klik handles feeding: a
 * nibble in the main hand, given to a cell guh this player has not fed yet, uses one item, tags
 * the guh with the player's UUID, adds it to VRIJ and raises the player's saved GERED counter.
 * isVrij also fills the weak VRIJ set lazily from those tags, so a guh reloaded later still counts
 * as freed.
 */
package nl.qualero.guhs.feature.guheinde;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Magere guhs in cellen in het Guheinde. Een lege cel krijgt bij een controle een nieuwe magere
 * guh; een speler die er een met een knabbel voert, bevrijdt hem (één keer per speler per guh),
 * en dat telt mee in {@link #GERED}.
 */
public final class MagereCellen {
    /** Hoeveel magere guhs de speler in het Guheinde voerde. */
    public static final String GERED = "guhs_guheinde_gered";
    /** Tag met de cel van een magere guh: {@code CEL + x,y,z}. */
    private static final String CEL = "guhs_guheinde_cel:";
    /** Tag per speler die de guh voerde: {@code GEVOERD + uuid}. */
    private static final String GEVOERD = "guhs_guheinde_gevoerd:";

    /** De bevrijde guhs die nog in de wereld zijn. */
    private static final Set<GuhEntity> VRIJ = Collections.newSetFromMap(new WeakHashMap<>());

    private MagereCellen() {
    }

    /** De cel waar deze guh thuishoort, of null als hij geen celguh is. */
    @Nullable
    public static BlockPos thuis(GuhEntity guh) {
        // Only the first tag starting with CEL is read; if that tag is malformed, the result is
        // null and later tags are not tried.
        for (String tag : guh.entityTags()) {
            if (!tag.startsWith(CEL)) continue;
            // Example: the tag suffix "4,65,-12" splits into three parts and gives position 4, 65,
            // -12; two or four parts give null.
            String[] d = tag.substring(CEL.length()).split(",");
            if (d.length != 3) return null;
            try {
                return new BlockPos(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Heeft deze speler de guh al gevoerd? */
    public static boolean heeftGevoerd(GuhEntity guh, UUID speler) {
        // The tag holds the UUID in its standard string form, which is exactly what klik writes.
        return guh.entityTags().contains(GEVOERD + speler);
    }

    /** De bevrijde guhs die nog leven. */
    public static List<GuhEntity> vrij() {
        // The weak set is read under the same lock as every write, and callers get a snapshot list
        // rather than the set itself.
        synchronized (VRIJ) {
            List<GuhEntity> uit = new ArrayList<>();
            for (GuhEntity g : VRIJ) {
                // Entries stay in the weak set until garbage collection, so dead or removed guhs
                // are filtered out here.
                if (g.isAlive() && !g.isRemoved()) uit.add(g);
            }
            return uit;
        }
    }

    /** Een nieuwe magere guh in de cel. */
    public static GuhEntity nieuweMagere(ServerLevel level, BlockPos cel) {
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.STRUCTURE);
        guh.setVariant(GuhVariant.MAGER);
        // Writes the cell in the x,y,z form that thuis parses back.
        guh.addTag(CEL + cel.getX() + "," + cel.getY() + "," + cel.getZ());
        // Places the guh at the horizontal center of the cell block (x+0.5, z+0.5) at the cell's
        // y. The yaw is random in 0–360 and the pitch is level.
        guh.snapTo(cel.getX() + 0.5, cel.getY(), cel.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // Marks the guh as persistent so it does not despawn when no player is near.
        guh.setPersistenceRequired();
        level.addFreshEntity(guh);
        return guh;
    }

    /**
     * Vult elke geladen cel zonder eigen magere guh met een nieuwe, en geeft de nieuwe terug.
     * {@code bij} is waar de controle vandaan komt (de speler).
     */
    public static List<GuhEntity> controleer(ServerLevel level, List<BlockPos> cellen, Vec3 bij) {
        List<GuhEntity> nieuw = new ArrayList<>();
        for (BlockPos cel : cellen) {
            // Cells in unloaded chunks are skipped and get no guh until a later check finds them
            // loaded.
            if (!level.isLoaded(cel)) continue;
            // A cell counts as taken only by a living guh within 2 blocks of the cell that has
            // this exact cell in its tag and is not freed. A freed guh still standing in its cell
            // therefore does not stop a new one from spawning.
            boolean bezet = !level.getEntitiesOfClass(GuhEntity.class, new AABB(cel).inflate(2.0),
                    g -> g.isAlive() && cel.equals(thuis(g)) && !isVrij(g)).isEmpty();
            if (!bezet) nieuw.add(nieuweMagere(level, cel));
        }
        return nieuw;
    }

    private static boolean isVrij(GuhEntity guh) {
        // Fills VRIJ lazily: after a reload the set starts empty, and the GEVOERD tags restore the
        // freed state the first time a guh is checked.
        synchronized (VRIJ) {
            if (VRIJ.contains(guh)) return true;
            for (String tag : guh.entityTags()) {
                if (tag.startsWith(GEVOERD)) {
                    VRIJ.add(guh);
                    return true;
                }
            }
            return false;
        }
    }

    /** Voeren: een knabbel op een celguh die deze speler nog niet voerde. */
    static void klik(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, so only the main-hand pass is handled and one
        // click feeds once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Only guhs with a readable cell tag can be fed.
        if (!(event.getTarget() instanceof GuhEntity guh) || thuis(guh) == null) return;
        // Feeding runs only for a ServerPlayer, that is, on the server.
        if (!(event.getEntity() instanceof ServerPlayer speler)) return;
        ItemStack hand = speler.getMainHandItem();
        if (!GuheindeReis.isKnabbel(hand) || heeftGevoerd(guh, speler.getUUID())) return;
        // Players in creative mode keep their nibble.
        if (!speler.getAbilities().instabuild) hand.shrink(1);
        // This tag blocks a second feed by the same player. It also makes isVrij treat the guh as
        // freed, even after a reload.
        guh.addTag(GEVOERD + speler.getUUID());
        synchronized (VRIJ) {
            VRIJ.add(guh);
        }
        // Adds one to GERED in the player's saved quest data; a missing value reads as 0, so the
        // first feed stores 1.
        GuhQuests.saved(speler).putInt(GERED, GuhQuests.saved(speler).getIntOr(GERED, 0) + 1);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Canceling with SUCCESS ends handling of this click here, so no other interaction runs
        // for it.
        event.setCanceled(true);
    }
}
