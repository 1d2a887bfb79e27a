/*
 * Final, member-less User subtype that TokenGenerator returns as its tokens.
 */
package pku.as.services.security;

public final class Token extends User
{
}
