// Stand-in for Minecraft's net.minecraft.client.Minecraft (plain host replacement, not the game's code).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** The host's one client: its player, level, open screen, font, options and window. */
public class Minecraft {
    /** GUI-scaled size of the host's window (a 1920x1080 window at GUI scale 2). */
    public static final int GUI_WIDTH = 960;
    public static final int GUI_HEIGHT = 540;

    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public Window m_91268_() {
        return window;
    }

    /** Opens a screen (init with the GUI-scaled size), or closes the open one with null. */
    public void m_91152_(Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }
}
