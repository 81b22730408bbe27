package tech.dorvinix.dpp.memory

import java.util.UUID

import tech.dorvinix.dpp.api.model.IncidentOutcome
import tech.dorvinix.dpp.api.model.IncidentResolve

/** The resolve form field names. */
internal val RESOLVE_FIELDS = setOf(
    "incident_resolution",
    "incident_cause_status",
    "incident_cause_text",
)

/** The wire body for an incident resolve, carrying the given client_event_id; a blank cause text is sent as null. */
private fun ResolveForm.body(clientEventId: UUID) = IncidentResolve(
    resolution = resolution,
    causeStatus = causeStatus,
    causeText = causeText.ifBlank { null },
    prior = prior,
    clientEventId = clientEventId,
)
