package com.zenravia.trading.data

import org.json.JSONArray
import org.json.JSONObject

// KSL activation, validation, drafting, versioning and strategy template calls; turns their JSON
// responses into models.
class ApiHttpClient(
    baseUrl: String,
) {
    suspend fun kslActivationTarget(): KslActivationTarget? {
        val root = request(cacheBust("api/zenravia-script/current"))
        // Passes null to fromJson when "activation_state" is absent.
        return KslActivationTarget.fromJson(root.optJSONObject("activation_state"))
    }

    suspend fun validateKsl(source: String): KslValidationResult {
        // Reads "diagnostics", falling back to "errors" when that array is absent.
        fun diagnostics(root: JSONObject?): List<KslDiagnostic> {
            val array = root?.optJSONArray("diagnostics")
                ?: root?.optJSONArray("errors")
                ?: JSONArray()
            // Entries that are not JSON objects are dropped rather than failing the whole list.
            return (0 until array.length())
                .mapNotNull { index -> array.optJSONObject(index)?.let(KslDiagnostic::fromJson) }
        }

        // Any response that does not throw counts as valid, and its diagnostics are still
        // returned. Only ApiException is caught here, so other failures reach the caller.
        return try {
            val root = request("api/zenravia-script/validate", "POST", JSONObject().put("source", source))
            KslValidationResult(
                valid = true,
                formattedSource = root.optString("formattedSource", source),
                diagnostics = diagnostics(root),
            )
        } catch (error: ApiException) {
            KslValidationResult(
                valid = false,
                formattedSource = source,
                diagnostics = diagnostics(error.payload)
                    .ifEmpty {
                        listOf(
                            KslDiagnostic(
                                code = "KSL_VALIDATION_FAILED",
                                message = error.message,
                                line = 1,
                                column = 1,
                            ),
                        )
                    },
            )
        }
    }

    suspend fun saveKslDraft(source: String): KslVersion {
        val root = request("api/zenravia-script/draft", "POST", JSONObject().put("source", source))
        // getJSONObject throws when "version" is missing, unlike the optional reads elsewhere.
        return KslVersion.fromJson(root.getJSONObject("version"))
    }

    suspend fun activateKsl(versionId: Long): KslVersion {
        val root = request("api/zenravia-script/activate", "POST", JSONObject().put("version_id", versionId))
        return KslVersion.fromJson(root.getJSONObject("version"))
    }

    suspend fun stopKsl(): String = responseMessage(request("api/zenravia-script/stop", "POST", JSONObject()), "Active ZenraviaScript strategy stopped.")

    suspend fun kslVersions(): List<KslVersion> {
        val root = request(cacheBust("api/zenravia-script/versions"))
        // A missing array yields an empty list.
        val versions = root.optJSONArray("versions") ?: JSONArray()
        return (0 until versions.length()).mapNotNull { index ->
            versions.optJSONObject(index)?.let(KslVersion::fromJson)
        }
    }

    suspend fun strategyTemplates(): List<StrategyTemplate> {
        val root = request(cacheBust("api/strategy-templates"))
        val items = root.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.let(StrategyTemplate::fromJson)
        }
    }

    suspend fun strategyTemplate(id: Long): StrategyTemplate = StrategyTemplate.fromJson(
        request(cacheBust(TemplateRoutes.item(id))).getJSONObject("template"),
    )

}
