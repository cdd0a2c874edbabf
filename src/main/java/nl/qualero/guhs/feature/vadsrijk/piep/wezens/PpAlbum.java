package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

/**
 * Het piep-album: per speler welke beestjes hij al geaaid heeft.
 *
 * <p>Rijen komen uit <code>data/guhs/vadsrijk/piep/album.json</code>;
 * zeldzame soorten tellen apart en horen niet bij het verplichte deel.</p>
 */
public final class PpAlbum {

    /**
     * All translation keys and the icon path are derived from id. For example, id "x" gives
     * "vadsrijk.pp_wezens.soort.x".
     */
    public record Rij(String id, boolean zeldzaam) {
        public String naamKey() {
            return "vadsrijk.pp_wezens.soort." + id;
        }

        public String hintKey() {
            return "vadsrijk.pp_wezens.hint." + id;
        }

        public String weetjeKey() {
            return "vadsrijk.pp_wezens.weetje." + id;
        }

        public Identifier icoon() {
            return Guhs.id("textures/gui/vadsrijk/piep/album_" + id + ".png");
        }
    }

    /**
     * Must be declared before TOTAAL, because static fields initialise in order.
     */
    private static final List<Rij> RIJEN = laad();
    /** Aantal verplichte (niet-zeldzame) soorten. */
    public static final int TOTAAL =
            (int) RIJEN.stream().filter(r -> !r.zeldzaam).count();

    /** Ticks tussen twee meldingen van dezelfde soort aan de npc's. */
    static final int WACHT = 60;

    /** Luisteraars die horen wanneer een speler een nieuwe soort in zijn album krijgt. */
    public static final List<BiConsumer<ServerPlayer, Rij>> NIEUW = new CopyOnWriteArrayList<>();

    private static final Map<UUID, Map<String, Long>> LAATST = new ConcurrentHashMap<>();

    private PpAlbum() {
    }

    /**
     * Any read or parse error is only logged, and rows read so far are kept. A missing resource
     * gives an empty list, making TOTAAL 0 and vol true for every player. A missing "zeldzaam"
     * means not rare.
     */
    private static List<Rij> laad() {
        List<Rij> l = new ArrayList<>();
        try (InputStream in = PpAlbum.class.getResourceAsStream("/data/guhs/vadsrijk/piep/album.json")) {
            JsonArray a = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("soorten");
            for (JsonElement e : a) {
                JsonObject o = e.getAsJsonObject();
                l.add(new Rij(o.get("id").getAsString(),
                        o.has("zeldzaam") && o.get("zeldzaam").getAsBoolean()));
            }
        } catch (Exception ex) {
            LogUtils.getLogger().error("piep album: data/guhs/vadsrijk/piep/album.json", ex);
        }
        return List.copyOf(l);
    }

    public static List<Rij> rijen() {
        return RIJEN;
    }

    @Nullable
    public static Rij rij(String id) {
        // Linear search; returns null for an unknown id.
        for (Rij r : RIJEN) if (r.id.equals(id)) return r;
        return null;
    }

    // ── opslag per speler ───────────────────────────────────────────────────

    private static CompoundTag tag(ServerPlayer p) {
        return Spelers.data(p).extra("pp_album");
    }

    /**
     * Stored as one comma-joined string, so ids must not contain commas. The set keeps stored
     * order, drops duplicates and skips the empty entry from an empty string.
     */
    private static Set<String> geaaid(ServerPlayer p) {
        Set<String> s = new LinkedHashSet<>();
        for (String id : tag(p).getStringOr("geaaid", "").split(","))
            if (!id.isEmpty()) s.add(id);
        return s;
    }

    public static boolean heeft(ServerPlayer p, String id) {
        return geaaid(p).contains(id);
    }

    /** Aantal geaaide verplichte soorten; de zeldzame tellen apart. */
    public static int aantal(ServerPlayer p) {
        // Counts only ids still listed in RIJEN; stored ids no longer listed are ignored.
        Set<String> g = geaaid(p);
        return (int) RIJEN.stream().filter(r -> !r.zeldzaam && g.contains(r.id)).count();
    }

    public static int aantalZeldzaam(ServerPlayer p) {
        Set<String> g = geaaid(p);
        return (int) RIJEN.stream().filter(r -> r.zeldzaam && g.contains(r.id)).count();
    }

    /** Alle verplichte soorten geaaid? */
    public static boolean vol(ServerPlayer p) {
        return aantal(p) >= TOTAAL;
    }

    /**
     * Meldt een vol album aan de npc's. Geeft terug of het album vol is.
     */
    public static boolean controleer(ServerPlayer p) {
        // Unlike geef, this reports to the npcs on every call while the album is full.
        if (!vol(p)) return false;
        NpcApi.meld(p, "pp", "album_vol");
        return true;
    }

    /**
     * Onthoudt een soort. Geeft true als ze nieuw was (met titel, chat en
     * geluid, en het vol-spektakel bij het laatste verplichte beestje),
     * anders false.
     */
    public static boolean geef(ServerPlayer p, String id) {
        Rij r = rij(id);
        Set<String> g = geaaid(p);
        // An unknown id or one already present returns false with nothing stored or announced.
        if (r == null || !g.add(id)) return false;
        tag(p).putString("geaaid", String.join(",", g));

        // Listeners run after saving, so heeft already sees the new id.
        for (BiConsumer<ServerPlayer, Rij> l : NIEUW) l.accept(p, r);
        Component naam = Component.translatable(r.naamKey());
        // aantal rereads the saved tag, so the count includes the new species.
        RijkScenes.titel(p,
                Component.translatable("vadsrijk.pp_wezens.nieuw." + (r.zeldzaam ? "zeldzaam.titel" : "titel"))
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                r.zeldzaam
                        ? naam
                        : Component.translatable("vadsrijk.pp_wezens.nieuw.onder",
                        naam, aantal(p), TOTAAL),
                50, r.zeldzaam ? 0xFFD040 : 0xFF9CC8);
        p.sendSystemMessage(Component.translatable("vadsrijk.pp_wezens.nieuw.chat",
                        naam.copy().withStyle(ChatFormatting.GOLD),
                        Component.translatable(r.weetjeKey()).withStyle(ChatFormatting.ITALIC))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, r.zeldzaam ? 1.8f : 1.4f);

        // The stored vol flag makes the full-album spectacle happen once per player until reset.
        if (vol(p) && !tag(p).getBooleanOr("vol", false)) {
            tag(p).putBoolean("vol", true);
            RijkScenes.titel(p,
                    Component.translatable("vadsrijk.pp_wezens.vol.titel").withStyle(ChatFormatting.LIGHT_PURPLE),
                    Component.translatable("vadsrijk.pp_wezens.vol.onder"), 90, 0xFF7FC0);
            p.sendSystemMessage(
                    Component.translatable("vadsrijk.pp_wezens.vol.chat").withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.PLAYERS, 0.7f, 1.3f);
            NpcApi.meld(p, "pp", "album_vol");
        }
        return true;
    }

    public static void reset(ServerPlayer p) {
        // Drops the whole album tag, including the vol flag, plus the throttle timestamps.
        Spelers.data(p).extra.remove("pp_album");
        LAATST.remove(p.getUUID());
    }

    static void vergeet(ServerPlayer p) {
        LAATST.remove(p.getUUID());
    }

    // ── het ritueel ─────────────────────────────────────────────────────────

    /**
     * Aaien: eerst voeren als dat lukt, anders een blij springetje, het
     * album bijwerken en de npc's inlichten.
     */
    static void aai(ServerPlayer p, PpDier d) {
        if (d.isRemoved() || d.verstopt()) return;
        PpSoort s = d.soort();

        // voeren gaat voor aaien
        if (PpBewoners.voer(p, d)) return;

        ServerLevel sl = p.level();
        // een beestje dat al bezig is springt niet
        if (!d.bezig()) blij(sl, d);
        PpBewoners.geaaid(p, d);

        // The result is ignored. meld still runs for known species, limited only by its own
        // throttle.
        geef(p, s.id());
        meld(p, s.id(), sl.getGameTime());
        if (s == PpSoort.PLONSJE) PpPlonsje.lustNiet(p);
    }

    /** Een blij springetje met hartjes en geluid. */
    static void blij(ServerLevel sl, PpDier d) {
        PpSoort s = d.soort();
        // het bellendraakje in zijn nest krijgt een eigen blij-animatie
        boolean nest = s == PpSoort.BELLENDRAAKJE && (d.anim().equals("zit")
                || d.anim().equals("slaap") || d.anim().endsWith("_nest"));
        // Plays for 26 ticks, then returns to the current animation. If that starts with "1:", it
        // returns to idle instead.
        d.eenmalig(nest ? "blij_nest" : s.look.blij(), 26,
                d.anim().startsWith("1:") ? s.look.idle() : d.anim());
        sl.sendParticles(ParticleTypes.HEART, d.getX(),
                d.getY() + d.getBbHeight() + 0.15, d.getZ(),
                s.zeldzaam() ? 6 : 3, 0.25, 0.15, 0.25, 0.01);
        geluid(sl, d, 0.7f);
    }

    /**
     * Speelt het geluid van de soort met haar eigen toon en een beetje
     * variatie; de kleine eendjes-variant piept hoger.
     */
    static void geluid(ServerLevel sl, PpDier d, float volume) {
        PpSoort s = d.soort();
        // zonder namespace hoort het geluid bij deze mod
        Identifier id = s.geluid.contains(":")
                ? Identifier.parse(s.geluid) : Guhs.id(s.geluid);
        // An unregistered id still plays through an ad-hoc variable-range event.
        SoundEvent e = BuiltInRegistries.SOUND_EVENT.getOptional(id)
                .orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
        // Pitch is toon times klein times 0.94 to 1.06, capped at 2.0. For example, toon 1.4 with
        // the small duckling gives 2.1, capped to 2.0.
        float klein = (s == PpSoort.GUH_EENDJE && d.variant() == 1) ? 1.5f : 1.0f;
        sl.playSound(null, d.blockPosition(), e, SoundSource.NEUTRAL, volume,
                Math.min(2.0f, s.toon * klein * (0.94f + sl.getRandom().nextFloat() * 0.12f)));
    }

    /**
     * Slaan werkt niet: de speler krijgt een melding en het beestje schrikt.
     */
    static void nietSlaan(ServerPlayer p, PpDier d) {
        p.sendOverlayMessage(Component.translatable("vadsrijk.pp_wezens.niet_slaan")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        PpBewoners.schrik(d, p);
    }

    /**
     * Meldt een aai aan de npc's, hooguit eens per {@link #WACHT} ticks per
     * soort en speler.
     */
    static void meld(ServerPlayer p, String id, long nu) {
        // One map per player and species; vergeet and reset clear it.
        Map<String, Long> m = LAATST.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>());
        Long vorige = m.get(id);
        // With the previous report at tick 1000, tick 1059 is skipped and 1060 is sent. If the
        // clock is lower than the stored value, it reports and restarts the wait.
        if (vorige != null && nu - vorige < WACHT && nu >= vorige) return;
        m.put(id, nu);
        NpcApi.meld(p, "pp", "geaaid_" + id);
    }
}
