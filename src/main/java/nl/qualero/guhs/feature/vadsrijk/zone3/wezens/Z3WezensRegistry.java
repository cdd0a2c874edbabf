/*
 * Declares the zone-3 entity types and loot items on deferred registers, and groups their holders
 * into ordered maps by short name. Field initializers create the holders first, then the static
 * blocks fill the maps and queue the loot and trophy items, so everything is queued before
 * `register` attaches the two registers to the mod bus. `register` supplies attributes for every
 * type, prepares loot, adds set-bonus hooks, spawners, a per-tick critter callback and a command
 * listener. Damage rules live in two hooks: one rescales damage before a hit lands, the other
 * reacts to the dealt result.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Loot;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Sets;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Duister;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Kruin;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Schors;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Takken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Velden;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Critter;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Wezen;
import nl.qualero.guhs.world.TikWacht;

public final class Z3WezensRegistry {

    /**
     * Shared by `mob` and `critter`, so every zone-3 entity type ends up under the "guhs"
     * namespace; entries stay unbuilt suppliers until the register is attached to the mod bus in
     * `register`.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * Receives the loot pieces and trophies queued in the second static block.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    // ---- soorten ----

    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String naam, EntityType.EntityFactory<T> fabriek, float breedte, float hoogte) {
        // The same id becomes both the registry name and the resource key passed to `build`. Eye
        // height is 80% of the height, so a 1.7-tall mob sees from 1.36.
        String id = "vr_z3_mob_" + naam;
        // The builder sits inside a supplier, so it only runs when the register fires; tracking
        // range is in chunks, and every type made here is in the MONSTER category.
        return ENTITIES.register(id, () -> EntityType.Builder.of(fabriek, MobCategory.MONSTER)
                .sized(breedte, hoogte).eyeHeight(hoogte * 0.8F).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Critters use a lambda factory so that the `vliegt` and `bij` flags reach every new
     * `Z3Critter`; they are AMBIENT, track at 8 chunks and keep the builder's default eye height.
     */
    private static DeferredHolder<EntityType<?>, EntityType<Z3Critter>> critter(
            String naam, boolean vliegt, boolean bij, float breedte, float hoogte) {
        String id = "vr_z3_mob_" + naam;
        return ENTITIES.register(id, () -> EntityType.Builder.<Z3Critter>of(
                        (type, level) -> new Z3Critter(type, level, vliegt, bij), MobCategory.AMBIENT)
                .sized(breedte, hoogte).clientTrackingRange(8)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    // Kruin
    public static final DeferredHolder<EntityType<?>, EntityType<Kruin.Bladrover>> BLADROVER =
            mob("bladrover", Kruin.Bladrover::new, 0.7F, 1.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<Kruin.GrauweRups>> GRAUWE_RUPS =
            mob("grauwe_rups", Kruin.GrauweRups::new, 1.3F, 1.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<Kruin.Bijtbloesem>> BIJTBLOESEM =
            mob("bijtbloesem", Kruin.Bijtbloesem::new, 1.0F, 1.7F);

    // Takken
    public static final DeferredHolder<EntityType<?>, EntityType<Takken.Kaasschutter>> KAASSCHUTTER =
            mob("kaasschutter", Takken.Kaasschutter::new, 0.7F, 1.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<Takken.Schorsmarter>> SCHORSMARTER =
            mob("schorsmarter", Takken.Schorsmarter::new, 0.8F, 0.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<Takken.GrauweWesp>> GRAUWE_WESP =
            mob("grauwe_wesp", Takken.GrauweWesp::new, 1.2F, 1.0F);

    // Schors
    public static final DeferredHolder<EntityType<?>, EntityType<Schors.Schorskruiper>> SCHORSKRUIPER =
            mob("schorskruiper", Schors.Schorskruiper::new, 1.5F, 0.9F);
    public static final DeferredHolder<EntityType<?>, EntityType<Schors.Lantaarnloze>> LANTAARNLOZE =
            mob("lantaarnloze", Schors.Lantaarnloze::new, 0.8F, 1.9F);
    public static final DeferredHolder<EntityType<?>, EntityType<Schors.Harsgolem>> HARSGOLEM =
            mob("harsgolem", Schors.Harsgolem::new, 1.4F, 2.7F);

    // Velden
    public static final DeferredHolder<EntityType<?>, EntityType<Velden.Rotzwijn>> ROTZWIJN =
            mob("rotzwijn", Velden.Rotzwijn::new, 1.5F, 1.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Velden.Wortelslang>> WORTELSLANG =
            mob("wortelslang", Velden.Wortelslang::new, 1.2F, 1.1F);
    public static final DeferredHolder<EntityType<?>, EntityType<Velden.MikaSchimmelboer>> MIKA_SCHIMMELBOER =
            mob("mika_schimmelboer", Velden.MikaSchimmelboer::new, 0.8F, 1.7F);
    /**
     * Registered through `mob` like the others, but the static block files it under ADDS rather
     * than SOORTEN.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Velden.Schimmelbolletje>> SCHIMMELBOLLETJE =
            mob("schimmelbolletje", Velden.Schimmelbolletje::new, 0.6F, 0.6F);

    // Duister
    public static final DeferredHolder<EntityType<?>, EntityType<Duister.Wortelschim>> WORTELSCHIM =
            mob("wortelschim", Duister.Wortelschim::new, 0.8F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<Duister.DoveZiener>> DOVE_ZIENER =
            mob("dove_ziener", Duister.DoveZiener::new, 1.6F, 3.1F);

    // Beestjes
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Critter>> HONINGBIJ =
            critter("honingbij", true, true, 0.5F, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Critter>> SPORENMOT =
            critter("sporenmot", true, false, 0.45F, 0.35F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Critter>> LANTAARNKEVER =
            critter("lantaarnkever", true, false, 0.35F, 0.3F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Critter>> WORTELMUIS =
            critter("wortelmuis", false, false, 0.4F, 0.35F);

    /** De Z3 soorten. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>>
            SOORTEN = new LinkedHashMap<>();

    /** Adds. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>>
            ADDS = new LinkedHashMap<>();

    /**
     * LinkedHashMap keeps the insertion order of the static block, so iteration follows the order
     * of the puts.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<Z3Critter>>> CRITTERS =
            new LinkedHashMap<>();

    static {
        // This block must stay below the holder fields: Java runs static initializers in text
        // order, and moving it up would store null values.
        SOORTEN.put("bladrover", BLADROVER);
        SOORTEN.put("grauwe_rups", GRAUWE_RUPS);
        SOORTEN.put("bijtbloesem", BIJTBLOESEM);
        SOORTEN.put("kaasschutter", KAASSCHUTTER);
        SOORTEN.put("schorsmarter", SCHORSMARTER);
        SOORTEN.put("grauwe_wesp", GRAUWE_WESP);
        SOORTEN.put("schorskruiper", SCHORSKRUIPER);
        SOORTEN.put("lantaarnloze", LANTAARNLOZE);
        SOORTEN.put("harsgolem", HARSGOLEM);
        SOORTEN.put("rotzwijn", ROTZWIJN);
        SOORTEN.put("wortelslang", WORTELSLANG);
        SOORTEN.put("mika_schimmelboer", MIKA_SCHIMMELBOER);
        SOORTEN.put("wortelschim", WORTELSCHIM);
        SOORTEN.put("dove_ziener", DOVE_ZIENER);
        // The only entry in ADDS.
        ADDS.put("schimmelbolletje", SCHIMMELBOLLETJE);
        CRITTERS.put("honingbij", HONINGBIJ);
        CRITTERS.put("sporenmot", SPORENMOT);
        CRITTERS.put("lantaarnkever", LANTAARNKEVER);
        CRITTERS.put("wortelmuis", WORTELMUIS);
    }

    /** Loot-stukken per type. */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();

    /** Troféeën, één per naam. */
    public static final Map<String, DeferredItem<Item>> TROFEEEN = new LinkedHashMap<>();

    static {
        // Each loot key from `Z3Loot.STUKKEN` is stored under its bare id but registered with the
        // prefix, so key "x" becomes item "vr_z3_mob_x" and its slot picks the properties.
        Z3Loot.STUKKEN.forEach((id, slot) ->
                ITEMS_PER_TYPE.put(id, item("vr_z3_mob_" + id, slot)));
        // One trophy per name in `Z3Loot.TROFEEEN`, each unstackable and EPIC, registered as
        // "vr_z3_mob_trofee_" plus the name.
        for (String t : Z3Loot.TROFEEEN) {
            TROFEEEN.put(t, ITEMS.registerItem("vr_z3_mob_trofee_" + t, Item::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
        }
    }

    /**
     * Every loot piece is a `RijkItem`. Jewellery slots only get a stack size of one; the other
     * slots take their properties from `KernRegistry.harnasEigenschappen` for that slot and id.
     */
    private static DeferredItem<Item> item(String id, Slot slot) {
        if (slot.sieraad()) {
            return ITEMS.registerItem(id, RijkItem::new, () -> new Item.Properties().stacksTo(1));
        }
        return ITEMS.registerItem(id, RijkItem::new, () -> KernRegistry.harnasEigenschappen(slot, id));
    }

    /**
     * Holds only static state and methods.
     */
    private Z3WezensRegistry() {}

    /**
     * Starts from the shared `VadsrijkMob.basisAttributen()` and adds speed, follow range and
     * knockback resistance on top; 1.0 knockback resistance means full resistance.
     */
    private static AttributeSupplier attr(
            double snelheid, double volg, double knock) {
        return VadsrijkMob.basisAttributen()
                .add(Attributes.MOVEMENT_SPEED, snelheid)
                .add(Attributes.FOLLOW_RANGE, volg)
                .add(Attributes.KNOCKBACK_RESISTANCE, knock)
                .build();
    }

    /**
     * Order of setup: attach the registers, queue the attribute listener, then loot, set hooks,
     * spawners, damage hooks, the tick callback and the command listener.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        // Runs when the mod bus fires the attribute event, after the registers have filled the
        // holders, so `get()` is valid here. A type added above without a matching put here has no
        // attribute supplier.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(BLADROVER.get(),          attr(0.28, 18.0, 0.3));
            e.put(GRAUWE_RUPS.get(),        attr(0.18, 16.0, 0.7));
            // Speed 0.0 means this type does not move under its own movement attribute.
            e.put(BIJTBLOESEM.get(),        attr(0.0,  14.0, 1.0));
            e.put(KAASSCHUTTER.get(),       attr(0.26, 20.0, 0.3));
            e.put(SCHORSMARTER.get(),       attr(0.36, 18.0, 0.2));
            e.put(GRAUWE_WESP.get(),        attr(0.30, 18.0, 0.5));
            e.put(SCHORSKRUIPER.get(),      attr(0.30, 16.0, 0.5));
            e.put(LANTAARNLOZE.get(),       attr(0.24, 18.0, 0.4));
            e.put(HARSGOLEM.get(),          attr(0.18, 16.0, 1.0));
            e.put(ROTZWIJN.get(),           attr(0.27, 20.0, 0.8));
            e.put(WORTELSLANG.get(),        attr(0.26, 18.0, 0.6));
            e.put(MIKA_SCHIMMELBOER.get(),  attr(0.25, 18.0, 0.3));
            e.put(SCHIMMELBOLLETJE.get(),   attr(0.28, 14.0, 0.1));
            e.put(WORTELSCHIM.get(),        attr(0.29, 18.0, 0.3));
            e.put(DOVE_ZIENER.get(),        attr(0.20, 18.0, 1.0));
            // Critters skip `attr` and build from `Z3Critter.attributen` with their own speed.
            e.put(HONINGBIJ.get(),          Z3Critter.attributen(0.25).build());
            e.put(SPORENMOT.get(),          Z3Critter.attributen(0.20).build());
            e.put(LANTAARNKEVER.get(),      Z3Critter.attributen(0.20).build());
            e.put(WORTELMUIS.get(),         Z3Critter.attributen(0.32).build());
        });

        Z3Loot.basisTypes();
        Z3Loot.tabellen();

        Spelers.EXTRA_STATS.add(Z3Sets::stats);
        // A player counts as a carrier when wearing at least four pieces of the "wortel" set, the
        // same threshold used for the damage bonus below.
        Lantaarnlicht.DRAGERS.add(speler -> Z3Sets.stukken(speler, "wortel") >= 4);

        Z3WezensSpawners.registreer();
        haken();
        // On each posted tick, looks up the `Vadsrijk.DIM` level; it is null while that level is
        // not available, and then the critter tick is skipped.
        TikWacht.post("Z3WezensRegistry:184", e -> {
            ServerLevel sl = e.getServer().getLevel(Vadsrijk.DIM);
            if (sl != null) {
                Z3Critters.tick(sl);
            }
        });
        // Commands register on the game event bus, not on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(Z3WezensCommando::register);
    }

    /**
     * Adds one hook before damage is applied and one after the result is known.
     */
    private static void haken() {
        // Returns the damage to apply. The player gate comes first, then WAAR damage leaves early,
        // then the multipliers stack in sequence.
        Schade.VOOR_KLAP.add((klap, schade) -> {
            var doel = klap.doel();
            var bron = klap.bron();
            // Outside a server level, damage passes unchanged with no gate and no multipliers.
            if (!(doel.level() instanceof ServerLevel sl)) {
                return schade;
            }

            // `voor` gates both directions: when it fails, a player can't hurt this creature and
            // it can't hurt that player, since returning 0 drops the hit.
            if (doel instanceof Z3Wezen wezen
                    && bron instanceof Player speler) {
                if (!wezen.voor(speler)) {
                    return 0.0;
                }
            }
            if (bron instanceof Z3Wezen wezen && doel instanceof Player speler) {
                if (!wezen.voor(speler)) {
                    return 0.0;
                }
            }

            // WAAR damage still honours the gate above but skips every multiplier below.
            if (klap.soort() == Schade.Soort.WAAR) {
                return schade;
            }

            // Multipliers stack by product: a dark, dizzy GrauweRups takes 10 × 0.5 × 1.5 = 7.5,
            // and a dark, unaware DoveZiener hit by a player takes 10 × 0.5 × 2.0 = 10.
            if (doel instanceof Z3Wezen wezen) {
                if (wezen.donker()) {
                    schade *= 0.5;
                    if (bron instanceof ServerPlayer speler
                            && sl.getGameTime() % 40L < 3) {
                        Getallen.tekst(sl, wezen.getX(),
                                wezen.getY() + wezen.getBbHeight() + 0.3, wezen.getZ(),
                        Component.translatable("vadsrijk.z3wezens.te_donker"), 0.70F);
                    }
                }

                if (wezen instanceof Kruin.GrauweRups r && r.duizelig()) {
                    schade *= 1.5;
                }

                // `zwakkePlek` gets the source of the hit, so whether the bonus applies can depend
                // on who or what struck.
                if (wezen instanceof Schors.Harsgolem h && h.zwakkePlek(bron)) {
                    schade *= 1.5;
                    Getallen.tekst(sl, h.getX(),
                                h.getY() + h.getBbHeight() + 0.3, h.getZ(),
                                Component.translatable("vadsrijk.z3wezens.zwakke_plek"), 0.80F);
                }

                // The doubling needs both a player source and an unaware target.
                if (wezen instanceof Duister.DoveZiener z
                        && bron instanceof Player speler) {
                    if (z.onwetend()) {
                        schade *= 2.0;
                        Getallen.tekst(sl, z.getX(),
                                    z.getY() + z.getBbHeight() + 0.3, z.getZ(),
                                    Component.translatable("vadsrijk.z3wezens.beslopen"), 0.90F);
                    }
                }

                // Applied last, after the other multipliers: a player wearing four or more
                // "wortel" pieces deals 10% more to ROT creatures, so 10 becomes 11.
                if (bron instanceof Player speler) {
                    if (Z3Sets.stukken(speler, "wortel") >= 4
                            && wezen.wezenAard() == Z3Wezen.WezenAard.ROT) {
                        schade *= 1.10;
                    }
                }
            }
            return schade;
        });

        // Receives the final result; hits reduced to 0 or less, such as those dropped by the gate,
        // trigger nothing.
        Schade.NA_KLAP.add(u -> {
            var doel = u.klap().doel();
            var bron = u.klap().bron();
            if (u.schade() <= 0) {
                return;
            }

            // A critical hit by a player wearing four or more "bloesem" pieces gives the mob
            // GESPOREN with 60 as its duration and a strength of 0.30 per player level, at least
            // 1: level 10 gives 3, level 2 gives 1.
            if (bron instanceof Player speler
                    && u.kritiek() && doel instanceof VadsrijkMob m) {
                if (Z3Sets.stukken(speler, "bloesem") >= 4) {
                    Statussen.geef(m, Status.GESPOREN, 60,
                            Math.max(1, Spelers.level(speler) * 0.30), speler);
                }
            }

            // For a player wearing four or more "schors" pieces, below half of max vads and
            // without an active KNUFFELSCHILD; `Z3Sets.harsschild` is checked last, so it is only
            // reached once the other conditions hold.
            if (doel instanceof ServerPlayer speler
                    && Z3Sets.stukken(speler, "schors") >= 4
                    && Spelers.vads(speler) < Spelers.maxVads(speler) * 0.5
                    && !Statussen.heeft(speler, Status.KNUFFELSCHILD)
                    && Z3Sets.harsschild(speler)) {
                // Shield worth 15% of max vads with 120 as its duration: max 200 gives 30.
                Statussen.geef(speler, Status.KNUFFELSCHILD, 120,
                        Spelers.maxVads(speler) * 0.15, speler);
                // Popup shown 2.2 above the player's position, in the player's own level.
                Getallen.tekst(speler.level(), speler.getX(), speler.getY() + 2.2, speler.getZ(),
                        Component.translatable("vadsrijk.z3wezens.harsschild"), 0.80F);
            }
        });
    }
}
