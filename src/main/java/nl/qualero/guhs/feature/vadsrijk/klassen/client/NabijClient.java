package nl.qualero.guhs.feature.vadsrijk.klassen.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.Basisaanval;

/** Nabij-aanvallen in Vadsrijk: slaat een Vadsrijk-mob in het kruisje ook als de gewone pick hem mist, en blijft
 * slaan zolang de aanvalsknop is ingedrukt. */
public final class NabijClient {

    private NabijClient() {
    }

    /**
     * Package-private; called from KlassenClient.init.
     */
    static void init() {
        // Klik: mist de gewone pick een entiteit, zoek dan zelf een raakbare mob op reikafstand en sla die.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            // Only misses of the vanilla pick are handled here. A click that already hit an entity
            // goes the vanilla way, and a null hitResult is ignored.
            if (!e.isAttack() || p == null || mc.gameMode == null
                    || !nabij(p) || mc.hitResult == null
                    || mc.hitResult.getType() == HitResult.Type.ENTITY) {
                return;
            }
            VadsrijkMob m = doel(mc, p);
            if (m != null) {
                // The event is cancelled after attacking so vanilla does not also act on the block
                // or the miss; setSwingHand keeps the arm animation.
                mc.gameMode.attack(p, m);
                e.setSwingHand(true);
                e.setCanceled(true);
            }
        });

        // Ingedrukt houden: sla opnieuw zodra de aanval weer vol is.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            // Repeats only when the attack strength is full, so holding the button follows the
            // normal cooldown. It is skipped with a screen open, while using an item, or as a
            // spectator.
            if (p == null || mc.gameMode == null || mc.screen != null
                    || !mc.options.keyAttack.isDown() || !nabij(p)
                    || p.isUsingItem() || p.isSpectator()
                    || p.getAttackStrengthScale(0f) < 1f) {
                return;
            }
            VadsrijkMob m = doel(mc, p);
            if (m != null) {
                mc.gameMode.attack(p, m);
                // There is no input event on this path, so the swing is done by hand.
                p.swing(InteractionHand.MAIN_HAND);
            }
        });
    }

    /** In Vadsrijk zonder afstandswapen in de hand. */
    static boolean nabij(LocalPlayer p) {
        return Vadsrijk.in(p)
                && !Basisaanval.isAfstandswapen(p.getMainHandItem());
    }

    /** De raakbare Vadsrijk-mob in het kruisje: eerst de gewone pick, anders een straal op reikafstand. Null als er
     * niets is of als er een blok tussen oog en doel zit. */
    @Nullable
    static VadsrijkMob doel(Minecraft mc, LocalPlayer p) {
        HitResult h = mc.hitResult;
        if (h instanceof EntityHitResult eh) {
            // If the vanilla pick hit an entity, only that entity counts. A non-Vadsrijk entity in
            // the crosshair therefore gives null and no ray fallback.
            return eh.getEntity() instanceof VadsrijkMob m && raakbaar(m) ? m : null;
        }
        double reik = p.entityInteractionRange();
        Vec3 oog = p.getEyePosition(1f);
        Vec3 kijk = p.getViewVector(1f);
        Vec3 eind = oog.add(kijk.scale(reik));
        // The player's box is stretched along the view by the reach and grown by 1 so mobs just
        // off the line are candidates.
        AABB vak = p.getBoundingBox().expandTowards(kijk.scale(reik)).inflate(1.0);
        EntityHitResult r = ProjectileUtil.getEntityHitResult(p, oog, eind, vak,
                x -> x instanceof VadsrijkMob m && raakbaar(m),
                reik * reik);
        if (r == null) {
            return null;
        }
        // Alleen raak als er geen blok tussen oog en doel zit.
        HitResult muur = p.level().clip(new ClipContext(oog, r.getLocation(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The cast holds because the predicate only accepts VadsrijkMob.
        return muur.getType() == HitResult.Type.MISS ? (VadsrijkMob) r.getEntity() : null;
    }

    /** Levend, niet geplofd en aanklikbaar. */
    private static boolean raakbaar(VadsrijkMob m) {
        return m.isAlive() && !m.geplofd() && m.isPickable();
    }
}
