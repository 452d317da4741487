/*
 * Two kinds of message, a status update or a log line.
 */
package app.core;

public enum MessageKind {
    Status,
    Log
}
