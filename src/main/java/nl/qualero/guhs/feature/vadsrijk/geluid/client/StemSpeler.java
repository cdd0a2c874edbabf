package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.geluid.StemPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Korte stem-tikjes bij het praten met NPC's: bij het aanklikken en bij nieuwe
 * dialoogpagina's.
 */
public final class StemSpeler {

    static final float VOL = 0.55f;

    private static final RandomSource R = RandomSource.create();
    private static long laatste;
    /** Het laatst aangeklikte NPC en wanneer; voorkomt een dubbele groet. */
    private static int laatsteKlikNpc = -1;

    private static long laatsteKlik;

    private StemSpeler() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> {
            // Only the main hand counts on the client side. Without that check one click could
            // greet twice.
            if (!e.getLevel().isClientSide() || e.getHand() != InteractionHand.MAIN_HAND
                    || !npc(e.getTarget())) {
                return;
            }
            klik(e.getTarget());
        });
    }

    static boolean npc(Entity e) {
        return e != null && Vadsrijk.in(e.level())
                && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().startsWith("vr_npc");
    }

    /** De groet speelt direct bij het aanklikken. */
    private static void klik(Entity e) {
        laatsteKlikNpc = e.getId();
        laatsteKlik = System.currentTimeMillis();
        speel("groet", "guh", "", e, e.getId());
    }

    /** Kiest bij een dialoogpagina welk stemmetje klinkt, of geen. */
    public static void pagina(int npcId, boolean nieuw, String stem, String factie, String emotie, String tekst) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(npcId);
        String wat;
        if (nieuw) {
            // De groet speelde al bij het klikken — dat tikje slaan we dan over.
            if (npcId == laatsteKlikNpc && System.currentTimeMillis() - laatsteKlik < 1500) {
                return;
            }
            wat = tekst.contains("?") ? "vraag" : "groet";
        } else if ("blij".equals(emotie)) {
            wat = "dank";
        } else if (tekst.trim().endsWith("?") && R.nextFloat() < 0.6f) {
            wat = "vraag"; // lang niet elke vraag
        } else {
            return;
        }
        speel(wat, stem, factie, e, npcId);
    }

    /** Speelt het juiste stemmetje; de toonhoogte hangt af van de naam van het NPC. */
    static void speel(String wat, String stem, String factie, Entity e, int npcId) {
        Minecraft mc = Minecraft.getInstance();
        float vol = GeluidConfig.stemmen();
        long nu = System.currentTimeMillis();
        // Stemmen hebben een eigen volumeregelaar; hoogstens één stemmetje per 1,2 seconde.
        if (vol <= 0 || mc.player == null || nu - laatste < 1200) {
            return;
        }
        String soort = StemPlan.kies(wat, stem, factie, R.nextDouble());
        if (soort == null) {
            return; // geen passend stemmetje
        }
        // A null choice leaves laatste alone, so the next attempt is not blocked.
        laatste = nu;
        // The same name always gives the same base pitch. Random variation adds ±4%.
        String naam = e == null || !e.hasCustomName() ? "npc" + npcId : e.getCustomName().getString();
        float toon = StemPlan.toon(naam)
                * (0.96f + R.nextFloat() * 0.08f);
        if ("draak".equals(stem)) {
            toon *= 0.6f; // flink dieper
        }
        // If the NPC is not loaded, the voice sounds at the player.
        Entity bron = e == null ? mc.player : e;
        mc.getSoundManager().play(new SimpleSoundInstance(
                GeluidSpeler.event(StemPlan.id(soort)),
                SoundSource.NEUTRAL, VOL * vol, toon, R, bron.getX(), bron.getEyeY(), bron.getZ()));
    }

    /** Laat één specifiek stemmetje klinken. */
    static void voorbeeld(String soort) {
        // Clears the 1.2-second gap, so the next speel call is not blocked.
        laatste = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        String stem = soort.equals("mika") ? "mika" : "guh";
        // At least 0.3, so a preview stays audible even when voices are turned down to 0.
        float vol = Math.max(0.3f, GeluidConfig.stemmen());
        mc.getSoundManager().play(new SimpleSoundInstance(
                GeluidSpeler.event(StemPlan.id(soort)),
                SoundSource.NEUTRAL, VOL * vol,
                StemPlan.toon(mc.player.getName().getString() + stem),
                R, mc.player.getX(), mc.player.getEyeY(), mc.player.getZ()));
    }
}
