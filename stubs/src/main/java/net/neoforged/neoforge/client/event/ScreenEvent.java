// Stand-in for NeoForge's ScreenEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about a client screen: opening, widgets, drawing and input. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() { return screen; }

    /** A screen is about to open; it can be swapped or the opening cancelled. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private final Screen currentScreen;
        private Screen newScreen;

        public Opening(Screen currentScreen, Screen screen) {
            super(screen);
            this.currentScreen = currentScreen;
            this.newScreen = screen;
        }

        public Screen getCurrentScreen() { return currentScreen; }

        public Screen getNewScreen() { return newScreen; }

        public void setNewScreen(Screen newScreen) { this.newScreen = newScreen; }
    }

    /** A screen closes. */
    public static class Closing extends ScreenEvent {
        public Closing(Screen screen) {
            super(screen);
        }
    }

    /** A screen makes its widgets; listeners may add their own. */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<Object> add;

        protected Init(Screen screen, Consumer<Object> add) {
            super(screen);
            this.add = add;
        }

        /**
         * This stub accepts any object and hands it to the consumer given at construction, while
         * NeoForge's addListener takes only a GuiEventListener.
         */
        public void addListener(Object listener) { add.accept(listener); }

        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen, Consumer<Object> add) { super(screen, add); }
        }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<Object> add) { super(screen, add); }
        }
    }

    /** A screen is drawn. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor guiGraphics;
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphicsExtractor getGuiGraphics() { return guiGraphics; }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        public float getPartialTick() { return partialTick; }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen s, GuiGraphicsExtractor g, int x, int y, float pt) { super(s, g, x, y, pt); }
        }

        public static class Post extends Render {
            public Post(Screen s, GuiGraphicsExtractor g, int x, int y, float pt) { super(s, g, x, y, pt); }
        }

        public static class Background extends Render {
            public Background(Screen s, GuiGraphicsExtractor g, int x, int y, float pt) { super(s, g, x, y, pt); }
        }

        public static class Foreground extends Render {
            public Foreground(Screen s, GuiGraphicsExtractor g, int x, int y, float pt) { super(s, g, x, y, pt); }
        }
    }

    /** Mouse input on a screen. */
    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() { return mouseX; }

        public double getMouseY() { return mouseY; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final MouseButtonEvent event;
        private final boolean doubleClick;

        protected MouseButtonPressed(Screen screen, MouseButtonEvent event, boolean doubleClick) {
            super(screen, event.x(), event.y());
            this.event = event;
            this.doubleClick = doubleClick;
        }

        public MouseButtonEvent getMouseButtonEvent() { return event; }

        public int getButton() { return event.button(); }

        public boolean isDoubleClick() { return doubleClick; }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent event, boolean doubleClick) { super(screen, event, doubleClick); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        private final MouseButtonEvent event;

        protected MouseButtonReleased(Screen screen, MouseButtonEvent event) {
            super(screen, event.x(), event.y());
            this.event = event;
        }

        public MouseButtonEvent getMouseButtonEvent() { return event; }

        public int getButton() { return event.button(); }

        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent event) { super(screen, event); }
        }
    }

    public abstract static class MouseDragged extends MouseInput {
        private final MouseButtonEvent event;
        private final double dragX;
        private final double dragY;

        protected MouseDragged(Screen screen, MouseButtonEvent event, double dragX, double dragY) {
            super(screen, event.x(), event.y());
            this.event = event;
            this.dragX = dragX;
            this.dragY = dragY;
        }

        public MouseButtonEvent getMouseButtonEvent() { return event; }

        public double getDragX() { return dragX; }

        public double getDragY() { return dragY; }

        public static class Pre extends MouseDragged implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent event, double dx, double dy) { super(screen, event, dx, dy); }
        }
    }

    public abstract static class MouseScrolled extends MouseInput {
        private final double scrollDeltaX;
        private final double scrollDeltaY;

        protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
            super(screen, mouseX, mouseY);
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }

        public double getScrollDeltaY() { return scrollDeltaY; }

        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double x, double y, double sx, double sy) { super(screen, x, y, sx, sy); }
        }
    }

    public abstract static class KeyPressed extends ScreenEvent {
        private final KeyEvent keyEvent;

        protected KeyPressed(Screen screen, KeyEvent keyEvent) {
            super(screen);
            this.keyEvent = keyEvent;
        }

        public KeyEvent getKeyEvent() { return keyEvent; }

        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, KeyEvent keyEvent) { super(screen, keyEvent); }
        }
    }
}
