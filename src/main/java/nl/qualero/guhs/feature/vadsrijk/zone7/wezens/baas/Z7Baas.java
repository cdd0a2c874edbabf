/*
 * Shared base for the zone-7 bosses. It derives the title, tip and spoken-line keys from baasId,
 * fixes the zone at 7 and the enrage at 9 × 1200 ticks, and scales xp from the clamped mob level.
 * It picks the music theme from THEMA with a fallback and fills the loot chest through
 * Z7BazenLoot. On the first transition to defeated it records the boss for each online
 * contributor, then plays a celebration.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;

/**
 * Gedeelde basis van de Zone-7-bazen: titel, tips, xp, enrage, muziek, loot en
 * het feest bij het verslaan.
 */
public abstract class Z7Baas extends Z3Baas {

    /** Baas-id → muziekthema's in volgorde van voorkeur. */
    public static final Map<String, String[]> THEMA = new LinkedHashMap<>();

    static {
        // Themes in preference order; thema tries the first, then the second.
        THEMA.put("stoomwals", new String[]{"stoomwals", "brokkel"});
        THEMA.put("vonkenkoningin", new String[]{"vonkenkoningin", "spiegelzucht"});
    }

    protected Z7Baas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public String titelKey() {
        return "vadsrijk.z7wezens.baas." + baasId();
    }

    @Override
    public int baasZone() {
        return 7;
    }

    @Override
    public void intro(net.minecraft.server.level.ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        Tips.toon(p, "vadsrijk.z7wezens.tip.baas_" + baasId());
    }

    /** 35% van de beloning-xp op het (begrensde) level. */
    @Override
    public int xp() {
        // The level is clamped to 1..99 before the lookup, and the result is at least 1; a reward
        // of 1000 xp would give 350.
        int l = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(Levels.beloningXp(l) * 0.35));
    }

    @Override
    protected int enrageTicks() {
        return 9 * 1200; // 9 min
    }

    /** Eerste beschikbare thema voor de baas, anders "algemeen". */
    public static String thema(String baasId) {
        // Unknown ids fall back to "algemeen". For vonkenkoningin the choice is "vonkenkoningin"
        // if listed in BAAS_THEMAS, else "spiegelzucht", else "algemeen".
        String[] t = THEMA.getOrDefault(baasId, new String[]{"algemeen", "algemeen"});
        if (GeluidPlan.BAAS_THEMAS.contains(t[0])) return t[0];
        return GeluidPlan.BAAS_THEMAS.contains(t[1]) ? t[1] : "algemeen";
    }

    @Override
    @Nullable
    public net.minecraft.resources.Identifier muziek() {
        return Guhs.id(GeluidPlan.baasId(thema(baasId())));
    }

    @Override
    protected nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat kistInhoud(
            net.minecraft.server.level.ServerPlayer p, boolean eersteKill) {
        return Z7BazenLoot.kist(baasId(), p, mobLevel(), getRandom());
    }

    /** Spreekt een Zone-7-regel uit. */
    public void praat(String key, Object... args) {
        spreek("vadsrijk.z7wezens." + key, args);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Snapshot taken before super, so only the change from not defeated to defeated records
        // the boss; later calls record nothing.
        boolean was = geplofd();
        // Only players in this level whose UUID is in the contribution set are credited.
        super.verslagen(laatste);
        // net verslagen: elke deelnemer krijgt de baas bijgeschreven
        if (!was && geplofd() && level() instanceof net.minecraft.server.level.ServerLevel sl)
            for (net.minecraft.server.level.ServerPlayer p : sl.players())
                if (bijdragen().spelers().contains(p.getUUID()))
                    nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensApi.baas(p, baasId());
    }

    /** Feest bij het verslaan: vonken en geluid. */
    @Override
    protected void opPlof() {
        // Skipped outside a server level.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // The burst is centred at half height, with a spread of the bounding width but at least
        // 1.5.
        nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx.feest(
                sl, position().add(0, getBbHeight() / 2f, 0), Math.max(1.5, getBbWidth()));
        sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.COPPER_BULB_TURN_ON,
                net.minecraft.sounds.SoundSource.NEUTRAL, 2f, 0.8f);
        sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1.4f);
    }
}
