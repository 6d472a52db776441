package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Character-count row of the complaint form and the action that submits the complaint.
internal object ComplaintFormParts {
    // Shows the validation hint once a submit was attempted with invalid input, otherwise the
    // general hint, followed by the description length out of 2000.
    @Composable
    fun complaintCountRow(isValid: Boolean, submitted: MutableState<Boolean>, description: MutableState<String>) {
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            // While nothing has been submitted the general hint stays, even for invalid input, so
            // typing is not flagged early.
            Text(if (!submitted.value || isValid) "请尽量提供必要背景，不要填写敏感信息" else "请至少填写 5 个有效字符")
            // The weighted spacer pushes the count to the row's end.
            Spacer(Modifier.weight(1.0f, true))
            // String.length counts UTF-16 units, so a character outside the BMP adds two.
            Text("${description.value.length}/2000")
        }
    }

    // Marks the form as submitted and only sends the complaint when the input is valid.
    fun submitComplaintAction(
        isValid: Boolean,
        appState: AppState,
        submitted: MutableState<Boolean>,
        complaintType: MutableState<String>,
        description: MutableState<String>,
        contactChoice: MutableState<String>
    ) {
        // Set before the validity check so an invalid attempt still switches the hint row to the
        // validation message.
        submitted.value = true
        if (isValid) {
            appState.submitComplaint(
                complaintType.value,
                description.value,
                contactChoice.value
            )
        }
    }
}
