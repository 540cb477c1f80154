package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory index of the orders of one item. Not saved: MarketData rebuilds it on load.
 */
public class MarketOrderBook {
    private final Map<String, MarketOrder> orders = new LinkedHashMap<>();

    public MarketOrderBook(String itemId) {
    }

    public void addOrder(MarketOrder order) {
        orders.put(order.getOrderId(), order);
    }

    public void removeOrder(String orderId) {
        orders.remove(orderId);
    }

    /**
     * Active SELL orders, cheapest first (older first at equal price).
     */
    public List<MarketOrder> getActiveSellOrders() {
        List<MarketOrder> result = new ArrayList<>();
        for (MarketOrder order : orders.values()) {
            if (order.getType() == MarketOrder.OrderType.SELL && order.isActive()) {
                result.add(order);
            }
        }
        result.sort(Comparator.comparingLong(MarketOrder::getPricePerUnit)
            .thenComparingLong(MarketOrder::getCreatedTime));
        return result;
    }
}
