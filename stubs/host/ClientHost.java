// Stand-in host driver: the client half of the host's console (plain host code, not the game's code).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

/**
 * Input to and one frame of the host client's open screen. The mouse stays where the last click or
 * scroll put it, so the next frame shows what hovering there shows.
 */
public final class ClientHost {
    private static double mouseX = -1;
    private static double mouseY = -1;
    /** The client player the mouse position belongs to; a new client starts with the mouse off-screen. */
    private static Object mouseOwner;

    private ClientHost() {
    }

    /**
     * One frame: the HUD overlays (RenderGuiOverlayEvent.Post for the hotbar, as the game posts it
     * under any screen), then the open screen. Returns one line per drawn text, "x,y text".
     */
    public static String render() {
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics gfx = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(mc.m_91268_(), gfx, 0.0F,
                VanillaGuiOverlay.HOTBAR.type()));
        Screen screen = mc.f_91080_;
        if (screen != null) {
            boolean ours = mouseOwner != null && mouseOwner == mc.f_91074_;
            int x = ours ? (int) Math.floor(mouseX) : -1;
            int y = ours ? (int) Math.floor(mouseY) : -1;
            screen.m_88315_(gfx, x, y, 0.0F);
        }
        List<String> lines = new ArrayList<>();
        for (GuiGraphics.DrawnText t : gfx.drawnTexts()) {
            lines.add(t.x() + "," + t.y() + " " + t.text());
        }
        return String.join("\n", lines);
    }

    /**
     * Left button pressed and released at (x, y), after one frame; the release goes to whatever screen
     * is open then.
     */
    public static boolean click(double x, double y) {
        render(); // the game draws frames between inputs: widgets that place themselves when drawn are in place
        moveMouse(x, y);
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            return false;
        }
        boolean used = screen.m_6375_(x, y, 0);
        screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) {
            used |= screen.m_6348_(x, y, 0);
        }
        return used;
    }

    public static boolean scroll(double x, double y, double delta) {
        moveMouse(x, y);
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen != null && screen.m_6050_(x, y, delta);
    }

    /** Each character of the text typed into the open screen (charTyped). */
    public static boolean type(String text) {
        boolean used = false;
        for (char c : text.toCharArray()) {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen == null) {
                break;
            }
            used |= screen.m_5534_(c, 0);
        }
        return used;
    }

    /**
     * A key pressed on the open screen: enter, escape, backspace, tab, delete, left, right, up,
     * down, home, end, space, a letter or digit, or a key code.
     */
    public static boolean key(String name) {
        int code = keyCode(name);
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen != null && screen.m_7933_(code, 0, 0);
    }

    /** Opens the survival inventory screen of the client's player. */
    public static void openInventory() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new InventoryScreen(mc.f_91074_));
    }

    private static void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        mouseOwner = Minecraft.m_91087_().f_91074_;
    }

    private static int keyCode(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        switch (n) {
            case "enter": return 257;
            case "escape": case "esc": return 256;
            case "backspace": return 259;
            case "tab": return 258;
            case "delete": return 261;
            case "right": return 262;
            case "left": return 263;
            case "down": return 264;
            case "up": return 265;
            case "home": return 268;
            case "end": return 269;
            case "space": return 32;
            default:
                break;
        }
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) {
            return Character.toUpperCase(n.charAt(0));
        }
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("unknown key: " + name);
        }
    }
}
