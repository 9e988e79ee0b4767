/*
 * Names twenty-one canopy silhouettes as constants; declaration order fixes each constant's
 * ordinal.
 */
package com.talmemex.mysticalterrain.tree;

/** Procedural canopy silhouettes for trees. */
public enum TreeStyle {
    BROADLEAF, BLOSSOM, WEEPING, BONSAI, ELDER,
    CONIFER, SEQUOIA, UMBRELLA, COLUMN,
    BAOBAB, KAPOK, BANYAN, MANGROVE, PALM, SNAG,
    MUSHROOM, SPIRAL, CRYSTAL, CLUMP, CANOPY, LAYERED
}
