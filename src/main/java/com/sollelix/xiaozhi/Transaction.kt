/*
 * Carries one transaction's scene, status, stage, version, field values and a JSON result object.
 */
package com.sollelix.xiaozhi

import org.json.JSONObject

data class Transaction(
    val id: String,
    val sceneId: String,
    val title: String,
    val status: String,
    val stage: String,
    val actor: String,
    val version: Int,
    val fields: List<FieldValue>,
    val result: JSONObject,
    val updatedAt: String
)
