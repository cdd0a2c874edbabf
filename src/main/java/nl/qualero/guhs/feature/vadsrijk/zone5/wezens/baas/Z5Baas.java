package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensApi;

/**
 * Een zone-5-baas. De mechaniek is die van zone 3 ({@link Z3Baas}); hier
 * staan alleen de zone-5-eigen titel, beloning, kist en afhandeling na de baas.
 */
public abstract class Z5Baas extends Z3Baas {

    protected Z5Baas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public String titelKey() {
        return "vadsrijk.z5wezens.baas." + baasId();
    }

    @Override
    public int baasZone() {
        return 5;
    }

    @Override
    public int xp() {
        // 35% van de beloning-XP voor het (begrensde) niveau, minstens 1
        int lvl = Math.max(1, Math.min(99, mobLevel()));
        // The level is clamped to 1..99 before the lookup. Example: if beloningXp(lvl) is 200,
        // this gives round(70.0) = 70. Any result below 1, including 0, becomes 1.
        return (int) Math.max(1, Math.round(Levels.beloningXp(lvl) * 0.35));
    }

    /**
     * De kist bij deze baas, uit {@link Z5BazenLoot#kist}.
     */
    @Override
    protected LootTabel.Resultaat kistInhoud(
            ServerPlayer p, boolean eersteKill) {
        return Z5BazenLoot.kist(baasId(), p, mobLevel(), getRandom());
    }

    /**
     * Laat de baas spreken; de regels staan onder {@code vadsrijk.z5wezens.<key>}.
     */
    public void praat(String key, Object... args) {
        spreek("vadsrijk.z5wezens." + key, args);
    }

    /**
     * Zodra de baas op is: eenmalig, per speler die bijdroeg, melding aan
     * {@link Z5WezensApi} en {@link #naVerslagen}.
     */
    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Read before the super call, so the work below runs only on the call where
        // super.verslagen turns geplofd() from false to true. Repeat calls and unfinished fights
        // do nothing more.
        boolean was = geplofd();
        super.verslagen(laatste);
        // The player list comes from the ServerLevel, so a client-side level returns here.
        if (was || !geplofd() || !(level() instanceof ServerLevel sl)) return;
        // alleen spelers die meededen, niet de toeschouwers
        for (ServerPlayer p : sl.players()) {
            // Contributors are matched by UUID. Contributors who are in another level are not in
            // this list and get nothing here.
            if (!bijdragen().spelers().contains(p.getUUID())) continue;
            // The API hears about the kill before the per-boss hook runs for that player.
            Z5WezensApi.baas(p, baasId());
            naVerslagen(p);
        }
    }

    /** Hook voor per-baas afhandeling, per speler die bijdroeg. */
    protected void naVerslagen(ServerPlayer p) {}
}
