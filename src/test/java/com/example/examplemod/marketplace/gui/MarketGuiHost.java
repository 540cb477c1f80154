package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.fail;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import host.Host;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host with alice (the client, 1000 credits) and bob online. Coordinates come from the drawn
 * texts ("x,y text" lines of the screen verb); the grid and the category rail draw no text, so
 * their cells come from the screen's own MarketLayout.
 */
abstract class MarketGuiHost {
    @TempDir
    Path dir;
    Host host;
    final MarketLayout layout = MarketLayout.compute(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);

    @BeforeEach
    void startHost() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        host.exec("client alice");
        host.exec("/credits add alice 1000");
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    /** One frame, a tick (what the frame asked the server gets answered), then the next frame. */
    String frame() {
        host.exec("screen");
        host.exec("tick");
        return host.exec("screen");
    }

    Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** Top-left of the first drawn text equal to (else containing) the given text, or null. */
    int[] find(String text) {
        int[] loose = null;
        for (String line : frame().split("\n")) {
            int sp = line.indexOf(' ');
            String[] xy = line.substring(0, Math.max(sp, 0)).split(",");
            if (xy.length != 2 || !xy[0].matches("-?\\d+") || !xy[1].matches("-?\\d+")) continue;
            String t = line.substring(sp + 1);
            int[] p = {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            if (t.equals(text)) return p;
            if (loose == null && t.contains(text)) loose = p;
        }
        return loose;
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    void click(String text) {
        int[] p = find(text);
        if (p == null) fail("not on screen: " + text + "\n" + frame());
        clickAt(p[0] + text.length() * 3, p[1] + 4); // the middle of the text (6 px a character)
    }

    void clickAt(int x, int y) {
        host.exec("click " + x + " " + y);
    }

    /** Centre of grid cell i (Browse). */
    void clickCell(int i) {
        int step = layout.gridSlotSize + 2;
        clickAt(layout.leftColX + 4 + (i % layout.gridColumns) * step + 8,
                layout.contentY + 4 + (i / layout.gridColumns) * step + 8);
    }

    /** Centre of category icon k on the rail (0 All, 1 Stalls, 2 Combat ... 7 Misc). */
    void clickCategory(int k) {
        clickAt(layout.categoryRailX + layout.categoryRailW / 2, layout.contentY + 6 + k * 36 + 14);
    }

    /** give, then the mod's deposit packet moves it into the market inventory; returns the market slot. */
    int stock(String name, String id, int count) {
        ServerPlayer p = host.player(name);
        host.exec("give " + name + " " + id + " " + count);
        for (int i = 0; i < 36; i++) {
            if (!p.m_150109_().m_8020_(i).m_41619_()) {
                host.send(name, new DepositPlayerSlotToMarketC2S(i));
                break;
            }
        }
        MarketInventoryCapability inv = MarketInventoryCapability.getMarketInventory(p);
        for (int s = 0; s < inv.getSlots(); s++) {
            ItemStack st = inv.getStackInSlot(s);
            if (!st.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString().equals(id)) return s;
        }
        return fail("not deposited: " + id);
    }

    /** A sell order through the mod's own packet, from the market inventory. */
    void list(String name, String id, int count, int qty, long price) {
        host.send(name, new CreateSellOrderC2S(id, stock(name, id, count), qty, price));
    }

    int market(String name, String id) {
        MarketInventoryCapability inv = MarketInventoryCapability.getMarketInventory(host.player(name));
        int n = 0;
        for (int s = 0; s < inv.getSlots(); s++) {
            ItemStack st = inv.getStackInSlot(s);
            if (!st.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString().equals(id)) n += st.m_41613_();
        }
        return n;
    }

    void openMarket() {
        host.exec("alice: /market");
    }
}
