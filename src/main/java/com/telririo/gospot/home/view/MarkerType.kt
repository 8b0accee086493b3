package com.telririo.gospot.home.view

/**
 * Kinds of marker the home screen can place.
 */
enum class MarkerType {
    FOOTPRINT, CALLUP, STUDIO
}
