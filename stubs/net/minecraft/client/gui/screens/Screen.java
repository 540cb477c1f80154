// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (plain host replacement, not the game's code).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A screen: its widgets (children take input, renderables are drawn), input routed to them, Esc
 * closes it. Init (with the GUI-scaled size) rebuilds the widgets and posts ScreenEvent.Init.Post.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(Minecraft, width, height): sets the size, rebuilds the widgets, posts Init.Post. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        // With Forge, the game first posts a cancellable ScreenEvent.Init.Pre and skips init when
        // it is cancelled; this stub posts only Post.
        this.m_169413_();
        this.setFocused(null);
        this.m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
    }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        this.f_169369_.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        this.f_169369_.clear();
        this.children.clear();
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            this.f_169369_.add(renderable);
        }
        this.children.add(listener);
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(this.f_169369_)) {
            renderable.m_88315_(gfx, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground(GuiGraphics): the dimmed backdrop (draws no text). */
    public void m_280273_(GuiGraphics gfx) {
        // The game draws a vertical gradient when a level is loaded, or a dirt texture when none
        // is, and posts a Forge background event; this stub asks for one flat fill.
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0101010);
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    private void setFocused(GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        this.focused = listener;
    }

    private Optional<GuiEventListener> childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_5953_(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                this.setFocused(child);
                if (button == 0) {
                    this.dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        this.dragging = false;
        return this.childAt(mouseX, mouseY).filter(l -> l.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.focused != null && this.dragging && button == 0
                && this.focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return this.childAt(mouseX, mouseY).filter(l -> l.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The game closes on Esc only when shouldCloseOnEsc allows it, and it also moves focus
        // with Tab and the arrow keys; here Esc always closes and no key moves focus.
        if (keyCode == 256) {
            this.m_7379_();
            return true;
        }
        return this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return this.focused != null && this.focused.m_5534_(codePoint, modifiers);
    }
}
