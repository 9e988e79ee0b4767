package com.talmemex.mysticalterrain.building;

/**
 * The semantic palette. A designer speaks nothing but parts and facings; materials stay out of the
 * blueprint.
 */
public enum Part {
    /**
     * Ordinals are packed into five bits of a blueprint cell, so this enum must stay at 32 values
     * or fewer.
     */
    FOUNDATION, FLOOR, WALL, TRIM, ROOF, ROOF_STAIRS, ROOF_SLAB,
    STAIRS, SLAB, WINDOW, BARS, LADDER, PATH, LIGHT, HANGING_LIGHT,
    SHELF, STORAGE, WORKSTATION, CARPET, PLANT, COBWEB, WATER, AIR, LAVA, ALTAR, FIXTURE;

    private static final Part[] VALUES = values();

    static Part of(int ordinal) {
        return VALUES[ordinal];
    }

    /** Whether this part is a solid block. */
    public boolean solid() {
        return switch (this) {
            case FOUNDATION, FLOOR, WALL, TRIM, ROOF, WINDOW, BARS, PATH, ALTAR -> true;
            default -> false;
        };
    }
}
