/*
 * Holds fixed composable lambdas for the calculator screen: a done-button label, the price-list
 * title, a search placeholder and an empty-result list item. Each is a top-level value built once,
 * so every use shares one instance.
 */
package com.example.chaikaenergy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this lambda fill a Material3 button's content slot.
 */
internal val doneButtonText: @Composable (RowScope.() -> Unit) = { Text("Готово", color = Site.accentText, fontWeight = FontWeight.Bold) }

internal val priceListTitle: @Composable (() -> Unit) = { Text("Прайс-лист", fontWeight = FontWeight.ExtraBold, fontFamily = Site.display) }

internal val searchPlaceholder: @Composable (() -> Unit) = { Text("Поиск по названию…") }

/**
 * The LazyItemScope receiver lets it be passed to a lazy list item, and the padding keeps the
 * message off the list edges.
 */
internal val nothingFoundItem: @Composable (LazyItemScope.() -> Unit) = { Text(
                                    "Ничего не найдено.",
                                    modifier = Modifier.padding(16.dp),
                                    color = Site.textSoft
                                ) }
