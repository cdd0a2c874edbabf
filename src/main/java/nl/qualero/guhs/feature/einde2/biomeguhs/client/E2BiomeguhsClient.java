/*
 * Registers one appearance object per biome variant with VariantUiterlijk and adds a client tick
 * listener for particles, so nothing here takes effect until init runs. The appearance objects run
 * while a guh is rendered: they pick glow textures and bend, scale or hide model bones through the
 * GuhRenderFrame. Each animated variant feeds an on/off state (rolled up, hovering or the doet
 * flag) into zacht, which eases it into a 0..1 factor k kept per guh in ZACHT. Every bone change
 * is then weighted by k, so switching the state blends the pose in and out instead of snapping.
 */
package nl.qualero.guhs.feature.einde2.biomeguhs.client;

import com.mojang.math.Axis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.biomeguhs.Korstbal;
import nl.qualero.guhs.feature.einde2.biomeguhs.Kruimelzweef;
import nl.qualero.guhs.feature.einde2.biomeguhs.Trucs;
import nl.qualero.guhs.feature.verhaal.client.VariantUiterlijk;

/**
 * Client-kant van de biome-guhs: per variant extra bot-animaties en gloed-textures, plus
 * sprankel-deeltjes bij kristalguhs en brandende schimmelguhs.
 */
public final class E2BiomeguhsClient {

    private static final Identifier SCHIMMEL_GLOED = Guhs.id(
            "textures/entity/guh_schimmelguh_gloed.png");

    private static final Identifier SCHIMMEL_LAMP = Guhs.id(
            "textures/entity/guh_schimmelguh_lamp.png");

    private static final Identifier KRISTAL_GLOED = Guhs.id(
            "textures/entity/guh_kristalguh_gloed.png");

    /**
     * The four leg bone names, so Korst can shrink and hide all legs in one loop.
     */
    private static final String[] POTEN = {"leg_front_left", "leg_front_right",
            "leg_back_left", "leg_back_right"};
    /**
     * Per guh {eased value, time of last update in ticks}; weak keys let an entry disappear with
     * its entity, and the synchronized wrapper guards concurrent access to the map itself.
     */
    private static final Map<GuhEntity, float[]> ZACHT = Collections.synchronizedMap(new WeakHashMap<>());

    public static void init(IEventBus modBus) {
        VariantUiterlijk.zet(GuhVariant.KORSTGUH, new Korst());
        VariantUiterlijk.zet(GuhVariant.DUINGUH, new Duin());
        VariantUiterlijk.zet(GuhVariant.KRUIMELGUH, new Kruimel());
        VariantUiterlijk.zet(GuhVariant.SCHIMMELGUH, new Schimmel());
        VariantUiterlijk.zet(GuhVariant.KRISTALGUH, new Kristal());
        VariantUiterlijk.zet(GuhVariant.KOORGUH, new Koor());
        // ClientTickEvent fires on the game bus, so the particle listener goes there and not on
        // the mod bus.
        NeoForge.EVENT_BUS.addListener(E2BiomeguhsClient::sprankels);
    }

    /**
     * Een vloeiende 0..1-waarde per guh die met {@code stap} per tick naar {@code aan} toe beweegt;
     * de tijdsprong per keer is begrensd op 20 ticks.
     */
    private static float zacht(GuhEntity guh, float partialTick, boolean aan, float stap) {
        float nu = guh.tickCount + partialTick;
        // A new entry starts at the target value, so a guh that first appears already rolled up or
        // singing shows that pose at once instead of fading in.
        float[] z = ZACHT.computeIfAbsent(guh, g -> new float[]{aan ? 1f : 0f, nu});
        // Negative time steps are clamped to 0, which leaves the value unchanged; a second render
        // of the same frame also gives dt 0.
        float dt = Mth.clamp(nu - z[1], 0f, 20f);
        // Example: stap 0.2 and half a tick since the last call allow a change of at most 0.1;
        // after a gap of 30 ticks only 20 ticks count, so at most 4.0.
        z[0] = Mth.approach(z[0], aan ? 1f : 0f, stap * dt);
        z[1] = nu;
        return z[0];
    }

    /** De volle grootte, inclusief de leeftijdsschaal. */
    private static float maat(GuhEntity guh) {
        // Multiplies model-space offsets so they match the guh's rendered size, babies included.
        return guh.getScale() * guh.getAgeScale();
    }

    /** Korstguh: rolt zich op tot een bal; poten en staart verdwijnen, kop trekt in. */
    private static final class Korst implements VariantUiterlijk.Uiterlijk {
        @Override
        public void botten(GuhEntity guh, GuhRenderFrame frame, float pt) {
            float k = zacht(guh, pt, Korstbal.opgerold(guh), 0.2f);
            // Almost unrolled counts as not rolled, leaving the normal pose completely untouched.
            if (k <= 0.01f) {
                return;
            }
            float hoek = Korstbal.rolHoek(guh, pt);
            // Translating up, rotating and translating back makes the roll turn about a point at
            // 0.42 of the full size instead of about the feet.
            float midden = 0.42f * maat(guh);
            // draaien rond het midden van het lijf
            frame.pose(pose -> {
                pose.translate(0, midden, 0);
                pose.mulPose(Axis.XP.rotation(-hoek));
                pose.translate(0, -midden, 0);
            });
            // Above 0.6 legs and tail are no longer drawn at all; below that they only shrink,
            // e.g. to 0.7 at k 0.3.
            boolean dicht = k > 0.6f;
            frame.bones(bones -> {
                for (String poot : POTEN) {
                    bones.ifPresent(poot, b -> b.setScale(1f - k, 1f - k, 1f - k).skipRender(dicht));
                }
                bones.ifPresent("tail", b -> b.setScale(1f - k, 1f - k, 1f - k)
                        .skipRender(dicht).skipChildrenRender(dicht));
                bones.ifPresent("ear_left", b -> b.setScale(1f - 0.8f * k, 1f - 0.8f * k, 1f - 0.8f * k));
                bones.ifPresent("ear_right", b -> b.setScale(1f - 0.8f * k, 1f - 0.8f * k, 1f - 0.8f * k));
                // At k 1 the head is tilted 0.6 rad, shifted by (0, -1.2, 4.6) and scaled to 0.84,
                // tucking it against the body.
                bones.ifPresent("head", b -> b.setRotation(0.6f * k, 0f, 0f)
                        .setTranslation(0, -1.2f * k, 4.6f * k)
                        .setScale(1f - 0.16f * k, 1f - 0.16f * k, 1f - 0.16f * k));
                bones.ifPresent("body", b -> b.setScale(1f, 1f + 0.06f * k, 1f - 0.08f * k));
                // The shell and cap swell as the rest shrinks, up to 1.14, 1.2, 1.10 and 1.25 at k
                // 1.
                bones.ifPresent("korstguh_schild", b -> b.setScale(
                        1f + 0.14f * k, 1f + 0.2f * k, 1f + 0.10f * k));
                bones.ifPresent("korstguh_kap", b -> b.setScale(1f + 0.25f * k, 1f + 0.25f * k, 1f + 0.25f * k));
            });
        }
    }

    /** Duinguh: zakt in het zand weg en wiebelt met z'n oren. */
    private static final class Duin implements VariantUiterlijk.Uiterlijk {

        private static final float DIEP = 15.7f;

        @Override
        public void botten(GuhEntity guh, GuhRenderFrame frame, float pt) {
            // At 0.07 per tick a full sink or rise takes about 14 ticks.
            float k = zacht(guh, pt, Trucs.doet(guh), 0.07f);
            // The id offset keeps neighbouring guhs from wiggling in step.
            float t = guh.tickCount + pt + guh.getId() * 7;
            // DIEP is in model-pixels (16 per blok)
            if (k > 0.01f) {
                // At k 1 and size 1 the guh drops 15.7/16, about 0.98 of a block.
                float omlaag = DIEP / 16f * k * maat(guh);
                frame.pose(pose -> pose.translate(0, -omlaag, 0));
            }
            // zacht oorgewiebel, ingegraven af en toe een schok
            float wiebel = Mth.sin(t * 0.09f) * 0.07f;
            // t/9 cut to whole numbers repeats every 63 ticks, so the extra fast shake runs for 9
            // of each 63 ticks, and only while mostly buried.
            if (k > 0.5f && (int) (t / 9f) % 7 == 0) {
                wiebel += Mth.sin(t * 1.9f) * 0.16f;
            }
            // The lambda needs an effectively final copy of the value.
            float wiebel0 = wiebel;
            frame.bones(bones -> {
                bones.ifPresent("ear_left", b -> b.setRotZ(b.getRotZ() + wiebel0));
                bones.ifPresent("ear_right", b -> b.setRotZ(b.getRotZ() + wiebel0 * 0.8f));
            });
        }
    }

    /** Kruimelguh: klappert met z'n vleugels en trekt tijdens het zweven z'n poten in. */
    private static final class Kruimel implements VariantUiterlijk.Uiterlijk {
        @Override
        public void botten(GuhEntity guh, GuhRenderFrame frame, float pt) {
            float k = zacht(guh, pt, Kruimelzweef.zweeft(guh), 0.15f);
            float t = guh.tickCount + pt + guh.getId() * 5;
            // vleugelslag: rustig in stand, flink tijdens het zweven
            float flap = 0.12f + Mth.sin(t * 0.12f) * 0.06f + k * (0.75f + Mth.sin(t * 0.9f) * 0.45f);
            float wieg = k * Mth.sin(t * 0.16f) * 0.07f;
            float wieg0 = wieg;
            frame.bones(bones -> {
                for (String vleugel : new String[]{"kruimelguh_vleugel_links", "kruimelguh_vleugel_rechts"}) {
                    // The sign of the pivot's x mirrors the angle, so wings on opposite sides open
                    // in opposite directions.
                    bones.ifPresent(vleugel, b -> b.setRotZ(Math.signum(b.getBone().pivotX()) * flap));
                }
                if (k > 0.01f) {
                    // Blends from the current leg angle toward 1 rad for the front legs and -1 rad
                    // for the back legs, pulling them in fully at k 1.
                    bones.ifPresent("leg_front_left", b -> b.setRotX(Mth.lerp(k, b.getRotX(), 1f)));
                    bones.ifPresent("leg_front_right", b -> b.setRotX(Mth.lerp(k, b.getRotX(), 1f)));
                    bones.ifPresent("leg_back_left", b -> b.setRotX(Mth.lerp(k, b.getRotX(), -1f)));
                    bones.ifPresent("leg_back_right", b -> b.setRotX(Mth.lerp(k, b.getRotX(), -1f)));
                    bones.ifPresent("body", b -> b.setRotZ(wieg0));
                    bones.ifPresent("kruimelguh_staart", b -> b.setRotX(-0.5f * k));
                }
            });
        }
    }

    /** Schimmelguh: een andere gloed-texture zolang de lamp brandt. */
    private static final class Schimmel implements VariantUiterlijk.Uiterlijk {
        @Override
        public Identifier glow(GuhEntity guh) {
            // Reads the flag directly without easing, so the texture switches in the same frame
            // the flag changes.
            return Trucs.doet(guh) ? SCHIMMEL_LAMP : SCHIMMEL_GLOED;
        }
    }

    /** Kristalguh: gloeiende kristallen, de zijkristallen schuin naar buiten. */
    private static final class Kristal implements VariantUiterlijk.Uiterlijk {
        @Override
        public Identifier glow(GuhEntity guh) {
            return KRISTAL_GLOED;
        }

        @Override
        public void botten(GuhEntity guh, GuhRenderFrame frame, float pt) {
            frame.bones(bones -> {
                for (String kristal : new String[]{"kristalguh_kristal_links", "kristalguh_kristal_rechts"}) {
                    // Both side crystals get the same 0.12 rad X tilt, and the pivot sign turns
                    // each one 0.3 rad outward on its own side.
                    bones.ifPresent(kristal, b -> b.setRotation(0.12f, 0f, -Math.signum(b.getBone().pivotX()) * 0.3f));
                }
                bones.ifPresent("kristalguh_kristal", b -> b.setRotX(-0.1f));
            });
        }
    }

    /** Koorguh: de bloem wiegt mee; tijdens het zingen gaat de kop omhoog en wiegt de staart. */
    private static final class Koor implements VariantUiterlijk.Uiterlijk {
        @Override
        public void botten(GuhEntity guh, GuhRenderFrame frame, float pt) {
            float k = zacht(guh, pt, Trucs.doet(guh), 0.12f);
            float t = guh.tickCount + pt + guh.getId() * 3;
            // The flower always sways slightly; while singing a faster sway of up to 0.14 rad is
            // added.
            float bloem = Mth.sin(t * 0.10f) * 0.05f + k * Mth.sin(t * 0.5f) * 0.14f;
            // At k 1 the head is raised 0.42 rad and bobs 0.06 rad with the same rhythm as the
            // flower.
            float kop = -0.42f * k + k * Mth.sin(t * 0.5f) * 0.06f;
            float wieg = k * Mth.sin(t * 0.25f) * 0.12f;
            float bloem0 = bloem, kop0 = kop, wieg0 = wieg;
            frame.bones(bones -> {
                bones.ifPresent("koorguh_bloem", b -> b.setRotZ(bloem0));
                bones.ifPresent("koorguh_bloem_knop", b -> b.setRotZ(bloem0));
                if (k > 0.01f) {
                    bones.ifPresent("head", b -> b.setRotX(b.getRotX() + kop0).setRotZ(b.getRotZ() + wieg0));
                    bones.ifPresent("koorguh_staart", b -> b.setRotY(wieg0 * 2f));
                }
            });
        }
    }

    /**
     * Elke 4 ticks af en toe een deeltje boven kristalguhs (was) en brandende schimmelguhs (gloed)
     * binnen 24 blokken van de speler.
     */
    private static void sprankels(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Game time modulo 4 limits the work to one pass per 4 game ticks, and a paused game or
        // missing world or player skips it.
        if (mc.level == null || mc.player == null || mc.isPaused() || mc.level.getGameTime() % 4L != 0L) {
            return;
        }
        for (GuhEntity guh : mc.level.getEntitiesOfClass(GuhEntity.class,
                mc.player.getBoundingBox().inflate(24), g -> g.getVariant().isBuitenGuh())) {
            GuhVariant v = guh.getVariant();
            boolean kristal = v == GuhVariant.KRISTALGUH;
            boolean lamp = v == GuhVariant.SCHIMMELGUH && Trucs.doet(guh);
            // Per pass a crystal guh sparkles with a 1 in 12 chance and a burning lamp with 1 in
            // 8; invisible guhs never do.
            if ((kristal || lamp) && !guh.isInvisible() && guh.getRandom().nextInt(kristal ? 12 : 8) == 0) {
                double r = guh.getBbWidth() * 0.45;
                // Spreads particles up to 0.45 of the width to either side horizontally and
                // between 0.8 and 1.2 of the height upward.
                double x = guh.getX() + (guh.getRandom().nextDouble() - 0.5) * 2 * r;
                double z = guh.getZ() + (guh.getRandom().nextDouble() - 0.5) * 2 * r;
                double y = guh.getY() + guh.getBbHeight() * (0.8 + guh.getRandom().nextDouble() * 0.4);
                if (kristal) {
                    mc.level.addParticle(ParticleTypes.WAX_ON, x, y, z, 0, 0.02, 0);
                } else {
                    mc.level.addParticle(ParticleTypes.GLOW, x, y, z, 0, 0.01, 0);
                }
            }
        }
    }

    private E2BiomeguhsClient() {
    }
}
