package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity;

/**
 * Result of a level-list request; HomeActivity keeps a field of this type.
 */
public class JsonResult {
}
