package nl.qualero.guhs.feature.techbeurs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadskracht.MachineDeelBlock;
import nl.qualero.guhs.feature.wereld.Bescherming;

/** De techbeurs: de sprekende standen, de bescherming van de hal en het kijken-zonder-aanraken
 * voor spelers. */
public final class Beurs {

    /** De structuurnaam van de beurs. */
    public static final String STRUCTUUR = "guhtechniek_beurs";

    /** De gesproken standen, op plek ("techbeurs_welkom", …). */
    public static final java.util.Map<String, Praat> PRAAT = new java.util.LinkedHashMap<>();
    static {
        // Short aliases for the four stand kinds, used only in the table below.
        var UG = nl.qualero.guhs.entity.GuhNpcEntity.Kind.UITVINDERGUH;
        var WG = nl.qualero.guhs.entity.GuhNpcEntity.Kind.WERKTUIGGUH;
        var KG = nl.qualero.guhs.entity.GuhNpcEntity.Kind.KRAAMGUH;
        var LG = nl.qualero.guhs.entity.GuhNpcEntity.Kind.LOKETGUH;
        // The number is how many lines a stand has: "welkom" with 3 picks
        // quest.guhs.techbeurs.welkom.1, .2 or .3.
        zet("welkom", LG, 3);
        zet("guhrad", UG, 2);
        zet("knuffel", KG, 2);
        zet("disco", KG, 2);
        zet("blub", WG, 2);
        zet("kern", UG, 2);
        zet("molen", WG, 2);
        zet("oogster", KG, 2);
        zet("buizen", WG, 2);
        zet("opzuiger", KG, 2);
        zet("knabbelaar", WG, 2);
        zet("knutsel", UG, 2);
        zet("plantagebak", KG, 2);
        zet("pomp", WG, 2);
        zet("sauzen", KG, 2);
        zet("bezorg", LG, 2);
        zet("droom", UG, 3);
        zet("aanbouw", LG, 2);
        zet("fabriek", UG, 2);
        zet("kaaskas", KG, 2);
        zet("sorteer", WG, 2);
        zet("koepel", LG, 2);
        zet("raket", UG, 2);
    }

    /** Registreert een stand met de soort die er staat en het aantal zinnen dat hij kan zeggen. */
    private static void zet(String stand, nl.qualero.guhs.entity.GuhNpcEntity.Kind kind, int regels) {
        // The "techbeurs_" prefix must match the one register() strips off to build the
        // translation key.
        PRAAT.put("techbeurs_" + stand, new Praat(kind, regels));
    }

    /** Wie er op een stand staat en uit hoeveel zinnen hij kiest. */
    public record Praat(nl.qualero.guhs.entity.GuhNpcEntity.Kind kind, int regels) {}

    static void register() {
        // De beurs-standen in de roller (zie NpcRollen): elk zegt een willekeurige van zijn zinnen.
        PRAAT.forEach((plek, p) -> nl.qualero.guhs.feature.verhaal.NpcRollen.zet(p.kind(), plek, (npc, player) ->
                nl.qualero.guhs.quest.GuhQuests.say(player, npc,
                        "quest.guhs.techbeurs." + plek.substring("techbeurs_".length())
                                + "." + (1 + player.getRandom().nextInt(p.regels())))));
        // Beschermd (niveau 2); machines mogen er hun werk doen.
        Bescherming.registreer(STRUCTUUR, 2);
        Bescherming.machinesMogen(STRUCTUUR);
        // Op de superkompas te vinden onder 'knus'.
        nl.qualero.guhs.item.SuperkompasItem.voegToe("knus", STRUCTUUR);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(Beurs::opKlik);
    }

    private static void opKlik(PlayerInteractEvent.RightClickBlock e) {
        // Only a server player is judged; on the client the click passes through unchanged.
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)
                || !(sp.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        if (!kijkenMag(sl, sp, e.getPos())) {
            // Cancelling stops the interaction entirely, and the overlay message tells the player
            // why.
            e.setCanceled(true);
            sp.sendOverlayMessage(Component.translatable("gui.guhs.techbeurs.kijken"));
        }
    }

    /** Spelers kijken in de beurs alleen: in creatief mag alles; machinedelen nooit; verder alleen
     * blokken zonder block entity, de Vadsschakelaar en bordjes. Buiten de beurs mag alles. */
    public static boolean kijkenMag(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Creative players skip every check, and outside the fair's structure everything is
        // allowed.
        if (!player.getAbilities().instabuild && STRUCTUUR.equals(Bescherming.structuurBij(level, pos))) {
            BlockEntity be = level.getBlockEntity(pos);
            // This is checked before the block entity, so machine parts stay forbidden even when
            // they have none.
            if (level.getBlockState(pos).getBlock() instanceof MachineDeelBlock) {
                return false;
            }
            // Any other block entity, such as a chest or a machine, is refused.
            return be == null || be instanceof VadsschakelaarBlock.Kern || be instanceof SignBlockEntity;
        }
        return true;
    }

    private Beurs() {}
}
