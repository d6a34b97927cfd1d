package util;

/**
 * The object AgentApplication keeps as its resource helper; no code of this version reads anything from it.
 */
public class ResourceHelper {
}
