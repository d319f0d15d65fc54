package ad.openmeasurement;

/**
 * Events that OmAdTracker passes to OpenMeasurementManager, with or without a data bundle.
 */
enum OmEvent {
    OM_INITIALIZE,                      // Once per tracker, on creation
    OM_PLAYER_VIEW_UPDATED,             // View Area, player position change, etc
    OM_PLAYER_MUTE,
    OM_PLAYER_UNMUTE,
    OM_PLAYER_VOLUME_CHANGED,
    OM_PLAYER_PAUSED,
    OM_PLAYER_RESUMED,
    OM_PLAYER_BUFFER_START,
    OM_PLAYER_BUFFER_END,
    OM_PLAYER_ERROR,
    OM_AD_START,
    OM_AD_25_PERCENT,
    OM_AD_50_PERCENT,
    OM_AD_75_PERCENT,
    OM_AD_COMPLETE,
    OM_AD_SKIP,
    OM_AD_USER_INTERACTION
}
