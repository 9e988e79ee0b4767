package com.talmemex.mysticalterrain.tree;

/** Receives the blocks emitted for a tree. */
@FunctionalInterface
public interface Sink {
    /**
     * This is called once per block, and part tells which tree aspect it forms.
     */
    void place(int x, int y, int z, Part part, int bg);
}
