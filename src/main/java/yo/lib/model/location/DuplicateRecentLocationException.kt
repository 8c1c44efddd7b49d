package yo.lib.model.location

/**
 * A location id found twice in the recent locations.
 */
class DuplicateRecentLocationException(message: String) : RuntimeException(message)
