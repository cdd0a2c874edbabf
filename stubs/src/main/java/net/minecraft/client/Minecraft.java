// Stand-in for Minecraft's Minecraft (the client): only the members that the mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The game client. The console host runs no client: there is one instance with no player, no
 * level and no screen, and its services draw and play nothing.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final SoundManager soundManager = new SoundManager();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager =
            new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver =
            new net.minecraft.client.renderer.item.ItemModelResolver();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private Entity cameraEntity;
    private boolean paused;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen and opens this one (null: none) at the window's gui size, making its widgets. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        // A null screen stays null here; Minecraft opens the title screen instead when there is no
        // level.
        this.screen = screen;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public boolean isPaused() {
        // Nothing sets this, so it is always false here. Minecraft's is true while a pause screen
        // stops a single-player game.
        return paused;
    }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    /** The connection to the server; none without a client. */
    public ClientPacketListener getConnection() {
        return null;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity e) {
        this.cameraEntity = e;
    }

    public static boolean renderNames() {
        return !INSTANCE.options.hideGui;
    }

    /** Runs the task on the client thread; here at once. */
    public void execute(Runnable task) {
        task.run();
    }

    public java.util.concurrent.CompletableFuture<Void> schedule(Runnable task) {
        // Runs the task at once on the caller's thread. Minecraft queues it for the client thread
        // and completes the future after it has run.
        task.run();
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    private final net.minecraft.client.sounds.MusicManager musicManager = new net.minecraft.client.sounds.MusicManager();

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.sounds.MusicManager getMusicManager() { return musicManager; }

    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }

    private final net.minecraft.client.gui.components.toasts.ToastManager toastManager = new net.minecraft.client.gui.components.toasts.ToastManager();

    public net.minecraft.client.gui.components.toasts.ToastManager getToastManager() { return toastManager; }

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final Thread clientThread = Thread.currentThread();

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
            new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    private final net.minecraft.client.renderer.block.BlockModelResolver blockModelResolver =
            new net.minecraft.client.renderer.block.BlockModelResolver();

    public net.minecraft.client.renderer.block.BlockModelResolver getBlockModelResolver() { return blockModelResolver; }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }

    /** Whether a shift key is held; the console host has no keyboard. */
    public boolean hasShiftDown() { return false; }

    /** The game folder. */
    public final java.io.File gameDirectory = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().toFile();
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager =
            new net.minecraft.server.packs.resources.ResourceManager("assets");
    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();

    /** The client's resources (the assets of the mods on the class path). */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }

    public net.minecraft.client.color.block.BlockColors getBlockColors() { return blockColors; }

    /** Whether a control key is held; the console host has no keyboard. */
    public boolean hasControlDown() { return false; }

    /** Whether this is the client's thread (the thread that made the client). */
    public boolean isSameThread() { return Thread.currentThread() == clientThread; }
}
