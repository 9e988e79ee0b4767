package com.talmemex.mysticalterrain.tree;

/** What aspect of the tree a block belongs to, for the builder. */
public enum Part {
    /**
     * One of these is passed to Sink.place with every emitted block.
     */
    ROOT, TRUNK, BRANCH, VEIN, LEAVES, FRUIT
}
