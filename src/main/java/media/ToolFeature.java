package media;

/**
 * How the media tool runs: STAY_OPEN keeps one process for the whole run.
 */
public enum ToolFeature {
    STAY_OPEN
}
