package tags;

/**
 * Which tags the media tool reads.
 */
public enum TagSet {
    ALL
}
