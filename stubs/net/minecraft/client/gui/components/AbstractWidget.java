// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget (plain host replacement, not the game's code).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A rectangle on screen that takes left clicks while active and visible. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private int x;
    private int y;
    /**
     * Final here, with no setter, whereas the game's widget lets its message be replaced.
     */
    private final Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public final void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (!this.f_93624_) {
            return;
        }
        this.f_93622_ = mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
        this.m_87963_(gfx, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);

    public int m_252754_() {
        return this.x;
    }

    public int m_252907_() {
        return this.y;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public Component m_6035_() {
        return this.message;
    }

    public boolean m_198029_() {
        return this.f_93622_ || this.focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    protected boolean m_7972_(int button) {
        return button == 0;
    }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return m_93680_(mouseX, mouseY);
    }

    /** Called for a valid click inside the widget. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.f_93623_ && this.f_93624_ && this.m_7972_(button) && this.m_93680_(mouseX, mouseY)) {
            // The game also plays the button click sound before onClick; this stub plays no sound.
            this.m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Unlike the game, no release callback is called here; it only reports whether the button
        // is valid.
        return this.m_7972_(button);
    }
}
