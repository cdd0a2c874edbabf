/*
 * Registers the jellyfish net item and the lesboot entity type, and wires steps 5 and 6 of the
 * "sponsguh_recept" story line into SpStappen, StapHint, SpVerhaal and the NeoForge event bus.
 * Each step has two halves, chosen by D1Stad.tweedeHelft, and the halves decide which marker the
 * target, the travel command and the return point use. Step changes, logouts and dimension changes
 * clear the Kwallen and Examen state, while server ticks drive Kwallen during step 5 and Examen
 * during step 6. Clicks on SponsguhWezen are routed by step, half and cast, and tagged entities of
 * these steps are dropped when reloaded from disk.
 */
package nl.qualero.guhs.feature.einde2.spd1stad;

import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;

/**
 * Stap 5 en 6 van de sponsguh-receptlijn in het stadje: de kwallenvangst en het
 * examen met de lesboot. Deze klasse brengt de registraties, de stappen, het ticken
 * en het opruimen samen.
 */
public final class E2SpD1StadFeature {

    /**
     * Item register for the "guhs" namespace; KWALLENNET only resolves after register has attached
     * it to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    /**
     * Entity type register for the "guhs" namespace, attached to the mod bus in register so that
     * LESBOOT resolves.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /** Het kwallennet. */
    public static final DeferredItem<KwallennetItem> KWALLENNET = ITEMS.registerItem(
            "einde2_sp_d1_stad_kwallennet",
            KwallennetItem::new,
            () -> new Item.Properties().stacksTo(1));

    /** De lesboot. */
    public static final DeferredHolder<EntityType<?>, EntityType<LesbootEntity>> LESBOOT =
            ENTITY_TYPES.register("einde2_sp_d1_stad_lesboot", () ->
                    EntityType.Builder.of(LesbootEntity::new, MobCategory.MISC)
                            .sized(1.6f, 0.9f)
                            .eyeHeight(0.5f)
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Guhs.id("einde2_sp_d1_stad_lesboot"))));

    /**
     * Only static members; the class is never instantiated.
     */
    private E2SpD1StadFeature() {}

    /**
     * Attaches the two deferred registers to the mod bus, then makes the static registrations for
     * steps 5 and 6 and adds the game-bus listeners, including the command listener at the end.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        D1StadScenes.registreer();

        KledingBronnen.bron(GuhClothes.SPONSGUH_BLOEMETJESBROEK, "einde2_sp_d1_stad");

        // Stap 5+6 van de sponsguh-receptlijn.
        String lijn = "sponsguh_recept";
        // Both steps get the same treatment: marked as real, keyed by D1Stad::sleutel, and given
        // doel as their target.
        for (int stap : new int[]{5, 6}) {
            SpStappen.echt(lijn, stap);
            SpStappen.sleutel(lijn, stap, D1Stad::sleutel);
            SpStappen.doel(lijn, stap, E2SpD1StadFeature::doel);
        }
        // The travel action puts the player 5 blocks toward negative z from the "patguh" marker
        // facing yaw 0 for step 5, and 4.5 blocks along x and 0.5 toward negative z from "pufguh"
        // facing yaw 90 for step 6.
        SpStappen.ga(lijn, 5, p -> naar(p, "patguh", 0, -5, 0f));
        SpStappen.ga(lijn, 6, p -> naar(p, "pufguh", 4.5, -0.5, 90f));
        // Step 5 hint: points at the world position of the marker for the player's current half in
        // Guheinde, shows a beacon, and uses terug for the return point.
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, level) -> D1Stad.wereld(level, doelMarker(p, 5))))
                .baken()
                .terug(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, level) -> terug(p, level, 5)))
                .zet(lijn, 5);
        // Step 6 hint, built the same way as the step 5 hint but resolving the step 6 markers.
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, level) -> D1Stad.wereld(level, doelMarker(p, 6))))
                .baken()
                .terug(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, level) -> terug(p, level, 6)))
                .zet(lijn, 6);

        // opStap runs on every step change of the recipe line, getting the old and the new step.
        SpVerhaal.RECEPT_LIJN.opStap(E2SpD1StadFeature::opStap);

        // Added to the shared click list; klik returns false when the click is not for these
        // steps, so other handlers can take it.
        SponsguhWezen.BIJ_KLIK.add(E2SpD1StadFeature::klik);

        // A static hook on the entity class, so each call of register overwrites whatever
        // collision handler was set before.
        LesbootEntity.BOTSING = Examen::bots;

        NeoForge.EVENT_BUS.addListener(E2SpD1StadFeature::opTick);
        NeoForge.EVENT_BUS.addListener(E2SpD1StadFeature::opWeg);
        NeoForge.EVENT_BUS.addListener(E2SpD1StadFeature::opDimensie);
        NeoForge.EVENT_BUS.addListener(E2SpD1StadFeature::opJoin);

        // Een tik met het kwallennet vangt een kwal in plaats van hem te raken.
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent event) -> {
            // Only server players count; when Kwallen.tik reports a catch, the attack is cancelled
            // so the jellyfish takes no damage.
            if (event.getEntity() instanceof ServerPlayer p && Kwallen.tik(p, event.getTarget())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            // Same rule for a right-click on an entity; the SUCCESS result marks the interaction
            // as handled after cancelling it.
            if (event.getEntity() instanceof ServerPlayer p && Kwallen.tik(p, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        });

        // The command class registers itself through a game-bus event listener.
        NeoForge.EVENT_BUS.addListener(D1StadCommando::register);
    }

    /**
     * Present for the mod's payload wiring; this feature adds nothing.
     */
    public static void payloads(PayloadRegistrar registrar) {
        // geen eigen pakketten
    }

    public static void creative(Consumer<ItemStack> output) {
        // Puts a single net in the creative tab.
        output.accept(new ItemStack(KWALLENNET.get()));
    }

    // -------------------------------------------------------------------------
    // De doellocaties
    // -------------------------------------------------------------------------

    static String doelMarker(ServerPlayer p, int stap) {
        // Step 5 gives "patguh" in the first half and "kwallen_start" in the second; any other
        // step number gets the step 6 pair, "pufguh" or "examen_start".
        boolean tweede = D1Stad.tweedeHelft(p, stap);
        return stap == 5 ? (tweede ? "kwallen_start" : "patguh")
                : (tweede ? "examen_start" : "pufguh");
    }

    /** Het terugpunt naast het doel van deze stap, in de helft waar de speler nu is. */
    @Nullable
    static BlockPos terug(ServerPlayer p, ServerLevel level, int stap) {
        // The half is read separately because the offset depends on it as well as on the marker.
        boolean tweede = D1Stad.tweedeHelft(p, stap);
        String marker = doelMarker(p, stap);
        BlockPos w = D1Stad.wereld(level, marker);
        // No marker in this level means no return point; null is handed to StapHint as is.
        if (w == null) return null;
        // The first-half offsets match naar: step 5 goes 5 blocks toward negative z from "patguh"
        // (naar uses dz -5), and step 6 goes 4 blocks along x from "pufguh" (naar uses dx 4.5).
        return stap == 5 ? (tweede ? w.offset(1, 0, -3) : w.offset(0, 0, -5))
                : (tweede ? w.offset(-2, 0, 3) : w.offset(4, 0, 0));
    }

    /**
     * Resolves the current half's marker in the Guheinde level, so the target moves once the
     * player reaches the second half.
     */
    private static Doel doel(ServerPlayer p, int stap) {
        ServerLevel g = D1Stad.guheinde(p.level().getServer());
        BlockPos w = D1Stad.wereld(g, doelMarker(p, stap));
        if (w == null) {
            // Geen marker gevonden: de hint wijst naar de structuur zelf.
            return Doel.structuur(GuheindeFeature.GUHEINDE, "bikinibodem",
                    Component.translatable("structure.guhs.bikinibodem"));
        }
        // The label key ends in the step key, for example "...waar.5_b" in the second half of step
        // 5.
        return Doel.plek(GuheindeFeature.GUHEINDE, w, Component.translatable(
                "gui.guhs.verhalen.sponsguh_recept.waar." + D1Stad.sleutel(p, stap)));
    }

    // -------------------------------------------------------------------------
    // De effecten rond een verandering van stap
    // -------------------------------------------------------------------------

    private static void opStap(ServerPlayer p, int oud, int nieuw) {
        // The Guheinde level is looked up from the server because the player may be in another
        // dimension.
        ServerLevel g = D1Stad.guheinde(p.level().getServer());
        // Wie stap 5 verlaat of terugvalt, raakt de kwallenvangst kwijt.
        if (oud == 5 || nieuw < oud) Kwallen.ruimOp(p, g, true);
        // Zelfde voor het examen van stap 6.
        if (oud == 6 || nieuw < oud) Examen.ruimOp(p, g);
        // Only entering step 5 or 6 plays a hint, with the matching cutscene and marker.
        if (nieuw == 5) {
            D1Stad.hint(p, nieuw, D1StadScenes.KIJK_PATGUH, "patguh", "hint.patguh", 40);
        } else if (nieuw == 6) {
            D1Stad.hint(p, nieuw, D1StadScenes.KIJK_PUFGUH, "pufguh", "hint.pufguh", 40);
        }
    }

    /**
     * Teleports next to a marker, raised 0.1 block, with pitch 10; it does nothing when the marker
     * is not found.
     */
    static void naar(ServerPlayer p, String marker, double dx, double dz, float yaw) {
        ServerLevel g = D1Stad.guheinde(p.level().getServer());
        Vec3 m = D1Stad.bij(g, marker, dx, 0.1, dz);
        if (m == null) return;
        // An empty relative-flag set makes every coordinate and angle absolute.
        p.teleportTo(g, m.x, m.y, m.z, Set.of(), yaw, 10f, true);
        // Clears fall distance built up before the jump so it does not carry over to the new spot.
        p.resetFallDistance();
    }

    // -------------------------------------------------------------------------
    // Tikken, en opruimen als de speler verdwijnt
    // -------------------------------------------------------------------------

    private static void opTick(PlayerTickEvent.Post event) {
        // Runs after each player tick, but only on the server and only in the Guheinde dimension.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (p.level().isClientSide() || !GuheindeFeature.isGuheinde(p.level())) return;
        long nu = p.level().getServer().getTickCount();
        // The current step picks the handler, and D1Stad.aanZet must also agree.
        int stap = SpVerhaal.RECEPT_LIJN.stap(p);
        // Adding the entity id spreads players over the ten-tick cycle: a player with id 3 runs at
        // tick 17, 27, 37 and so on, every 10 ticks, which is half a second at 20 ticks per
        // second.
        if (stap == 5 && (nu + p.getId()) % 10 == 0 && D1Stad.aanZet(p, stap)) {
            Kwallen.tick(p, nu);   // om de halve seconde
        } else if (stap == 6 && nu % 2 == 0 && D1Stad.aanZet(p, stap)) {
            // The exam ticks every 2 ticks, on the same ticks for all players.
            Examen.tick(p, nu);
        }
    }

    /**
     * Logout clears the world state and then forgets the per-UUID memory of both parts.
     */
    private static void opWeg(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ServerLevel g = D1Stad.guheinde(p.level().getServer());
        Kwallen.ruimOp(p, g, true);
        Examen.ruimOp(p, g);
        Kwallen.vergeet(p.getUUID());
        Examen.vergeet(p.getUUID());
    }

    /**
     * A dimension change only clears the world state; the per-UUID memory stays.
     */
    private static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ServerLevel g = D1Stad.guheinde(p.level().getServer());
        Kwallen.ruimOp(p, g, true);
        Examen.ruimOp(p, g);
    }

    /** Eigen entiteiten van deze stappen komen na het laden van schijf niet terug. */
    private static void opJoin(EntityJoinLevelEvent event) {
        // Only server-side loads from disk; freshly spawned entities pass.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        // Any entity carrying this tag is refused on reload, so the steps keep spawning their own
        // fresh copies.
        if (event.getEntity().entityTags().contains("guhs_einde2_sp_d1_stad_eigen")) {
            event.setCanceled(true);
        }
    }

    // -------------------------------------------------------------------------
    // De klik-regels
    // -------------------------------------------------------------------------

    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        // Returns true when the click is handled here.
        int stap = SpVerhaal.RECEPT_LIJN.stap(p);
        // Clicks are ignored outside steps 5 and 6, when the step is not aanZet, or during a
        // cutscene.
        if ((stap != 5 && stap != 6) || !D1Stad.aanZet(p, stap) || Cutscenes.bezig(p)) return false;
        Cast c = w.cast();
        boolean tweede = D1Stad.tweedeHelft(p, stap);
        if (stap == 5) {
            if (c == Cast.PATGUH) {
                if (!tweede) {
                    // De eerste klik op Patguh: de speler krijgt het net.
                    Kwallen.begin(p);
                } else {
                    w.zetAnimatie("praat");
                    // Patguh noemt hoeveel kwallen er nog te vangen zijn.
                    D1Stad.zeg(p, w, "klik.patguh_veld", 8 - Kwallen.gevangen(p));
                }
                return true;
            }
            if (c == Cast.SPONSGUH) {
                w.zetAnimatie("praat");
                D1Stad.zeg(p, w, "klik.sponsguh_kwallen");
                return true;
            }
            return false;
        }
        // Stap 6.
        if (c == Cast.JUF_PUFGUH) {
            // In the first half the click on juf Pufguh starts the exam; in the second half she
            // only talks.
            if (!tweede) {
                Examen.begin(p);
            } else {
                w.zetAnimatie("praat");
                D1Stad.zeg(p, w, "klik.pufguh_boot");
            }
            return true;
        }
        if (c == Cast.SPONSGUH) {
            // In the second half of step 6 Sponsguh cheers instead of talking.
            w.zetAnimatie(tweede ? "juich" : "praat");
            D1Stad.zeg(p, w, tweede ? "klik.sponsguh_boot" : "klik.sponsguh_examen");
            return true;
        }
        if (c == Cast.PATGUH) {
            w.zetAnimatie("praat");
            D1Stad.zeg(p, w, "klik.patguh_examen");
            return true;
        }
        // Any other cast in step 6 is left to the other handlers.
        return false;
    }
}
