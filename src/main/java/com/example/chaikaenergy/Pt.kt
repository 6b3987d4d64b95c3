package com.example.chaikaenergy

/** A corner as fractions of the photo's width and height. */
data class Pt(val x: Float, val y: Float)
