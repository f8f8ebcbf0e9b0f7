package ovh.devcraft.smo.buildconfig

/**
 * This object contains all build constants of the current Build.
 *
 */
object BuildConfig {
  const val APP_NAME: String = "CoopCursors"
  const val APP_VERSION: String = "0.0.1"
  const val GIT_CLEANTAG: Boolean =  true
  /**
   * The branch is the four-letter string "null", not a Kotlin null, so null checks never match it.
   */
  const val GIT_BRANCH: String = "null"
  const val GIT_SHA: String = "390059366a"
}
