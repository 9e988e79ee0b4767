package com.talmemex.mysticalterrain.building;

/** Every building the system can design. */
public enum BuildingKind {
    TOWER,
    KEEP,
    TEMPLE,
    ZIGGURAT,
    CRYPT,
    HAMLET,
    SHRINE,
    WATCHTOWER,
    OBSERVATORY,
    LIBRARY,
    FORGE,
    ARENA,
    MAZE,
    OUTPOST,
    VAULT,
    GRAVEYARD,
    LIGHTHOUSE,
    LAIR_FORGE,
    LAIR_GLACIER,
    LAIR_PALACE,
    LAIR_NEST,
    LAIR_CATHEDRAL,
    LAIR_SHRINE,
    LAIR_PYRAMID,
    LAIR_SPORECAP,
    LAIR_OBSERVATORY,
    LAIR_SPIRE;

    /** Whether this is one of the lair set-pieces. */
    public boolean lair() {
        // Lair status comes only from the name, so any new lair kind must keep the LAIR_ prefix.
        return name().startsWith("LAIR_");
    }
}
