package nl.qualero.guhs.feature.vadsrijk.hud.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.hud.Emote;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;

/**
 * De gedeelde speel-staat van emotes: de server vertelt wie wat speelt
 * (`EmoteSpeel`), deze klasse houdt dat bij, en de avatar-renderer ziet het
 * via het render-deksel. Het pose is puur visueel.
 */
public final class EmotePose {
    private EmotePose() {
    }

    /**
     * Wat deze speler nu doet, en hoe ver die animatie is. Lives as an avatar
     * render-data key so the renderer can read it at draw time.
     */
    public static final ContextKey<Speelt> STAAT =
            new ContextKey<>(Guhs.id("vr_u_hud_emote"));

    /**
     * t is the number of ticks since the emote started, including the partial tick, so one-shot
     * emotes can compare it directly with Emote.ticks.
     */
    public record Speelt(Emote emote, float t) {
    }

    /** Lopende emote, met de klok-stand bij de start en waar de speler toen stond. */
    private record Lokaal(Emote emote, long start, @Nullable Vec3 waar) {
    }

    /**
     * Keyed by entity id, with one emote per entity. A new packet for the same id replaces the
     * running emote.
     */
    private static final Map<Integer, Lokaal> SPEELT = new ConcurrentHashMap<>();
    /** Lokale tik-teller; de start van een emote wordt ertegen gemeten. */
    private static long klok;

    private static final float PI = (float) Math.PI;


    /** Een emote begin/stop-pakket van de server: hervat (verstreken) of wis. */
    static void ontvang(UHudPayloads.EmoteSpeel bericht) {
        // An id that Emote.van does not map to an emote is how a stop arrives: it clears this
        // entity's emote.
        Emote e = Emote.van(bericht.emote());
        if (e == null) {
            SPEELT.remove(bericht.entity());
            return;
        }
        // Waar stond hij toen de emote begon? Beweegt hij daarna, dan stopt een lus-emote.
        Minecraft mc = Minecraft.getInstance();
        Entity ent = mc.level == null ? null : mc.level.getEntity(bericht.entity());
        // The start is backdated by the elapsed time, so a late receiver joins at the same phase.
        // With klok 100 and verstreken 30, start is 70 and t begins at 30. If the entity isn't
        // loaded, waar stays null and a loop emote is never stopped by movement.
        SPEELT.put(bericht.entity(), new Lokaal(e, klok - bericht.verstreken(),
                ent == null ? null : ent.position()));
    }

    /** Wat iemand nu speelt (of null). */
    @Nullable
    public static Emote speelt(int entityId) {
        Lokaal l = SPEELT.get(entityId);
        return l == null ? null : l.emote();
    }

    static void tick() {
        // The clock advances before the level check, so it also keeps counting while there is no
        // level.
        klok++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            SPEELT.clear();
            return;
        }
        // Eénmalige rituelen ruimen zichzelf op na hun tijd; gaat wie beweegt, dan ook.
        SPEELT.entrySet().removeIf(en -> {
            Lokaal l = en.getValue();
            Entity ent = mc.level.getEntity(en.getKey());
            // Entries for entities the level no longer knows are dropped.
            if (ent == null) {
                return true;
            }
            if (!l.emote().loop) {
                // The entry is removed 2 ticks after the emote's length, after pas() has already
                // faded w to 0. With ticks 40, it goes once klok minus start exceeds 42.
                return klok - l.start() > l.emote().ticks + 2;
            }
            // Moving more than 0.35 blocks from the start spot ends a loop emote. Squared
            // distances are compared, so no square root is needed.
            return l.waar() != null && ent.position().distanceToSqr(l.waar()) > 0.35 * 0.35;
        });
    }

    /** Wis alles. */
    static void wis() {
        SPEELT.clear();
    }

    /** De extractor stopt het deksel voor elke speler; dit vult het uit onze standen-map. */
    static void extract(Player speler, AvatarRenderState state) {
        Lokaal l = SPEELT.get(speler.getId());
        if (l == null) {
            // Explicitly null, so pas() sees no emote for a player without an entry.
            state.setRenderData(STAAT, null);
            return;
        }
        // The partial tick makes t run smoothly between ticks instead of stepping once per tick.
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        state.setRenderData(STAAT, new Speelt(l.emote(), klok - l.start() + pt));
    }

    /**
     * Legt de emote-pose over de bestaande pose van het model heen.
     * `state` draagt het deksel al mee.
     */
    public static void pas(HumanoidModel<?> model, AvatarRenderState state) {
        Speelt s = state.getRenderData(STAAT);
        if (s == null) {
            return;
        }
        Emote e = s.emote();
        float t = s.t();

        // Inloop, en bij eenmalige emotes ook uitloop, zodat niets hardhandig knipt.
        float w = Mth.clamp(t / 4.0F, 0.0F, 1.0F);
        if (!e.loop) {
            w *= Mth.clamp((e.ticks - t) / 6.0F, 0.0F, 1.0F);
        }
        // At w 0 zet() would change nothing; this also covers one-shots that run past their
        // length.
        if (w <= 0.0F) {
            return;
        }

        ModelPart ra = model.rightArm;
        ModelPart la = model.leftArm;
        ModelPart rl = model.rightLeg;
        ModelPart ll = model.leftLeg;
        ModelPart hoofd = model.head;
        ModelPart root = model.root();

        switch (e) {
            case ZWAAI -> { // rechterarm omhoog en heen en weer gewapperd.
                zet(ra, -(PI - 0.25F), 0.0F, 0.45F + Mth.sin(t * 0.7F) * 0.45F, w);
                // Reusing the head's own xRot and yRot keeps the player's look direction during
                // the wave.
                zet(hoofd, hoofd.xRot, hoofd.yRot, Mth.sin(t * 0.35F) * 0.08F, w);
            }
            case KNUFFEL -> {
                // armen rond de denkbeeldige ander, lichte knijp ritmisch.
                float knijp = Mth.sin(t * 0.25F) * 0.08F;
                zet(ra, -1.35F, -0.55F - knijp, 0.05F, w);
                zet(la, -1.35F, 0.55F + knijp, -0.05F, w);
                zet(hoofd, 0.15F, hoofd.yRot, Mth.sin(t * 0.2F) * 0.12F, w);
            }
            case DANS -> { // beide armen omhoog, benen wijd, heupen wiegen, op en neer.
                float a = t * 0.4F;
                zet(ra, -PI * 0.75F + Mth.sin(a) * 0.6F, 0.0F, 0.3F, w);
                zet(la, -PI * 0.75F - Mth.sin(a) * 0.6F, 0.0F, -0.3F, w);
                zet(rl, Mth.sin(a) * 0.45F, 0.0F, 0.05F, w);
                zet(ll, -Mth.sin(a) * 0.45F, 0.0F, -0.05F, w);
                zet(hoofd, Mth.sin(a * 2.0F) * 0.18F, hoofd.yRot, Mth.cos(a) * 0.15F, w);
                // Root offsets are added, scaled by w, on top of what the model already holds,
                // rather than lerped like zet().
                root.yRot += Mth.sin(t * 0.2F) * 0.45F * w;
                root.y -= Math.abs(Mth.sin(a)) * 1.5F * w;
            }
            case JUICH -> { // beide armen samen omhoog, schudden, op en neer.
                float a = t * 0.8F;
                zet(ra, -(PI - 0.2F) + Mth.sin(a) * 0.15F, 0.0F, 0.45F, w);
                zet(la, -(PI - 0.2F) + Mth.cos(a) * 0.15F, 0.0F, -0.45F, w);
                zet(hoofd, -0.3F, hoofd.yRot, 0.0F, w);
                root.y -= Math.abs(Mth.sin(t * 0.45F)) * 2.5F * w;
            }
            case ZIT -> { // zitten: benen gebogen voorwaarts, romp dicht op de grond.
                zet(rl, -PI / 2.0F, 0.15F, 0.0F, w);
                zet(ll, -PI / 2.0F, -0.15F, 0.0F, w);
                zet(ra, -0.55F, 0.0F, 0.05F, w);
                zet(la, -0.55F, 0.0F, -0.05F, w);
                root.y += 10.0F * w; // ModelPart: +y zakt de romp omlaag, richting de heupen
            }
            case SLAAP -> { // liggen: staand model plat omgeklapt, zachte ademhaling.
                zet(rl, 0.0F, 0.0F, 0.05F, w);
                zet(ll, 0.0F, 0.0F, -0.05F, w);
                zet(ra, -0.15F, 0.0F, 0.35F, w);
                zet(la, -0.15F, 0.0F, -0.35F, w);
                zet(hoofd, 0.0F, 0.25F * Mth.sin(t * 0.02F), 0.0F, w);
                // Tipping the root a quarter turn lays the standing model flat; the y and z
                // offsets then bring it down to the ground.
                root.xRot += -PI / 2.0F * w; // plat
                root.y += 21.0F * w;         // neer naar de grond
                root.z += 10.0F * w;
                root.y += Mth.sin(t * 0.08F) * 0.3F * w; // zeer langzame ademhaling
            }
            case LACH -> { // kop achterover, het lichaam schudt van het lachen.
                float schud = Mth.sin(t * 1.6F);
                zet(ra, -0.7F, -0.6F, 0.1F, w);
                zet(la, -0.7F, 0.6F, -0.1F, w);
                zet(hoofd, -0.45F + schud * 0.08F, hoofd.yRot, 0.0F, w);
                root.y += schud * 0.4F * w;
            }
            case WIJS -> // rechterarm naar exact waar de kop naartoe kijkt: hij WIJST.
                    zet(ra, -PI / 2.0F + hoofd.xRot, hoofd.yRot - 0.08F, 0.0F, w);
            case HARTJE -> { // beide armen op, handen boven het hoofd, kop wiegt zacht.
                zet(ra, -(PI - 0.55F), 0.0F, -0.45F, w);
                zet(la, -(PI - 0.55F), 0.0F, 0.45F, w);
                zet(hoofd, -0.15F, hoofd.yRot, Mth.sin(t * 0.3F) * 0.1F, w);
            }
        }
    }

    /** Doe `p` richting de gewenste pose, met gewicht `w` (zo faadt de in/uitloop). */
    private static void zet(ModelPart p, float x, float y, float z, float w) {
        // w 0 keeps the existing pose, and w 1 replaces it entirely.
        p.xRot = Mth.lerp(w, p.xRot, x);
        p.yRot = Mth.lerp(w, p.yRot, y);
        p.zRot = Mth.lerp(w, p.zRot, z);
    }
}
