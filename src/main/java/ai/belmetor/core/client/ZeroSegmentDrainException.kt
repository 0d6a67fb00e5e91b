package ai.belmetor.core.client

/**
 * Raised when a drained batch wrote no segment.
 */
internal class ZeroSegmentDrainException : Exception("Drain emitted zero segments")
