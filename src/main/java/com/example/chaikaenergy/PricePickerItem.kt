/*
 * Renders one price-list row for a picker, looked up by index, showing name, category and price,
 * plus a stepper that changes the item's quantity. Quantities live in the view model's extras map
 * keyed by item id. Each composition reads the count from there, and changes are written back
 * through setExtra.
 */
package com.example.chaikaenergy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Один пункт списка прайса в диалоге выбора. Счётчик qty хранится в
 * [AiCalcViewModel.extras] под ключом id позиции.
 */
class PricePickerItem(private val items: List<PriceItem>, private val vm: AiCalcViewModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Items with no entry count as zero, so rows start unselected.
        val qty = vm.extras[item.id] ?: 0
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .background(if (qty > 0) Site.greenBg else Color.Transparent)
                .padding(horizontal = 4.dp, vertical = 8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(item.name, color = Site.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("${item.category.label} · ${formatRub(item.price)}", color = Site.green, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            }
            // Both callbacks use the quantity read at composition, shifted by one; for example, 2
            // becomes 1 or 3.
            Stepper(qty,
                { setExtra(vm, item.id, qty - 1) },
                { setExtra(vm, item.id, qty + 1) },
            )
        }
        DashedDivider()
    }
}
