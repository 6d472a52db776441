package com.sollelix.xiaozhi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun complaintFormCardContent(
    submitting: Boolean,
    description: MutableState<String>,
    complaintType: MutableState<String>,
    expanded: MutableState<Boolean>,
    contactRequired: MutableState<Boolean>,
    user: User?,
    contactChoice: MutableState<String>,
    cardScope: ColumnScope,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = { expanded.value = !expanded.value },
            ) {
                // The field is read-only and ignores typed input, so the menu is the only way to
                // change the type; menuAnchor ties the dropdown's position to this field.
                OutlinedTextField(
                    value = complaintTypeLabel(complaintType.value),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("投诉原因 *") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    shape = RoundedCornerShape(12.dp),
                )
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                ) {
                    // Picking an option stores its value and closes the menu; the check mark
                    // follows the stored value, not the last tap.
                    complaintTypes.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label) },
                            onClick = {
                                complaintType.value = option.value
                                expanded.value = false
                            },
                            trailingIcon = {
                                if (option.value == complaintType.value) {
                                    Icon(Icons.Outlined.Check, contentDescription = null)
                                }
                            },
                        )
                    }
                }
            }

            // The error outline shows only while contactRequired is set and no submission is
            // running.
            OutlinedTextField(
                value = description.value,
                onValueChange = { value ->
                    // Description is capped at 2000 characters
                    if (value.length <= 2000) {
                        // An edit that would go past the cap is dropped whole, not truncated:
                        // pasting 50 characters onto 1990 keeps the original 1990.
                        description.value = value
                    }
                },
                label = { Text("补充描述 *") },
                placeholder = { Text("推荐填写，越详细模型越容易提取案件事实") },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 170.dp),
                shape = RoundedCornerShape(12.dp),
                isError = contactRequired.value && !submitting,
                supportingText = {
                    complaintSupportingText(
                        submitting = submitting,
                        contactRequired = contactRequired,
                        description = description,
                    )
                },
            )

            Text("联系方式", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            contactOptions.forEach { option ->
                // Phone and email contact need a bound phone number or email on the account
                val optionEnabled =
                    option.value == "in_app" ||
                        (option.value == "phone" && user?.phoneMasked != null) ||
                        (option.value == "email" && user?.email != null)
                // The whole row, at least 48dp tall, is the tap target, gated by the same
                // optionEnabled as the radio button, so a disabled option can't be picked from
                // either.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(enabled = optionEnabled) {
                            contactChoice.value = option.value
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = contactChoice.value == option.value,
                        onClick = { contactChoice.value = option.value },
                        enabled = optionEnabled,
                    )
                    Column(Modifier.padding(start = 6.dp), verticalArrangement = Arrangement.Top) {
                        // Disabled options keep their label but drop to the muted colour.
                        Text(option.label, color = if (optionEnabled) ink else muted, fontSize = 14.sp)
                        // The in-app option has no detail line; phone and email show the bound
                        // value or a notice that none is bound.
                        if (option.value != "in_app") {
                            Text(
                                when {
                                    // Any option that is neither in_app nor phone falls to the
                                    // email branch.
                                    option.value == "phone" -> user?.phoneMasked ?: "当前账号未绑定手机号"
                                    else -> user?.email ?: "当前账号未绑定邮箱"
                                },
                                color = muted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
    }
}
