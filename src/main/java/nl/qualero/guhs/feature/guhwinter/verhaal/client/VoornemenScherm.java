/*
 * Lets the player type one card text, up to the "Max" limit from the board's tag, and send it to
 * the server as a Voornemen payload. The field starts from the player's existing "Eigen" text;
 * Enter or the hang-up button calls stuur, which closes the screen after sending, while the back
 * button reopens PrikbordScherm with the unchanged tag.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.guhwinter.verhaal.WinterVerhaalPayloads;

/**
 * Scherm om een eigen kaartje (voornemen) voor het Prikbord te schrijven
 * en naar de server te sturen.
 */
public class VoornemenScherm extends Screen {

    private static final int W = 280, H = 132;
    private static final int PAPIER = 0xFFFFF8E8;
    private static final int RAND = 0xFFE0384C;
    private static final int INKT = 0xFF3A1E2E;
    private static final int DOF = 0xFF8A6A5A;

    private final CompoundTag data;
    private final int max;
    private EditBox tekst;
    private int left, top;

    public VoornemenScherm(final CompoundTag data) {
        super(Component.translatable("guhwinter.verhaal.kaartje.titel"));
        this.data = data;
        // Length limit from the tag, defaulting to 80 and never below 10.
        this.max = Math.max(10, data.getIntOr("Max", 80));
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = Math.max(4, (height - H) / 2);
        // When init runs again for this screen, for example after a resize, the typed text is
        // carried over instead of being reset to the stored card.
        final String oud = tekst != null ? tekst.getValue() : data.getStringOr("Eigen", "");

        tekst = new EditBox(font, left + 12, top + 52, W - 24, 18,
                Component.translatable("guhwinter.verhaal.kaartje.titel"));
        // The limit is set before the value so the prefilled text is held to it too.
        tekst.setMaxLength(max);
        tekst.setValue(oud);
        addRenderableWidget(tekst);
        setInitialFocus(tekst);

        addRenderableWidget(Button.builder(
                Component.translatable("guhwinter.verhaal.kaartje.ophangen"), b -> stuur())
                .bounds(left + 12, top + H - 30, 120, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("guhwinter.verhaal.kaartje.terug"),
                b -> minecraft.setScreen(new PrikbordScherm(data)))
                .bounds(left + W - 92, top + H - 30, 80, 20).build());
    }

    private void stuur() {
        final String t = tekst.getValue().strip();
        // Blank or whitespace-only input sends nothing and leaves the screen open.
        if (t.isEmpty()) return;
        ClientPacketDistributor.sendToServer(new WinterVerhaalPayloads.Voornemen(t));
        onClose();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int key = event.key();
        // Enter of numpad-Enter verstuurt het kaartje.
        if (tekst.isFocused() && (key == 257 || key == 335)) {
            stuur();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my,
                               final float partial) {
        super.extractBackground(g, mx, my, partial);
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, RAND);
        g.fill(left, top, left + W, top + H, PAPIER);
        g.fill(left + W / 2 - 3, top - 4, left + W / 2 + 3, top + 2, RAND); // spijker

        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 12, top + 10, RAND, false);
        final var uitleg = font.split(
                Component.translatable("guhwinter.verhaal.kaartje.uitleg"), W - 24);
        // At most two lines of explanation fit above the text field.
        for (int i = 0; i < Math.min(2, uitleg.size()); i++) {
            g.text(font, uitleg.get(i), left + 12, top + 24 + i * 10, DOF, false);
        }
        // Counts the raw field length, spaces included, although stuur sends the stripped text;
        // tekst is null before the first init.
        final String teller = (tekst == null ? 0 : tekst.getValue().length()) + "/" + max;
        g.text(font, teller, left + W - 12 - font.width(teller), top + 74, DOF, false);
        g.text(font, Component.translatable("guhwinter.verhaal.kaartje.iedereen"),
                left + 12, top + 74, INKT, false);
    }
}
