/*
 * Fixed set of event types that an event is tagged with.
 */
package ai.belmetor.core.client

enum class EventType { CRASH_JVM, CRASH_ANR, CRASH_FORCE_RESTART, CAUGHT_EXCEPTIONS }
