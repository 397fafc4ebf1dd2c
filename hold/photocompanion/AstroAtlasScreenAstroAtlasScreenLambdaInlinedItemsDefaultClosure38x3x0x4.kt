package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x3x0x4(
    private val items: List<String>,
    private val categoryState: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Exactly one chip is active when the state equals one of the items.
        val active = categoryState.value == item
        Surface(
            modifier = Modifier.clickable(onClick = remember(item) { { categoryState.value = item } }),
            shape = RoundedCornerShape(50),
            color = if (active) Color(0xFF3A291E) else AstroCard
        ) {
            Text(
                text = item,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                color = if (active) AstroLight else AstroMuted,
                fontSize = 11.sp
            )
        }
    }
}
