/*
 * Handles player clicks on the petting-corner animals and pays coins for them at most once per day
 * per chore. A main-hand right-click on an aaihoek SafariDier goes, by held item, to feeding,
 * brushing, a lead walk with an adult alpaca, or a plain pet. The paying paths end in loon, which
 * calls klusGedaan and shows a message for the result. Lead walks live in the shared WANDELINGEN
 * map, keyed by player; tick advances them every tenth server tick and stop clears them. Each
 * species' favourite food comes from a hash of the day, so hint and voeren agree for all players
 * on the same day.
 */
package nl.qualero.guhs.feature.safari.lobby;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;

/**
 * De aaihoek: aaien, borstelen, voeren en de alpaca uitlaten.
 *
 * Elk klusje levert per speler eens per dag munten op.
 *
 * Voeren werkt alleen met het favoriete voer van vandaag; ander voer
 * geeft een boze reactie.
 */
public final class Aaihoek {

    /** Munten per klusje. */
    public static final int LOON = 15;

    /** Grens voor de extra bonusmunt bij voeren. */
    public static final int PER_DAG = 4;

    /**
     * Species handled here; isAaihoek and hint use this list, and every entry must also be a key
     * in VOER, since voeren looks it up without a null check.
     */
    public static final List<String> DIEREN = List.of("geitje", "alpaca", "cavia", "ezeltje");

    /** Welk voer elk dier lust. */
    public static final Map<String, List<String>> VOER = Map.of(
            "geitje", List.of("wortel", "hooi"),
            "alpaca", List.of("appel", "hooi"),
            "cavia", List.of("komkommer", "paprika"),
            "ezeltje", List.of("wortel", "suikerklontje"));

    public static boolean isAaihoek(String soort) {
        return DIEREN.contains(soort);
    }

    /** Wat voor voer dit item is (of null als het geen voer is). */
    @Nullable
    public static String voerVan(net.minecraft.world.item.ItemStack s) {
        // Maps a held stack to a food name; both wheat and hay blocks count as hay, and any other
        // item returns null, which opInteractie treats as not food.
        if (s.is(net.minecraft.world.item.Items.CARROT)) return "wortel";
        if (s.is(net.minecraft.world.item.Items.WHEAT) || s.is(net.minecraft.world.item.Items.HAY_BLOCK)) return "hooi";
        if (s.is(net.minecraft.world.item.Items.APPLE)) return "appel";
        if (s.is(net.minecraft.world.item.Items.SUGAR)) return "suikerklontje";
        if (s.is(nl.qualero.guhs.feature.safari.lobby.LobbyItems.KOMKOMMER.get())) return "komkommer";
        if (s.is(nl.qualero.guhs.feature.safari.lobby.LobbyItems.PAPRIKA.get())) return "paprika";
        return null;
    }

    /** Het voeritem voor die naam. */
    public static net.minecraft.world.item.Item item(String voer) {
        // Reverse of voerVan: hay gives wheat, and any name not listed, not just paprika, falls to
        // the default PAPRIKA item.
        return switch (voer) {
            case "wortel" -> net.minecraft.world.item.Items.CARROT;
            case "hooi" -> net.minecraft.world.item.Items.WHEAT;
            case "appel" -> net.minecraft.world.item.Items.APPLE;
            case "suikerklontje" -> net.minecraft.world.item.Items.SUGAR;
            case "komkommer" -> nl.qualero.guhs.feature.safari.lobby.LobbyItems.KOMKOMMER.get();
            default -> nl.qualero.guhs.feature.safari.lobby.LobbyItems.PAPRIKA.get();
        };
    }

    /** Favoriet voer van een dier op een dag: voor iedereen hetzelfde,
     * en het kan per dag wisselen. */
    public static String favoriet(String soort, long dag) {
        // An unknown species has no food list and gets an empty string.
        List<String> v = VOER.get(soort);
        if (v == null) return "";
        // The result depends only on the day and the species, so every player sees the same
        // favourite, and it can change when Klok.dag advances.
        int h = Long.hashCode(dag * 31L + soort.hashCode() * 17L);
        // floorMod keeps the index in 0..size-1 even when the mixed hash is negative; for example
        // floorMod(-5, 2) is 1, which picks the second food.
        return v.get(Math.floorMod(h ^ (h >>> 7), v.size()));
    }

    public static String favoriet(String soort) {
        return favoriet(soort, Klok.dag());
    }

    /**
     * Telt het klusje en betaalt uit. Geeft de verdiende munten terug, of -1 als het
     * klusje voor vandaag al gedaan is.
     */
    public static int klusGedaan(MinecraftServer server, UUID speler, String klus, boolean bonus) {
        // A zero result from the per-day counter for this chore key is taken to mean the chore was
        // already done today, and -1 is returned before any quest credit or pay.
        if (SafariSpeler.telDag(server, speler, "aaihoek:" + klus, 1, 1) == 0) return -1;
        var sp = server.getPlayerList().getPlayer(speler);
        // Quest progress only counts while the player is online; the pay below is booked by UUID
        // either way.
        if (sp != null) SafariQuests.aaihoekKlusje(sp);
        int loon = SafariMunten.verdienDagelijks(server, speler, "aaihoek", LOON, 60, "aaihoek");
        // The bonus coin is tried only when the base pay was above zero, so a player who hits the
        // daily coin limit gets 0 and loon shows the enough text.
        if (loon > 0 && bonus) {
            loon += SafariMunten.verdienDagelijks(server, speler, "aaihoek_bonus", 1, PER_DAG, "aaihoek");
        }
        return loon;
    }

    // ---- interactie -----------------------------------------------------

    static void opInteractie(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof nl.qualero.guhs.feature.safari.SafariDier d) || !isAaihoek(d.soort())) return;
        // Off-hand clicks and the client side are cancelled too, so the vanilla entity interaction
        // never runs for these animals; only the server main-hand pass reaches the chore logic.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) {
            if (event.getLevel().isClientSide()) {
                // On the client the SUCCESS result makes the click count as handled.
                event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            }
            event.setCanceled(true);
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);

        var hand = p.getMainHandItem();
        String voer = voerVan(hand);
        // Order matters: any recognised food goes to voeren first, so a food item never counts as
        // a pet, and a lead on a baby or on another species falls through to the plain pet.
        if (voer != null) {
            voeren(p, d, hand, voer);
        } else if (hand.is(net.minecraft.world.item.Items.BRUSH)) {
            borstelen(p, d);
        } else if (hand.is(net.minecraft.world.item.Items.LEAD) && d.soort().equals("alpaca") && !d.isBaby()) {
            begin(p, d);
        } else {
            // met lege hand (of iets anders): gewoon een aai, de basis
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("gui.guhs.safari.aaihoek.tip." + d.soort())
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            d.speelActie("blij", 30);
        }
    }

    /** Voeren: alleen voer dat het dier lust, en alleen de favoriet van
     * vandaag, levert loon op. */
    private static void voeren(ServerPlayer p, nl.qualero.guhs.feature.safari.SafariDier d, net.minecraft.world.item.ItemStack hand, String voer) {
        var level = p.level();
        String soort = d.soort();
        // VOER.get does not return null here, because opInteractie only calls this for species
        // from DIEREN.
        if (!VOER.get(soort).contains(voer)) {
            bah(p, d, Component.translatable("gui.guhs.safari.aaihoek.bah.niet",
                    Component.translatable("entity.guhs.safari." + soort)));
            return;
        }
        // Food the animal eats but that is not today's favourite is refused the same way as
        // unsuitable food, and the stack is left untouched.
        if (!voer.equals(favoriet(soort))) {
            bah(p, d, Component.translatable("gui.guhs.safari.aaihoek.bah.vandaag",
                    Component.translatable("entity.guhs.safari." + soort)));
            return;
        }
        // The item is used up before pay is checked, so it is eaten even when the chore was
        // already paid today; creative players keep it.
        if (!p.getAbilities().instabuild) hand.shrink(1);
        d.speelActie("eet", 40);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                d.getX(), d.getY() + d.getBbHeight() + 0.3, d.getZ(), 5, 0.3, 0.2, 0.3, 0);
        level.playSound(null, d.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.3f);
        // Each species has its own chore key, so feeding all four can pay four times a day, each
        // with a chance at the bonus coin.
        loon(p, "voer_" + soort, true, Component.translatable("gui.guhs.safari.aaihoek.smul",
                Component.translatable("entity.guhs.safari." + soort)));
    }

    private static void bah(ServerPlayer p, nl.qualero.guhs.feature.safari.SafariDier d, Component tekst) {
        var level = p.level();
        // Only the alpaca gets a spit action; the others play idle.
        d.speelActie(d.soort().equals("alpaca") ? "spuug" : "idle", 30);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER,
                d.getX(), d.getY() + d.getBbHeight() + 0.3, d.getZ(), 2, 0.2, 0.1, 0.2, 0);
        level.playSound(null, d.blockPosition(), geluid(d.soort()),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 0.7f);
        p.sendOverlayMessage(tekst.copy().withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /** Borstelen: maakt het dier altijd blij; loon eens per dag. */
    private static void borstelen(ServerPlayer p, nl.qualero.guhs.feature.safari.SafariDier d) {
        var level = p.level();
        // The happy action and hearts play on every brush, paid or not; only the pay goes through
        // the daily limit.
        d.speelActie("blij", 50);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                d.getX(), d.getY() + d.getBbHeight() + 0.3, d.getZ(), 4, 0.4, 0.2, 0.4, 0);
        level.playSound(null, d.blockPosition(), geluid(d.soort()),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.4f);
        loon(p, "borstel_" + d.soort(), false, Component.translatable("gui.guhs.safari.aaihoek.geborsteld",
                Component.translatable("entity.guhs.safari." + d.soort())));
    }

    private static void loon(ServerPlayer p, String klus, boolean bonus, Component blij) {
        // Three outcomes: negative means already done today, zero means the chore counted but no
        // coins were left, and positive means paid.
        int loon = klusGedaan(p.level().getServer(), p.getUUID(), klus, bonus);
        if (loon < 0) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.aaihoek.al_gedaan")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        } else if (loon == 0) {
            p.sendOverlayMessage(blij.copy().append(" ")
                    .append(Component.translatable("gui.guhs.safari.aaihoek.genoeg"))
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
        } else {
            p.sendOverlayMessage(blij.copy().withStyle(net.minecraft.ChatFormatting.GREEN));
        }
    }

    private static net.minecraft.sounds.SoundEvent geluid(String soort) {
        return switch (soort) {
            case "geitje" -> net.minecraft.sounds.SoundEvents.GOAT_AMBIENT;
            case "alpaca" -> net.minecraft.sounds.SoundEvents.LLAMA_AMBIENT;
            case "ezeltje" -> net.minecraft.sounds.SoundEvents.DONKEY_AMBIENT;
            // Any species without a case, such as the cavia, uses the rabbit sound.
            default -> net.minecraft.sounds.SoundEvents.RABBIT_AMBIENT;
        };
    }

    // ---- alpaca aan de lijn ----

    private static final java.util.Map<UUID, Wandeling> WANDELINGEN = new java.util.concurrent.ConcurrentHashMap<>();
    /** 4 minuten, dan laat de alpaca los. */
    private static final long WANDEL_MAX = 80L * 60;

    /**
     * Walk state per player: the alpaca's own home, radius and zone, kept so stop can restore
     * them, plus the index of the next loop point and the game time the walk began. A new instance
     * replaces the old one when a point is reached.
     */
    private record Wandeling(UUID alpaca, BlockPos thuis, int straal, int zone, int volgende, long begin) {
    }

    private static void begin(ServerPlayer p, nl.qualero.guhs.feature.safari.SafariDier alpaca) {
        // A player can lead only one alpaca, and an alpaca already led by someone else is refused.
        if (WANDELINGEN.containsKey(p.getUUID())) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.aaihoek.wandel.al")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        for (Wandeling w : WANDELINGEN.values()) {
            if (w.alpaca().equals(alpaca.getUUID())) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.safari.aaihoek.wandel.bezet")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                return;
            }
        }
        // The home, radius and zone are saved before tick starts overwriting them with the
        // player's position, so stop can put the alpaca back.
        WANDELINGEN.put(p.getUUID(), new Wandeling(alpaca.getUUID(), alpaca.thuis(), alpaca.straal(),
                alpaca.zoneIndex(), 0, p.level().getGameTime()));
        alpaca.speelActie("blij", 40);
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.aaihoek.wandel.begin")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    static void tick(MinecraftServer server) {
        // Runs on every tenth server tick and does no work when nobody is walking.
        if (WANDELINGEN.isEmpty() || server.getTickCount() % 10 != 0) return;
        // Removing or replacing entries while iterating is allowed because the map is a
        // ConcurrentHashMap, whose iterators do not throw on changes.
        for (var e : WANDELINGEN.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Wandeling w = e.getValue();
            var level = p == null ? null : p.level();
            nl.qualero.guhs.feature.safari.SafariDier alpaca = zoekAlpaca(server, w.alpaca());
            // The walk ends without pay when the player is gone, the alpaca cannot be found or is
            // in another level, they are more than 18 blocks apart, or more than WANDEL_MAX has
            // passed (80 * 60 = 4800 ticks, four minutes at twenty ticks per second); p == null is
            // tested first, so level is not used while null.
            if (p == null || alpaca == null || alpaca.level() != level || p.distanceTo(alpaca) > 18 || level.getGameTime() - w.begin() > WANDEL_MAX) {
                stop(server, e.getKey(), w, alpaca, p, false);
                continue;
            }
            // de alpaca volgt aan de lijn, altijd dicht bij jou
            alpaca.zetThuis(p.blockPosition(), 2, -1);
            // The path is only set when the alpaca is over three blocks away and idle, so a
            // running path is not restarted on each pass.
            if (alpaca.distanceTo(p) > 3 && alpaca.getNavigation().isDone()) {
                alpaca.getNavigation().moveTo(p, 1.2);
            }
            List<BlockPos> lus = LobbyPlekken.get().alpacaLus;
            // volgende counts visited loop points: with three points it runs 0, 1, 2, and reaching
            // the third makes it 3, which sends later passes to the return-home check. With an
            // empty loop that check applies from the start.
            if (w.volgende() < lus.size()) {
                BlockPos doel = lus.get(w.volgende());
                // Distance is horizontal only and measured to the block centre, so a point counts
                // as reached within 3.5 blocks at any height.
                if (Math.hypot(p.getX() - doel.getX() - 0.5, p.getZ() - doel.getZ() - 0.5) < 3.5) {
                    Wandeling verder = new Wandeling(w.alpaca(), w.thuis(), w.straal(), w.zone(), w.volgende() + 1, w.begin());
                    e.setValue(verder);
                    p.sendOverlayMessage(Component.translatable("gui.guhs.safari.aaihoek.wandel.stap", verder.volgende(), lus.size())
                            .withStyle(net.minecraft.ChatFormatting.YELLOW));
                }
                // het volgende punt licht op, alleen voor jou
                level.sendParticles(p, net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, true, false,
                        doel.getX() + 0.5, doel.getY() + 1, doel.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0);
            } else if (Math.hypot(p.getX() - w.thuis().getX(), p.getZ() - w.thuis().getZ()) < 6) {
                // Coming back within six blocks of the alpaca's saved home after the last point
                // finishes the walk with pay.
                stop(server, e.getKey(), w, alpaca, p, true);
            }
        }
    }

    @Nullable
    private static nl.qualero.guhs.feature.safari.SafariDier zoekAlpaca(MinecraftServer server, UUID id) {
        // The alpaca is looked up by UUID in every loaded level, because it may be in a different
        // level from the player.
        for (var l : server.getAllLevels()) {
            if (l.getEntity(id) instanceof nl.qualero.guhs.feature.safari.SafariDier d) return d;
        }
        return null;
    }

    private static void stop(MinecraftServer server, UUID speler, Wandeling w,
                             @Nullable nl.qualero.guhs.feature.safari.SafariDier alpaca,
                             @Nullable ServerPlayer p, boolean klaar) {
        // The entry is removed first, so the walk is over even when the player is offline.
        WANDELINGEN.remove(speler);
        if (alpaca != null) {
            // The saved home is restored and the alpaca sent back even if the player is gone.
            alpaca.zetThuis(w.thuis(), w.straal(), w.zone());
            alpaca.getNavigation().moveTo(w.thuis().getX() + 0.5, w.thuis().getY(), w.thuis().getZ() + 0.5, 1.0);
        }
        if (p == null) return;
        if (klaar) {
            if (alpaca != null) {
                alpaca.speelActie("blij", 60);
                p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                        alpaca.getX(), alpaca.getY() + 2, alpaca.getZ(), 6, 0.4, 0.3, 0.4, 0);
            }
            // The walk pays through the same daily chore logic as the other chores, without a
            // bonus coin.
            loon(p, "alpaca_wandeling", false, Component.translatable("gui.guhs.safari.aaihoek.wandel.klaar"));
        } else {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.aaihoek.wandel.weg")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }

    /** De tip: welk voer elk dier vandaag wil. */
    static net.minecraft.network.chat.Component hint() {
        var c = net.minecraft.network.chat.Component.empty();
        // Builds one line per species in DIEREN order, joined by newlines, naming today's
        // favourite.
        for (int i = 0; i < DIEREN.size(); i++) {
            String soort = DIEREN.get(i);
            if (i > 0) c.append("\n");
            c.append(Component.translatable("gui.guhs.safari.aaihoek.hint",
                    Component.translatable("entity.guhs.safari." + soort),
                    Component.translatable("gui.guhs.safari.aaihoek.voer." + favoriet(soort))));
        }
        return c;
    }

    private Aaihoek() {
    }
}
