package app.jalvilix.player;

/**
 * Passed with the content string to PluginHandler.load and loadVideo.
 */
public enum VideoType {
    VIDEO_TYPE_MCP,
    VIDEO_TYPE_MCP_DIRECT,
    VIDEO_TYPE_URL
}
