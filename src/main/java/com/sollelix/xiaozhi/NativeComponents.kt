package com.sollelix.xiaozhi

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Background of the native screens' scaffolds.
val porcelain = Color(0xFFF7F7F7)

// The Lucide icon names the screens use, drawn with their Material counterparts.
object LucideIcons {
    val MoreHorizontal: ImageVector get() = Icons.Outlined.MoreHoriz
    val Plus: ImageVector get() = Icons.Outlined.Add
    val Flag: ImageVector get() = Icons.Outlined.Flag
}

@Composable
fun MaterialIcon(icon: ImageVector, contentDescription: String?, size: Dp) {
    Icon(icon, contentDescription, Modifier.size(size))
}

// Top bar with a back button, the title and optional trailing actions; transparent over the
// scaffold's container colour.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) { MaterialIcon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", size = 22.dp) }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

@Composable
fun NativeEmptyState(title: String, description: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(56.dp).background(surfaceBase, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(25.dp), tint = muted)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(description, modifier = Modifier.padding(top = 6.dp), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

class MenuItemSpec(
    val id: String,
    val label: String,
    val leadingIcon: ImageVector? = null,
    val onClick: () -> Unit
)

@Composable
fun PullDownMenu(expanded: Boolean, onDismissRequest: () -> Unit, items: List<MenuItemSpec>) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest) {
        items.forEach { item ->
            key(item.id) {
                DropdownMenuItem(
                    text = { Text(item.label, color = ink, fontSize = 14.sp) },
                    onClick = item.onClick,
                    leadingIcon = item.leadingIcon?.let { icon -> { MaterialIcon(icon, null, size = 18.dp) } },
                )
            }
        }
    }
}

// Closes the menu now and runs the action on the next main-loop turn, so the menu is gone before
// the action changes the screen.
fun closeMenuSoon(menuOpen: MutableState<Boolean>, action: () -> Unit) {
    menuOpen.value = false
    Handler(Looper.getMainLooper()).post(action)
}
