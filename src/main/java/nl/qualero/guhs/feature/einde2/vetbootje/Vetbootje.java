package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Het vetbootje van een speler: afgeven, oproepen, opknappen en lenen.
 *
 * <p>De staat leeft in {@link Vloot}; de levende entiteit wordt over alle dimensies gevonden via
 * UUID en volgnummer.
 */
public final class Vetbootje {

    /** Standaard-kleur: bruin. */
    public static final DyeColor STANDAARD_KLEUR = DyeColor.BROWN;
    /**
     * Not used by the code shown here; do not assume the screen or the command enforce it.
     */
    public static final int NAAM_MAX = 24;

    /**
     * Advancement id granted only on the first handover, together with the whistle and the yard
     * book.
     */
    public static final String GEKREGEN = "einde2_vetbootje_gekregen";

    /** Heeft de speler al een eigen vetbootje? */
    public static boolean heeft(ServerPlayer player) {
        return blad(player).heeft;
    }

    /**
     * Afgeven + oproepen. Eerste keer: het bootje wordt van de speler, met fluitje, werfboekje en
     * advancement. Elke keer: het bootje wordt opgeroepen, zonder vrije plek desnoods boven de
     * speler.
     */
    public static VetbootjeEntity geef(ServerPlayer player) {
        Vloot.Boot blad = blad(player);
        // The flag is set and saved before the items are handed out, so a second call never gives
        // them again.
        if (!blad.heeft) {
            blad.heeft = true;
            blad.eigenaarNaam = player.getGameProfile().name();
            blad.bewaar();
            Minigames.give(player, new ItemStack(E2VetbootjeFeature.VETBOOTJE_FLUITJE.get()));
            Minigames.give(player, new ItemStack(E2VetbootjeFeature.VETBOOTJE_WERFBOEKJE.get()));
            GuhAdvancements.grant(player, GEKREGEN);
            player.sendSystemMessage(Component.translatable("gui.guhs.einde2_vetbootje.gekregen")
                    .withStyle(ChatFormatting.GOLD));
        }
        // Passes true so the boat always arrives, in the air above the player if no free spot is
        // found.
        return roep(player, true);
    }

    /** Roept het bootje op; null als de speler er geen heeft of er geen vrije plek is. */
    @Nullable
    public static VetbootjeEntity roep(ServerPlayer player) {
        return roep(player, false);
    }

    /**
     * In dezelfde dimensie wordt het bestaande bootje verplaatst; elders wordt het oude weggestuurd
     * en een nieuw exemplaar geplaatst.
     */
    @Nullable
    private static VetbootjeEntity roep(ServerPlayer player, boolean hoeDanOok) {
        Vloot.Boot blad = blad(player);
        if (!blad.heeft) {
            return null;
        }
        ServerLevel level = player.level();
        Vec3 plek = zoekPlek(player);
        if (plek == null) {
            // A plain summon gives up here, before the existing boat is touched.
            if (!hoeDanOok) {
                return null;
            }
            plek = player.position().add(0, 2.5, 0); // desnoods in de lucht, dan val je maar
        }
        blad.eigenaarNaam = player.getGameProfile().name();
        VetbootjeEntity oud = vind(level.getServer(), blad);
        // A boat found in another dimension is not moved across; that case falls through to
        // spawning a new one.
        if (oud != null && oud.level() == level) {
            // Dichtbij geroepen: het bootje wordt verplaatst en meevarende guhs gaan mee.
            List<Entity> mee = new ArrayList<>();
            // Iterates over a copy because ejectPassengers empties the list; only guhs are
            // re-seated and players stay off.
            for (Entity e : List.copyOf(oud.getPassengers())) {
                if (e instanceof GuhEntity) {
                    mee.add(e);
                }
            }
            oud.ejectPassengers();
            oud.snapTo(plek.x, plek.y, plek.z, player.getYRot(), 0);
            oud.stilLeggen();
            for (Entity guh : mee) {
                // Each guh is teleported next to the boat first so that startRiding happens on the
                // boat's new spot.
                guh.teleportTo(plek.x, plek.y + 0.5, plek.z);
                guh.startRiding(oud, true, false);
            }
            aankomst(level, oud);
            return oud;
        }
        // Elders geroepen (andere dimensie): het oude bootje verdwijnt.
        if (oud != null) {
            oud.vaarwel();
        }
        // Elk nieuw bootje krijgt een eigen volgnummer, zodat een oud exemplaar niet meer
        // als het bootje van de speler geldt.
        blad.nr++;
        VetbootjeEntity nieuw = E2VetbootjeFeature.VETBOOTJE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (nieuw == null) {
            return null;
        }
        nieuw.snapTo(plek.x, plek.y, plek.z, player.getYRot(), 0);
        nieuw.zetEigenaar(player.getUUID());
        nieuw.nr = blad.nr;
        // Copies colour, sail and name from the record before the entity is added to the world.
        nieuw.neemOver(blad);
        level.addFreshEntity(nieuw);
        // The UUID is stored only after a successful add, so vind looks up the new entity from now
        // on.
        blad.entiteit = nieuw.getUUID();
        blad.bewaar();
        aankomst(level, nieuw);
        return nieuw;
    }

    /** Kleur, zeil en naam instellen, in het blad en op het geladen bootje. */
    public static void stel(ServerPlayer player, DyeColor kleur, Zeil zeil, @Nullable Component naam) {
        Vloot.Boot blad = blad(player);
        blad.kleur = kleur;
        blad.zeil = zeil;
        blad.naam = naam;
        blad.eigenaarNaam = player.getGameProfile().name();
        blad.bewaar();
        // Only a loaded boat is updated here; otherwise the saved record is applied on the next
        // spawn through neemOver.
        VetbootjeEntity boot = vind(player.level().getServer(), blad);
        if (boot != null) {
            boot.neemOver(blad);
        }
    }

    /**
     * Opent het kleur+zeil+naam-keuzescherm van de werf; de huidige kleur, het zeil en de naam gaan
     * als extra data mee.
     */
    public static void openWerf(ServerPlayer player) {
        Vloot.Boot blad = blad(player);
        int kleur = blad.kleur.getId();
        int zeil = blad.zeil.ordinal();
        // A null name is sent as an empty string; writeUtf allows at most 64 characters.
        String naam = blad.naam == null ? "" : blad.naam.getString();
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inv, speler) -> new WerfMenu(id, kleur, zeil, naam),
                        Component.translatable("gui.guhs.einde2_vetbootje.werf.titel")),
                buf -> {
                    // The write order (colour, sail, name) is what the reading side must follow.
                    buf.writeVarInt(kleur);
                    buf.writeVarInt(zeil);
                    buf.writeUtf(naam, 64);
                });
    }

    /** Een los leenbootje: zonder eigenaar en zonder opslag in de vloot. */
    @Nullable
    public static VetbootjeEntity leen(ServerLevel level, Vec3 plek, float yaw,
            DyeColor kleur, Zeil zeil, @Nullable Component naam) {
        VetbootjeEntity boot = E2VetbootjeFeature.VETBOOTJE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (boot == null) {
            return null;
        }
        boot.snapTo(plek.x, plek.y, plek.z, yaw, 0);
        boot.zetKleur(kleur);
        boot.zetZeil(zeil);
        boot.setCustomName(naam != null ? naam
                : Component.translatable("gui.guhs.einde2_vetbootje.naam.leen"));
        level.addFreshEntity(boot);
        return boot;
    }

    /** De levende entiteit van deze speler (als ze geladen is), anders null. */
    @Nullable
    public static VetbootjeEntity geladen(ServerPlayer player) {
        return vind(player.level().getServer(), blad(player));
    }

    // --- intern ---

    static Vloot.Boot blad(ServerPlayer player) {
        // The record is keyed by player UUID in server-wide storage, so it is the same in every
        // dimension.
        return Vloot.van(player.level().getServer()).boot(player.getUUID());
    }

    /** Vindt het levende bootje van dit blad over alle dimensies. */
    @Nullable
    static VetbootjeEntity vind(MinecraftServer server, Vloot.Boot blad) {
        if (blad.entiteit == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // A matching UUID is not enough: the entity must be alive and carry the current nr.
            if (level.getEntity(blad.entiteit) instanceof VetbootjeEntity boot
                    && boot.isAlive() && boot.nr == blad.nr) {
                return boot;
            }
        }
        return null;
    }

    /** Een vrije plek rond de speler waar het bootje past, of null. */
    @Nullable
    static Vec3 zoekPlek(ServerPlayer player) {
        ServerLevel level = player.level();
        float breed = E2VetbootjeFeature.VETBOOTJE.get().getWidth();
        float hoog = E2VetbootjeFeature.VETBOOTJE.get().getHeight();
        // Heights are tried in order, so a spot below the feet (-0.8) is only used when none above
        // it is free; at most 4 × 2 × 8 = 64 candidates.
        for (double dy : new double[]{0.2, 1.2, 2.2, -0.8}) {
            // Eerst recht voor de speler, dan steeds verder naar links/rechts.
            for (double afstand : new double[]{3.0, 4.5}) {
                for (float hoek : new float[]{0, 35, -35, 70, -70, 120, -120, 180}) {
                    // Pitch 0 gives a horizontal unit vector; with afstand 3.0 and hoek 0 the spot
                    // lies 3 blocks straight ahead.
                    Vec3 dir = Vec3.directionFromRotation(0, player.getYRot() + hoek);
                    Vec3 at = player.position().add(dir.x * afstand, dy, dir.z * afstand);
                    // The box starts at the candidate height and is centred on it in x and z.
                    AABB doos = new AABB(at.x - breed / 2, at.y, at.z - breed / 2,
                            at.x + breed / 2, at.y + hoog, at.z + breed / 2);
                    if (at.y <= level.getMinY() + 2) {
                        continue; // niet vlak boven de wereldbodem
                    }
                    // The 0.1 margin is added only sideways, so the boat does not touch walls; the
                    // height is not widened.
                    if (level.noCollision(doos.inflate(0.1, 0, 0.1))) {
                        return at;
                    }
                }
            }
        }
        return null;
    }

    private static void aankomst(ServerLevel level, VetbootjeEntity boot) {
        level.sendParticles(ParticleTypes.CLOUD, boot.getX(), boot.getY() + 0.6, boot.getZ(),
                14, 0.9, 0.4, 0.9, 0.01);
        level.sendParticles(ParticleTypes.DRIPPING_HONEY, boot.getX(), boot.getY() + 0.2, boot.getZ(),
                8, 0.7, 0.1, 0.7, 0.0);
        level.playSound(null, boot.blockPosition(), E2VetbootjeFeature.AANKOMST.get(),
                SoundSource.NEUTRAL, 0.9f, 1.0f);
    }

    private Vetbootje() {
    }
}
