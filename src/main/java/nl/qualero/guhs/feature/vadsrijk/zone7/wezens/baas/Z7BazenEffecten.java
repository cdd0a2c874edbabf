package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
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
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;

/**
 * De bazen-<b>items</b> haken in op de kern-{@link Schade}-pijplijn
 * ({@link Schade#VOOR_KLAP} / {@link Schade#NA_KLAP}).
 * Een harnasstuk telt pas mee als het <i>gedragen</i> is
 * (juiste slot, niet verpluisd, niet boven je level — zie {@link #gedragen}).
 */
public final class Z7BazenEffecten {

    /** Skill-id van de overspringende bliksemboog-schok; zulke klappen springen niet
     *  opnieuw over en krijgen geen bonussen. */
    public static final String SPRONG = "z7_vonksprong";

    /** Afkoeling per sleutel (speler + effect), in gametijd. */
    private static final Map<String, Long> AFKOEL = new ConcurrentHashMap<>();

    private Z7BazenEffecten() {}

    /** Hangt de schade-hooks en de laarzen-tick aan. */
    public static void register() {
        Schade.VOOR_KLAP.add(Z7BazenEffecten::voorKlap);
        Schade.NA_KLAP.add(Z7BazenEffecten::naKlap);
        // De stoomwalslaarzen: elke seconde Snelpootjes zolang je in zone 7 bent.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            // Runs once per second. The other checks are skipped on the 19 ticks in between.
            if (sp.tickCount % 20 != 0 || !Vadsrijk.in(sp)) return;
            if (!Z7WezensPlekken.inZone(sp.getX(), sp.getZ())) return;
            if ("z7baas_stoomwalslaarzen".equals(gedragen(sp, EquipmentSlot.FEET)))
                Statussen.geef(sp, Status.SNELPOOTJES, 30, 0.12, sp);
        });
    }

    // ===== wat telt als gedragen =====

    /** Het type van wat op {@code slot} ligt — maar alleen als het telt:
     *  niet verpluisd, en niet boven je level. */
    @Nullable
    static String gedragen(ServerPlayer sp, EquipmentSlot slot) {
        Uitrusting u = Rollen.van(sp.getItemBySlot(slot));
        // Only armour checks the player's level; weapon and jewellery only check verpluisd.
        return u == null || u.verpluisd() || u.level() > Spelers.level(sp) ? null : u.type();
    }

    /** Het type van het wapen, als het niet verpluisd is. */
    @Nullable
    static String wapen(ServerPlayer sp) {
        Uitrusting u = Spelers.wapen(sp);
        return u == null || u.verpluisd() ? null : u.type();
    }

    /** Het type van het sieraad op {@code slot}, als het niet verpluisd is. */
    @Nullable
    static String sieraad(ServerPlayer sp, Slot slot) {
        Uitrusting u = Rollen.van(Sieraden.get(sp, slot));
        return u == null || u.verpluisd() ? null : u.type();
    }

    /** Of {@code m} een automaat is: een afstellend zone 7-wezen of de Stoomwals. */
    public static boolean automaat(VadsrijkMob m) {
        // && binds tighter than ||, so the Stoomwals counts whatever its afloop is.
        return m instanceof Z7Wezen w && w.afloop() == Z7Wezen.Afloop.AFSTELLEN
            || m instanceof Stoomwals;
    }

    /**
     * Passes and starts the cooldown only once the stored time is reached; a key seen for the
     * first time always passes. Example: true at nu=1000 with cd=240 blocks the key until game
     * time 1240, which is 12 s at 20 ticks per second.
     */
    private static boolean klaar(String sleutel, long nu, long cd) {
        if (nu < AFKOEL.getOrDefault(sleutel, 0L)) return false;
        AFKOEL.put(sleutel, nu + cd);
        return true;
    }

    // ===== schade-hooks =====

    private static double voorKlap(Schade.Klap k, double dmg) {
        // Status-schade en de eigen vonksprong krijgen geen bonussen.
        String skill = k.skillId() == null ? "" : k.skillId();
        // This early return also skips the Fluitketeltje reduction, so status damage and arcs hit
        // the wearer at full strength.
        if (skill.equals("status") || skill.equals(SPRONG)) return dmg;
        // The bonuses stack by multiplication. Example: Walsknots against an automaton with the
        // crown ready gives 1.20 × 1.30 = ×1.56.
        if (k.bron() instanceof ServerPlayer sp && Vadsrijk.in(sp) && k.doel() instanceof VadsrijkMob m
            && sp.level() instanceof ServerLevel sl) {
            String w = wapen(sp);
            // Walsknots: ×1,20 tegen automaten (zie automaat).
            if ("z7baas_walsknots".equals(w) && automaat(m)) dmg *= 1.20;
            // Spoelscepter: ×1,08 op klappen met een element.
            if ("z7baas_spoelscepter".equals(w) && k.element() != null
                && k.element() != Element.GEEN) dmg *= 1.08;
            // Vonkenkroon op je hoofd: ×1,30, hooguit eens per 12 s.
            if ("z7baas_vonkenkroon".equals(gedragen(sp, EquipmentSlot.HEAD))
                && klaar(sp.getUUID() + "kroon", sl.getGameTime(), 240)) dmg *= 1.30;
        }
        // Fluitketeltje: inkomende schade in zone 7 ×0,92.
        if (k.doel() instanceof ServerPlayer sp && Vadsrijk.in(sp)
            && Z7WezensPlekken.inZone(sp.getX(), sp.getZ())
            && "z7baas_fluitketeltje".equals(sieraad(sp, Slot.OORBEL)))
            dmg *= 0.92;
        return dmg;
    }

    private static void naKlap(Schade.Uitkomst u) {
        Schade.Klap k = u.klap();
        // The spawned arc hit carries SPRONG, so returning here stops an arc from jumping again
        // and chaining without end. Hits with no damage never arc.
        if (u.schade() <= 0 || SPRONG.equals(k.skillId())) return;
        if (!(k.bron() instanceof ServerPlayer sp) || !(k.doel() instanceof VadsrijkMob m)) return;
        if (!(sp.level() instanceof ServerLevel sl) || !Vadsrijk.in(sp)) return;
        // Bliksemboog: 12% kans dat een schok overspringt naar een ander levend monster
        // binnen 5 blokken, met 40% van de schade.
        if ("z7baas_bliksemboog".equals(wapen(sp))
            && sp.getRandom().nextDouble() < 0.12) {
            // Takes the first match in list order, not the nearest. The struck mob and exploded
            // mobs are excluded.
            VadsrijkMob ander = sl.getEntitiesOfClass(VadsrijkMob.class,
                m.getBoundingBox().inflate(5.0),
                o -> o != m && o.isAlive() && !o.geplofd()).stream().findFirst().orElse(null);
            if (ander != null) {
                Z7Vfx.boog(sl, m.position().add(0, m.getBbHeight() * 0.6, 0),
                    ander.position().add(0, ander.getBbHeight() * 0.6, 0), 5);
                // Example: a 50-damage hit arcs for 20 ROZE ranged damage, with no bonuses and no
                // further jump.
                Schade.doe(new Schade.Klap(sp, ander, u.schade() * 0.4, Element.ROZE,
                    Schade.Soort.AFSTAND, false, SPRONG));
            }
        }
    }

}
