/*
 * Defines the fixed set of stall looks, each pairing a numeric id, a display name and a texture
 * name, and builds each constant's texture location once in its constructor.
 */
package com.example.examplemod.marketplace.stalls;

import net.minecraft.resources.ResourceLocation;

public enum StallStyle {
    DEFAULT(0, "Default", "defaultstall"),
    BLUE(1, "Blue", "bluestall"),
    EARTH(2, "Earth", "earthstall"),
    FIRE(3, "Fire", "firestall"),
    ICE(4, "Ice", "icestall"),
    PURPLE(5, "Purple", "purplestall"),
    DARK(6, "Dark", "darkstall"),
    ROYAL(7, "Royal", "royalstall");
    
    private final int id;
    private final String displayName;
    private final String textureName;
    private final ResourceLocation texture;
    
    StallStyle(int id, String displayName, String textureName) {
        this.id = id;
        this.displayName = displayName;
        this.textureName = textureName;
        // The texture path is built from the texture name, so FIRE resolves to
        // textures/gui/stalls/firestall.png in the examplemod namespace.
        this.texture = new ResourceLocation("examplemod", "textures/gui/stalls/" + textureName + ".png");
    }
    
    public int getId() {
        return id;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public String getTextureName() {
        return textureName;
    }
    
    public ResourceLocation getTexture() {
        return texture;
    }
    
    /**
     * Scans the constants by their id field, not their ordinal; any unmatched id, such as 8 or -1,
     * falls back to DEFAULT rather than null.
     */
    public static StallStyle fromId(int id) {
        for (StallStyle style : values()) {
            if (style.id == id) {
                return style;
            }
        }
        return DEFAULT;
    }
    
    /**
     * With the eight constants declared here this returns 8.
     */
    public static int count() {
        return StallStyle.values().length;
    }
}
