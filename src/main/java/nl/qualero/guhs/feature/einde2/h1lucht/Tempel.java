/*
 * Runs the air-temple steps 1 to 9 of the E2H1Lucht.LIJN quest line for each player: the arrival,
 * guiding particle beacons, the stable where Appa gets a saddle and three apples, the workshop
 * door, the dock scene and the wrap-up. The per-tick hook, block and entity right-clicks, and the
 * fall event each read the player's current step and then move the line on with LIJN.verder or
 * LIJN.zet. The flags "zadel", "vlucht", "schip" and "geleerd" and the counter "appels" on the
 * line are shared between these handlers. Two concurrent maps keyed by player UUID hold the game
 * times of the last arrival start and the last Appa call, and vergeet clears both.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * De stappen in de luchttempel: de aankomst, de bakens, de stal met Appa, de
 * werkplaatsdeur, de steiger en het afronden, plus de rollen van de bewoners.
 */
public final class Tempel {

    /** Wanneer de aankomst voor het laatst startte, tegen dubbel starten. */
    private static final Map<UUID, Long> AANGEKOMEN = new ConcurrentHashMap<>();
    /** Wanneer de speler voor het laatst Appa riep, zodat hij niet elke tick geroepen wordt. */
    private static final Map<UUID, Long> APPA_GEROEPEN = new ConcurrentHashMap<>();

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private Tempel() {}

    private static MutableComponent tekst(String key, Object... args) {
        // Prefixes every key with the feature's namespace, so tekst("deur.klop") becomes the
        // translatable key "gui.guhs.einde2_h1_lucht.deur.klop", with args passed on as format
        // arguments.
        return Component.translatable("gui.guhs.einde2_h1_lucht." + key, args);
    }

    // ---- De hartslag ----

    /** Werk per tick voor de tempelstappen 1 tot en met 9. */
    static void tick(ServerPlayer p) {
        int stap = E2H1Lucht.LIJN.stap(p);
        // Nothing runs before step 1 or from step 10 on, while a cutscene plays, or outside the
        // temple, so no scene or door logic can start during another scene.
        if (stap < 1 || stap >= 10 || Cutscenes.bezig(p) || !E2H1Lucht.inTempel(p)) return;
        ServerLevel g = p.level();

        // Beacons are drawn on every qualifying tick, before the step switch, but baken only has
        // entries for steps 2, 3, 8 and 9.
        baken(p, g, stap);
        switch (stap) {
            case 1 -> {
                // Pas aankomen als de reis geland is.
                if (!E2Reizen.landtNog(p)) aangekomen(p);
            }
            case 7 -> stalTick(p, g);
            case 8 -> {
                BlockPos deur = E2H1Lucht.plek(g, "werkplaatsdeur");
                // Within 4.5 blocks of the door centre the knock happens by walking up. Between
                // 4.5 and 24 blocks a hint is shown only while game time modulo 100 is below 5,
                // which is 5 ticks out of every 100.
                if (deur != null && deur.closerToCenterThan(p.position(), 4.5)) {
                    deur(p, g, deur);
                } else if (deur != null && deur.closerToCenterThan(p.position(), 24) && g.getGameTime() % 100 < 5) {
                    p.sendOverlayMessage(tekst("deur.hier").withStyle(ChatFormatting.GOLD));
                }
            }
            case 9 -> {
                // Once "vlucht" is set the dock no longer triggers, and baken switches its beacon
                // to "appa_kamp".
                if (E2H1Lucht.LIJN.vlag(p, "vlucht")) return;
                AABB zone = E2H1Lucht.zone(g, "steiger_zone");
                BlockPos steiger = E2H1Lucht.plek(g, "steiger");
                // The zone is grown by 2 blocks up and down, and the player must also be within 9
                // blocks of the dock centre. Both places must exist.
                if (zone != null && steiger != null && zone.inflate(0, 2, 0).contains(p.position())
                        && steiger.closerToCenterThan(p.position(), 9))
                    zukaScene(p, steiger);
            }
            default -> { }
        }
    }

    // ---- Aankomst ----

    /**
     * Start de aankomst in stap 1: eerst de verteller, dan de aankomstscene. Hooguit
     * eens per 100 ticks.
     */
    static void aangekomen(ServerPlayer p) {
        // Only acts on step 1 and outside a cutscene, because callers other than tick can reach
        // this too.
        if (E2H1Lucht.LIJN.stap(p) != 1 || Cutscenes.bezig(p)) return;
        Long sinds = AANGEKOMEN.get(p.getUUID());
        long nu = p.level().getGameTime();
        // Cooldown of 100 ticks: with a start at game time 1000, a call at 1050 returns here and a
        // call at 1100 goes through.
        if (sinds != null && nu - sinds < 100) return;
        ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
        BlockPos anker = g == null ? null : E2H1Lucht.plek(g, "aankomst_speler");
        // The anchor is looked up in the guheinde level, and the player must currently be in that
        // level; otherwise nothing is recorded and a later tick retries.
        if (anker == null || !GuheindeFeature.isGuheinde(p.level())) return;
        // The timestamp is stored only after every check has passed, so failed attempts do not
        // start the cooldown.
        AANGEKOMEN.put(p.getUUID(), nu);

        // When Verteller.toon returns true, the arrival scene runs as its callback. When it
        // returns false, the scene is played at once.
        if (!Verteller.toon(p, "einde2_h1_lucht", a -> aankomstScene(a, anker))) aankomstScene(p, anker);
    }

    private static void aankomstScene(ServerPlayer p, BlockPos anker) {
        // If the scene cannot start, step 1 is advanced directly, so the line still moves on
        // without it.
        if (!Cutscenes.speel(p, H1Scenes.AANKOMST, anker, Rotation.NONE, sp -> E2H1Lucht.LIJN.verder(sp, 1)))
            E2H1Lucht.LIJN.verder(p, 1);
    }

    // ---- De baken: waar zit wat ----

    /** Wat de wereld voor deze stap aan "kijk naar mij"-lichtjes moet tonen. */
    private static void baken(ServerPlayer p, ServerLevel g, int stap) {
        // Step 3 shows nothing while Luchtbal.bezig is true, and step 9 points to the dock until
        // "vlucht" is set, then to Appa's camp.
        List<String> waar = switch (stap) {
            case 2 -> List.of("roku_beeld", "kyoshi_beeld");
            case 3 -> Luchtbal.bezig(p) ? List.<String>of() : List.of("guhatso");
            case 8 -> List.of("werkplaatsdeur");
            case 9 -> List.of(E2H1Lucht.LIJN.vlag(p, "vlucht") ? "appa_kamp" : "steiger");
            default -> List.<String>of();
        };
        long nu = g.getGameTime();
        for (String id : waar) {
            Vec3 m = E2H1Lucht.midden(g, id);
            // Statue and Guhatso beacons start 2.3 blocks above their centre, all others 0.4, and
            // ids with no known centre are skipped.
            if (m != null) straal(p, m.add(0, id.endsWith("_beeld") || id.equals("guhatso") ? 2.3 : 0.4, 0), nu);
        }
    }

    static void straal(ServerPlayer p, Vec3 plek, long nu) {
        // Three particles climb in steps of 0.7 blocks and repeat every 45 ticks. At nu 0 the
        // heights are 0, 2.1 and 4.2; at nu 5 they are 0.7, 2.8 and 4.9. The highest is 8 × 0.7 =
        // 5.6.
        for (int i = 0; i < 3; i++)
            E2H1Lucht.ver(p, ParticleTypes.END_ROD, plek.add(0, ((nu / 5) + i * 3) % 9 * 0.7, 0), 1, 0.12, 0);
    }

    // ---- De stal ----

    private static void stalTick(ServerPlayer p, ServerLevel g) {
        AABB stal = E2H1Lucht.zone(g, "appa_stal");
        Vec3 plek = E2H1Lucht.midden(g, "appa");
        // Without the stable zone or Appa's spot, step 7 shows nothing and never calls Appa.
        if (stal == null || plek == null) return;
        long nu = g.getGameTime();

        boolean op = E2H1Lucht.LIJN.vlag(p, "zadel");
        boolean zadelMee = heeftZadel(p);
        // nodig is the number of apples still to feed, for example 3 − 1 = 2 after one apple.
        int nodig = 3 - E2H1Lucht.LIJN.teller(p, "appels");
        // At least one apple is always required, even when nodig is 0, so appelsMee asks for
        // max(1, nodig) apples.
        boolean appelsMee = GuhQuests.count(p, Items.APPLE) >= Math.max(1, nodig);

        // De lichtjes: bij het voorwerp dat nu hoort.
        Vec3 zadel = E2H1Lucht.midden(g, "zadel");
        Vec3 appels = E2H1Lucht.midden(g, "appels");
        // The saddle beacon shows only while the saddle is neither on Appa nor in the inventory.
        if (!op && !zadelMee && zadel != null) {
            straal(p, zadel.add(0, 1.2, 0), nu);
            E2H1Lucht.ver(p, ParticleTypes.HAPPY_VILLAGER, zadel.add(0, 1.2, -0.5), 3, 0.6, 0);
        }
        // The apple beacon shows while apples are still owed and the inventory holds fewer than
        // needed.
        if (nodig > 0 && !appelsMee && appels != null) {
            straal(p, appels.add(0, 1.4, 0), nu);
        }

        // Een hartje boven Appa als de speler hem iets te geven heeft.
        AppaGuhEntity appa = Appa.geladen(p);
        // A heart appears over a loaded Appa in this level when the player carries an unused
        // saddle, or owes apples and holds at least one.
        if (appa != null && appa.level() == g && ((zadelMee && !op) || (nodig > 0 && GuhQuests.count(p, Items.APPLE) > 0)))
            E2H1Lucht.ver(p, ParticleTypes.HEART,
                    appa.position().add(0, appa.getBbHeight() + 0.6, 0), 1, 0.5, 0);

        // Bij de stal af en toe zeggen wat de volgende stap is.
        if (stal.inflate(2).contains(p.position()) && nu % 100 < 5) {
            // Hints come in a fixed order: fetch the saddle, put it on Appa, fetch apples, feed.
            String wat = !op && !zadelMee ? "stal.doe_zadel" : !op ? "stal.doe_op_appa"
                    : !appelsMee ? "stal.doe_appels" : "stal.doe_voeren";
            p.sendOverlayMessage(tekst(wat).withStyle(ChatFormatting.GOLD));
        }

        // Staat Appa niet bij de stal, dan roepen we hem erheen (hooguit eens per 200 ticks).
        if (!stal.inflate(2).contains(p.position()) || !Appa.heeft(p)) return;
        // Appa is called when it is not loaded, is in another level, or stands more than 10 blocks
        // from its spot.
        if (appa == null || appa.level() != g || appa.position().distanceTo(plek) > 10) {
            // The default of -1000 lets the first call through, and after that calls are at least
            // 201 ticks apart: a call at 500 blocks the next until 701.
            if (nu - APPA_GEROEPEN.getOrDefault(p.getUUID(), -1000L) > 200) {
                APPA_GEROEPEN.put(p.getUUID(), nu);
                appa = Appa.roep(p);
                // Appa is placed on its spot facing yaw 180 only when the player is not riding it.
                if (appa != null && p.getVehicle() != appa) {
                    appa.snapTo(plek.x, plek.y, plek.z, 180f, 0);
                    p.sendOverlayMessage(tekst("stal.appa_komt").withStyle(ChatFormatting.AQUA));
                }
            }
        }
    }

    static boolean heeftZadel(ServerPlayer p) {
        // Counts saddles through GuhQuests.count, so any saddle counts, named or not.
        return GuhQuests.count(p, Items.SADDLE) > 0;
    }

    /** Of pos binnen het vak rond m ligt waar rechts-klikken telt. */
    private static boolean bij(BlockPos pos, @Nullable BlockPos m, int dx0, int dx1, int dy1, int dz) {
        // Box test: x from m.x+dx0 to m.x+dx1, y from one below m to dy1 above, z within dz. For
        // the door (-1, 1, 3, 2) that is x ±1, y −1..+3, z ±2. A null m always fails.
        return m != null && pos.getX() >= m.getX() + dx0 && pos.getX() <= m.getX() + dx1
                && pos.getY() >= m.getY() - 1 && pos.getY() <= m.getY() + dy1
                && Math.abs(pos.getZ() - m.getZ()) <= dz;
    }

    static void opBlok(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks by server players inside the temple are handled, so each click is
        // processed once.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != InteractionHand.MAIN_HAND
                || !E2H1Lucht.inTempel(p)) return;
        int stap = E2H1Lucht.LIJN.stap(p);
        ServerLevel g = p.level();
        BlockPos pos = event.getPos();

        if (stap == 8) {
            BlockPos deur = E2H1Lucht.plek(g, "werkplaatsdeur");
            // At step 8 a click near the door knocks too, and every step-8 click returns here
            // whether or not it hit the door.
            if (bij(pos, deur, -1, 1, 3, 2)) deur(p, g, deur);
            return;
        }
        if (stap != 7) return;

        BlockPos zadel = E2H1Lucht.plek(g, "zadel");
        BlockPos appels = E2H1Lucht.plek(g, "appels");
        // The saddle box (x ±3, y −1..+2, z ±2) is tested first, so a click inside both boxes
        // counts as a saddle click.
        if (bij(pos, zadel, -3, 3, 2, 2)) {
            // Cancelen zodat het blok zelf niet reageert.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // A second saddle is not handed out while one is already on Appa or carried.
            if (E2H1Lucht.LIJN.vlag(p, "zadel")) {
                p.sendOverlayMessage(tekst("stal.zadel_zit_al").withStyle(ChatFormatting.GRAY));
                return;
            }
            if (heeftZadel(p)) {
                p.sendOverlayMessage(tekst("stal.doe_op_appa").withStyle(ChatFormatting.GOLD));
                return;
            }
            ItemStack z = new ItemStack(Items.SADDLE);
            // The free saddle gets a gold custom name, but opEntity accepts any saddle.
            z.set(DataComponents.CUSTOM_NAME, tekst("stal.zadel_naam").withStyle(ChatFormatting.GOLD));
            Minigames.give(p, z);
            g.playSound(null, zadel, SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1f, 1f);
            g.sendParticles(ParticleTypes.WAX_ON, zadel.getX() + 0.5, zadel.getY() + 1, zadel.getZ() + 0.5,
                    8, 0.3, 0.2, 0.3, 0.02);
            p.sendSystemMessage(tekst("stal.zadel_gepakt").withStyle(ChatFormatting.YELLOW));
        } else if (bij(pos, appels, -1, 2, 1, 1)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            int heb = GuhQuests.count(p, Items.APPLE);
            int nodig = 3 - E2H1Lucht.LIJN.teller(p, "appels");
            // The player's apples are topped up to exactly nodig. With one apple fed (nodig 2) and
            // none carried, 2 are given; with one carried, 1 is given.
            if (nodig <= 0) {
                p.sendOverlayMessage(tekst("stal.vol").withStyle(ChatFormatting.GRAY));
            } else if (heb < nodig) {
                Minigames.give(p, new ItemStack(Items.APPLE, nodig - heb));
                g.playSound(null, appels, SoundEvents.BARREL_OPEN, SoundSource.PLAYERS, 0.7f, 1f);
                p.sendSystemMessage(tekst("stal.appels").withStyle(ChatFormatting.YELLOW));
            } else {
                p.sendOverlayMessage(tekst("stal.doe_voeren").withStyle(ChatFormatting.GOLD));
            }
        }
    }

    static void opEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Appa is fed and saddled only at step 7, and Appa.van must resolve the target to an Appa
        // that this player owns.
        if (E2H1Lucht.LIJN.stap(p) != 7) return;
        AppaGuhEntity appa = Appa.van(event.getTarget());
        if (appa == null || !appa.isEigenaar(p) || !E2H1Lucht.inTempel(p)) return;
        ServerLevel g = p.level();
        ItemStack i = event.getItemStack();

        if (i.is(Items.SADDLE)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (E2H1Lucht.LIJN.vlag(p, "zadel")) {
                p.sendOverlayMessage(tekst("stal.zadel_zit_al").withStyle(ChatFormatting.GRAY));
                return;
            }
            // One saddle is taken from the held stack before the flag is set, and a second use is
            // stopped by the flag check above.
            i.shrink(1);
            E2H1Lucht.LIJN.vlag(p, "zadel", true);
            g.playSound(null, appa, SoundEvents.HORSE_SADDLE.value(), SoundSource.NEUTRAL, 1f, 0.8f);
            g.sendParticles(ParticleTypes.WAX_ON, appa.getX(), appa.getY() + appa.getBbHeight(), appa.getZ(),
                    12, 0.8, 0.3, 0.8, 0.02);
            p.sendSystemMessage(tekst("stal.zadel_klaar").withStyle(ChatFormatting.GREEN));
            // Completion needs both parts, so whichever of saddle or third apple comes last
            // finishes the stable.
            stalKlaar(p);
        } else if (i.is(Items.APPLE)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            int n = E2H1Lucht.LIJN.teller(p, "appels");
            // The counter stops at 3, so extra apples are refused and not consumed.
            if (n >= 3) {
                p.sendOverlayMessage(tekst("stal.vol").withStyle(ChatFormatting.GRAY));
                return;
            }
            i.shrink(1);
            E2H1Lucht.LIJN.teller(p, "appels", n + 1);
            g.sendParticles(ParticleTypes.HEART, appa.getX(), appa.getY() + appa.getBbHeight() + 0.3, appa.getZ(),
                    4, 0.6, 0.2, 0.6, 0.02);
            g.playSound(null, appa, SoundEvents.GENERIC_EAT.value(), SoundSource.NEUTRAL, 1f, 0.7f);
            // The overlay shows the new count, for example 2 after the second apple.
            p.sendOverlayMessage(tekst("stal.voer", n + 1).withStyle(ChatFormatting.YELLOW));
            if (n + 1 >= 3) {
                // After the third apple a reminder about the saddle is sent only when it is not
                // yet on Appa.
                if (!E2H1Lucht.LIJN.vlag(p, "zadel"))
                    p.sendSystemMessage(tekst(heeftZadel(p) ? "stal.doe_op_appa" : "stal.doe_zadel").withStyle(ChatFormatting.GOLD));
                stalKlaar(p);
            }
        } else {
            // Iets anders in de hand: zeggen wat er nog moet.
            boolean op = E2H1Lucht.LIJN.vlag(p, "zadel");
            // With anything else in hand the hint follows the saddle state, and once the saddle is
            // on it always points to apples.
            p.sendOverlayMessage(tekst(!op && !heeftZadel(p) ? "stal.doe_zadel"
                    : !op ? "stal.doe_op_appa" : "stal.doe_appels").withStyle(ChatFormatting.GOLD));
        }
    }

    /** Met het zadel op en drie appels gevoerd is de stal klaar en gaat de lijn verder. */
    private static void stalKlaar(ServerPlayer p) {
        // Both parts are checked again here because either interaction can be the last one.
        if (!E2H1Lucht.LIJN.vlag(p, "zadel") || E2H1Lucht.LIJN.teller(p, "appels") < 3) return;
        // When LIJN.verder(p, 7) returns false, no completion message, title or roar follows.
        if (!E2H1Lucht.LIJN.verder(p, 7)) return;
        p.sendSystemMessage(tekst("stal.klaar").withStyle(ChatFormatting.GREEN));
        E2H1Lucht.titel(p, tekst("stal.titel").withStyle(ChatFormatting.GREEN),
                tekst("stal.titel_onder").withStyle(ChatFormatting.YELLOW), 50);
        AppaGuhEntity appa = Appa.geladen(p);
        if (appa != null)
            p.level().playSound(null, appa, E2AppaFeature.BRUL.get(), SoundSource.NEUTRAL, 1f, 1f);
    }

    // ---- De deur ----

    private static void deur(ServerPlayer p, ServerLevel g, BlockPos deur) {
        // Reached from walking up in tick and from clicks, and only continues when LIJN.verder(p,
        // 8) returns true.
        if (!E2H1Lucht.LIJN.verder(p, 8)) return;
        g.playSound(null, deur, SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 1f, 0.9f);
        p.sendSystemMessage(tekst("deur.klop").withStyle(ChatFormatting.GRAY));
        p.sendSystemMessage(tekst("deur.werktuigguh").withStyle(ChatFormatting.GOLD));
        g.playSound(null, deur, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.3f, 1.6f);
        // De gong klinkt bij de steiger, of anders bij de deur.
        BlockPos gong = E2H1Lucht.plek(g, "steiger");
        // When no dock position exists, the bell plays at the door instead.
        g.playSound(null, gong == null ? deur : gong, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1f, 0.6f);
        p.sendSystemMessage(tekst("deur.gong").withStyle(ChatFormatting.AQUA));
        E2H1Lucht.titel(p, tekst("deur.titel").withStyle(ChatFormatting.GOLD),
                tekst("deur.titel_onder").withStyle(ChatFormatting.YELLOW), 60);
    }

    // ---- De steiger ----

    private static void zukaScene(ServerPlayer p, BlockPos steiger) {
        // "schip" is set and the ship shown before the scene starts, and Ontsnapping.start runs as
        // the scene's callback.
        E2H1Lucht.LIJN.vlag(p, "schip", true);
        Ontsnapping.toonSchip(p);
        Cutscenes.speel(p, H1Scenes.ZUKA_STEIGER, steiger, Rotation.NONE, Ontsnapping::start);
    }

    // ---- Bij Appa: het afronden ----

    static void bijAppa(ServerPlayer p) {
        ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
        BlockPos kamp = g == null ? null : E2H1Lucht.plek(g, "appa_kamp");
        // The stinger plays even when the scene cannot start.
        E2Audio.stinger(p, "stinger.mijn_eer");
        // Without a camp position, or when the scene does not start, the wrap-up runs at once.
        if (kamp == null || !Cutscenes.speel(p, H1Scenes.GELEERD, kamp, Rotation.NONE, Tempel::afronden))
            afronden(p);
    }

    static void afronden(ServerPlayer p) {
        // The escape is stopped and "vlucht" and "schip" are cleared before the step is set to 10,
        // after which tick does no more work for this player.
        Ontsnapping.stop(p);
        E2H1Lucht.LIJN.vlag(p, "geleerd", true);
        E2H1Lucht.LIJN.vlag(p, "vlucht", false);
        E2H1Lucht.LIJN.vlag(p, "schip", false);
        E2H1Lucht.LIJN.zet(p, 10);
        // Reward items and the guide grant are given only when LIJN.eenmalig(p, "beloning")
        // returns true.
        if (E2H1Lucht.LIJN.eenmalig(p, "beloning")) {
            Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.GUHVATAR_LUCHTNOMADE)));
            Minigames.give(p, new ItemStack(E2H1LuchtFeature.LUCHTSCOOTER_ITEM.get(), 2));
            p.sendSystemMessage(tekst("beloning.kreeg").withStyle(ChatFormatting.LIGHT_PURPLE));
            GidsFeature.grant(p, "guheinde/einde2_h1_lucht_geleerd");
        }
        Zicht.kijkOpnieuw(p);
        // Door naar de noordelijke waterstam.
        E2Reizen.vlieg(p, "noordelijke_waterstam", E2Reizen.Vlucht.H1_H2, null);
    }

    // ---- De guhs, elk in zijn eigen stem ----

    /** Aang: een regel per stap. */
    static final class AangRol extends QuestRol {
        AangRol() { super(E2H1Lucht.LIJN); }
        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("praat");
            // Steps 0 and 1 share the welcome line, and step 9 depends on "vlucht".
            String s = switch (stap) {
                case 0, 1 -> "aang.welkom";
                case 2 -> "aang.hal";
                case 3 -> "aang.luchtbal";
                case 4 -> "aang.scooter";
                case 5 -> "aang.zweef";
                case 6 -> "aang.momo";
                case 7 -> "aang.stal";
                case 8 -> "aang.deur";
                case 9 -> E2H1Lucht.LIJN.vlag(p, "vlucht") ? "aang.vlucht" : "aang.steiger";
                // From step 10 on, and for negative steps, one of three "aang.na" lines is picked
                // at random.
                default -> "aang.na." + p.getRandom().nextInt(3);
            };
            zeg(p, npc, "quest.guhs.einde2_h1_lucht." + s);
        }
    }

    /** Guhatso: biedt bij stap 3 het luchtbalspel aan. */
    static final class GuhatsoRol extends QuestRol {
        GuhatsoRol() { super(E2H1Lucht.LIJN); }
        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("praat");
            switch (stap) {
                // At step 3 a choice with options 1 and 2 is offered, unless a Luchtbal game is
                // already running.
                case 3 -> {
                    if (Luchtbal.bezig(p)) zeg(p, npc, "quest.guhs.einde2_h1_lucht.guhatso.later");
                    else scherm(p, npc, "quest.guhs.einde2_h1_lucht.guhatso.luchtbal",
                            new Praat.Optie(1, "gui.guhs.einde2_h1_lucht.optie.klaar"),
                            new Praat.Optie(2, "gui.guhs.einde2_h1_lucht.optie.straks"));
                }
                case 4 -> zeg(p, npc, "quest.guhs.einde2_h1_lucht.guhatso.scooter");
                case 5 -> zeg(p, npc, "quest.guhs.einde2_h1_lucht.guhatso.zweef");
                default -> {
                    // Before step 3 the early line is used. From step 6 on, each talk has a
                    // one-in-three chance of cake.
                    if (stap < 3) zeg(p, npc, "quest.guhs.einde2_h1_lucht.guhatso.vroeg");
                    else if (p.getRandom().nextInt(3) == 0) taart(p, npc);
                    else zeg(p, npc, "quest.guhs.einde2_h1_lucht.guhatso.later");
                }
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            // Only option 1 at step 3 starts the game, and option 2 does nothing.
            if (stap == 3 && optie == 1) Luchtbal.start(p);
        }
    }

    /** Taartdeeltjes op de speler, met Guhatso's regel als die erbij is. */
    static void taart(ServerPlayer p, @Nullable GuhNpcEntity guhatso) {
        // Without a Guhatso entity, only the cake particles and sound play.
        if (guhatso != null) {
            guhatso.speel("gooi_taart");
            GuhQuests.say(p, guhatso, "quest.guhs.einde2_h1_lucht.guhatso.taart");
        }
        ServerLevel g = p.level();
        // The 24 cake-block particles at head height are sent only to this player, with the force
        // flag set.
        g.sendParticles(p, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CAKE.defaultBlockState()),
                true, false, p.getX(), p.getY() + 1.6, p.getZ(), 24, 0.3, 0.3, 0.3, 0.12);
        g.playSound(null, p, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Een geest: speelt bij stap 2 de halscene, geeft daarna raad. */
    static final class GeestRol extends QuestRol {
        private final String wie;
        GeestRol(String wie) { super(E2H1Lucht.LIJN); this.wie = wie; }
        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            // At step 2 a spirit talks only by playing the hall scene, anchored at "voetstuk_leeg"
            // in the guheinde level. Its callback advances step 2, and nothing plays while another
            // cutscene runs.
            if (stap == 2) {
                ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
                BlockPos anker = g == null ? null : E2H1Lucht.plek(g, "voetstuk_leeg");
                if (anker != null && !Cutscenes.bezig(p))
                    Cutscenes.speel(p, H1Scenes.HAL, anker, Rotation.NONE,
                            sp -> E2H1Lucht.LIJN.verder(sp, 2));
                return;
            }
            npc.speel("praat");
            p.level().sendParticles(p, ParticleTypes.END_ROD, true, false, npc.getX(),
                    npc.getY() + 1.4, npc.getZ(), 10, 0.3, 0.4, 0.3, 0.01);
            // The advice key is built from wie and a random 0 to 2, for example wie "x" gives
            // "quest.guhs.einde2_h1_lucht.x.raad.1".
            zeg(p, npc, "quest.guhs.einde2_h1_lucht." + wie + ".raad." + p.getRandom().nextInt(3));
        }
    }

    // ---- Hulpjes ----

    /** De vaste bewoner van deze soort binnen 12 blokken van de plek, geen tijdelijke acteur. */
    @Nullable
    static GuhNpcEntity bewoner(ServerLevel g, String plek, GuhNpcEntity.Kind kind) {
        BlockPos b = E2H1Lucht.plek(g, plek);
        if (b == null) return null;
        // The search area is a box reaching 12 blocks along each axis from the block. Entities
        // marked by Tijdelijk are skipped, and the first match is returned, or null.
        return g.getEntitiesOfClass(GuhNpcEntity.class, new AABB(b).inflate(12),
                e -> e.getKind() == kind && !Tijdelijk.is(e)).stream().findFirst().orElse(null);
    }

    static GuhNpcEntity acteur(ServerLevel g, ServerPlayer p, GuhNpcEntity.Kind kind, Vec3 pos, float yaw) {
        GuhNpcEntity e = ModEntities.GUH_NPC.get().create(g, EntitySpawnReason.TRIGGERED);
        // Returns null when the entity type cannot create an instance, so callers must check.
        if (e == null) return null;
        e.setKind(kind);
        e.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        // Actors cannot be hurt, are registered with Zicht.alleenVoor for this player's UUID, and
        // are marked by Tijdelijk.merk, which bewoner filters out.
        e.setInvulnerable(true);
        Zicht.alleenVoor(e, p.getUUID());
        Tijdelijk.merk(e);
        g.addFreshEntity(e);
        return e;
    }

    // ---- Vallen: geen valschade in de tempel zodra de lijn begonnen is ----

    static void opVal(LivingFallEvent event) {
        // Fall damage is cancelled only for server players whose line has begun and who are inside
        // the temple.
        if (event.getEntity() instanceof ServerPlayer p && E2H1Lucht.LIJN.begonnen(p) && E2H1Lucht.inTempel(p))
            event.setCanceled(true);
    }

    static void vergeet(UUID speler) {
        // Removes both cooldown entries for the player, so the maps do not keep one entry per UUID
        // seen.
        AANGEKOMEN.remove(speler);
        APPA_GEROEPEN.remove(speler);
    }
}
