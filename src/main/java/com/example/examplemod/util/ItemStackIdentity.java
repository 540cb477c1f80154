package com.example.examplemod.util;

import com.mojang.logging.LogUtils;

import java.security.MessageDigest;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Utilitaire pour l'identification des ItemStacks.
 *
 * <h3>Fonctionnalites:</h3>
 * <ul>
 *   <li>Identity Fingerprint base sur Item + TAG</li>
 *   <li>Comparaison avec isSameItemSameTags()</li>
 *   <li>Debug mode configurable pour tracer les merges</li>
 *   <li>Validation round-trip</li>
 * </ul>
 */
public final class ItemStackIdentity {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Flag de debug pour activer les logs de tracage des merges */
    private static boolean DEBUG_ENABLED = false;

    private ItemStackIdentity() {
        // Utility class - no instantiation
    }

    /**
     * Active ou desactive le mode debug.
     * En mode debug, les merges et operations sont tracees dans les logs.
     *
     * @param enabled true pour activer le debug
     */
    public static void setDebugEnabled(boolean enabled) {
        DEBUG_ENABLED = enabled;
        LOGGER.info("[ItemStackIdentity] Debug logging {}", enabled ? "ENABLED" : "DISABLED");
    }

    /**
     * Genere une clef d'identite deterministe pour un ItemStack.
     *
     * <p>Identity Fingerprint = Base ResourceLocation + NBT hash</p>
     * <p>Format: "minecraft:diamond_sword|abc123"</p>
     *
     * @param stack L'ItemStack a identifier (ne fait pas de copie)
     * @return Clef d'identite. "empty" si stack vide
     */
    public static String getIdentityKey(ItemStack stack) {
        // A null stack and one caught by m_41619_ both give "empty". getBaseIdentityKey and
        // getSecureIdentityKey do the same, but getFingerprint returns "EMPTY".
        if (stack == null || stack.m_41619_()) {
            return "empty";
        }

        // Partie 1: ResourceLocation de base
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());

        // Partie 2: Hash du TAG complet
        String nbtHash = getNbtHash(stack);

        // Identity Fingerprint = Item + TAG
        String key = itemId.toString() + "|" + nbtHash;

        // The key is "<item id>|<nbtHash>", for example "minecraft:diamond_sword|base" for a stack
        // with no tag. The count never enters the key, so 1 and 64 of the same item share it.
        if (DEBUG_ENABLED) {
            LOGGER.info("[ItemStackIdentity] Key for {}: {}", stack.m_41786_().getString(), key);
        }

        return key;
    }

    /**
     * Version simplifiee sans NBT - utilise juste l'item de base.
     * Utile pour le matching approximatif.
     *
     * @param stack L'ItemStack a identifier
     * @return Clef de base. "empty" si stack vide
     */
    public static String getBaseIdentityKey(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "empty";
        }

        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return itemId.toString();
    }

    /**
     * Genere un "fingerprint" de debug pour un ItemStack.
     * Utile pour les logs et la recherche d'erreurs.
     *
     * @param stack L'ItemStack a identifier
     * @return String lisible contenant les details de l'item
     */
    public static String getFingerprint(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "EMPTY";
        }

        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        CompoundTag tag = stack.m_41783_();

        StringBuilder sb = new StringBuilder();
        sb.append("Item: ").append(itemId);
        sb.append(" | Count: ").append(stack.m_41613_());

        // Only tag key names are listed, not their values. Two stacks with different values under
        // the same keys print alike.
        if (tag != null && !tag.m_128456_()) {
            sb.append(" | NBT: ").append(tag.m_128440_()).append(" keys");
            tag.m_128431_().forEach(key -> sb.append(" [").append(key).append("]"));
        } else {
            sb.append(" | NBT: (none)");
        }

        return sb.toString();
    }

    /**
     * Compare deux ItemStacks.
     * Verifie l'item ET le TAG.
     *
     * @param a Premier stack
     * @param b Deuxieme stack
     * @return true si les stacks sont identiques
     */
    public static boolean areIdentical(ItemStack a, ItemStack b) {
        // Gestion des cas null
        if (a == null || b == null) {
            // Two nulls count as identical; exactly one null does not.
            return a == b;
        }

        // Les deux vides = identiques
        if (a.m_41619_() && b.m_41619_()) {
            // Two stacks caught by m_41619_ are equal whatever their item or count.
            return true;
        }

        // L'un vide = differents
        if (a.m_41619_() != b.m_41619_()) {
            return false;
        }

        // Comparaison complete: item + TAG
        boolean result = ItemStack.m_150942_(a, b);

        // Only mismatches are traced, and only in debug mode.
        if (DEBUG_ENABLED && !result) {
            LOGGER.info("[ItemStackIdentity] Stacks differ:");
            LOGGER.info("  A: {}", getFingerprint(a));
            LOGGER.info("  B: {}", getFingerprint(b));
        }

        return result;
    }

    /**
     * Extrait un hash du TAG (NBT) d'un ItemStack.
     * Si pas de NBT, retourne "base".
     *
     * @param stack L'ItemStack dont on veut extraire le hash
     * @return Hash hexadecimal, "base" si pas de TAG, "" si stack vide
     */
    public static String getNbtHash(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "";
        }

        CompoundTag tag = stack.m_41783_();

        // Pas de TAG = base
        if (tag == null || tag.m_128456_()) {
            return "base";
        }

        // Calculer un hash deterministe
        try {
            // The result is a 32-bit hash built from the item's id, the tag string's hash and
            // m_128440_ of the tag. Distinct tags can collide, so the key is not guaranteed unique.
            int hashCode = Objects.hash(
                    BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(),
                    tag.toString().hashCode(),
                    tag.m_128440_()
            );
            // The hex is unsigned and unpadded: 255 gives "ff" and -1 gives "ffffffff", so the
            // length ranges from 1 to 8.
            return Integer.toHexString(hashCode);
        } catch (Exception e) {
            // The fallback hashes the tag alone, with a different input than the normal path for
            // the same stack.
            return Integer.toHexString(tag.hashCode());
        }
    }

    /**
     * Alias pour getNbtHash.
     */
    public static String getComponentHash(ItemStack stack) {
        // Returns exactly what getNbtHash returns, including "base" and "".
        return getNbtHash(stack);
    }

    /**
     * Genere une cle d'identite avec hash SHA-256 (premiers 16 caracteres).
     *
     * @param stack L'ItemStack a identifier
     * @return Cle securisee
     */
    public static String getSecureIdentityKey(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "empty";
        }

        try {
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            CompoundTag tag = stack.m_41783_();

            StringBuilder dataToHash = new StringBuilder();
            dataToHash.append(itemId.toString());
            if (tag != null && !tag.m_128456_()) {
                dataToHash.append("|").append(tag.toString());
            }

            // The input is "<item id>" alone, or "<item id>|<tag string>" when a non-empty tag
            // exists. getBytes() uses the platform default charset.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(dataToHash.toString().getBytes());

            StringBuilder hexString = new StringBuilder();
            // Takes 8 of the 32 digest bytes at two hex digits each, giving 16 characters. %02x
            // pads, so byte 10 gives "0a" and byte -1 gives "ff".
            for (int i = 0; i < 8; i++) { // Premiers 16 caracteres
                hexString.append(String.format("%02x", hash[i]));
            }

            // This format has no "base" and always has 16 hex characters, so its keys are not
            // interchangeable with getIdentityKey keys.
            return itemId.toString() + "|" + hexString.toString();

        } catch (Exception e) {
            // On failure the caller gets a getIdentityKey-format key instead, so stored keys can
            // mix both formats.
            LOGGER.warn("[ItemStackIdentity] Failed to create secure key, using fallback: {}", e.getMessage());
            return getIdentityKey(stack);
        }
    }

    /**
     * Log un merge pour debug.
     *
     * @param existing Stack existant dans l'inventaire
     * @param incoming Stack entrant a merger
     * @param context Contexte de l'operation (ex: "Auction.createLot")
     */
    public static void logMergeAttempt(ItemStack existing, ItemStack incoming, String context) {
        // With debug off this returns before comparing, so the method only ever logs.
        if (!DEBUG_ENABLED) return;

        boolean canMerge = areIdentical(existing, incoming);
        if (canMerge) {
            LOGGER.info("[ItemStackIdentity] MERGE OK in {}: {} x{} + {} x{}",
                    context,
                    existing.m_41786_().getString(), existing.m_41613_(),
                    incoming.m_41786_().getString(), incoming.m_41613_());
        } else {
            LOGGER.warn("[ItemStackIdentity] MERGE BLOCKED in {} - stacks differ!", context);
            LOGGER.warn("  Existing: {}", getFingerprint(existing));
            LOGGER.warn("  Incoming: {}", getFingerprint(incoming));
        }
    }

    /**
     * Valide qu'un round-trip preserve l'identite.
     *
     * @param original Stack original (avant round-trip)
     * @param restored Stack restaure (apres round-trip)
     * @param context Contexte pour le log
     * @return true si identique, false sinon
     */
    public static boolean validateRoundTrip(ItemStack original, ItemStack restored, String context) {
        // A failure is logged at error level even with debug off; a success is logged only in
        // debug mode.
        if (areIdentical(original, restored)) {
            if (DEBUG_ENABLED) {
                LOGGER.info("[ItemStackIdentity] Round-trip OK for {}: {}", context, original.m_41786_().getString());
            }
            return true;
        } else {
            LOGGER.error("[ItemStackIdentity] ROUND-TRIP FAILURE in {}!", context);
            LOGGER.error("  Original: {}", getFingerprint(original));
            LOGGER.error("  Restored: {}", getFingerprint(restored));
            return false;
        }
    }
}
