package com.talmemex.mysticalterrain.building;

/**
 * Everything a designer needs: the kind of building, its size, the number of floors, how ruined it
 * should look, and the seed.
 */
public record BuildingParams(BuildingKind kind, int size, int floors, double decay, long seed) {
}
