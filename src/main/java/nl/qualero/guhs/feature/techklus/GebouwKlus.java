package nl.qualero.guhs.feature.techklus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.techmachine.PlantagebakBlockEntity;
import nl.qualero.guhs.world.TikWacht;

/**
 * De bouwklus: een vrije Guh met de klus-tag loopt naar een plantagebak met een boom,
 * hakt die om en stopt de buit in de dichtstbijzijnde kist of ton.
 */
public final class GebouwKlus {

    public static final String TAG = "guhs_gebouwklus";

    /** Straal waarin een Guh voor een boom gezocht wordt. */
    public static final int BEREIK = 12;

    /** Straal waarin een kist voor de buit gezocht wordt. */
    public static final int KIST_BEREIK = 4;

    /** Hoelang het hakken duurt. */
    public static final int HAK_TICKS = 50;

    /** Hoelang hij er maximaal mee bezig blijft. */
    public static final int MAX_TICKS = 600;

    /** Elke zoveel ticks kijkt een bak of er een Guh vrij is voor de boom. */
    private static final int ROEP_ELKE = 40;

    /**
     * One running job. hak stays -1 while the Guh walks and counts hacking ticks from 0 once it
     * has arrived.
     */
    private static final class Taak {
        final ServerLevel level;
        final BlockPos kern;
        final UUID guh;
        int ticks;
        int hak = -1;

        Taak(ServerLevel level, BlockPos kern, UUID guh) {
            this.level = level;
            this.kern = kern;
            this.guh = guh;
        }
    }

    /** dimensie@kern → lopende taak. */
    private static final Map<String, Taak> TAKEN = new ConcurrentHashMap<>();

    static void register() {
        TikWacht.post(GebouwKlus.class.getSimpleName() + ":" + 73, e -> tik(e.getServer()));
    }

    /**
     * The key holds the dimension and the packed position, so the same coordinates in two
     * dimensions never clash.
     */
    private static String sleutel(ServerLevel level, BlockPos kern) {
        return level.dimension().identifier() + "@" + kern.asLong();
    }

    /** Sjort er al iemand aan dit gat? */
    public static boolean bezig(ServerLevel level, BlockPos kern) {
        return TAKEN.containsKey(sleutel(level, kern));
    }

    /**
     * Is er een boom én een vrije Guh? Dan krijgt die Guh de taak.
     */
    public static void roep(ServerLevel level, PlantagebakBlockEntity bak) {
        // een bak met eigenaar of zonder boom blijft ongemoeid
        if (bak.eigenaar() != null || !bak.heeftBoom()) return;
        // uitgesmeerd over de ticks, per bak verschoven
        if ((level.getGameTime() + bak.getBlockPos().hashCode()) % ROEP_ELKE != 0) return;

        BlockPos kern = bak.getBlockPos();
        String k = sleutel(level, kern);
        // Only one job per bak. A bak that already has a job starts no second one.
        if (TAKEN.containsKey(k)) return;

        GuhEntity guh = kies(level, kern);
        if (guh != null) {
            TAKEN.put(k, new Taak(level, kern.immutable(), guh.getUUID()));
        }
    }

    @Nullable
    private static GuhEntity kies(ServerLevel level, BlockPos kern) {
        // Guhs that already have a job are skipped, so no Guh ever works two trees at once.
        List<UUID> bezet = new ArrayList<>();
        for (Taak t : TAKEN.values()) {
            bezet.add(t.guh);
        }
        GuhEntity beste = null;
        double afstand = Double.MAX_VALUE;
        // The search box reaches BEREIK (12) blocks around the bak. The one nearest the bak's
        // centre, by squared distance, wins.
        for (GuhEntity g : level.getEntitiesOfClass(GuhEntity.class, new AABB(kern).inflate(BEREIK),
                k -> k.isAlive() && k.entityTags().contains(TAG) && !bezet.contains(k.getUUID()))) {
            double d = g.distanceToSqr(Vec3.atCenterOf(kern));
            if (d < afstand) {
                afstand = d;
                beste = g;
            }
        }
        return beste;
    }

    private static void tik(MinecraftServer server) {
        // Jobs are removed through the iterator, so they can end during the loop.
        Iterator<Map.Entry<String, Taak>> it = TAKEN.entrySet().iterator();
        while (it.hasNext()) {
            Taak t = it.next().getValue();
            if (stap(t)) continue;
            // klaar, mislukt, of de boom/Guh is weg: bijl weg en taak opruimen
            Entity e = t.level.getEntity(t.guh);
            // Ending a job empties the main hand, whatever it holds by then.
            if (e instanceof GuhEntity g) {
                g.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
            it.remove();
        }
    }

    /** @return false zodra de klus afgelopen of zinloos is. */
    private static boolean stap(Taak t) {
        ServerLevel level = t.level;
        // ticks counts walking and hacking together, so any job ends after 600 ticks in total.
        if (++t.ticks > MAX_TICKS) return false;
        if (!level.isLoaded(t.kern)) return false;
        if (!(level.getBlockEntity(t.kern) instanceof PlantagebakBlockEntity bak) || !bak.heeftBoom()) return false;
        if (!(level.getEntity(t.guh) instanceof GuhEntity guh) || !guh.isAlive()) return false;

        BlockPos voor = t.kern.relative(bak.voor());
        Vec3 stam = Vec3.atCenterOf(bak.plantPlek());

        // The Guh has arrived once it is within 2.5 blocks (6.25 squared) of the spot in front of
        // the bak.
        if (t.hak < 0) {
            // nog lopen naar de plek voor de bak
            if (guh.distanceToSqr(Vec3.atBottomCenterOf(voor)) > 2.5 * 2.5) {
                // ticks is raised before this check, so the path is set again on ticks 1, 21, 41
                // and so on, once every 20 ticks.
                if (t.ticks % 20 == 1) {
                    guh.getNavigation().moveTo(voor.getX() + 0.5, voor.getY(), voor.getZ() + 0.5, 1.0);
                }
                return true;
            }
            guh.getNavigation().stop();
            guh.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            t.hak = 0;
        }

        guh.getLookControl().setLookAt(stam.x, stam.y, stam.z);
        t.hak++;
        // With HAK_TICKS at 50 this gives five swings, at hak 10, 20, 30, 40 and 50, and the tree
        // falls after the last one.
        if (t.hak % 10 == 0) {
            guh.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, t.kern, SoundEvents.WOOD_HIT, SoundSource.NEUTRAL, 0.8F,
                    0.9F + guh.getRandom().nextFloat() * 0.3F);
            // houtsplinters van de stam
            BlockState hout = level.getBlockState(BlockPos.containing(stam));
            if (!hout.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hout),
                        stam.x, stam.y, stam.z, 6, 0.3, 0.3, 0.3, 0.05);
            }
        }
        if (t.hak < HAK_TICKS) return true;

        // omver: de buit gaat naar de dichtstbijzijnde kist, wat niet past valt voor de bak
        for (ItemStack buit : bak.hak(guh)) {
            // Each stack is placed on its own. Whatever has no room drops in front of the bak.
            ItemStack rest = berg(level, t.kern, buit);
            if (!rest.isEmpty()) {
                Block.popResource(level, voor, rest);
            }
        }
        return false;
    }

    /** Stopt de stapel in de dichtstbijzijnde kist of ton. Geeft terug wat er niet past. */
    private static ItemStack berg(ServerLevel level, BlockPos kern, ItemStack stack) {
        BlockPos beste = null;
        double afstand = Double.MAX_VALUE;
        // The box is 9×4×9 blocks: 4 to each side, from one below the bak to two above it.
        for (BlockPos p : BlockPos.betweenClosed(kern.offset(-KIST_BEREIK, -1, -KIST_BEREIK),
                kern.offset(KIST_BEREIK, 2, KIST_BEREIK))) {
            if (!(level.getBlockEntity(p) instanceof Container)) continue;
            // The bak is itself a Container and must not take its own loot.
            if (level.getBlockEntity(p) instanceof PlantagebakBlockEntity) continue;
            boolean kist = level.getBlockState(p).getBlock() instanceof ChestBlock || level.getBlockState(p).is(Blocks.BARREL);
            if (!kist) continue; // alleen kisten en tonnen
            double d = p.distSqr(kern);
            if (d < afstand) {
                afstand = d;
                beste = p.immutable();
            }
        }
        if (beste == null) return stack;
        // ChestBlock.getContainer is used so a double chest is filled as one container.
        Container kist = level.getBlockState(beste).getBlock() instanceof ChestBlock chest
                ? ChestBlock.getContainer(chest, level.getBlockState(beste), level, beste, true)
                : (Container) level.getBlockEntity(beste);
        // addItem returns the part that did not fit. Without a container, the whole stack comes
        // back.
        return kist == null ? stack : HopperBlockEntity.addItem(null, kist, stack, Direction.UP);
    }

    private GebouwKlus() {}
}
