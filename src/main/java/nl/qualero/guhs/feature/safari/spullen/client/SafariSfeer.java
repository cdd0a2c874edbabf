/*
 * Plays client-side ambient loops while the player is in the safari dimension. On every client
 * tick, onTick works out a zone name from the biome path after the safari_ prefix, or from an
 * enclosed hall read once from kriebelhuis.json if the player stands in one. It then looks up that
 * zone's ambience sound and adds lobby music in the entree zone. All loops in LUSSEN are first set
 * to fade to zero, and zet raises the target again for the one or two wanted sounds, starting new
 * instances where needed. Each Lus eases toward its target and stops itself once silent, after
 * which onTick removes it from the map.
 */
package nl.qualero.guhs.feature.safari.spullen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;

/**
 * Omgevingsgeluid per zone in de safaridimensie. Twee stemmen faden in en uit: de
 * sfeerloop van de zone (of van de Kriebelhuis-hal waar je staat) én muziek in de entree.
 */
public final class SafariSfeer {

    /**
     * Target volumes handed to zet; a Lus eases toward these instead of jumping to them.
     */
    private static final float SFEER_VOLUME = 0.55F;
    private static final float MUZIEK_VOLUME = 0.35F;

    /**
     * One loop per sound event, so a zone that stays the same keeps its running instance. An entry
     * is removed only after its Lus has stopped.
     */
    private static final Map<SoundEvent, Lus> LUSSEN = new HashMap<>();
    /** Omheinde hallen van het Kriebelhuis, eenmalig gelezen uit kriebelhuis.json. */
    private static volatile List<Hal> hallen;

    /** Herhalend geluid dat naar zijn doelvolume toe fadet en stopt zodra het stil is. */
    private static final class Lus extends AbstractTickableSoundInstance {

        /**
         * Target volume; 0 means fade out and stop. It is written by onTick and zet and read in
         * tick.
         */
        float doel = 0F;

        Lus(SoundEvent event) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Starts near silence so the loop fades in.
            this.volume = 0.01F;
            // Relative with no attenuation, so the loop sounds the same wherever the player
            // stands.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            // Moves 4% of the remaining gap per tick. From 0.01 toward 0.55, the first step gives
            // 0.01 + 0.04 × 0.54 ≈ 0.0316, so the fade slows as it nears the target.
            this.volume = Mth.lerp(0.04F, this.volume, this.doel);
            // Stopping needs a zero target, so a loop that is still fading in at low volume is not
            // cut off.
            if (this.doel == 0F && this.volume < 0.01F) this.stop();
        }
    }

    public static void init(IEventBus modBus) {
        // Registers onTick for the post-tick client event on the NeoForge game bus.
        NeoForge.EVENT_BUS.addListener(SafariSfeer::onTick);
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        String zone = null;
        // With no level or player, or outside the safari dimension, zone stays null, so every loop
        // fades out.
        if (level != null && mc.player != null && level.dimension() == Safari.DIM) {
            zone = zone(level.getBiome(mc.player.blockPosition()));
            String hal = kriebelhal(mc.player.blockPosition());
            // A hall overrides the biome, so inside a hall its kriebelhuis_ sound plays instead of
            // the biome's.
            if (hal != null) zone = hal;
        }
        // A zone without an entry in SafariGeluid.SFEER gets no ambience.
        SoundEvent sfeer = zone == null
                ? null : (SafariGeluid.SFEER.containsKey(zone) ? SafariGeluid.SFEER.get(zone).get() : null);
        // Music plays only when the zone is exactly entree, for example a biome whose path is
        // safari_entree. Standing in a hall replaces that zone, so the music stops.
        SoundEvent muziek = "entree".equals(zone) ? SafariGeluid.MUZIEK_LOBBY.get() : null;

        // Op pauze blijft de laatste doelwaarde staan.
        if (mc.isPaused()) return;

        // All targets are reset first, so any loop not requested again below fades out and then
        // stops. zet restores the target of the wanted ones within the same tick.
        for (Lus l : LUSSEN.values()) l.doel = 0F;
        zet(mc, sfeer, SFEER_VOLUME);
        zet(mc, muziek, MUZIEK_VOLUME);
        // Stopped loops leave the map here, so a later zet for the same event starts a fresh
        // instance.
        LUSSEN.values().removeIf(l -> l.isStopped());
    }

    private static void zet(Minecraft mc, SoundEvent event, float volume) {
        if (event == null) return;
        Lus l = LUSSEN.get(event);
        // A new instance replaces the entry when none exists, when the old one has stopped, or
        // when the sound manager no longer reports it as active.
        if (l == null || l.isStopped() || !mc.getSoundManager().isActive(l)) {
            l = new Lus(event);
            LUSSEN.put(event, l);
            mc.getSoundManager().play(l);
        }
        l.doel = volume;
    }

    /** Een omheinde zone: wie erin staat, hoort die sfeer. */
    private record Hal(String sfeer, int x1, int y1, int z1, int x2, int y2, int z2) {

        /**
         * The bounds are inclusive and expect x1 ≤ x2, y1 ≤ y2 and z1 ≤ z2; a hall with swapped
         * corners matches no position.
         */
        boolean bevat(BlockPos p) {
            return p.getX() >= x1 && p.getX() <= x2
                    && p.getY() >= y1 && p.getY() <= y2
                    && p.getZ() >= z1 && p.getZ() <= z2;
        }
    }

    /**
     * Sfeer van de Kriebelhuis-hal waarin p staat, of null als p in geen enkele hal staat.
     */
    private static String kriebelhal(BlockPos p) {
        List<Hal> h = hallen;
        // Read once. Even a failed read stores a list in hallen, possibly empty, so the file is
        // not opened again.
        if (h == null) {
            h = new ArrayList<>();
            try (InputStream in = SafariSfeer.class.getResourceAsStream("/data/guhs/safari/kriebelhuis.json")) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(
                            in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (o.has("secties")) {
                        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("secties").entrySet()) {
                            // Section names map to three ambience keys; a section with an unknown
                            // name is skipped.
                            String sfeer = switch (e.getKey()) {
                                case "entreehal", "terrarium", "kriebelzaal" -> "kriebelhuis_kriebel";
                                case "nachtzaal" -> "kriebelhuis_nacht";
                                case "diepzeezaal", "aquarium_buiten" -> "kriebelhuis_diepzee";
                                default -> null;
                            };
                            // A section whose value is not an array throws, which ends the read
                            // but keeps the halls added so far.
                            JsonArray a = e.getValue().getAsJsonArray();
                            // Each section must be six numbers in the order x1, y1, z1, x2, y2,
                            // z2; arrays of any other length are skipped.
                            if (sfeer != null && a.size() == 6) {
                                h.add(new Hal(sfeer,
                                        a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(),
                                        a.get(3).getAsInt(), a.get(4).getAsInt(), a.get(5).getAsInt()));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            hallen = h;
        }
        // Overlapping halls resolve to the first match, in the order the sections were read.
        for (Hal hal : h) {
            if (hal.bevat(p)) return hal.sfeer();
        }
        return null;
    }

    private static String zone(Holder<Biome> biome) {
        // Example: a biome key path of safari_entree gives entree. A biome without the prefix, or
        // without a key, gives null.
        return biome.unwrapKey()
                .map(k -> k.identifier().getPath())
                .filter(path -> path.startsWith("safari_"))
                .map(path -> path.substring("safari_".length()))
                .orElse(null);
    }

    private SafariSfeer() {
    }
}
