/*
 * Registers this chain's creature entity types, the bubble type and the flower particle on two
 * deferred registers, and declares four pets whose static initialisers also register them.
 * register(modBus) attaches those registers and runs registreer once for the unicorn coat
 * variants. It then wires finding targets, quest actions, NPC roles, a server tick hook and
 * game-bus listeners, all of which hand off to PpBewoners, PpAlbum, Huisdieren and Rijdieren. The
 * shared state is the HUISDIEREN map, filled while the class initialises, and the klaar flag.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.world.TikWacht;

/**
 * De PP-wezens: registreert de dier-wezens, de zeepbel, het bloemetje-deeltje, de huisdieren en het
 * pluiseenhoorn-rijdier, en koppelt hun commando's en event-handlers.
 */
public final class PpWezens {
    private PpWezens() {}

    /**
     * Entries on this register only take effect after register(modBus) attaches it to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<ParticleType<?>> DEELTJES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /** De dier-wezens. */
    public static final DeferredHolder<EntityType<?>, EntityType<PpDier>> BEWONER = dier("pp_bewoner", 0.5f, 0.5f, 5);
    /**
     * The dier arguments are width, height and client tracking range. PLONSJE is the largest at
     * 1.3 by 2.1 and uses range 6 where the others use 5.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PpDier>> PLUISEENHOORNTJE = dier("pp_pluiseenhoorntje", 0.9f, 1.3f, 5);
    public static final DeferredHolder<EntityType<?>, EntityType<PpDier>> BELLENDRAAKJE = dier("pp_bellendraakje", 0.8f, 1.2f, 5);
    public static final DeferredHolder<EntityType<?>, EntityType<PpDier>> GLIMFEETJE = dier("pp_glimfeetje", 0.6f, 0.65f, 5);
    public static final DeferredHolder<EntityType<?>, EntityType<PpDier>> PLONSJE = dier("pp_plonsje", 1.3f, 2.1f, 6);
    /**
     * Built like the types from dier, but with the bubble constructor. noSave keeps bubbles out of
     * the world save, and updateInterval(2) sends position updates every second tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PpZeepbel>> ZEEPBEL = ENTITIES.register("pp_zeepbel",
            () -> EntityType.Builder.of(PpZeepbel::new, MobCategory.MISC).sized(0.6f, 0.6f).noSave().fireImmune()
                    .clientTrackingRange(4).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("pp_zeepbel"))));

    /** Het bloemetje-deeltje dat het eenhoorntje-huisdier achterlaat. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOEMETJE = DEELTJES.register(
            "pp_bloemetje", () -> new SimpleParticleType(false));

    /** Actie-naam → huisdier-id, voor het `pp_huisdier`-commando. */
    public static final Map<String, String> HUISDIEREN = new LinkedHashMap<>();

    /** De huisdieren, elk onder een actie-naam in [HUISDIEREN]. */
    public static final Huisdier PET_EENHOORNTJE = pet("baby_pluiseenhoorntje", "pp_eenhoorntje", "pluiseenhoorntje",
            "baby_eenhoorntje", "huisdier_eenhoorntje", 0.42f, null);
    /**
     * These fields must stay below HUISDIEREN. Each pet(...) call writes into that map while the
     * class initialises, and Java initialises static fields in textual order, so the map would
     * still be null if it were declared later.
     */
    public static final Huisdier PET_DRAAKJE = pet("baby_bellendraakje", "pp_draakje", "bellendraakje",
            "bellendraakje", "huisdier_draakje", 0.38f, null);
    /**
     * Only this pet passes a glow texture; the other three pass null and get none.
     */
    public static final Huisdier PET_FEETJE = pet("glimfeetje", "pp_glimfeetje", "glimfeetje",
                    "glimfeetje", "huisdier_glimfeetje", 0.62f, "glimfeetje_glowmask");
    /**
     * A single name, plonsje_kopje, serves as model, texture and animation.
     */
    public static final Huisdier PET_PLONSJE = pet("mini_plonsje", "pp_plonsje", "plonsje_kopje",
            "plonsje_kopje", "plonsje_kopje", 0.5f, null);

    public static final String EENHOORN = "eenhoorn";

    /**
     * The builder lambda runs only when the register resolves the entry. Every creature gets
     * MobCategory.MISC, fire immunity, no saving and a key equal to its own guhs id.
     */
    private static DeferredHolder<EntityType<?>, EntityType<PpDier>> dier(String id, float b, float h, int zicht) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(PpDier::new, MobCategory.MISC).sized(b, h).noSave().fireImmune()
                .clientTrackingRange(zicht).updateInterval(2)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Registreer een huisdier: actie-naam, id, model-, textuur- en animatie-bestand, schaal en een
     * optionele gloed-textuur (null = geen gloed). Geeft het geregistreerde [Huisdier] terug.
     */
    private static Huisdier pet(String actie, String id, String model, String tex, String anim, float schaal, @Nullable String gloed) {
        // A repeated action name would overwrite the earlier id. Insertion order is kept, so the
        // warning in huisdier lists names in declaration order.
        HUISDIEREN.put(actie, id);
        // The registry name drops the first three characters of the id: "pp_draakje" becomes
        // "guhs:vr_pp_huisdier_draakje". Asset names are prefixed with vadsrijk/piep, and textures
        // also get a .png suffix.
        return Huisdieren.registreer(new Huisdier(id, "guhs:vr_pp_huisdier_" + id.substring(3),
                "vadsrijk/piep/" + model, "textures/vadsrijk/piep/" + tex + ".png", "vadsrijk/piep/" + anim, schaal,
                gloed == null ? null : "textures/vadsrijk/piep/" + gloed + ".png"));
    }

    /**
     * The baby unicorn shares the adult unicorn type. Every kind without its own case,
     * WOLKENSCHAAPJE included, falls back to BEWONER.
     */
    static EntityType<PpDier> type(PpSoort s) {
        return switch (s) {
            case PLUISEENHOORNTJE, BABY_EENHOORNTJE -> PLUISEENHOORNTJE.get();
            case BELLENDRAAKJE -> BELLENDRAAKJE.get();
            case GLIMFEETJE -> GLIMFEETJE.get();
            case PLONSJE -> PLONSJE.get();
            default -> BEWONER.get();
        };
    }

    /** De soort die bij een eigen dier-type hoort, of null. */
    @Nullable
    static PpSoort eigen(EntityType<?> t) {
        // This is the reverse of type, but only for the four dedicated types. BEWONER yields null
        // because several kinds share it, and a baby unicorn entity maps back to PLUISEENHOORNTJE.
        if (t == PLUISEENHOORNTJE.get()) return PpSoort.PLUISEENHOORNTJE;
        if (t == BELLENDRAAKJE.get()) return PpSoort.BELLENDRAAKJE;
        if (t == GLIMFEETJE.get()) return PpSoort.GLIMFEETJE;
        if (t == PLONSJE.get()) return PpSoort.PLONSJE;
        return null;
    }

    /**
     * Set by registreer so that repeated calls, whether from register or from outside, add the
     * variants only once.
     */
    private static boolean klaar;

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        DEELTJES.register(modBus);
        registreer();
        // Vondst-doelwit per aaibare soort: het dichtstbijzijnde wezen van die soort.
        for (PpSoort s : List.of(PpSoort.WOLKENSCHAAPJE, PpSoort.PLUISEENHOORNTJE,
                PpSoort.BELLENDRAAKJE, PpSoort.GLIMFEETJE)) {
            // True for the sheep and the unicorn, false for the dragon and the fairy; the value is
            // passed through unchanged to PpBewoners.dichtst.
            boolean thuis = s == PpSoort.WOLKENSCHAAPJE || s == PpSoort.PLUISEENHOORNTJE;
            // The key embeds the kind id, so each of the four kinds gets its own "pp:geaaid_"
            // target.
            Vondsten.doelwit("pp:geaaid_" + s.id(), p -> PpBewoners.dichtst(p, s, thuis));
        }
        // De geplopte bel wijst naar de dichtstbijzijnde zeepbel.
        Vondsten.doelwit("pp:bel_geplopt", PpBewoners::dichtsteBel);
        // `pp_huisdier` / `pp_rijdier` als quest-actie en NPC-rol.
        QuestMotor.ACTIES.put("pp_huisdier", PpWezens::huisdier);
        // One handler serves both the quest action and the NPC role, so both paths parse the
        // argument the same way.
        NpcRollen.koppelMet("pp_huisdier", PpWezens::huisdier);
        QuestMotor.ACTIES.put("pp_rijdier", PpWezens::rijdier);
        NpcRollen.koppelMet("pp_rijdier", PpWezens::rijdier);
        TikWacht.post("PpWezens:tick", e -> {
            // Returns null when the Vadsrijk dimension is not loaded, and the tick is then
            // skipped.
            ServerLevel sl = e.getServer().getLevel(Vadsrijk.DIM);
            if (sl != null) PpBewoners.tick(sl);
        });
        // Server stopt → alle bellen en bewoners opruimen.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> PpBewoners.alleWeg());
        // Speler vertrekt → zijn per-speler-staat vergeten.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Only server players are passed on for their state to be forgotten.
            if (e.getEntity() instanceof ServerPlayer p) {
                PpBewoners.vergeet(p);
                PpAlbum.vergeet(p);
            }
        });
        // Vijanden boven het bekken komen de dimensie niet in.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            Level niveau = e.getLevel();
            // Cancelling the event keeps the entity out of the level. The check applies only to
            // the server level of the Vadsrijk dimension.
            if (niveau instanceof ServerLevel sl && sl.dimension() == Vadsrijk.DIM && weiger(e.getEntity())) e.setCanceled(true);
        });
        // Elke seconde: rij-tip op de pluiseenhoorn; elke drie seconden een bloemetje achter het eenhoorntje.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            Player pp = e.getEntity();
            // Lets one tick in twenty through, at offset 13 of the player's own counter: ticks 13,
            // 33, 53 and so on.
            if (!(pp instanceof ServerPlayer p) || p.tickCount % 20 != 13) return;
            if (p.getVehicle() instanceof RijdierEntity re
                    && re.soort() == RijdierSoort.PLUISEENHOORN)
                Tips.toon(p, "vadsrijk.pp_wezens.rijdier.tip");
            // Inside that gate, % 60 == 13 holds on every third pass (13, 73, 133), so the pet
            // lookup runs once every three seconds.
            HuisdierEntity hd =
                    p.tickCount % 60 == 13 ? Huisdieren.uit(p) : null;
            // Spawns one flower just above the feet of the unicorn pet, spread 0.2 horizontally,
            // and only while the pet is on the ground.
            if (hd != null && hd.soortId().equals(PET_EENHOORNTJE.id()) && hd.onGround())
                p.level().sendParticles(BLOEMETJE.get(), hd.getX(), hd.getY() + 0.02, hd.getZ(), 1, 0.2, 0, 0.2, 0);
        });
        NeoForge.EVENT_BUS.addListener(PpCommando::register);
    }

    /**
     * Registreert eenmalig de vacht-varianten van de pluiseenhoorn en zijn uiterlijk-bron.
     */
    public static void registreer() {
        // The flag is set before the variants are added, so a failure partway through is not
        // retried.
        if (klaar) return;
        klaar = true;
        RijdierSoort s = RijdierSoort.PLUISEENHOORN;
        // Each variant pairs a coat name with an ARGB colour at full alpha and the source that
        // unlocks it; naturel has the START source.
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, "naturel", s, 0xFFFFF8FC, Uiterlijk.Bron.START));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, "bloesem", s, 0xFFFFCEE2, Uiterlijk.Bron.stal(1800L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, "munt", s, 0xFFC8F2DE,
                Uiterlijk.Bron.prestatie("lv10_pluiseenhoorn")));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, "nachtparel", s, 0xFF968CCE,
                Uiterlijk.Bron.veren(8)));
        Aankleden.SOORT_BRON.put(s, Uiterlijk.Bron.api("pp_pluiseenhoorn"));
    }

    /**
     * Weigert vijanden (VadsrijkMob of vijandige mobs) boven y 40 binnen het bekken.
     */
    static boolean weiger(Entity e) {
        // All three conditions must hold. The entity is a VadsrijkMob or an Enemy, it is strictly
        // above y 40 (so y 40 itself passes), and its x and z fall inside the basin.
        return (e instanceof VadsrijkMob || e instanceof Enemy)
                && e.getY() > 40 && PpPlaatsen.inBekken(e.getX(), e.getZ());
    }

    /** `pp_huisdier <naam>` — geeft het huisdier met die actie-naam. */
    static void huisdier(ServerPlayer p, String arg) {
        // Trimming and Locale.ROOT lowercasing make " Baby_Bellendraakje " match the action key
        // "baby_bellendraakje", which maps to id "pp_draakje". A null argument or an unknown name
        // leaves id null.
        String id = arg == null ? null : HUISDIEREN.get(arg.trim().toLowerCase(Locale.ROOT));
        if (id == null) {
            LogUtils.getLogger()
                    .warn("pp_huisdier: unknown pet '{}' (known: {})", arg, HUISDIEREN.keySet());
            return;
        }
        // Receives the pet id from the map, not the action name.
        Huisdieren.geef(p, id);
    }

    /** `pp_rijdier <naam>` — geeft de pluiseenhoorn.
     *  `eenhoorn` vereist een vol album; `eenhoorn!` slaat die controle over. */
    static void rijdier(ServerPlayer p, String arg) {
        // A null argument becomes the empty string, which then fails the name check and is logged.
        String naam = arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT);
        if (!naam.equals("eenhoorn") && !naam.equals("eenhoorn!")) {
            LogUtils.getLogger().warn("pp_rijdier: unknown mount '{}'", arg);
            return;
        }
        // Only "eenhoorn!" skips the album check. Plain "eenhoorn" with an incomplete album gets a
        // message showing the current count against PpAlbum.TOTAAL.
        if (!naam.endsWith("!") && !PpAlbum.vol(p)) {
            p.sendSystemMessage(Component
                    .translatable("vadsrijk.pp_wezens.rijdier.nog", PpAlbum.aantal(p), PpAlbum.TOTAAL)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // When Rijdieren.geef returns false, the player gets the rijdier.al message instead.
        if (!Rijdieren.geef(p, RijdierSoort.PLUISEENHOORN))
            EcoUtil.zeg(p, "vadsrijk.pp_wezens.rijdier.al");
    }

    /**
     * Quest-condities, id → conditie:
     *  - vr_ftb_pp_album:      het album is vol.
     *  - vr_ftb_pp_zeldzaam:   minstens één zeldzame soort in het album.
     *  - vr_ftb_pp_huisdieren: alle huisdieren van deze keten in bezit.
     *  - vr_ftb_pp_rijdier:    de pluiseenhoorn in bezit.
     */
    public static final Map<String, Predicate<ServerPlayer>> FTB = Map.of(
            "vr_ftb_pp_album", PpAlbum::vol,
            "vr_ftb_pp_zeldzaam", p -> PpAlbum.aantalZeldzaam(p) > 0,
            "vr_ftb_pp_huisdieren", p -> huisdieren().stream().allMatch(h -> Huisdieren.heeft(p, h.id())),
            "vr_ftb_pp_rijdier", p -> Rijdieren
                    .heeft(p, RijdierSoort.PLUISEENHOORN));

    /** De huisdieren van deze keten. */
    public static List<Huisdier> huisdieren() {
        // Builds a new immutable list each call, in fixed order. The FTB pets condition requires
        // every entry through allMatch, so adding a pet here also tightens that condition.
        return List.of(PET_EENHOORNTJE, PET_DRAAKJE, PET_FEETJE, PET_PLONSJE);
    }
}
