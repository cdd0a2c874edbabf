package nl.qualero.guhs.feature.guhwinter.npc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.phys.Vec3;

/**
 * De {@code minecraft:horse}-NPC. Maakt het paard, houdt het op zijn plek en
 * laat het via de navigatie naar een loopdoel lopen en daarna weer stilstaan.
 */
public final class Ozovads {

    public static final int ROZE = 0xFF9CCF;
    private static final double SNELHEID_LOPEN = 0.2;

    private static final Map<UUID, Vec3> LOOPT = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> VAST = new ConcurrentHashMap<>();

    private Ozovads() {}

    /**
     * Een wit, onkwetsbaar paard met een roze leren deken dat niet uit
     * zichzelf rondloopt.
     */
    @Nullable
    static Mob maak(ServerLevel level, NpcDefs.Def d, GuhwinterNpcs.Plek p) {
        Horse h = EntityType.HORSE.create(level, EntitySpawnReason.EVENT);
        if (h == null) return null;

        h.setComponent(DataComponents.HORSE_VARIANT, Variant.WHITE);
        h.snapTo(p.pos().x, p.pos().y, p.pos().z, p.yaw(), 0f);
        h.setYHeadRot(p.yaw());
        h.setYBodyRot(p.yaw());
        h.setInvulnerable(true);
        h.setPersistenceRequired();
        h.setCustomName(Component.translatable(d.naamKey())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        h.setCustomNameVisible(true);

        ItemStack deken = new ItemStack(Items.LEATHER_HORSE_ARMOR);
        deken.set(DataComponents.DYED_COLOR, new DyedItemColor(ROZE));
        h.setBodyArmorItem(deken);
        h.setDropChance(EquipmentSlot.BODY, 0.0f);
        // Base speed 0 keeps the horse from wandering on her own until loopNaar raises it.
        stil(h, true);
        return h;
    }

    private static void stil(Mob h, boolean stil) {
        // A mob without a movement-speed attribute is left unchanged.
        if (h.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            h.getAttribute(Attributes.MOVEMENT_SPEED)
                    .setBaseValue(stil ? 0.0 : SNELHEID_LOPEN);
        }
    }

    /**
     * Loopt ze: stop zodra ze bij het doel is of de navigatie klaar is.
     * Anders, als ze niet vastgezet is en meer dan 6 blokken van haar plek
     * staat, zet haar terug op haar plek.
     */
    static void houdBij(Mob h, GuhwinterNpcs.Plek p) {
        var doel = LOOPT.get(h.getUUID());
        if (doel != null) {
            // 4.0 is a squared distance, so this means within 2 blocks. A finished navigation also
            // ends the walk, even if she stopped short of the goal.
            if (h.position().distanceToSqr(doel) < 4.0 || h.getNavigation().isDone()) {
                LOOPT.remove(h.getUUID());
                h.getNavigation().stop();
                stil(h, true);
            }
            // While she is walking, skip the tether below so she is not snapped back mid-walk.
            return;
        }
        // 36.0 is 6 blocks squared. A horse marked VAST is left wherever she stands.
        if (!VAST.getOrDefault(h.getUUID(), false)
                && h.distanceToSqr(p.pos()) > 36.0) {
            h.snapTo(p.pos().x, p.pos().y, p.pos().z, p.yaw(), 0f);
            h.getNavigation().stop();
        }
    }

    /** Loop naar {@code doel} en blijf staan waar je aankomt. */
    static void loopNaar(Mob h, Vec3 doel, double snelheid) {
        // She is marked VAST before walking, so after she arrives houdBij leaves her at the goal
        // instead of pulling her back.
        VAST.put(h.getUUID(), true);
        LOOPT.put(h.getUUID(), doel);
        // Speed must be non-zero before moveTo; otherwise the navigation cannot move her.
        stil(h, false);
        h.getNavigation().moveTo(doel.x, doel.y, doel.z, snelheid);
    }

    static boolean loopt(Mob h) {
        return LOOPT.containsKey(h.getUUID());
    }

    /**
     * {@code true}: niet meer terugzetten naar haar plek. {@code false}: weer
     * terugzetten, stoppen met lopen en stilstaan.
     */
    static void vast(Mob h, boolean vast) {
        if (vast) {
            VAST.put(h.getUUID(), true);
        } else {
            // Releasing her also ends any walk in progress. The next houdBij may then snap her
            // back to her spot if she is more than 6 blocks away.
            VAST.remove(h.getUUID());
            LOOPT.remove(h.getUUID());
            stil(h, true);
        }
    }

    /** Hinnikt en laat twee hartjes boven haar hoofd zien. */
    static void hinnik(Mob h) {
        if (h.level() instanceof ServerLevel sl) {
            sl.playSound(null, h.getX(), h.getY(), h.getZ(),
                    SoundEvents.HORSE_AMBIENT, SoundSource.NEUTRAL, 0.9f, 1.25f);
            sl.sendParticles(ParticleTypes.HEART,
                    h.getX(), h.getY() + 1.9, h.getZ(),
                    2, 0.3, 0.2, 0.3, 0.01);
        }
    }
}
