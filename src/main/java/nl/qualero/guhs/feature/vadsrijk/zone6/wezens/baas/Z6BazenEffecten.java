package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Lantaarnlicht;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Z6Wezen;

/**
 * Effecten van de baas-uitrusting van zone 6: wapens, sieraden en gedragen stukken,
 * als haken op de centrale schade-afhandeling.
 */
public final class Z6BazenEffecten {

    private Z6BazenEffecten() {}

    /**
     * Key is the player's UUID plus a suffix. The value is the game tick from which the effect is
     * ready again.
     */
    private static final Map<String, Long> AFKOEL = new ConcurrentHashMap<>();
    /** Klap-teller per speler voor de wormelientand. */
    private static final Map<String, Integer> TELLER = new ConcurrentHashMap<>();

    public static void register() {
        // voorKlap changes the amount before the hit lands. naKlap only reacts to the result
        // afterwards.
        Schade.VOOR_KLAP.add(Z6BazenEffecten::voorKlap);
        Schade.NA_KLAP.add(Z6BazenEffecten::naKlap);

        // Sterrenhartamulet: 's nachts telt de drager als lantaarnlicht.
        Lantaarnlicht.DRAGERS.add(p ->
                p instanceof ServerPlayer sp && !sp.level().isBrightOutside()
                        && "z6baas_sterrenhartamulet".equals(sieraad(sp, Slot.KETTING)));

        // Duinzwemmerslaarzen: elke seconde snelheid op zand.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            // Runs once per 20 ticks. The 30-tick status outlasts that interval, so the speed
            // boost has no gaps while the player stays on sand.
            if (p.tickCount % 20 != 0 || !Vadsrijk.in(p)) return;
            if ("z6baas_duinzwemmerslaarzen".equals(gedragen(p, EquipmentSlot.FEET)) && opZand(p))
                Statussen.geef(p, Status.SNELPOOTJES, 30, 0.15, p);
        });
    }

    /** Staat iemand op een zandblok? */
    public static boolean opZand(LivingEntity e) {
        BlockState b = e.level().getBlockState(e.getBlockPosBelowThatAffectsMyMovement());
        String id = BuiltInRegistries.BLOCK.getKey(b.getBlock()).getPath();
        // The name test also matches blocks outside the sand tag, for example any id containing
        // "sand" such as sandstone.
        return b.is(BlockTags.SAND) || id.contains("sand") || id.contains("zand");
    }

    // -------- hulp --------

    /** Type van het gedragen stuk in een slot, mits niet verpluisd en niet boven het spelerslevel. */
    @Nullable
    static String gedragen(ServerPlayer p, EquipmentSlot slot) {
        Uitrusting u = Rollen.van(p.getItemBySlot(slot));
        // Unlike wapen and sieraad, a worn piece also stops counting when its level is above the
        // player's level.
        return u == null || u.verpluisd() || u.level() > Spelers.level(p)
                ? null : u.type();
    }

    /** Type van het actieve wapen, mits niet verpluisd. */
    @Nullable
    static String wapen(ServerPlayer p) {
        Uitrusting u = Spelers.wapen(p);
        return u == null || u.verpluisd() ? null : u.type();
    }

    /** Type van het sieraad in een sieraden-slot, mits niet verpluisd. */
    @Nullable
    static String sieraad(ServerPlayer p, Slot s) {
        Uitrusting u = Rollen.van(Sieraden.get(p, s));
        return u == null || u.verpluisd() ? null : u.type();
    }

    private static boolean heeftRing(ServerPlayer p, String type) {
        // A ring counts in either ring slot.
        return type.equals(sieraad(p, Slot.RING)) || type.equals(sieraad(p, Slot.RING2));
    }

    // -------- afkoeling --------

    /** Klaar als de afkoeling voorbij is; zet hem dan opnieuw. */
    private static boolean klaar(String key, long nu, long ticks) {
        // A key with no entry reads as 0, so the first use is always ready. For example, nu 1000
        // with ticks 220 next allows 1220.
        if (nu < AFKOEL.getOrDefault(key, 0L)) return false;
        AFKOEL.put(key, nu + ticks);
        return true;
    }

    // -------- schade --------

    private static double voorKlap(Schade.Klap k, double n) {
        // A null skill counts as an empty string. Hits of skill "status" skip every modifier here.
        String skill = k.skillId() == null ? "" : k.skillId();
        if (skill.equals("status")) return n;
        // Speler in Vadsrijk raakt een Vadsrijk-mob.
        if (k.bron() instanceof ServerPlayer p && Vadsrijk.in(p)
                && k.doel() instanceof VadsrijkMob m && p.level() instanceof ServerLevel sl) {
            String w = wapen(p);
            long nu = sl.getGameTime();
            // Elke 4e klap +40%.
            if ("z6baas_wormelientand".equals(w)
                    && TELLER.merge(p.getUUID() + "tand", 1, Integer::sum) % 4 == 0)
                n *= 1.4;
            // Bonuses multiply together. For example, 100 with the tooth's 4th hit and the ring
            // gives 100 × 1.4 × 1.3 = 182.
            if ("z6baas_zingend_zoutzwaard".equals(w) && construct(m)) n *= 1.2;
            if ("z6baas_zoutsplinterboog".equals(w) && m.distanceTo(p) > 10.0f) n *= 1.15;
            if ("z6baas_sterrenkijkerkruisboog".equals(w) && !sl.isBrightOutside()) n *= 1.2;
            if ("z6baas_glimmertjes_dover".equals(w) && p.getRandom().nextDouble() < 0.10)
                Statussen.geef(m, Status.DUIZELIG, 20, 1.0, p);
            // Astrolabiumring: +30% op een klap, hoogstens eens per 220 ticks.
            if (heeftRing(p, "z6baas_astrolabiumring") && klaar(p.getUUID() + "astro", nu, 220))
                n *= 1.30;
            // Sterrenhartamulet: 's nachts +6% op elementschade.
            if ("z6baas_sterrenhartamulet".equals(sieraad(p, Slot.KETTING)) && !sl.isBrightOutside()
                    && k.element() != null && k.element() != Element.GEEN) n *= 1.06;
        }
        // Wimperwaaier: -8% binnenkomende schade in zone 6.
        if (k.doel() instanceof ServerPlayer p && Vadsrijk.in(p) && Z6WezensPlekken.inZone(p.getX(), p.getZ())
                && "z6baas_wimperwaaier".equals(sieraad(p, Slot.OORBEL)))
            n *= 0.92;
        return n;
    }

    private static void naKlap(Schade.Uitkomst u) {
        // Only hits that actually did damage count.
        if (u.schade() <= 0 || !(u.klap().doel() instanceof ServerPlayer p) || !Vadsrijk.in(p)) return;
        if (!(p.level() instanceof ServerLevel sl)) return;
        long nu = sl.getGameTime();
        // Zoutkristalkroon: onder 30% vads een schild van 15%, hoogstens eens per 900 ticks.
        if ("z6baas_zoutkristalkroon".equals(gedragen(p, EquipmentSlot.HEAD))
                && Spelers.vads(p) < Spelers.maxVads(p) * 0.30
                && klaar(p.getUUID() + "kroon", nu, 900))
            Statussen.geef(p, Status.KNUFFELSCHILD, 120, Spelers.maxVads(p) * 0.15, p);
    }

    /** Telt als construct: verslaanbare Z6-wezens, de Zoutkolos en de Astrolabiumwachter. */
    public static boolean construct(LivingEntity e) {
        // && binds tighter than ||. The VERSLAAN condition only applies to Z6Wezen, while
        // Zoutkolos and Astrolabiumwachter always count.
        return e instanceof Z6Wezen w && w.afloop() == Z6Wezen.Afloop.VERSLAAN
                || e instanceof Zoutkolos || e instanceof Astrolabiumwachter;
    }
}
