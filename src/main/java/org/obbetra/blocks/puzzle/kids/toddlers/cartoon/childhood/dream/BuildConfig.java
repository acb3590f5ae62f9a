package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
