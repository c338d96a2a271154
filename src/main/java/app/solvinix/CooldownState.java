/*
 * Mutable holder for a millisecond timestamp and an active flag, with no logic of its own.
 */
package app.solvinix;

public final class CooldownState {
    public long timestampMillis;
    public boolean active;
}
