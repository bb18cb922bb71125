package app.rosetta.tv.ui.home

/**
 * External video apps offered from the home screen. [packages] lists the candidate package
 * names for each app.
 */
enum class WatchApp(val label: String, val icon: String, val packages: List<String>) {
    /**
     * Each app can match any of several package names, kept in the listed order.
     */
    Prime("Prime Video", "🎬", listOf("com.amazon.avod", "com.amazon.amazonvideo.livingroom")),
    YouTube("YouTube", "▶️", listOf("com.amazon.firetv.youtube", "com.google.android.youtube.tv",
        "com.google.android.youtube.tvkids")),
    Netflix("Netflix", "🍿", listOf("com.netflix.ninja", "com.netflix.mediaclient")),
}
