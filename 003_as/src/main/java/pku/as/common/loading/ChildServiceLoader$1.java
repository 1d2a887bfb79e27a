package pku.as.common.loading;

/**
 * Declares no members.
 */
class ChildServiceLoader$1 {
}
