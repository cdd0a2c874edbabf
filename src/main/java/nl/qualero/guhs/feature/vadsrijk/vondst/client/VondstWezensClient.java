/*
 * Floats a coloured marker above creatures named by the server, while each one is a live
 * VadsrijkMob nearby whose name tag was drawn recently. A payload replaces merken on the client
 * thread and, the first time only, registers a name-tag listener that stamps PLAATJE with the
 * current tik. Each tick removes markers whose colour changed or whose creature is no longer
 * visible, then creates or moves the rest. A runtime exception in tick sets kapot, wipes all state
 * and disables ticking.
 */
package nl.qualero.guhs.feature.vadsrijk.vondst.client;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstWezensPayload;

/**
 * Toont een gekleurd merkje, als tekst-entity alleen op de client, boven de
 * wezens die de server voor deze speler aanwijst.
 */
public final class VondstWezensClient {

    /**
     * Existing markers get 2 extra blocks of range (26 instead of 24), so a creature at the edge
     * does not make its marker blink.
     */
    private static final double ZICHT = 24.0;
    /** Hoogte van het merkje boven het naamplaatje. */
    private static final double BOVEN = 0.58;

    /**
     * kleur is the colour the display was made with, compared against merken to detect a change.
     */
    private record Merk(Display.TextDisplay d, int kleur) {}

    /** Entity-id naar kleur, zoals de server die stuurde. */
    private static Map<Integer, Integer> merken = Map.of();
    /**
     * Entity id to the marker currently shown for it.
     */
    private static final Map<Integer, Merk> STAAT = new HashMap<>();
    /** Laatste tik waarop het naamplaatje getekend werd: alleen een wezen dat je ziet krijgt een merkje. */
    private static final Map<Integer, Long> PLAATJE = new HashMap<>();
    /**
     * A separate negative counter, so these ids do not collide with those from VondstClient.
     */
    private static int volgnummer = -5_700_000;
    /**
     * Counts client ticks itself; PLAATJE stamps and the five-tick window are measured in it.
     */
    private static long tik;
    private static boolean luistert;
    /** Na een fout stopt dit voor de rest van de sessie. */
    private static boolean kapot;

    private VondstWezensClient() {}

    public static void init() {
        VondstWezensPayload.ontvanger = s -> Minecraft.getInstance().execute(() -> {
            // A snapshot copy; the previous map is replaced, not merged.
            merken = Map.copyOf(s.merken());
            luister();
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            if (kapot) return;
            try {
                tick();
            } catch (RuntimeException x) {
                kapot = true;
                com.mojang.logging.LogUtils.getLogger().error("vondst wezens", x);
                wis();
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> wis());
    }

    /** Registreert eenmalig een luisteraar die noteert welke wezens hun naamplaatje getekend krijgen. */
    private static void luister() {
        if (luistert) return;
        luistert = true;
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, (RenderNameTagEvent e) -> {
            // Lowest priority runs after other listeners have had their say; name tags they hid
            // (FALSE) are not stamped.
            if (merken.isEmpty() || e.canRender() == net.minecraft.util.TriState.FALSE) return;
            Entity ent = e.getEntity();
            if (ent instanceof VadsrijkMob m && merken.containsKey(m.getId())) {
                PLAATJE.put(m.getId(), tik);
            }
        });
    }

    private static void wis() {
        // With merken empty as well, tick returns early until the next payload arrives.
        merken = Map.of();
        STAAT.values().forEach(m -> m.d().discard());
        STAAT.clear();
        PLAATJE.clear();
    }

    private static void tick() {
        tik++;
        // tik keeps counting even when there is nothing to do.
        if (merken.isEmpty() && STAAT.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !Vadsrijk.in(mc.player)) {
            wis();
            return;
        }

        // wie niet meer zou moeten, of een andere kleur heeft, weg
        Iterator<Map.Entry<Integer, Merk>> it = STAAT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Merk> e = it.next();
            Display.TextDisplay d = e.getValue().d();
            // Removed when the colour differs or the id is no longer listed (null never equals),
            // when the display is gone or in another level, or when the creature fails zichtbaar
            // with the 2-block tolerance.
            if (!Integer.valueOf(e.getValue().kleur()).equals(merken.get(e.getKey())) || d.isRemoved()
                    || d.level() != mc.level || !zichtbaar(mc, mc.level.getEntity(e.getKey()), 2)) {
                d.discard();
                it.remove();
            }
        }

        merken.forEach((id, kleur) -> {
            Entity m = mc.level.getEntity(id);
            Merk k = STAAT.get(id);
            // A new marker needs the plain 24-block range; an existing one is moved to the
            // creature's current name-tag spot.
            if (!zichtbaar(mc, m, k == null ? 0 : 2)) return;
            if (k == null) {
                STAAT.put(id, new Merk(maak(mc.level, plek(m), kleur), kleur));
            } else {
                // het merkje volgt het wezen
                k.d().setPos(plek(m));
            }
        });

        // Every 100 ticks, stamps older than 100 ticks are dropped so that ids of departed
        // creatures do not pile up.
        if (tik % 100 == 0) PLAATJE.values().removeIf(t -> tik - t > 100);
    }

    /** Is hij levend, dichtbij en kort geleden nog op het scherm getekend? */
    private static boolean zichtbaar(Minecraft mc, @Nullable Entity e, double extra) {
        // The default -100 fails for a creature whose name tag was never drawn. At tik 200, a
        // stamp of 196 passes (4) and one of 194 fails (6).
        return e instanceof VadsrijkMob m && m.isAlive() && !m.geplofd()
                && m.distanceToSqr(mc.player) < (ZICHT + extra) * (ZICHT + extra)
                && tik - PLAATJE.getOrDefault(m.getId(), -100L) <= 5;
    }

    /** Net boven het naamplaatje van het wezen. */
    private static Vec3 plek(Entity e) {
        // Uses the name-tag attachment for the current yaw if there is one, otherwise the top of
        // the bounding box, and adds BOVEN to either.
        Vec3 a = e.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, e.getYRot());
        return a == null ? e.position().add(0, e.getBbHeight() + BOVEN, 0)
                : e.position().add(a.x, a.y + BOVEN, a.z);
    }

    private static Display.TextDisplay maak(ClientLevel level, Vec3 v, int kleur) {
        Display.TextDisplay m = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        CompoundTag c = new CompoundTag();
        c.store("text", ComponentSerialization.CODEC, level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
            Component.literal("◆").withColor(kleur));
        c.putString("billboard", "center");
        c.putInt("background", 0);
        m.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), c));
        // Same order as in VondstClient: id before addEntity, with the previous position set equal
        // to the current one.
        m.setId(volgnummer--);
        m.snapTo(v.x, v.y, v.z, 0, 0);
        m.setOldPosAndRot();
        level.addEntity(m);
        return m;
    }
}
