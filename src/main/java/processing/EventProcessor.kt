package processing

import storage.EventStore

/** Processes stored events; [recorder] records the dropped ones. */
class EventProcessor(val eventStore: EventStore, val recorder: EventStore)
