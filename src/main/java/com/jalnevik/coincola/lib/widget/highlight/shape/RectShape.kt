package com.jalnevik.coincola.lib.widget.highlight.shape

/**
 * A rectangular hole, the view's bounds.
 */
class RectShape : HighlightShape()
