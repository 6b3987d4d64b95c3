/*
 * Holds shared 18 dp icon lambdas for the camera, gallery and AI actions. Each passes null as its
 * content description, so nearby text must carry the meaning.
 */
package com.example.chaikaenergy

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val cameraIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.PhotoCamera, null, modifier = Modifier.size(18.dp), tint = Site.onAccent) }

/**
 * This icon uses the Site.text tint, while the other two use Site.onAccent.
 */
internal val galleryIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.Image, null, modifier = Modifier.size(18.dp), tint = Site.text) }

internal val autoAwesomeIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(18.dp), tint = Site.onAccent) }
