package com.example.examplemod.trade.gui;

import static org.junit.jupiter.api.Assertions.fail;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import host.Host;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * alice plays on the host's client (960x540 GUI); bob acts through his packets. Layout of the trade screen
 * at that size: seller column x 208, buyer column x 566 (184 wide), offer rows from y 134 (20 px each),
 * market grid slots from y 286 (20 px pitch, 5 per row).
 */
abstract class TradeGuiTestBase {
    static final int SELLER_X = 212;
    static final int BUYER_X = 570;
    static final int FIRST_ROW_Y = 134;
    static final int GRID_Y = 286;

    @TempDir
    Path dir;
    Host host;

    @BeforeEach
    void startHost() {
        TradeSessionClientCache.clear();
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        host.exec("client alice");
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    /** give, then the mod's deposit packet moves every stack of the inventory into the market inventory. */
    void stock(String name, String id, int count) {
        host.exec("give " + name + " " + id + " " + count);
        Inventory inv = host.player(name).m_150109_();
        for (int i = 0; i < 36; i++) {
            if (!inv.m_8020_(i).m_41619_()) {
                host.send(name, new DepositPlayerSlotToMarketC2S(i));
            }
        }
    }

    int market(String name, String itemName) {
        MarketInventoryCapability inv = MarketInventoryCapability.getMarketInventory(host.player(name));
        int n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            n += !s.m_41619_() && s.m_41786_().getString().equals(itemName) ? s.m_41613_() : 0;
        }
        return n;
    }

    void list(String name) {
        host.send(name, new CreateTradeListingC2S(name + " deal", "", ItemStack.f_41583_));
    }

    UUID listingId() {
        return TradeData.get(host.server().m_129783_()).getListings().iterator().next().getListingId();
    }

    void join(String name) {
        host.exec(name + ": /jointrade " + listingId());
    }

    SyncTradeSessionS2C.SessionData lastSession(String name) {
        List<Object> got = host.received(name);
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i) instanceof SyncTradeSessionS2C p) {
                return p.getData();
            }
        }
        return null;
    }

    Screen open() {
        return Minecraft.m_91087_().f_91080_;
    }

    String screen() {
        return host.exec("screen");
    }

    boolean shows(String text) {
        return pos(text) != null;
    }

    /** Top-left of the first drawn text equal to text, or null. */
    int[] pos(String text) {
        for (String line : screen().split("\n")) {
            int sp = line.indexOf(' ');
            if (sp > 0 && line.substring(sp + 1).equals(text)) {
                String[] xy = line.substring(0, sp).split(",");
                return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            }
        }
        return null;
    }

    /** Clicks the middle of the drawn text (the stand-in font is 6 px a character, 9 high). */
    void click(String text) {
        int[] p = pos(text);
        if (p == null) {
            fail("not on screen: " + text + "\n" + screen());
        }
        click(p[0] + text.length() * 3, p[1] + 4);
    }

    void click(int x, int y) {
        host.exec("click " + x + " " + y);
    }

    /** alice opens the market screen with /market and picks the Trade tab. */
    void openTradeTab() {
        host.exec("alice: /market");
        click("Trade");
    }
}
