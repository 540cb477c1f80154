/*
 * Turns the client-side browse cache of market orders into per-seller stall summaries for the
 * stall cards. groupListingsBySeller walks every cached order, keeps those with stock left whose
 * seller also has an entry in the client stall cache, and folds them into StallInfo objects keyed
 * by seller UUID. getListingsForSeller applies the same stock test to return one seller's raw
 * order tags. StallInfo builds up counts, a sample icon and StallListing records as orders are
 * added. Both readers catch and log failures per order, so a malformed order is skipped instead of
 * ending the pass.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.network.SyncAllStallsS2C;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * 摊位数据适配器
 * 从公开市场订单中提取卖家信息并进行分组
 */
public final class StallDataAdapter {
    private static final Logger LOGGER = LogUtils.getLogger();

    private StallDataAdapter() {
        /* Utility class */
    }

    /**
     * 按卖家分组市场订单
     *
     * @return 卖家UUID -> StallInfo 的映射
     */
    public static Map<java.util.UUID, StallInfo> groupListingsBySeller() {
        // Insertion order is kept, so sellers come back in the order their first qualifying order
        // appears in the cache.
        Map<java.util.UUID, StallInfo> stallMap = new LinkedHashMap<>();

        /* 调试：检查微缩摊位缓存内容 */
        java.util.Map<java.util.UUID, SyncAllStallsS2C.StallEntry> allStalls = SyncAllStallsS2C.ClientAllStallsCache
                .getAllStalls();
        LOGGER.debug("[StallDataAdapter] ClientAllStallsCache has {} stalls", allStalls.size());
        for (var entry : allStalls.entrySet()) {
            LOGGER.debug("[StallDataAdapter]   Stall: {} -> '{}'", entry.getKey(), entry.getValue().stallName);
        }

        // The outer catch covers failures reading the cache itself; the sellers grouped so far are
        // still returned.
        try {
            /* 从现有的 ClientBrowseDataCache 读取订单数据 */
            net.minecraft.nbt.ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();

            LOGGER.debug("[StallDataAdapter] Processing {} orders from browse cache", orders.size());

            for (int i = 0; i < orders.size(); i++) {
                net.minecraft.nbt.CompoundTag orderNbt = orders.m_128728_(i);

                try {
                    java.util.UUID sellerId = orderNbt.m_128342_("playerUUID");

                    /* 检查该卖家是否有微缩摊位，如果没有则跳过 */
                    boolean hasStall = SyncAllStallsS2C.ClientAllStallsCache.hasStall(sellerId);
                    // Sellers without an entry in the stall cache are dropped even if they have
                    // stock to sell.
                    if (!hasStall) {
                        LOGGER.debug("[StallDataAdapter] Skipping seller {} - no opened stall", sellerId);
                        continue;
                    }

                    // An order with no playerName becomes "Unknown"; only the first qualifying
                    // order of a seller sets the name kept in StallInfo.
                    String sellerName = orderNbt.m_128441_("playerName") ? orderNbt.m_128461_("playerName") : "Unknown";
                    String itemId = orderNbt.m_128461_("itemId");
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    String orderId = orderNbt.m_128461_("orderId");
                    long pricePerUnit = orderNbt.m_128454_("pricePerUnit");

                    /* 计算可用数量 */
                    int availableQty = (int) (quantity - filledQuantity);

                    // Fully filled or overfilled orders (zero or less left) add nothing and create
                    // no stall.
                    if (availableQty > 0) {
                        /* 获取或创建卖家摊位信息 */
                        StallInfo stall = stallMap.get(sellerId);
                        if (stall == null) {
                            /* 尝试从 ClientAllStallsCache 获取摊位名称和风格 */
                            SyncAllStallsS2C.StallEntry stallEntry = SyncAllStallsS2C.ClientAllStallsCache
                                    .getStall(sellerId);
                            // The stall name falls back to the seller name, and the style ID to 0,
                            // when no stall entry is found here.
                            String stallDisplayName = stallEntry != null ? stallEntry.stallName : sellerName;
                            int styleId = stallEntry != null ? stallEntry.styleId : 0;
                            stall = new StallInfo(sellerId, sellerName, stallDisplayName, styleId);
                            stallMap.put(sellerId, stall);
                        }

                        /* 添加这个订单到摊位 */
                        stall.addListing(orderId, itemId, availableQty, pricePerUnit, orderNbt);
                    }

                } catch (Exception e) {
                    // Catching per order means one bad entry is logged and skipped while later
                    // orders are still processed.
                    LOGGER.warn("[StallDataAdapter] Failed to process order at index {}: {}",
                            i, e.getMessage());
                }
            }

        } catch (Exception e) {
            LOGGER.warn("[StallDataAdapter] Failed to group listings by seller: {}", e.getMessage());
        }

        LOGGER.debug("[StallDataAdapter] Grouped {} stalls from marketplace data (filtered by opened stalls)",
                stallMap.size());
        return stallMap;
    }

    /**
     * 获取特定卖家的所有订单
     *
     * @param sellerUUID 卖家UUID
     * @return 该卖家的订单列表
     */
    public static java.util.List<net.minecraft.nbt.CompoundTag> getListingsForSeller(java.util.UUID sellerUUID) {
        // Unlike groupListingsBySeller, this does not check the stall cache, so a seller without a
        // stall can still get orders back.
        java.util.List<net.minecraft.nbt.CompoundTag> sellerOrders = new java.util.ArrayList<>();

        try {
            net.minecraft.nbt.ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();

            for (int i = 0; i < orders.size(); i++) {
                net.minecraft.nbt.CompoundTag orderNbt = orders.m_128728_(i);

                try {
                    java.util.UUID sellerId = orderNbt.m_128342_("playerUUID");
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    int availableQty = (int) (quantity - filledQuantity);

                    // A null sellerUUID never matches here, since equals(null) is false, so it
                    // yields an empty list.
                    if (availableQty > 0 && sellerId.equals(sellerUUID)) {
                        // The cached tag object itself is added to the list.
                        sellerOrders.add(orderNbt);
                    }
                } catch (Exception e) {
                    LOGGER.warn("[StallDataAdapter] Failed to check order at index {}: {}", i, e.getMessage());
                }
            }

        } catch (Exception e) {
            LOGGER.warn("[StallDataAdapter] Failed to get listings for seller {}: {}", sellerUUID, e.getMessage());
        }

        return sellerOrders;
    }

    /**
     * 摊位信息数据类
     */
    public static class StallInfo {
        /**
         * Holds one seller's summary. listingCount, totalItems and listings grow only through
         * addListing, while the identity fields are fixed at construction.
         */
        private final java.util.UUID sellerId;
        private final String playerName;
        private final String stallName;
        private final int styleId; // 摊位风格 ID
        private int listingCount;
        private int totalItems;
        private ItemStack sampleIcon;
        private final java.util.List<StallListing> listings;

        public StallInfo(java.util.UUID sellerId, String playerName, String stallName, int styleId) {
            this.sellerId = sellerId;
            this.playerName = playerName;
            this.stallName = stallName;
            this.styleId = styleId;
            this.listingCount = 0;
            this.totalItems = 0;
            // Until the first listing is added, the icon is this default item.
            this.sampleIcon = new ItemStack(net.minecraft.world.item.Items.f_42009_);
            this.listings = new java.util.ArrayList<>();
        }

        /**
         * 添加一个订单到摊位
         */
        void addListing(String orderId, String itemId, int availableQty,
                long pricePerUnit, net.minecraft.nbt.CompoundTag orderNbt) {
            // Each call adds one listing and its available quantity. For example, orders with 48
            // and 10 left give listingCount 2 and totalItems 58.
            this.listingCount++;
            this.totalItems += availableQty;

            /* 设置第一个物品为摊位的样本图标 */
            if (this.listingCount == 1) {
                this.sampleIcon = createItemStackFromOrder(orderNbt, itemId);
            }

            /* 添加详细记录 */
            this.listings.add(new StallListing(orderId, itemId, availableQty, pricePerUnit, orderNbt));
        }

        /**
         * 从订单数据创建 ItemStack（优先使用存储的 NBT）
         */
        private static ItemStack createItemStackFromOrder(net.minecraft.nbt.CompoundTag orderNbt, String itemId) {
            try {
                /* 优先使用存储的完整 ItemStack NBT */
                if (orderNbt.m_128441_("itemStackNBT")) {
                    net.minecraft.nbt.CompoundTag storedNBT = orderNbt.m_128469_("itemStackNBT");
                    if (!storedNBT.m_128456_()) {
                        ItemStack parsed = ItemStack.m_41712_(storedNBT);
                        if (!parsed.m_41619_()) {
                            return parsed;
                        }
                    }
                }

                /* 回退：通过 itemId 查找物品 */
                net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
                // The registry lookup needs this client field to be non-null; when it is null, the
                // default item is returned.
                if (minecraft.f_91073_ != null) {
                    net.minecraft.core.Registry<net.minecraft.world.item.Item> registry = minecraft.f_91073_
                            .m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256913_);
                    net.minecraft.resources.ResourceLocation location = new net.minecraft.resources.ResourceLocation(
                            itemId);
                    java.util.Optional<net.minecraft.world.item.Item> item = registry.m_6612_(location);
                    if (item.isPresent()) {
                        return new ItemStack(item.get());
                    }
                }
            } catch (Exception ignored) {
            }

            return new ItemStack(net.minecraft.world.item.Items.f_42009_);
        }

        /* Getters */
        public java.util.UUID getSellerId() {
            return sellerId;
        }

        public String getPlayerName() {
            return playerName;
        }

        public String getStallName() {
            return stallName;
        }

        public int getStyleId() {
            return styleId;
        }

        public int getListingCount() {
            return listingCount;
        }

        public int getTotalItems() {
            return totalItems;
        }

        public ItemStack getSampleIcon() {
            return sampleIcon;
        }

        public java.util.List<StallListing> getListings() {
            // Callers get a read-only view, so new listings can only come in through addListing.
            return java.util.Collections.unmodifiableList(listings);
        }
    }

    /**
     * 摊位中的单个列表项
     */
    public static class StallListing {
        private final String orderId;
        private final String itemId;
        private final int availableQty;
        private final long pricePerUnit;
        private final net.minecraft.nbt.CompoundTag orderNbt;

        public StallListing(String orderId, String itemId, int availableQty,
                long pricePerUnit, net.minecraft.nbt.CompoundTag orderNbt) {
            this.orderId = orderId;
            this.itemId = itemId;
            this.availableQty = availableQty;
            this.pricePerUnit = pricePerUnit;
            this.orderNbt = orderNbt;
        }

        /* Getters */
        public String getOrderId() {
            return orderId;
        }

        public String getItemId() {
            return itemId;
        }

        public int getAvailableQty() {
            return availableQty;
        }

        public long getPricePerUnit() {
            return pricePerUnit;
        }

        public net.minecraft.nbt.CompoundTag getOrderNbt() {
            return orderNbt;
        }
    }
}
