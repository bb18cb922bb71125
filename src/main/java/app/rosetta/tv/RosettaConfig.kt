package app.rosetta.tv

import android.content.Context
import app.rosetta.tv.data.CloudRepository
import app.rosetta.tv.data.LocalRepository
import app.rosetta.tv.data.RosettaRepository
import kotlinx.coroutines.CoroutineScope

object RosettaConfig {
    /** Set by the system properties `rosetta.apiUrl` / `rosetta.webUrl`; a blank apiUrl means local. */
    val apiUrl: String get() = System.getProperty("rosetta.apiUrl") ?: "https://api.service.example"
    val webUrl: String get() = System.getProperty("rosetta.webUrl") ?: "https://web.service.example"

    /** The family repository — cloud when an API URL is set, local otherwise. */
    fun repository(context: Context, scope: CoroutineScope): RosettaRepository =
        if (apiUrl.isBlank()) LocalRepository(scope) else CloudRepository(context, apiUrl, scope, "DEMO")

    /** Link to the kid page for the given code. */
    fun joinUrl(code: String): String =
        if (webUrl.isBlank()) "https://join.service.example/join?code=$code"
        else "$webUrl/kid.html?code=$code"

    /** Link to the parent page for the given code, or null when no web URL is set. */
    fun parentUrl(code: String): String? =
        if (webUrl.isBlank()) null else "$webUrl/parent.html?code=$code"
}
