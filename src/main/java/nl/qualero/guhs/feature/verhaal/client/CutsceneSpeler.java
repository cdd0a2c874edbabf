/*
 * Holds the client's copy of the running cutscene: which scene, its anchor and rotation, and how
 * far it has run. speel starts it from server data and tik advances a Klikklok each client tick.
 * klik catches interaction clicks so they count for the scene. Clicks on a pause and changes in
 * the held state of the attack/use keys are sent to the server. The scene stops after its duration
 * or when the clock reports it was skipped. Renderers read actief, tijd and verborgen to draw the
 * scene and hide entities around the anchor.
 */
package nl.qualero.guhs.feature.verhaal.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Klikklok;
import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;

/**
 * De kant van de client van een {@link Cutscene scène}: welke scène speelt, rond welk anker, en
 * hoe ver hij is. De server stuurt de scène ({@link VerhaalPayloads.Speel}); de client telt zijn
 * eigen tikken met een {@link Klikklok} tot de scène voorbij is: op een pauze wacht hij op een klik, en
 * de aanval- of gebruiktoets ingedrukt houden slaat de scène over. Klikken en toets gaan ook naar de
 * server ({@link VerhaalPayloads.Klik}), die dezelfde klok bijhoudt.
 */
public final class CutsceneSpeler {
    /** Extra tests of een wezen tijdens een scène verborgen moet worden, naast die van de scène zelf. */
    public static final List<Predicate<Entity>> OOK_VERBORGEN = new CopyOnWriteArrayList<>();

    /**
     * Volatile and written last in speel: a thread that sees the new scene also sees the anchor,
     * rotation and clock written before it. Null means no scene is playing.
     */
    @Nullable private static volatile Cutscene scene;
    private static volatile BlockPos anker = BlockPos.ZERO;
    private static volatile Rotation draai = Rotation.NONE;
    private static volatile int tijd;
    private static volatile Klikklok klok;
    private static volatile boolean geklikt;
    /**
     * Whether the attack or use key was held on the previous tick; used to send only changes to
     * the server.
     */
    private static boolean gehouden;

    private CutsceneSpeler() {
    }

    /** Begint de scène uit de gegevens van de server (onbekende scènes worden overgeslagen). */
    static void speel(CompoundTag data) {
        // An unknown or missing id leaves any current scene untouched.
        Cutscene c = Cutscene.van(data.getStringOr("Id", ""));
        if (c == null) return;
        // Missing coordinates default to 0.
        anker = new BlockPos(data.getIntOr("X", 0), data.getIntOr("Y", 0), data.getIntOr("Z", 0));
        Rotation r = Rotation.NONE;
        // Draai is matched by enum name; an unknown or missing name leaves Rotation.NONE.
        for (Rotation o : Rotation.values()) if (o.name().equals(data.getStringOr("Draai", ""))) r = o;
        draai = r;
        tijd = 0;
        klok = new Klikklok(c.pauzes(), true);
        geklikt = false;
        gehouden = false;
        // Set last so that tik and the renderers never see the new scene together with the old
        // anchor or clock.
        scene = c;
    }

    /** Een klik tijdens een scène is voor de scène, niet voor het spel. */
    static void klik(InputEvent.InteractionKeyMappingTriggered event) {
        if (scene == null) return;
        // Cancelling stops the attack or use from reaching the game, and no arm swing is shown.
        event.setCanceled(true);
        event.setSwingHand(false);
        geklikt = true;
    }

    /**
     * Eén clienttik: de klok loopt een tik verder (of wacht op een klik), en de scène stopt na zijn duur
     * of als hij is overgeslagen. Een klik op een pauze en elke verandering van de toets gaan naar de server.
     */
    static void tik(ClientTickEvent.Post event) {
        Cutscene c = scene;
        if (c == null) return;
        Minecraft mc = Minecraft.getInstance();
        boolean houd = mc.options.keyAttack.isDown() || mc.options.keyUse.isDown();
        // A click counts only while the clock is waiting on a pause. geklikt is cleared every
        // tick, so a click outside a pause is dropped rather than saved for the next pause.
        boolean klik = geklikt && klok.wacht();
        geklikt = false;
        // A packet goes out only on a counted click or a change in the held state, not every tick.
        if (klik || houd != gehouden) ClientPacketDistributor.sendToServer(new VerhaalPayloads.Klik(klik, houd));
        gehouden = houd;
        klok.tik(klik, houd);
        tijd = klok.tijd();
        // Stopping clears the scene, so the next tick returns early.
        if (klok.overgeslagen() || tijd >= c.duur()) stop();
    }

    /** Stopt de scène op de client. */
    static void stop() {
        // Anchor, rotation and clock keep their last values; actief and tijd(float) look only at
        // scene.
        scene = null;
        tijd = 0;
    }

    /** Speelt er nu een scène? */
    public static boolean actief() {
        return scene != null;
    }

    /** De scène die nu speelt, of null. */
    @Nullable
    public static Cutscene scene() {
        return scene;
    }

    /** Het anker van de scène (de oorsprong zonder scène). */
    public static BlockPos anker() {
        return anker;
    }

    /** Hoeveel tikken de scène al loopt. */
    public static int tijd() {
        return tijd;
    }

    /** De tijd van de scène in dit beeld, met het deel van de tik erbij. */
    public static float tijd(float partialTick) {
        // Gives 0 without a scene. Otherwise, for example, tick 30 with partialTick 0.5 gives 30.5
        // for smooth rendering.
        return scene == null ? 0F : tijd + partialTick;
    }

    /**
     * Moet dit wezen nu verborgen worden? Binnen {@link Cutscene#verberg()} van het anker gaan
     * andere spelers en wezens weg, eigen dieren alleen bij {@link Cutscene#verbergEcht()}; en
     * alles waarvoor een van de {@link #OOK_VERBORGEN} tests geldt.
     */
    public static boolean verborgen(Entity e) {
        Cutscene c = scene;
        if (c == null) return false;
        Minecraft mc = Minecraft.getInstance();
        // Compares squared distances, so verberg 16 hides entities within 16 blocks of the point
        // Cutscene.wereld gives for the anchor origin. The local player is never hidden by this
        // test. Pets owned by the local player are spared unless verbergEcht is set.
        if (c.verberg() > 0 && e != mc.player
                && e.position().distanceToSqr(Cutscene.wereld(anker, draai, Vec3.ZERO)) < c.verberg() * c.verberg()
                && (c.verbergEcht() || !(e instanceof OwnableEntity o && o.getOwner() == mc.player))) {
            return true;
        }
        // These extra tests apply to every entity, including the local player, and may be added to
        // while a scene plays.
        for (Predicate<Entity> p : OOK_VERBORGEN) if (p.test(e)) return true;
        return false;
    }
}
