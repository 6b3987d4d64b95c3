/*
 * The two roles a photo can have: PANELS or INVERTER.
 */
package com.example.chaikaenergy

enum class PhotoRole { PANELS, INVERTER }
